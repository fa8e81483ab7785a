package app.node;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * A power: the base's box and the raised exponent's box, either preset (x², πr²; an exponent of
 * 0 leaves its box empty). LaTeX as cut: "x^ {2}".
 */
public class PowerNode extends FormulaNode {

    public PowerNode(Context context, int depth, String base, int exponent) {
        super(context, depth);
        latex = "%s^{%s}";
        addView(box());
        addView(box(), aligned(Gravity.TOP));
        preset(0, base);
        preset(1, exponent == 0 ? null : String.valueOf(exponent));
    }

    @Override
    public void loadLatex(String latex) {
        int caret = latex.indexOf('^');
        fill(latex.substring(0, caret).trim(), groups(latex.substring(caret)).get(0));
    }

    public View getLlyPowerRoot() {
        return this;
    }
}
