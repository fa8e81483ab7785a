/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * Event, something that happened to a document, named by its type. */
package com.itextpdf.kernel.events;

public class Event {

    protected String type;

    public Event(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
