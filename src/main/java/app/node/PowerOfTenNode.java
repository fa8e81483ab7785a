package app.node;

import android.content.Context;

/** A power of ten: base 10 preset, the exponent's box empty. */
public class PowerOfTenNode extends PowerNode {

    public PowerOfTenNode(Context context, int depth) {
        super(context, depth, "10", 0);
    }
}
