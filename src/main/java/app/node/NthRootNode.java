package app.node;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/** A root with an index: the index's box raised, √, the radicand's box. LaTeX as cut: "[3]{x}". */
public class NthRootNode extends FormulaNode {

    public NthRootNode(Context context, int depth) {
        super(context, depth);
        latex = "\\sqrt[%s]{%s}";
        addView(box(), aligned(Gravity.TOP));
        addView(label("√"));
        addView(box());
    }

    @Override
    public void loadLatex(String latex) {
        int close = latex.indexOf(']');
        fill(latex.substring(latex.indexOf('[') + 1, close), groups(latex.substring(close)).get(0));
    }

    public View getLl_SqrtRoot() {
        return this;
    }
}
