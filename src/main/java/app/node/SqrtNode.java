/*
 * Builds a square-root node: a √ label, then one input box that fills the single %s of \sqrt.
 */
package app.node;

import android.content.Context;
import android.view.View;

/** A square root: √ and the radicand's box. */
public class SqrtNode extends FormulaNode {

    public SqrtNode(Context context, int depth) {
        super(context, depth);
        latex = "\\sqrt{%s}";
        addView(label("√"));
        addView(box());
    }

    public View getLl_SqrtRoot() {
        return this;
    }
}
