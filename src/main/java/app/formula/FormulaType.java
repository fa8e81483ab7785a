package app.formula;

/**
 * The formula parts the math keyboard inserts; NodeFactory builds a node for each (ERROR, what
 * FormulaTypeParser answers for an unknown LaTeX command, builds none).
 */
public enum FormulaType {
    Fraction, Sqrt, Sqrt2, Power, Power2, PowerX2, Power10, Sine, Cosine, Tangent, PIR2, Equation, Equation_3,
    AbsoluteValue, SubScript, SubScriptX1, SubScriptX2, Angle, Circ, Minute, Second, Sum, Arc, Bar, ERROR
}
