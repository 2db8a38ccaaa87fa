package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

/**
 * Stand-in for the Pdfium renderer, which no registry serves: it opens a document by keeping what
 * it was opened from and the password; nothing is parsed or rendered.
 */
public class PdfiumCore {

    /** Opens a document held in memory. */
    public PdfDocument k(byte[] data, String password) {
        return new PdfDocument(data, password);
    }

    /** Opens a document from a file descriptor. */
    public PdfDocument j(ParcelFileDescriptor fd, String password) {
        return new PdfDocument(fd, password);
    }
}
