package app.node;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/** A sum: ∑ with the upper limit's box above and the lower limit's below. */
public class SumNode extends FormulaNode {

    public SumNode(Context context, int depth) {
        super(context, depth);
        latex = "\\sum_{%s}^{%s}";
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        View lower = box();
        addView(box());
        addView(label("∑"));
        addView(lower);
    }
}
