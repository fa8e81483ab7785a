/*
 * Holds one shared editor state, reached through a lazily created singleton: the formula root
 * node, its application Context, a horizontal scroll view and a text view. attach stores the node
 * and the scroll view, then calls EditorController's prepare and refresh. The plain setters only
 * replace a field and call nothing.
 */
package app.formula;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import app.node.FormulaNode;

public class EditorView {

    public static EditorView instance;

    public FormulaNode node;

    public Context context;

    public HorizontalScrollView scrollView;
    public TextView textView;

    public static EditorView getInstance() {

        // The instance is created under the class lock, so concurrent first calls still create
        // only one; the return reads the field after the lock is released.
        synchronized (EditorView.class) {
            if (instance == null) {
                instance = new EditorView();
            }
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public ViewGroup getNode() {
        return node;
    }

    public HorizontalScrollView getScrollView() {
        return scrollView;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void attach(FormulaNode node, HorizontalScrollView scrollView) {
        this.node = node;
        // The Context is read from the node, so attach needs a non-null node; it keeps the
        // application Context, not the node's own.
        context = node.getContext().getApplicationContext();
        this.scrollView = scrollView;
        // Fields are set first, so anything read through getInstance() during prepare and refresh
        // returns the new node and scroll view.
        EditorController.getInstance().prepare();
        EditorController.getInstance().refresh();
    }

    public void setScrollView(HorizontalScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setNode(FormulaNode node) {
        this.node = node;
    }
}
