/* Stand-in for iText 7 (com.itextpdf kernel/layout/io 7.2), whose licence (AGPL) keeps it out of this project:
 * Paragraph: texts and images laid out in lines (4 pt margin above and below; an empty paragraph is only its
 * margins). */
package com.itextpdf.layout.element;

import java.util.ArrayList;
import java.util.List;

public class Paragraph extends BlockElement<Paragraph> {

    private final List<ILeafElement> children = new ArrayList<>();

    public Paragraph() {
        marginTop = 4f;
        marginBottom = 4f;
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

    public List<ILeafElement> getChildren() {
        return children;
    }
}
