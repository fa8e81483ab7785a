package app.update.res;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the drawable ids (R.drawable) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ButtonIcons {
    public static final int clearEnabled = R.drawable.draw_clear_enabled;
    public static final int clearDisabled = R.drawable.draw_clear_disabled;
    public static final int undoEnabled = R.drawable.draw_undo_enabled;
    public static final int undoDisabled = R.drawable.draw_undo_disabled;
    public static final int redoEnabled = R.drawable.draw_redo_enabled;
    public static final int redoDisabled = R.drawable.draw_redo_disabled;
}
