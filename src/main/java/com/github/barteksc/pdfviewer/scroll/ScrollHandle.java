package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * Every member is abstract, so an implementer must supply all eight, including the boolean result
 * of shown.
 */
public interface ScrollHandle {

    void a();

    void b();

    void setPageNum(int pageNum);

    void setScroll(float position);

    void e();

    void f();

    void setupLayout(PDFView pdfView);

    boolean shown();

}
