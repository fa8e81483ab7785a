package app.resid;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the layout ids (R.layout) that code outside R reads under these names; each is an alias of the R field.
 */
public final class LayoutIds {
    public static final int knowledgeMasteryItem = R.layout.knowledge_mastery_item;
    public static final int confirm_dialog = R.layout.confirm_dialog;
    public static final int activity_history = R.layout.activity_history;
    public static final int item_history = R.layout.item_history;
}
