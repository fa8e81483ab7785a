package app.node;

import android.content.Context;

/** An absolute value: the box between two bars. */
public class AbsoluteValueNode extends FormulaNode {

    public AbsoluteValueNode(Context context, int depth) {
        super(context, depth);
        latex = "\\left|%s\\right|";
        addView(label("|"));
        addView(box());
        addView(label("|"));
    }
}
