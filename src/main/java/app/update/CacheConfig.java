package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the drawable ids (R.drawable) that code outside R reads under these names; each is an alias of the R field.
 */
public final class CacheConfig {
    public static final int loadingGif = R.drawable.gif_loading;
}
