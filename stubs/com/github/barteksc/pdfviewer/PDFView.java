package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the PDF viewer's view, whose own artifact no registry serves (a served fork holds
 * its own copies of this project's scroll and source classes): only the type that scroll handles
 * are given; it renders nothing.
 */
public class PDFView extends View {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
