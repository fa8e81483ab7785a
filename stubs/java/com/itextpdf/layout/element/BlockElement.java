// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

/** A block with margins in points (none by default; a paragraph has 4 above and below). */
@SuppressWarnings("unchecked")
public abstract class BlockElement<T extends IElement> extends AbstractElement<T> implements IBlockElement {
    protected float marginTop = 0;
    protected float marginRight = 0;
    protected float marginBottom = 0;
    protected float marginLeft = 0;

    public T setMargin(float margin) {
        marginTop = marginRight = marginBottom = marginLeft = margin;
        return (T) this;
    }

    public T setMarginLeft(float margin) {
        marginLeft = margin;
        return (T) this;
    }
}
