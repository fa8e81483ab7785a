package app.node;

import android.content.Context;

/** A system of three equations. */
public class Equation3Node extends EquationNode {

    public Equation3Node(Context context, int depth) {
        super(context, depth, 3);
    }
}
