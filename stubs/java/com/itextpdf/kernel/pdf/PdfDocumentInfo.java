/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * PdfDocumentInfo, the document's title, author, subject, keywords and creator. */
package com.itextpdf.kernel.pdf;

import java.util.LinkedHashMap;
import java.util.Map;

public class PdfDocumentInfo {

    private final Map<String, String> entries = new LinkedHashMap<>();

    public PdfDocumentInfo setTitle(String title) {
        entries.put("Title", title);
        return this;
    }

    public PdfDocumentInfo setAuthor(String author) {
        entries.put("Author", author);
        return this;
    }

    public PdfDocumentInfo setSubject(String subject) {
        entries.put("Subject", subject);
        return this;
    }

    public PdfDocumentInfo setKeywords(String keywords) {
        entries.put("Keywords", keywords);
        return this;
    }

    public PdfDocumentInfo setCreator(String creator) {
        entries.put("Creator", creator);
        return this;
    }

    Map<String, String> getEntries() {
        return entries;
    }
}
