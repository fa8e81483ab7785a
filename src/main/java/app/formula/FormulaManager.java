/*
 * Adds formula pieces to the editor by building nodes with NodeFactory and passing them to the
 * EditorController singleton, which also supplies the depth, the current data and the cursor
 * position. LatexParser calls insertNode and insertText once per piece as it scans a formula.
 */
package app.formula;

import android.content.Context;
import android.widget.Toast;

import app.node.FormulaNode;
import app.node.TextNode;

public class FormulaManager {

    public static FormulaManager instance;

    public static FormulaManager getInstance() {
        synchronized (FormulaManager.class) {
            if (instance == null) {
                instance = new FormulaManager();
            }
        }
        return instance;
    }
    public FormulaNode insertNode(Context context, FormulaType type) {
        // Any depth of 5 or more is refused: a toast is shown and null is returned, so callers
        // must handle a null node.
        if (EditorController.getInstance().getDepth() > 4) {
            Toast.makeText(context, "不能在添加子节点，已经达到最深层次", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            FormulaData last = EditorController.getInstance().getCurrentData();
            int depth = EditorController.getInstance().getDepth();
            FormulaNode node = new NodeFactory().createNode(context, type, depth);
            EditorController.getInstance().addNode(node, last);
            return node;
        }
    }

    /**
     * 初始化文本框节点
     */
    public TextNode insertText(Context context, String text) {

        // The new text node is given the controller's current cursor position before it is added.
        int pos = EditorController.getInstance().getCursorPosition();
        TextNode node = new NodeFactory().createTextNode(context, text, pos);
        EditorController.getInstance().addTextNode(node);
        return node;
    }

    public void reset(Context context) {
        EditorController.getInstance().delete();
    }

}
