/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * BlockElement: margins and text alignment of a block. */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.TextAlignment;

public abstract class BlockElement<T extends BlockElement<T>> implements IBlockElement {

    protected float marginTop;
    protected float marginRight;
    protected float marginBottom;
    protected float marginLeft;
    protected TextAlignment textAlignment = TextAlignment.LEFT;
    protected Color strokeColor;
    protected Border border;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setMargin(float margin) {
        marginTop = margin;
        marginRight = margin;
        marginBottom = margin;
        marginLeft = margin;
        return self();
    }

    public T setMarginLeft(float value) {
        marginLeft = value;
        return self();
    }

    public T setTextAlignment(TextAlignment alignment) {
        textAlignment = alignment;
        return self();
    }

    public T setStrokeColor(Color color) {
        strokeColor = color;
        return self();
    }

    public T setBorder(Border border) {
        this.border = border;
        return self();
    }

    public float getMarginTop() {
        return marginTop;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public Border getBorder() {
        return border;
    }
}
