// Stand-in for com.github.barteksc.pdfviewer.PDFView (com.github.mhiew:android-pdf-viewer). The served
// library renders through a native pdfium .so that cannot load on the JVM (Robolectric), so this plain
// View replaces it with the members the app calls: it opens the file, counts its pages and shows the
// first page through android.graphics.pdf.PdfRenderer where that works; where it does not (no
// renderer under Robolectric) it counts the pages from the PDF's page objects and shows that count as
// text. Zoom, scrolling and page spacing are kept as settings only.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap firstPage;
    private int pageCount;
    private int spacing;
    private float maxZoom = 3f;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(36f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Drops the loaded document. */
    public void recycle() {
        if (firstPage != null) {
            firstPage.recycle();
            firstPage = null;
        }
        pageCount = 0;
        invalidate();
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getSpacing() {
        return spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (firstPage != null) {
            int w = getWidth();
            int h = w * firstPage.getHeight() / Math.max(1, firstPage.getWidth());
            canvas.drawBitmap(firstPage, null, new Rect(0, 0, w, h), null);
        } else if (pageCount > 0) {
            canvas.drawText("PDF · " + pageCount + " 页", getWidth() / 2f, getHeight() / 2f, textPaint);
        }
    }

    public class Configurator {
        private final File file;
        private int spacing;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;
        private OnPageErrorListener onPageError;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onError = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            this.onPageError = listener;
            return this;
        }

        /** Opens the file now and reports the page count, or the error, to the listeners. */
        public void load() {
            PDFView.this.recycle();
            PDFView.this.spacing = spacing;
            int pages;
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF-")) {
                    throw new IOException("not a PDF file: " + file);
                }
                pages = renderFirstPage();
                if (pages <= 0) {
                    Matcher m = PAGE_OBJECT.matcher(text);
                    pages = 0;
                    while (m.find()) {
                        pages++;
                    }
                }
                if (pages <= 0) {
                    throw new IOException("PDF has no pages: " + file);
                }
            } catch (IOException | RuntimeException e) {
                if (onError != null) {
                    onError.onError(e);
                }
                return;
            }
            pageCount = pages;
            invalidate();
            if (onLoad != null) {
                onLoad.loadComplete(pages);
            }
        }

        /** Page count from PdfRenderer with page 1 drawn into firstPage, or 0 where the renderer is missing. */
        private int renderFirstPage() {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                int count = renderer.getPageCount();
                if (count > 0) {
                    try (PdfRenderer.Page page = renderer.openPage(0)) {
                        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()),
                                Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        firstPage = bitmap;
                    } catch (Throwable t) {
                        if (onPageError != null) {
                            onPageError.onPageError(0, t);
                        }
                    }
                }
                return count;
            } catch (Throwable t) {
                return 0;
            }
        }
    }
}
