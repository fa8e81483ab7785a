package app.node;

import android.content.Context;
import android.view.View;

/**
 * A power: the base's box and the raised exponent's box, either preset (x², πr²; an exponent of
 * 0 leaves its box empty). LaTeX as cut: "x^ {2}".
 */
public class PowerNode extends FormulaNode {

    public PowerNode(Context context, int depth, String base, int exponent) {
        super(context, depth);
        scripted('^', base, exponent == 0 ? null : String.valueOf(exponent));
    }

    @Override
    public void loadLatex(String latex) {
        fillScripted(latex, '^');
    }

    public View getLlyPowerRoot() {
        return this;
    }
}
