/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * IEventHandler, told of the document events it was registered for. */
package com.itextpdf.kernel.events;

public interface IEventHandler {

    void handleEvent(Event event);
}
