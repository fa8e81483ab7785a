// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.pdf;

/** The document information dictionary (title, author...), written when the document opens. */
public class PdfDocumentInfo {
    private String title;
    private String author;
    private String subject;
    private String keywords;
    private String creator;

    public PdfDocumentInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public PdfDocumentInfo setAuthor(String author) {
        this.author = author;
        return this;
    }

    public PdfDocumentInfo setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public PdfDocumentInfo setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public PdfDocumentInfo setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    void applyTo(com.lowagie.text.Document document) {
        if (title != null) document.addTitle(title);
        if (author != null) document.addAuthor(author);
        if (subject != null) document.addSubject(subject);
        if (keywords != null) document.addKeywords(keywords);
        if (creator != null) document.addCreator(creator);
    }
}
