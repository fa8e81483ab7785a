package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the string ids (R.string) that code outside R reads under these names; each is an alias of the R field.
 */
public final class AppStringRes {
    public static final int WECHAT_UNAVAILABLE = R.string.wechat_not_installed;
    public static final int wechat_not_installed = R.string.wechat_not_installed;
    public static final int STRING_WECHAT_NOT_INSTALLED = R.string.wechat_not_installed;
    public static final int network_unavailable = R.string.network_unavailable;
}
