package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the string ids (R.string) that code outside R reads under these names; each is an alias of the R field.
 */
public final class StringIds {
    public static final int CORRECT_QUOTA_TIP = R.string.correct_quota_tip;
    public static final int AITALK_QUOTA_TIP = R.string.aitalk_quota_tip;
    public static final int network_unavailable = R.string.network_unavailable;
    public static final int network_error = R.string.network_unavailable;
    public static final int NETWORK_UNAVAILABLE = R.string.network_unavailable;
    public static final int networkError = R.string.network_unavailable;
    public static final int NETWORK_ERROR = R.string.network_unavailable;
    public static final int NO_NETWORK = R.string.network_unavailable;
}
