package com.github.barteksc.pdfviewer.m;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

public class a implements b_2 {

    private byte[] a;

    /**
     * The array is kept by reference and not copied, so later changes by the caller are seen here.
     */
    public a(byte[] data) {
        this.a = data;
    }

    @Override
    public PdfDocument a(Context context, PdfiumCore core, String password) {
        return core.k(a, password);
    }

}
