// Stand-in for com.github.barteksc.pdfviewer.listener.OnPageErrorListener (android-pdf-viewer);
// see com.github.barteksc.pdfviewer.PDFView for why the library is replaced.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
