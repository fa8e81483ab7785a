/*
 * Holds one dimension id, assigned in a static block, so it is not a compile-time constant.
 */
package app.resid;

public final class DimenIds {
    public static final int dimenIdValue;

    static {
        dimenIdValue = 2131165442;
    }
}
