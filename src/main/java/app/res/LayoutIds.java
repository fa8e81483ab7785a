package app.res;

/**
 * Holds the main activity layout id from R.layout for use outside R.
 */
public final class LayoutIds {

    public final static int layoutMainId = R.layout.activity_main;

}
