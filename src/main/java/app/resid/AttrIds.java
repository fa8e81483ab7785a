/*
 * Holds one attribute id, assigned in a static block, so it is not a compile-time constant.
 */
package app.resid;

public final class AttrIds {
    public static final int attrIdValue;

    static {
        attrIdValue = 2130772002;
    }
}
