// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.kernel.events;

public class Event {
    protected final String type;

    public Event(String type) {
        this.type = type;
    }
}
