/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * IElement, anything that can be laid out. */
package com.itextpdf.layout.element;

public interface IElement {
}
