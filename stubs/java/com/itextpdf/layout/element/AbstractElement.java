// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.TextAlignment;

/** Style properties shared by all elements; the setters return the element itself. */
@SuppressWarnings("unchecked")
public abstract class AbstractElement<T extends IElement> implements IElement {
    protected PdfFont font;
    protected Float fontSize;
    protected Color fontColor;
    protected TextAlignment textAlignment;
    protected Border border;
    protected Color strokeColor;

    public T setFont(PdfFont font) {
        this.font = font;
        return (T) this;
    }

    public T setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return (T) this;
    }

    public T setFontColor(Color fontColor) {
        this.fontColor = fontColor;
        return (T) this;
    }

    public T setTextAlignment(TextAlignment alignment) {
        this.textAlignment = alignment;
        return (T) this;
    }

    public T setBorder(Border border) {
        this.border = border;
        return (T) this;
    }

    public T setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
        return (T) this;
    }

    static java.awt.Color awt(Color color) {
        if (color == null) {
            return null;
        }
        float[] rgb = color.getColorValue();
        return new java.awt.Color(rgb[0], rgb[1], rgb[2]);
    }
}
