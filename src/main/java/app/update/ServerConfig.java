package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import app.net.config.ApiConfig;

/**
 * Which backend the app talks to, kept in the "app_server_config" preferences ("server_type",
 * "server_url") and applied to {@link ApiConfig} and both API clients: 0 production cloud (default), 1 the "111"
 * intranet, 2 the "118" intranet, 3 a custom/local address, 4 the cloud test system.
 * A switch leaves a one-shot notice the login page shows.
 */
public final class ServerConfig {
    public static final String PREFS = "app_server_config";
    public static final String KEY_TYPE = "server_type";
    public static final String KEY_URL = "server_url";
    private static final String KEY_PINNED = "pinned_default_type";
    private static final String KEY_NOTICE = "startup_notice";

    /** The addresses ApiConfig starts with: the production cloud. */
    private static final String PROD_HOST = ApiConfig.host;
    private static final String PROD_URL = ApiConfig.baseUrl;
    private static final String PROD_HTTP_URL = ApiConfig.httpBaseUrl;
    /** The production bases the two API clients start with. */
    private static final String PROD_CLIENT_URL = app.net.V3ApiClient.getBaseUrl();
    private static final String PROD_V3_CLIENT_URL = app.net.v3.V3ApiClient.getBaseUrl();

    private ServerConfig() {
    }

    public static int getServerType(Context context) {
        return prefs(context).getInt(KEY_TYPE, 0);
    }

    /**
     * Records the build's default type. When it differs from the one recorded before, a choice
     * stored under the old default is dropped so the new default applies.
     */
    public static void pinDefaultServerType(Context context, int defaultType) {
        SharedPreferences sp = prefs(context);
        if (sp.contains(KEY_PINNED) && sp.getInt(KEY_PINNED, defaultType) == defaultType) return;
        sp.edit().remove(KEY_TYPE).remove(KEY_URL).putInt(KEY_PINNED, defaultType).commit();
    }

    /** Applies the stored type, or defaultType when none is stored. */
    public static void initServerType(Context context, int defaultType) {
        SharedPreferences sp = prefs(context);
        apply(sp.getInt(KEY_TYPE, defaultType), sp.getString(KEY_URL, ""));
    }

    /**
     * Stores and applies the type; customUrl is kept as given (may be null) and used for type 3,
     * with "http://" added when it has no scheme. A real change leaves the startup notice.
     */
    public static void saveServerConfig(Context context, int type, String customUrl) {
        SharedPreferences sp = prefs(context);
        int oldType = sp.getInt(KEY_TYPE, 0);
        String oldUrl = sp.getString(KEY_URL, "");
        String url = customUrl == null ? "" : customUrl.trim();
        SharedPreferences.Editor editor = sp.edit().putInt(KEY_TYPE, type).putString(KEY_URL, url);
        if (oldType != type || (type == 3 && !TextUtils.equals(oldUrl, url))) {
            editor.putString(KEY_NOTICE, "已切换到" + typeName(type, url) + "，请重新登录");
        }
        editor.commit();
        apply(type, url);
    }

    /** The notice left by the last switch, once; null when there is none. */
    public static String consumeStartupNotice(Context context) {
        SharedPreferences sp = prefs(context);
        String notice = sp.getString(KEY_NOTICE, null);
        if (notice != null) sp.edit().remove(KEY_NOTICE).commit();
        return notice;
    }

    public static String typeName(int type, String url) {
        switch (type) {
            case 1:
                return "111 内网";
            case 2:
                return "118 内网";
            case 3:
                return "本地: " + url;
            case 4:
                return "云测试";
            default:
                return "正式云";
        }
    }

    /**
     * The intranet and test systems' addresses are not part of the app's sources; they are
     * named hosts of the same domain so nothing is sent to a fixed address.
     */
    private static void apply(int type, String url) {
        switch (type) {
            case 1:
                setHost("test111." + PROD_HOST);
                break;
            case 2:
                setHost("test118." + PROD_HOST);
                break;
            case 4:
                setHost("cloudtest." + PROD_HOST);
                break;
            case 3:
                if (!TextUtils.isEmpty(url)) {
                    String full = url.contains("://") ? url : "http://" + url;
                    full = full.replaceAll("/+$", "");
                    ApiConfig.setUrls(PROD_HOST, PROD_URL, PROD_HTTP_URL);
                    ApiConfig.overrideBaseUrl = full;
                    ApiConfig.overrideHost = Uri.parse(full).getHost();
                    app.net.V3ApiClient.setBaseUrl(full);
                    app.net.v3.V3ApiClient.setBaseUrl(full);
                    break;
                }
                setProduction();
                break;
            default:
                setProduction();
                break;
        }
    }

    private static void setProduction() {
        ApiConfig.setUrls(PROD_HOST, PROD_URL, PROD_HTTP_URL);
        app.net.V3ApiClient.setBaseUrl(PROD_CLIENT_URL);
        app.net.v3.V3ApiClient.setBaseUrl(PROD_V3_CLIENT_URL);
    }

    private static void setHost(String host) {
        ApiConfig.setUrls(host, "https://" + host, "http://" + host);
        app.net.V3ApiClient.setBaseUrl("https://" + host);
        app.net.v3.V3ApiClient.setBaseUrl("https://" + host);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
