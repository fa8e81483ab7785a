package app.node;

import android.content.Context;

/**
 * One typed character. Its LaTeX is the character, or the command that LatexParser.normalizeLatex
 * turns into it (π is \pi, ≤ is \le).
 */
public class TextNode extends FormulaNode {

    private static final String[] SYMBOLS = {"⊙", "\\odot ", "·", "\\cdot ", "∽", "\\sim ", "Δ", "\\Delta ",
            "∩", "\\cap ", "∪", "\\cup ", "≥", "\\ge ", "≤", "\\le ", "%", "\\%", "π", "\\pi ", "±", "\\pm ",
            "×", "\\times ", "÷", "\\div ", "≠", "\\ne ", "θ", "\\theta ", "β", "\\beta ", "α", "\\alpha ",
            "≈", "\\approx ", "⊥", "\\bot ", "≌", "\\cong ", "∵", "\\because ", "∴", "\\therefore ",
            "∠", "\\angle ", "△", "\\triangle ", "°", "^{\\circ}"};

    public final String text;
    /** The cursor's place in its box when the node was typed. */
    public final int position;

    public TextNode(Context context, String text, int position) {
        super(context, 0);
        this.text = text;
        this.position = position;
        addView(label(text));
    }

    @Override
    public String toLatex() {
        return latexOf(text);
    }

    public static String latexOf(String symbol) {
        for (int i = 0; i < SYMBOLS.length; i += 2) {
            if (SYMBOLS[i].equals(symbol)) {
                return SYMBOLS[i + 1];
            }
        }
        return symbol;
    }
}
