/*
 * Gives the LaTeX command prefix for a node by comparing simple class names: a fraction gives
 * "frac ", and both plain and indexed roots give "sqrt ".
 */
package app.formula;

import app.node.FormulaNode;
import app.node.FractionNode;
import app.node.NthRootNode;
import app.node.SqrtNode;

public class NodeTypeNames {

    /**
     * Matching uses the exact simple name, so subclasses and all other node types return null.
     */
    public static String getTypePrefix(FormulaNode node) {
        String clazzName = node.getClass().getSimpleName();
        if (clazzName.equals(FractionNode.class.getSimpleName())) {
            return "frac ";
        }else if (clazzName.equals(SqrtNode.class.getSimpleName())) {
            return "sqrt ";
        }else if (clazzName.equals(NthRootNode.class.getSimpleName())) {
            return "sqrt ";
        }else {
            return null;
        }
    }
}
