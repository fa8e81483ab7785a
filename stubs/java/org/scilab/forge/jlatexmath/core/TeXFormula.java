// Stand-in for org.scilab.forge.jlatexmath.core.TeXFormula of the Android port of JLaTeXMath (not served; the
// desktop jlatexmath needs java.awt, see AjLatexMath). It keeps the formula's source and turns it into the
// plain text that TeXIcon draws: delimiters and grouping braces dropped, common commands shown as symbols.
package org.scilab.forge.jlatexmath.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TeXFormula {

    /** Width units, as in JLaTeXMath's TeXConstants: only pixels limit the width here. */
    public static final int UNIT_PIXEL = 2;

    private static final Map<String, String> SYMBOLS = new LinkedHashMap<>();
    private static final String SUPERSCRIPTS = "⁰¹²³⁴⁵⁶⁷⁸⁹";
    private static final String SUBSCRIPTS = "₀₁₂₃₄₅₆₇₈₉";

    static {
        String[] pairs = {
                "\\times", "×", "\\div", "÷", "\\cdot", "·", "\\pm", "±", "\\mp", "∓",
                "\\leqslant", "≤", "\\geqslant", "≥", "\\leq", "≤", "\\geq", "≥", "\\le", "≤", "\\ge", "≥",
                "\\neq", "≠", "\\ne", "≠", "\\approx", "≈", "\\equiv", "≡", "\\sim", "∼", "\\cong", "≅",
                "\\infty", "∞", "\\pi", "π", "\\alpha", "α", "\\beta", "β", "\\gamma", "γ", "\\delta", "δ",
                "\\Delta", "Δ", "\\theta", "θ", "\\lambda", "λ", "\\mu", "μ", "\\rho", "ρ", "\\sigma", "σ",
                "\\omega", "ω", "\\Omega", "Ω", "\\varphi", "φ", "\\phi", "φ", "\\angle", "∠", "\\triangle", "△",
                "\\circ", "°", "\\degree", "°", "\\because", "∵", "\\therefore", "∴", "\\perp", "⊥",
                "\\parallel", "∥", "\\in", "∈", "\\notin", "∉", "\\subseteq", "⊆", "\\subset", "⊂", "\\cup", "∪",
                "\\cap", "∩", "\\emptyset", "∅", "\\varnothing", "∅", "\\rightarrow", "→", "\\Rightarrow", "⇒",
                "\\leftarrow", "←", "\\Leftrightarrow", "⇔", "\\to", "→", "\\odot", "⊙", "\\cdots", "⋯",
                "\\ldots", "…", "\\dots", "…", "\\left", "", "\\right", "", "\\{", "{", "\\}", "}",
                "\\%", "%", "\\quad", "  ", "\\qquad", "    ", "\\,", " ", "\\;", " ", "\\!", "", "\\ ", " ",
                "\\\\", "\n"
        };
        for (int i = 0; i < pairs.length; i += 2) {
            SYMBOLS.put(pairs[i], pairs[i + 1]);
        }
    }

    private final String source;
    private final String text;

    public TeXFormula(String source) {
        this.source = source == null ? "" : source;
        this.text = toText(this.source);
    }

    /** A formula from a text piece that may still carry its $ delimiters, as the view's matcher finds it. */
    public static TeXFormula getPartialTeXFormula(String formula) {
        return new TeXFormula(formula);
    }

    public String getSource() {
        return source;
    }

    /** The text drawn for this formula. */
    public String getText() {
        return text;
    }

    static String toText(String s) {
        String t = s.trim();
        while (t.startsWith("$")) t = t.substring(1);
        while (t.endsWith("$") && !t.endsWith("\\$")) t = t.substring(0, t.length() - 1);
        // \text{..}, \mathrm{..} and friends keep their argument
        t = t.replaceAll("\\\\(text|mathrm|mathbf|mathit|rm|operatorname|boldsymbol|overline|underline)\\s*\\{([^{}]*)\\}", "$2");
        // innermost fractions and roots first, so nested ones unwind from the inside
        Pattern frac = Pattern.compile("\\\\[dt]?frac\\s*\\{([^{}]*)\\}\\s*\\{([^{}]*)\\}");
        Pattern sqrtN = Pattern.compile("\\\\sqrt\\s*\\[([^\\]]*)\\]\\s*\\{([^{}]*)\\}");
        Pattern sqrt = Pattern.compile("\\\\sqrt\\s*\\{([^{}]*)\\}");
        for (int guard = 0; guard < 20; guard++) {
            String before = t;
            t = replaceAll(frac, t, m -> wrap(m.group(1)) + "/" + wrap(m.group(2)));
            t = replaceAll(sqrtN, t, m -> sup(m.group(1)) + "√" + wrap(m.group(2)));
            t = replaceAll(sqrt, t, m -> "√" + wrap(m.group(1)));
            if (before.equals(t)) break;
        }
        // degrees: ^\circ and ^{\circ}
        t = t.replaceAll("\\^\\s*\\{?\\s*\\\\circ\\s*\\}?", "°");
        // longest commands first among those sharing a prefix (the map lists them so)
        for (Map.Entry<String, String> e : SYMBOLS.entrySet()) {
            t = t.replace(e.getKey(), e.getValue());
        }
        t = replaceAll(Pattern.compile("\\^\\s*\\{([^{}]*)\\}"), t, m -> sup(m.group(1)));
        t = replaceAll(Pattern.compile("\\^\\s*(\\w)"), t, m -> sup(m.group(1)));
        t = replaceAll(Pattern.compile("_\\s*\\{([^{}]*)\\}"), t, m -> sub(m.group(1)));
        t = replaceAll(Pattern.compile("_\\s*(\\w)"), t, m -> sub(m.group(1)));
        // unknown commands show their name, grouping braces go
        t = t.replaceAll("\\\\([A-Za-z]+)", "$1");
        t = t.replace("{", "").replace("}", "");
        return t;
    }

    private interface Replacer {
        String apply(Matcher m);
    }

    private static String replaceAll(Pattern p, String s, Replacer r) {
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(r.apply(m)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String wrap(String s) {
        String v = s.trim();
        return v.matches("[\\w.]+|√?\\(.*\\)") ? v : "(" + v + ")";
    }

    private static String sup(String s) {
        return digits(s, SUPERSCRIPTS, "^");
    }

    private static String sub(String s) {
        return digits(s, SUBSCRIPTS, "_");
    }

    /** Digits become super/subscript digits; anything else keeps its ^ or _ marker. */
    private static String digits(String s, String table, String marker) {
        String v = s.trim();
        if (v.equals("°") || v.equals("\\circ")) return "°";
        if (!v.matches("\\d+")) return marker + (v.length() == 1 ? v : "(" + v + ")");
        StringBuilder sb = new StringBuilder();
        for (char c : v.toCharArray()) sb.append(table.charAt(c - '0'));
        return sb.toString();
    }

    /** Builds the icon of this formula, as JLaTeXMath's TeXFormula.TeXIconBuilder does. */
    public class TeXIconBuilder {
        private int style;
        private float size = 16f;
        private int widthUnit = -1;
        private float width;
        private int align;
        private boolean isMaxWidth;
        private float interLineSpacing;

        public TeXIconBuilder setStyle(int style) {
            this.style = style;
            return this;
        }

        /** Font size in dp. */
        public TeXIconBuilder setSize(float size) {
            this.size = size;
            return this;
        }

        /** Width of the icon; it limits the lines only when given in pixels ({@link #UNIT_PIXEL}). */
        public TeXIconBuilder setWidth(int widthUnit, float width, int align) {
            this.widthUnit = widthUnit;
            this.width = width;
            this.align = align;
            return this;
        }

        public TeXIconBuilder setIsMaxWidth(boolean isMaxWidth) {
            this.isMaxWidth = isMaxWidth;
            return this;
        }

        /** Extra space between broken lines, in dp. */
        public TeXIconBuilder setInterLineSpacing(int unit, float spacing) {
            this.interLineSpacing = spacing;
            return this;
        }

        public TeXIcon build() {
            float density = AjLatexMath.getDensity();
            int maxWidth = widthUnit == UNIT_PIXEL ? (int) width : 0;
            return new TeXIcon(text, size * density, interLineSpacing * density, maxWidth, isMaxWidth, align,
                    AjLatexMath.getColor());
        }
    }
}
