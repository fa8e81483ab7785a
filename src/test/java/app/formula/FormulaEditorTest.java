/*
 * Checks that the formula editor turns LaTeX into node views and back, and that inserting and
 * deleting parts respects the editor's rules. setUp builds a new one-box FormulaNode and attaches
 * it to the EditorView singleton, so each test starts from an empty formula. LatexParser then
 * fills that line, and EditorController reports what it now holds: its LaTeX, the box and position
 * of the cursor, and the nesting depth. Robolectric supplies the Context and records Toasts, which
 * is how the tests see error messages.
 */
package app.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.node.EquationNode;
import app.node.FormulaNode;
import app.node.FractionNode;
import app.node.NthRootNode;
import app.node.PowerNode;
import app.node.SqrtNode;
import app.node.SubScriptNode;
import app.node.TextNode;
import app.node.TrigNode;

@RunWith(RobolectricTestRunner.class)
public class FormulaEditorTest {
    private Context ctx;
    private FormulaNode line;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        line = new FormulaNode(ctx, -1);
        // The box added here becomes line.boxes.get(0), the top-level box whose children the tests
        // inspect after parsing.
        line.addView(line.box());
        EditorView.getInstance().setTextView(null);
        EditorView.getInstance().attach(line, null);
    }

    /**
     * Parses into the attached line, then has the controller rebuild LaTeX from the resulting
     * nodes, so equality with the input means nothing was lost in the round trip.
     */
    private String parse(String latex) {
        LatexParser.parseLatex(ctx, latex);
        return EditorController.getInstance().getLatex();
    }

    @Test
    public void latexParsesIntoNodesAndBack() {
        String latex = "\\frac{\\sqrt{2}}{2}+x^{2}-\\sin x\\times \\sqrt[3]{8}";
        assertEquals(latex, parse(latex));
        ViewGroup top = line.boxes.get(0);
        // Seven children in order: fraction, "+", power, "-", trig, "×", nth root, so indexes 0,
        // 2, 4, 5 and 6 are the nodes checked below.
        assertEquals(7, top.getChildCount());
        FractionNode fraction = (FractionNode) top.getChildAt(0);
        assertTrue(fraction.boxes.get(0).getChildAt(0) instanceof SqrtNode);
        // the base typed before ^ is taken into the power, not left as text
        PowerNode power = (PowerNode) top.getChildAt(2);
        assertEquals("x", ((TextNode) power.boxes.get(0).getChildAt(0)).text);
        assertTrue(top.getChildAt(4) instanceof TrigNode);
        assertEquals("×", ((TextNode) top.getChildAt(5)).text);
        assertTrue(top.getChildAt(6) instanceof NthRootNode);
        // the cursor stands behind the last part, on the line
        assertEquals(top, EditorController.getInstance().box);
        // Position 7 is just past the seventh child, the end of the top box.
        assertEquals(7, EditorController.getInstance().getCursorPosition());
    }

    @Test
    public void subscriptsAndSystemsRoundTrip() {
        String latex = "x_{1}+\\begin{cases}x+y=2\\\\x-y=0\\end{cases}+1";
        assertEquals(latex, parse(latex));
        ViewGroup top = line.boxes.get(0);
        assertTrue(top.getChildAt(0) instanceof SubScriptNode);
        assertEquals(2, ((EquationNode) top.getChildAt(2)).boxes.size());
    }

    @Test
    public void partsNestNoDeeperThanFive() {
        for (int i = 0; i < 5; i++) {
            // Each inserted fraction takes the cursor into its first box, so the next one nests
            // inside it, as the expected LaTeX below shows.
            assertNotNull(FormulaManager.getInstance().insertNode(ctx, FormulaType.Fraction));
        }
        assertEquals(5, EditorController.getInstance().getDepth());
        // A sixth level is refused: insertNode returns null, shows the depth toast and leaves the
        // formula unchanged.
        assertNull(FormulaManager.getInstance().insertNode(ctx, FormulaType.Sqrt));
        assertEquals("不能在添加子节点，已经达到最深层次", ShadowToast.getTextOfLatestToast());
        assertEquals("\\frac{\\frac{\\frac{\\frac{\\frac{}{}}{}}{}}{}}{}", EditorController.getInstance().getLatex());
    }

    @Test
    public void deleteTakesThePartBeforeTheCursorAndStepsOutOfABox() {
        parse("1+x^{2}");
        EditorController c = EditorController.getInstance();
        PowerNode power = (PowerNode) line.boxes.get(0).getChildAt(2);
        // Puts the cursor at the start of the exponent box, where there is no part before it to
        // delete.
        c.moveTo(power.boxes.get(1), 0);
        c.delete();
        assertEquals(line.boxes.get(0), c.box);
        // The top box holds "1", "+", power, so position 2 is just before the power, the place the
        // cursor lands after stepping out of its box.
        assertEquals(2, c.getCursorPosition());
        c.moveAfter(power);
        c.delete();
        // With the cursor behind the power, delete removes the whole power node, exponent and base
        // included.
        assertEquals("1+", c.getLatex());
    }

    @Test
    public void malformedLatexKeepsWhatWasParsedAndSaysSo() {
        // The denominator is missing: the digit 2 and the fraction node are kept, but the fraction
        // comes back with both boxes empty.
        assertEquals("2\\frac{}{}", parse("2\\frac{1}"));
        assertEquals("公式格式错误无法进行编辑", ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast so the next assertion can only pass on a toast from the second
        // parse.
        ShadowToast.reset();
        parse("\\begin{cases}x=1\\end{cases}"); // one row: no system type takes it
        assertEquals("公式格式错误无法进行编辑", ShadowToast.getTextOfLatestToast());
    }
}
