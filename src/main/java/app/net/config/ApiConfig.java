/*
 * Holds the current server host and base URLs as static state, plus an optional base-URL override
 * that getBaseUrl prefers when it is non-empty.
 */
package app.net.config;

public class ApiConfig {
    public static String host = "www.main-site.example";
    public static String baseUrl = "https://www.main-site.example";
    public static String httpBaseUrl = "http://www.main-site.example";
    public static String overrideBaseUrl = null;
    public static String overrideHost = null;

    public static void setUrls(String hstr, String url, String httpUrl) {
        // Overrides are cleared first so that the new baseUrl is what getBaseUrl returns.
        resetOverrides();
        host = hstr;
        baseUrl = url;
        httpBaseUrl = httpUrl;
    }

    public static void resetOverrides() {
        overrideBaseUrl = null;
        overrideHost = null;
    }


    public static String getBaseUrl() {
        // An empty override counts as unset and falls through to baseUrl.
        if (overrideBaseUrl != null && !overrideBaseUrl.isEmpty()) {
            return overrideBaseUrl;
        }
        return baseUrl;
    }
}
