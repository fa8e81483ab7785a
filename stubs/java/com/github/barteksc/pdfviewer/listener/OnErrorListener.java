// Stand-in for com.github.barteksc.pdfviewer.listener.OnErrorListener (android-pdf-viewer);
// see com.github.barteksc.pdfviewer.PDFView for why the library is replaced.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
