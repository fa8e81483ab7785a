package app.node;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmerex.mathkeyboard.widget.EditView;

import java.util.ArrayList;
import java.util.List;

import app.formula.EditorController;
import app.formula.LatexParser;
import app.widget.BaseView;

/**
 * A part of a formula in the math keyboard's editor: a row of fixed symbols and input boxes
 * (EditView), each box holding further nodes. latex is the part's LaTeX with one %s per box, in
 * the boxes' order. A plain FormulaNode with one box is the editor's line. Tapping a node puts
 * the cursor behind it; tapping a box, at the box's end.
 */
public class FormulaNode extends BaseView {

    public final int depth;
    public final List<EditView> boxes = new ArrayList<>();
    public String latex = "%s";

    public FormulaNode(Context context, int depth) {
        super(context, null);
        this.depth = depth;
        viewId = getClass().getSimpleName();
        setGravity(Gravity.CENTER_VERTICAL);
        setupView(this, false, true);
        setOnClickListener(v -> EditorController.getInstance().moveAfter(this));
    }

    /** A new input box of this node, in the boxes' order; the caller places it. */
    public EditView box() {
        EditView box = new EditView(getContext(), null);
        int min = (int) (20 * getResources().getDisplayMetrics().density);
        box.setMinimumWidth(min);
        box.setMinimumHeight(min);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setOnClickListener(v -> EditorController.getInstance().moveTo(box, box.getChildCount()));
        boxes.add(box);
        return box;
    }

    /** Layout params that raise (TOP) or lower (BOTTOM) a child against the row (an exponent, an index). */
    public LayoutParams aligned(int gravity) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        int shift = (int) (12 * getResources().getDisplayMetrics().density);
        params.setMargins(0, gravity == Gravity.BOTTOM ? shift : 0, 0, gravity == Gravity.TOP ? shift : 0);
        return params;
    }

    /** A fixed symbol of the part (a sign, a function name). */
    public TextView label(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextSize(20);
        label.setTextColor(Color.BLACK);
        return label;
    }

    /** Puts text into box i as text nodes, one a character (x², x₁, πr²); null leaves it empty. */
    public void preset(int i, String text) {
        for (int k = 0; text != null && k < text.length(); k++) {
            boxes.get(i).addView(new TextNode(getContext(), text.substring(k, k + 1), k));
        }
    }

    /** The base's box and a raised (^) or lowered (_) box, either preset (null leaves it empty). */
    public void scripted(char sign, String base, String script) {
        latex = "%s" + sign + "{%s}";
        addView(box());
        addView(box(), aligned(sign == '^' ? Gravity.TOP : Gravity.BOTTOM));
        preset(0, base);
        preset(1, script);
    }

    /** Fills a scripted node from its LaTeX as cut ("x^ {2}"): the base before sign, the group after it. */
    public void fillScripted(String latex, char sign) {
        int at = latex.indexOf(sign);
        fill(latex.substring(0, at).trim(), groups(latex.substring(at)).get(0));
    }

    /** Parses each piece of LaTeX into the box of the same place, then puts the cursor behind this node. */
    public void fill(String... parts) {
        for (int i = 0; i < parts.length && i < boxes.size(); i++) {
            EditorController.getInstance().moveTo(boxes.get(i), boxes.get(i).getChildCount());
            LatexParser.parseLatex(getContext(), parts[i]);
        }
        EditorController.getInstance().moveAfter(this);
    }

    /** Fills the boxes from the LaTeX of this part as LatexParser cut it; here its {...} groups in order. */
    public void loadLatex(String latex) {
        fill(groups(latex).toArray(new String[0]));
    }

    /** The contents of the top-level {...} groups of s: "{1}{\frac {1}{2}}" gives "1" and "\frac {1}{2}". */
    public static List<String> groups(String s) {
        List<String> out = new ArrayList<>();
        int level = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '{' && level++ == 0) {
                start = i + 1;
            } else if (s.charAt(i) == '}' && --level == 0) {
                out.add(s.substring(start, i));
            }
        }
        return out;
    }

    public String toLatex() {
        Object[] parts = new Object[boxes.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = latexOf(boxes.get(i));
        }
        return String.format(latex, parts);
    }

    /** The LaTeX of a box: its nodes' one after the other. */
    public static String latexOf(ViewGroup box) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) {
            sb.append(((FormulaNode) box.getChildAt(i)).toLatex());
        }
        return sb.toString();
    }
}
