// Stand-in for org.scilab.forge.jlatexmath.core.TeXFormula of the Android port of JLaTeXMath (not served). It
// hands the parsing and layout on to the served desktop JLaTeXMath (org.scilab.forge:jlatexmath), which runs on
// the JVM that hosts the app here; TeXIcon draws its result into an Android Bitmap.
package org.scilab.forge.jlatexmath.core;

public class TeXFormula {

    /** Width units, as in JLaTeXMath's TeXConstants. */
    public static final int UNIT_PIXEL = 2;

    private final String source;
    final org.scilab.forge.jlatexmath.TeXFormula formula;

    public TeXFormula(String source) {
        this.source = source == null ? "" : source;
        String t = this.source.trim();
        while (t.startsWith("$")) t = t.substring(1);
        while (t.endsWith("$") && !t.endsWith("\\$")) t = t.substring(0, t.length() - 1);
        org.scilab.forge.jlatexmath.TeXFormula parsed;
        try {
            parsed = new org.scilab.forge.jlatexmath.TeXFormula(t);
        } catch (RuntimeException e) {
            // what the parser refuses is shown as its text
            parsed = new org.scilab.forge.jlatexmath.TeXFormula("\\text{" + t.replaceAll("([\\\\{}$%&#_^])", "\\\\$1") + "}");
        }
        this.formula = parsed;
    }

    /** A formula from a text piece that may still carry its $ delimiters, as the view's matcher finds it. */
    public static TeXFormula getPartialTeXFormula(String formula) {
        return new TeXFormula(formula);
    }

    public String getSource() {
        return source;
    }

    /** Builds the icon of this formula, as JLaTeXMath's TeXFormula.TeXIconBuilder does; sizes in dp. */
    public class TeXIconBuilder {
        private final org.scilab.forge.jlatexmath.TeXFormula.TeXIconBuilder builder = formula.new TeXIconBuilder();

        public TeXIconBuilder setStyle(int style) {
            builder.setStyle(style);
            return this;
        }

        public TeXIconBuilder setSize(float size) {
            builder.setSize(size * AjLatexMath.getDensity());
            return this;
        }

        public TeXIconBuilder setWidth(int widthUnit, float width, int align) {
            builder.setWidth(widthUnit, width, align);
            return this;
        }

        public TeXIconBuilder setIsMaxWidth(boolean isMaxWidth) {
            builder.setIsMaxWidth(isMaxWidth);
            return this;
        }

        public TeXIconBuilder setInterLineSpacing(int unit, float spacing) {
            builder.setInterLineSpacing(unit, spacing);
            return this;
        }

        public TeXIcon build() {
            return new TeXIcon(builder.build(), AjLatexMath.getColor());
        }
    }
}
