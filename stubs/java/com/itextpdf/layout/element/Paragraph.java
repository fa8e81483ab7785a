// Stand-in for iText 7 (com.itextpdf, AGPL, not used here): same package, class and member names as the
// calls in this project need; the real PDF writing is handed on to OpenPDF (com.github.librepdf:openpdf).
package com.itextpdf.layout.element;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of lines holding texts and images. Lines are spaced 1.35 times the largest text size,
 * as in iText; a paragraph with no visible content takes only its margins.
 */
public class Paragraph extends BlockElement<Paragraph> {
    private static final float LEADING = 1.35f;

    protected final List<ILeafElement> children = new ArrayList<>();

    public Paragraph() {
        marginTop = 4;
        marginBottom = 4;
    }

    public Paragraph(String text) {
        this(new Text(text));
    }

    public Paragraph(Text text) {
        this();
        add(text);
    }

    public Paragraph add(ILeafElement element) {
        children.add(element);
        return this;
    }

    @Override
    public com.lowagie.text.Element toOpenPdf(float availableWidth) {
        com.lowagie.text.Paragraph p = new com.lowagie.text.Paragraph();
        float lineWidth = availableWidth - marginLeft - marginRight;
        boolean visible = false;
        for (ILeafElement child : children) {
            if (child instanceof Text) {
                Text text = (Text) child;
                if (!text.getText().isEmpty()) {
                    visible = true;
                    p.add(text.toChunk(font, fontSize, fontColor));
                }
            } else if (child instanceof Image) {
                visible = true;
                p.add(new Chunk(((Image) child).toOpenPdfImage(lineWidth), 0, 0, true));
            }
        }
        if (!visible) {
            // Nothing to show: the paragraph still takes its top and bottom margins.
            com.lowagie.text.Paragraph space = new com.lowagie.text.Paragraph(marginTop + marginBottom,
                    " ", new Font(Font.HELVETICA, 0.1f));
            return space;
        }
        p.setMultipliedLeading(LEADING);
        p.setSpacingBefore(marginTop);
        p.setSpacingAfter(marginBottom);
        p.setIndentationLeft(marginLeft);
        p.setIndentationRight(marginRight);
        if (textAlignment != null) {
            p.setAlignment(textAlignment.toOpenPdfAlignment());
        }
        return p;
    }
}
