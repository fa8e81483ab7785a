package app.node;

import android.content.Context;

/** A degree, minute or second sign (°, ', ''). */
public class AngleUnitNode extends FormulaNode {

    public AngleUnitNode(Context context, int depth, String unit) {
        super(context, depth);
        latex = TextNode.latexOf(unit);
        addView(label(unit));
    }
}
