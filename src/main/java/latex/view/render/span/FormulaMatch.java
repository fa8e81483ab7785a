package latex.view.render.span;

import org.scilab.forge.jlatexmath.core.TeXFormula;

/**
 * One formula found in a text: the parsed formula, where its source (with the $ delimiters) starts and ends in
 * the text, and the source itself, which keys the bitmap cache.
 */
public class FormulaMatch {

    private final TeXFormula formula;
    private final int start;
    private final int end;
    private final String key;

    public FormulaMatch(TeXFormula formula, int start, int end, String key) {
        this.formula = formula;
        this.start = start;
        this.end = end;
        this.key = key;
    }

    public TeXFormula formula() {
        return formula;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    public String key() {
        return key;
    }
}
