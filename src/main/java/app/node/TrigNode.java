package app.node;

import android.content.Context;
import android.view.View;

import app.formula.LatexParser;

/** sin, cos or tan and the argument's box. LaTeX as cut: the name, then the argument ("sin 3x"). */
public class TrigNode extends FormulaNode {

    public TrigNode(Context context, int depth, String name) {
        super(context, depth);
        latex = "\\" + name + " %s";
        addView(label(name));
        addView(box());
    }

    @Override
    public void loadLatex(String latex) {
        latex = latex.trim();
        fill(latex.substring(LatexParser.countLetters(latex)).trim());
    }

    public View getLl_Sine_Root() {
        return this;
    }
}
