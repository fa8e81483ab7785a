package app.formula;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import com.lanmerex.mathkeyboard.widget.EditView;

import app.node.FormulaNode;

/**
 * The cursor of the formula editor (EditorView's node): the input box it stands in and its place
 * among that box's nodes. Nodes are inserted and deleted there; getLatex gives the whole line.
 */
public class EditorController {

    private static EditorController instance;

    public EditView box;
    public int cursor;
    private EditView marked;

    public static synchronized EditorController getInstance() {
        if (instance == null) {
            instance = new EditorController();
        }
        return instance;
    }

    /** Puts the cursor at the end of the line held by EditorView's node. */
    public void prepare() {
        EditView line = ((FormulaNode) EditorView.getInstance().getNode()).boxes.get(0);
        moveTo(line, line.getChildCount());
    }

    /** Shows the LaTeX in EditorView's text view and marks the box holding the cursor. */
    public void refresh() {
        if (EditorView.getInstance().getTextView() != null) {
            EditorView.getInstance().getTextView().setText(getLatex());
        }
        if (marked != null) {
            marked.setBackgroundColor(Color.parseColor("#dddddd"));
        }
        marked = box;
        EditView shown = box;
        shown.setBackgroundColor(Color.parseColor("#bbdefb"));
        shown.post(() -> shown.requestRectangleOnScreen(new Rect(0, 0, shown.getWidth(), shown.getHeight())));
    }

    /** Nodes around the cursor's box: 0 on the line itself. */
    public int getDepth() {
        return ownerOf(box).depth + 1;
    }

    public FormulaData getCurrentData() {
        FormulaData data = new FormulaData();
        data.setDepth(getDepth());
        data.setLatex(FormulaNode.latexOf(box));
        return data;
    }

    /**
     * Inserts node at the cursor (last: the box's data before, as FormulaManager read it). The
     * cursor goes into the node's first empty box, or behind the node when all are preset.
     */
    public void addNode(FormulaNode node, FormulaData last) {
        box.addView(node, cursor);
        for (EditView b : node.boxes) {
            if (b.getChildCount() == 0) {
                moveTo(b, 0);
                return;
            }
        }
        moveAfter(node);
    }

    public void addTextNode(FormulaNode node) {
        box.addView(node, cursor);
        moveTo(box, cursor + 1);
    }

    public int getCursorPosition() {
        return cursor;
    }

    /**
     * Deletes the node before the cursor. At the start of a node's box the cursor steps out in
     * front of that node instead; at the start of the line nothing happens.
     */
    public void delete() {
        if (cursor > 0) {
            box.removeViewAt(cursor - 1);
            moveTo(box, cursor - 1);
        } else {
            FormulaNode owner = ownerOf(box);
            if (owner.getParent() instanceof EditView) {
                moveTo((EditView) owner.getParent(), ((EditView) owner.getParent()).indexOfChild(owner));
            }
        }
    }

    public void moveTo(EditView box, int cursor) {
        this.box = box;
        this.cursor = cursor;
        refresh();
    }

    /** Puts the cursor behind node (a node outside any box, the line, keeps it where it is). */
    public void moveAfter(FormulaNode node) {
        if (node.getParent() instanceof EditView) {
            EditView parent = (EditView) node.getParent();
            moveTo(parent, parent.indexOfChild(node) + 1);
        }
    }

    public String getLatex() {
        return ((FormulaNode) EditorView.getInstance().getNode()).toLatex();
    }

    private static FormulaNode ownerOf(View box) {
        ViewParent p = box.getParent();
        while (!(p instanceof FormulaNode)) {
            p = p.getParent();
        }
        return (FormulaNode) p;
    }
}
