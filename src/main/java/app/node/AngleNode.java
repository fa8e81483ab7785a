package app.node;

import android.content.Context;

/** An angle: ∠ and the box of its name. */
public class AngleNode extends FormulaNode {

    public AngleNode(Context context, int depth) {
        super(context, depth);
        latex = "\\angle %s";
        addView(label("∠"));
        addView(box());
    }
}
