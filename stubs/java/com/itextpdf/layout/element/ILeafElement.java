/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * ILeafElement, an element placed inside a paragraph's lines (text, image). */
package com.itextpdf.layout.element;

public interface ILeafElement extends IElement {
}
