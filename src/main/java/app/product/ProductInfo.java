package app.product;

import android.content.Context;

import app.util.AppUtils;

/**
 * The product this build is sold as, taken from the manifest "channel" meta-data: the brand is
 * the channel's display name (default "IXueSi"), the product code its numeric channel id, as
 * request bodies send it.
 */
public final class ProductInfo {
    private ProductInfo() {
    }

    public static String getProductCode(Context context) {
        return String.valueOf(AppUtils.getChannelId(context));
    }

    public static String getBrandName(Context context) {
        return AppUtils.getChannelName(context);
    }
}
