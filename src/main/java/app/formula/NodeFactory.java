/*
 * Builds the view node for a FormulaType, passing the Context and the nesting depth to each
 * constructor. Several types share one node class and differ only in preset arguments. PowerNode
 * gets a base of null, "x" or "πr" and an exponent of 0 or 2; AngleUnitNode gets a degree, minute
 * or second mark; SubScriptNode gets null or "x" with a subscript. Text nodes come from a separate
 * method that takes a cursor position instead of a depth.
 */
package app.formula;

import android.content.Context;

import app.node.AbsoluteValueNode;
import app.node.AngleNode;
import app.node.AngleUnitNode;
import app.node.ArcNode;
import app.node.Equation3Node;
import app.node.EquationNode;
import app.node.FormulaNode;
import app.node.FractionNode;
import app.node.NthRootNode;
import app.node.PowerNode;
import app.node.PowerOfTenNode;
import app.node.SqrtNode;
import app.node.SubScriptNode;
import app.node.SumNode;
import app.node.TextNode;
import app.node.TrigNode;

public class NodeFactory {

    /**
     * Types are tested in order with equals, so a null type throws NullPointerException at the
     * first test, and any type not listed returns null. Bar, which the parser uses for '_', goes
     * to the two-argument SubScriptNode constructor, unlike SubScript.
     */
    public FormulaNode createNode(Context context, FormulaType type, int depthPos) {
        if (type.equals(FormulaType.Fraction))
            return new FractionNode(context, depthPos);
        else if (type.equals(FormulaType.Sqrt))
            return new SqrtNode(context, depthPos);
        else if (type.equals(FormulaType.Sqrt2))
            return new NthRootNode(context, depthPos);
        else if (type.equals(FormulaType.Power))
            return new PowerNode(context, depthPos, null, 0);
        else if (type.equals(FormulaType.Power2))
            return new PowerNode(context, depthPos, null, 2);
        else if (type.equals(FormulaType.PowerX2))
            return new PowerNode(context, depthPos, "x", 2);
        else if (type.equals(FormulaType.Power10))
            return new PowerOfTenNode(context, depthPos);
        else if (type.equals(FormulaType.Sine))
            return new TrigNode(context, depthPos, "sin");
        else if (type.equals(FormulaType.Cosine))
            return new TrigNode(context, depthPos, "cos");
        else if (type.equals(FormulaType.Tangent))
            return new TrigNode(context, depthPos, "tan");
        else if (type.equals(FormulaType.PIR2))
            return new PowerNode(context, depthPos, "πr", 2);
        else if (type.equals(FormulaType.Equation))
            return new EquationNode(context, depthPos);
        else if (type.equals(FormulaType.Equation_3))
            return new Equation3Node(context, depthPos);
        else if (type.equals(FormulaType.AbsoluteValue))
            return new AbsoluteValueNode(context, depthPos);
        else if (type.equals(FormulaType.SubScript))
            return new SubScriptNode(context, depthPos, null, null);
        else if (type.equals(FormulaType.SubScriptX1))
            return new SubScriptNode(context, depthPos, "x", "1");
        else if (type.equals(FormulaType.SubScriptX2))
            return new SubScriptNode(context, depthPos, "x", "2");
        else if (type.equals(FormulaType.Angle))
            return new AngleNode(context, depthPos);
        else if (type.equals(FormulaType.Circ))
            return new AngleUnitNode(context, depthPos, "°");
        else if (type.equals(FormulaType.Minute))
            return new AngleUnitNode(context, depthPos, "'");
        else if (type.equals(FormulaType.Second))
            return new AngleUnitNode(context, depthPos, "''");
        else if (type.equals(FormulaType.Sum))
            return new SumNode(context, depthPos);
        else if (type.equals(FormulaType.Arc))
            return new ArcNode(context, depthPos);
        else if (type.equals(FormulaType.Bar))
            return new SubScriptNode(context, depthPos);
        else
            return null;
    }

    /**
     * 初始化文本框节点
     */
    public TextNode createTextNode(Context context, String text, int position) {
        // A null context or text gives null, and FormulaManager.insertText passes that null on to
        // addTextNode.
        if (context == null || text == null) {
            return null;
        }
        return new TextNode(context, text, position);
    }

}
