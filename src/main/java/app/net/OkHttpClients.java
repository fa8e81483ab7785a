/*
 * Hands out OkHttpClient instances chosen by the request URL. Plain http URLs share one cleartext
 * client, and the two site domains each share a client built on the matching SslHelper socket
 * factory and trust manager. Any other URL gets a new client on the main-site configuration. All
 * clients start from newBuilder's timeouts, and SslHelper's certificates should be loaded before
 * the first https request so its factories are set.
 */
package app.net;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpClients {

    /**
     * Keyed by "http" and the two site keys; the client built for other hosts is never stored.
     */
    public static ConcurrentHashMap<String, OkHttpClient> clientCache = new ConcurrentHashMap<>();

    /**
     * 根据 URL 的域名/协议选择对应的 {@link OkHttpClient}。
     * - http:// 用明文连接，无 SSL 配置
     * - 主站域名使用主站证书 + 系统回退
     * - 副站域名使用副站证书 + 系统回退
     * - 其它 https 地址每次新建使用主站证书配置的客户端，不缓存
     */
    public static OkHttpClient getClient(String url) {
        // http 地址使用普通客户端，https 地址按域名选择证书配置
        OkHttpClient client = null;
        if (url.startsWith("http://")) {
            if (clientCache.containsKey("http")) {
                client = clientCache.get("http");
            } else {
                client = newBuilder()
                        .build();
                clientCache.put("http", client);
            }
        } else {
            if (url.contains("main-site.example")) {
                if (clientCache.containsKey("aixuesi")) {
                    client = clientCache.get("aixuesi");
                } else {
                    client = newBuilder()
                            .hostnameVerifier(new SystemHostnameVerifier())
                            .sslSocketFactory(SslHelper.getMainSiteSocketFactory(), SslHelper.getMainSiteTrustManager())
                            .build();
                    clientCache.put("aixuesi", client);
                }
            }
            // This test follows the main-site test without an else, so a URL containing both
            // domains ends up with the second-site client.
            if (url.contains("second-site.example")) {
                if (clientCache.containsKey("ixuesi")) {
                    client = clientCache.get("ixuesi");
                } else {
                    client = newBuilder()
                            .hostnameVerifier(new SystemHostnameVerifier())
                            .sslSocketFactory(SslHelper.getSecondSiteSocketFactory(), SslHelper.getSecondSiteTrustManager())
                            .build();
                    clientCache.put("ixuesi", client);
                }
            }
            // Built fresh on every call, so each such request gets its own client and connection
            // pool.
            if (client == null) {
                // 其它 https 地址使用主站证书配置（含系统根证书回退）
                client = newBuilder()
                        .hostnameVerifier(new SystemHostnameVerifier())
                        .sslSocketFactory(SslHelper.getMainSiteSocketFactory(), SslHelper.getMainSiteTrustManager())
                        .build();
            }
        }
        return client;
    }

    /**
     * Timeouts are connect 5 s, write 10 s and read 15 s; callers add their own TLS settings
     * before build().
     */
    public static OkHttpClient.Builder newBuilder() {
        return new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS);
    }
}
