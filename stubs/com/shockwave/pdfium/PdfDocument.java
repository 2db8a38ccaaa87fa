package com.shockwave.pdfium;

/**
 * Stand-in for a Pdfium document: what it was opened from (the bytes or the file descriptor) and
 * its password.
 */
public class PdfDocument {

    public final Object source;
    public final String password;

    PdfDocument(Object source, String password) {
        this.source = source;
        this.password = password;
    }
}
