// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;

/** A run of text; "\n" in it breaks the line. */
public class Text extends AbstractElement<Text> implements ILeafElement {
    /** iText's default text size in points. */
    static final float DEFAULT_FONT_SIZE = 12;

    protected String text;

    public Text(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text");
        }
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The size the text is drawn at: its own, else the paragraph's, else 12 pt. */
    float effectiveFontSize(Float inherited) {
        return fontSize != null ? fontSize : inherited != null ? inherited : DEFAULT_FONT_SIZE;
    }

    /** The OpenPDF chunk of this text; unset properties come from the paragraph. */
    Chunk toChunk(PdfFont parentFont, Float parentSize, Color parentColor) {
        PdfFont f = font != null ? font : parentFont;
        float size = effectiveFontSize(parentSize);
        java.awt.Color color = awt(fontColor != null ? fontColor : parentColor);
        Font chunkFont = f != null
                ? new Font(f.toOpenPdfFont(), size, Font.NORMAL, color)
                : new Font(Font.HELVETICA, size, Font.NORMAL, color);
        return new Chunk(text, chunkFont);
    }
}
