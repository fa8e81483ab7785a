package app.node;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import java.util.Collections;

/** A system of two equations: a brace and one box a row. LaTeX as cut: the rows of the cases body. */
public class EquationNode extends FormulaNode {

    public EquationNode(Context context, int depth) {
        this(context, depth, 2);
    }

    protected EquationNode(Context context, int depth, int rows) {
        super(context, depth);
        latex = "\\begin{cases}" + TextUtils.join("\\\\", Collections.nCopies(rows, "%s")) + "\\end{cases}";
        addView(label("{"));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        for (int i = 0; i < rows; i++) {
            column.addView(box());
        }
        addView(column);
    }

    /** The body cut by LatexParser ends with the backslash of \end. */
    @Override
    public void loadLatex(String latex) {
        fill(latex.replaceAll("\\\\$", "").split("\\\\\\\\"));
    }
}
