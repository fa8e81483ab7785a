package app.resid;

/**
 * Each field's name repeats its value, so both must change together.
 */
public final class MiscIds {
    public static final int miscId2131623940;
    public static final int miscId2131624182;
    public static final int miscId2131624221;

    static {
        miscId2131623940 = 2131623940;
        miscId2131624182 = 2131624182;
        miscId2131624221 = 2131624221;
    }

    /** Arrows drawn beside a count that rose or fell since last time (R.drawable). */
    public static final int arrowUp = R.drawable.arrow_increase;
    public static final int arrowDown = R.drawable.arrow_decrease;
}
