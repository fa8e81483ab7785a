/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfDocument: pages, document info and page event handlers; close() writes the PDF (1.7, Flate-compressed
 * streams, fonts not embedded) to the writer's stream. */
package com.itextpdf.kernel.pdf;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

public class PdfDocument implements Closeable {

    private final PdfWriter writer;
    private final PdfDocumentInfo info = new PdfDocumentInfo();
    private final List<PdfPage> pages = new ArrayList<>();
    private final Map<String, List<IEventHandler>> handlers = new LinkedHashMap<>();
    private final Map<PdfFont, Integer> fonts = new IdentityHashMap<>();
    private final List<PdfFont> fontOrder = new ArrayList<>();
    private final Map<ImageData, Integer> images = new IdentityHashMap<>();
    private final List<ImageData> imageOrder = new ArrayList<>();
    private PageSize defaultPageSize = PageSize.A4;
    private boolean closed = false;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public PdfDocumentInfo getDocumentInfo() {
        return info;
    }

    public PageSize getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(PageSize pageSize) {
        defaultPageSize = pageSize;
    }

    public void addEventHandler(String type, IEventHandler handler) {
        handlers.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    public void dispatchEvent(Event event) {
        List<IEventHandler> list = handlers.get(event.getType());
        if (list != null) {
            for (IEventHandler handler : new ArrayList<>(list)) {
                handler.handleEvent(event);
            }
        }
    }

    public PdfPage addNewPage() {
        return addNewPage(defaultPageSize);
    }

    /** Appends a page; the START_PAGE and INSERT_PAGE handlers run before it is returned. */
    public PdfPage addNewPage(PageSize pageSize) {
        checkOpen();
        PdfPage page = new PdfPage(this, pageSize);
        pages.add(page);
        dispatchEvent(new PdfDocumentEvent(PdfDocumentEvent.START_PAGE, page));
        dispatchEvent(new PdfDocumentEvent(PdfDocumentEvent.INSERT_PAGE, page));
        return page;
    }

    /** Number of the page, starting at 1; 0 for a page of another document. */
    public int getPageNumber(PdfPage page) {
        return pages.indexOf(page) + 1;
    }

    void registerFont(PdfFont font) {
        if (!fonts.containsKey(font)) {
            fonts.put(font, 0);
            fontOrder.add(font);
        }
    }

    void registerImage(ImageData image) {
        if (!images.containsKey(image)) {
            images.put(image, 0);
            imageOrder.add(image);
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Document was closed. It is impossible to execute action.");
        }
    }

    /** Writes the whole file and closes the writer; a document without pages gets one empty page. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (pages.isEmpty()) {
            addNewPage();
        }
        closed = true;
        try {
            OutputStream out = writer.getOutputStream();
            out.write(serialize());
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private byte[] serialize() {
        List<byte[]> objects = new ArrayList<>();
        // 1 catalog, 2 page tree, 3 info; fonts, images and pages follow.
        objects.add(null);
        objects.add(null);
        objects.add(ascii(infoDictionary()));
        for (PdfFont font : fontOrder) {
            int first = objects.size() + 1;
            fonts.put(font, first);
            for (String obj : font.toPdfObjects(first)) {
                objects.add(ascii(obj));
            }
        }
        for (ImageData image : imageOrder) {
            images.put(image, objects.size() + 1);
            byte[] data = deflate(image.getRgb());
            String dict = "<< /Type /XObject /Subtype /Image /Width " + (int) image.getWidth()
                    + " /Height " + (int) image.getHeight()
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + data.length + " >>";
            objects.add(stream(dict, data));
        }
        StringBuilder kids = new StringBuilder();
        for (PdfPage page : pages) {
            StringBuilder contents = new StringBuilder();
            for (PdfStream content : page.getContents()) {
                byte[] data = deflate(content.getBytes());
                objects.add(stream("<< /Filter /FlateDecode /Length " + data.length + " >>", data));
                contents.append(objects.size()).append(" 0 R ");
            }
            StringBuilder res = new StringBuilder("<< /ProcSet [/PDF /Text /ImageC]");
            if (!page.getResources().getFonts().isEmpty()) {
                res.append(" /Font <<");
                for (Map.Entry<PdfFont, String> e : page.getResources().getFonts().entrySet()) {
                    res.append(" /").append(e.getValue()).append(' ').append(fonts.get(e.getKey())).append(" 0 R");
                }
                res.append(" >>");
            }
            if (!page.getResources().getImages().isEmpty()) {
                res.append(" /XObject <<");
                for (Map.Entry<ImageData, String> e : page.getResources().getImages().entrySet()) {
                    res.append(" /").append(e.getValue()).append(' ').append(images.get(e.getKey())).append(" 0 R");
                }
                res.append(" >>");
            }
            res.append(" >>");
            Rectangle box = page.getPageSize();
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [" + num(box.getLeft()) + " " + num(box.getBottom())
                    + " " + num(box.getRight()) + " " + num(box.getTop()) + "] /Resources " + res
                    + " /Contents [" + contents.toString().trim() + "] >>"));
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.set(1, ascii("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n");
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            write(out, (i + 1) + " 0 obj\n");
            out.write(objects.get(i), 0, objects.get(i).length);
            write(out, "\nendobj\n");
        }
        long xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info 3 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private String infoDictionary() {
        StringBuilder sb = new StringBuilder("<<");
        for (Map.Entry<String, String> e : info.getEntries().entrySet()) {
            if (e.getValue() != null) {
                sb.append(" /").append(e.getKey()).append(' ').append(textString(e.getValue()));
            }
        }
        return sb.append(" /Producer (com.itextpdf stand-in) >>").toString();
    }

    /** A PDF text string in UTF-16BE with its byte order mark, as hex. */
    static String textString(String text) {
        StringBuilder sb = new StringBuilder("<FEFF");
        for (byte b : text.getBytes(StandardCharsets.UTF_16BE)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.append('>').toString();
    }

    static String num(float v) {
        if (v == (long) v) {
            return String.valueOf((long) v);
        }
        return String.format(Locale.ROOT, "%.3f", v);
    }

    private static byte[] stream(String dict, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, dict + "\nstream\n");
        out.write(data, 0, data.length);
        write(out, "\nendstream");
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 4));
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            out.write(buf, 0, n);
        }
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
