package com.github.barteksc.pdfviewer.l;

import com.github.barteksc.pdfviewer.PDFView;

/**
 * Every member is abstract, so an implementer must supply all eight, including the boolean result
 * of h.
 */
public interface a {

    void a();

    void b();

    void c(int pageNum);

    void d(float position);

    void e();

    void f();

    void g(PDFView pdfView);

    boolean h();

}
