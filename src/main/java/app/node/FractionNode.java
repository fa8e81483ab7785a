/*
 * Builds a vertical fraction node whose two input boxes fill the %s slots of \frac in order,
 * numerator first.
 */
package app.node;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

/** A fraction: the numerator's box over a line over the denominator's. */
public class FractionNode extends FormulaNode {

    public FractionNode(Context context, int depth) {
        super(context, depth);
        latex = "\\frac{%s}{%s}";
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(box());
        View line = new View(context);
        line.setBackgroundColor(Color.BLACK);
        // A black rule 2 pixels high at the node's width; it is not a box, so it adds no LaTeX
        // slot.
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 2));
        addView(box());
    }

    public View getLl_Root() {
        return this;
    }
}
