/*
 * Maps the command names that LatexParser cuts from normalized LaTeX to FormulaType values by
 * exact string match. The trailing space in most keys comes from normalizeLatex, which puts one
 * after frac, sqrt, sin, cos, tan and ^.
 */
package app.formula;

public class FormulaTypeParser {
    public static FormulaType parseType(String name) {
        if (name.equals("frac ")) {
            return FormulaType.Fraction;
        } else if (name.equals("sqrt ")) {
            return FormulaType.Sqrt;
        } else if (name.equals("sqrt 2")) {
            return FormulaType.Sqrt2;
        } else if (name.equals("^ ")) {
            return FormulaType.Power;
        } else if (name.equals("sin ")) {
            return FormulaType.Sine;
        } else if (name.equals("cos ")) {
            return FormulaType.Cosine;
        } else if (name.equals("tan ")) {
            return FormulaType.Tangent;
        } else if (name.equals("begin{cases}2")) {
            return FormulaType.Equation;
        } else if (name.equals("begin{cases}3")) {
            return FormulaType.Equation_3;
        } else if (name.equals("_")) {
            return FormulaType.Bar;
        } else {
            return FormulaType.ERROR;
        }
    }
}
