package feature.learn.correct.res;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the string ids (R.string) that code outside R reads under these names; each is an alias of the R field.
 */
public final class StringIds {
    public static final int history_title_format = R.string.history_title_format;
}
