package app.node;

import android.content.Context;
import android.view.Gravity;

import com.lanmerex.mathkeyboard.widget.MyArcView;

/** An arc: the box of its name under a drawn arc (MyArcView). */
public class ArcNode extends FormulaNode {

    public ArcNode(Context context, int depth) {
        super(context, depth);
        latex = "\\overset{\\frown}{%s}";
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(new MyArcView(context, null), new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (10 * getResources().getDisplayMetrics().density)));
        addView(box());
    }
}
