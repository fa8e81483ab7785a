/*
 * Lazily creates one shared WeChat IWXAPI on the first getApi call and returns that same instance
 * afterwards; the context from the first call is the one used.
 */
package app.wechat.api;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WXAPIFactory.createWXAPI 实例对象的容器
 */
public class WxApiHolder {
    public static IWXAPI api;

    public static IWXAPI getApi(Context context) {
        if (null == api) {
            // APP_ID 替换为你的应用从官方网站申请到的合法appID
            String APP_ID = "YOUR_WECHAT_APP_ID";
            api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        }
        return api;
    }
}
