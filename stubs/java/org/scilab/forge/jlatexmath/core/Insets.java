// Stand-in for org.scilab.forge.jlatexmath.core.Insets of the Android port of JLaTeXMath (not served; see
// AjLatexMath): the margins, in pixels, that a TeXIcon adds around its formula.
package org.scilab.forge.jlatexmath.core;

public class Insets {
    public int top;
    public int left;
    public int bottom;
    public int right;

    public Insets(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
