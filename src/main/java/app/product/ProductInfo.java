package app.product;

import android.content.Context;

import app.util.AppUtils;

/**
 * 产品信息：品牌名与上报给服务端的产品编码，均由 manifest 的 channel 渠道决定。
 */
public final class ProductInfo {

    private ProductInfo() {
    }

    /** 品牌名，如 "IXueSi"（渠道显示名） */
    public static String getBrandName(Context context) {
        return AppUtils.getChannelName(context);
    }

    /** 请求体里的 productCode（渠道编号） */
    public static int getProductCode(Context context) {
        return AppUtils.getChannelId(context);
    }
}
