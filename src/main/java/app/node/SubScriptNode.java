package app.node;

import android.content.Context;
import android.view.View;

/** A subscript: the base's box and the lowered index's box, either preset (x₁). LaTeX as cut: "x_{1}". */
public class SubScriptNode extends FormulaNode {

    public SubScriptNode(Context context, int depth) {
        this(context, depth, null, null);
    }

    public SubScriptNode(Context context, int depth, String base, String index) {
        super(context, depth);
        scripted('_', base, index);
    }

    @Override
    public void loadLatex(String latex) {
        fillScripted(latex, '_');
    }

    public View getLlySubScriptRoot() {
        return this;
    }
}
