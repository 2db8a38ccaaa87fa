package com.github.barteksc.pdfviewer.m;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.FileNotFoundException;

public class c_2 implements b_2 {

    private Uri a;

    public c_2(Uri uri) {
        this.a = uri;
    }

    @Override
    public PdfDocument a(Context context, PdfiumCore core, String password) throws FileNotFoundException {
        // The content URI is opened read-only. If it cannot be opened, FileNotFoundException
        // reaches the caller before core is used.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(a, "r");
        return core.j(pfd, password);
    }

}
