/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * IBlockElement, an element laid out as a block below the previous one (paragraph, table, separator). */
package com.itextpdf.layout.element;

public interface IBlockElement extends IElement {
}
