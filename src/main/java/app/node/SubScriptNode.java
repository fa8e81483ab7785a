package app.node;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/** A subscript: the base's box and the lowered index's box, either preset (x₁). LaTeX as cut: "x_{1}". */
public class SubScriptNode extends FormulaNode {

    public SubScriptNode(Context context, int depth) {
        this(context, depth, null, null);
    }

    public SubScriptNode(Context context, int depth, String base, String index) {
        super(context, depth);
        latex = "%s_{%s}";
        addView(box());
        addView(box(), aligned(Gravity.BOTTOM));
        preset(0, base);
        preset(1, index);
    }

    @Override
    public void loadLatex(String latex) {
        int bar = latex.indexOf('_');
        fill(latex.substring(0, bar).trim(), groups(latex.substring(bar)).get(0));
    }

    public View getLlySubScriptRoot() {
        return this;
    }
}
