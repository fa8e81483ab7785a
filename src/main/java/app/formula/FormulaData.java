/*
 * Plain mutable record of one formula entry: a nesting depth, an expanded flag and two strings,
 * latex and display; the setters store values without checks.
 */
package app.formula;

public class FormulaData {
    /**
     * Stays -1 until setDepth is called.
     */
    public int depth = -1;

    public boolean expanded = false;
    public String latex;
    public String display;

    public int getDepth() {
        return depth;
    }

    public String getLatex() {
        return latex;
    }

    public String getDisplay() {
        return display;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setLatex(String latex) {
        this.latex = latex;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}
