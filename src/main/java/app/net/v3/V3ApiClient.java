/*
 * Sends JSON requests to one configurable base URL, either asynchronously through callbacks or
 * synchronously returning the parsed body, and handles access-token expiry. Each request carries a
 * bearer token unless its path matches the auth whitelist. A body code of 200 is success, 1001 or
 * 1002 means the token was rejected, and anything else is a business error. A rejected request is
 * retried once, under TOKEN_LOCK, either with a newer token another thread already stored or after
 * a refresh-token exchange. If that fails, logAuthExpired decides whether to clear stored tokens
 * and notify the registered ReauthListener, which fires once until resetState clears the flag.
 */
package app.net.v3;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import app.net.ApiRecorder;
import app.net.OkHttpClients;
import app.net.config.TokenStore;
import app.prefs.UserSession;

/**
 * V3 API HTTP 客户端。
 * <p>
 * 基于 OkHttp，支持异步请求与同步请求。
 * 路由规则：
 * - /uni/v3/{subject}/auth/{login|register}  → 无 JWT
 * - /uni/v3/{subject}/auth/{code|wechat-login|wechat-bind} → 无 JWT
 * - /uni/v3/{subject}/auth/logout            → 有 JWT
 * - 其余所有接口                              → 有 JWT
 */
public class V3ApiClient {

    /** Auth 免 JWT 路径正则 */
    private static final Pattern AUTH_PATH_PATTERN = Pattern.compile(
            "^/uni/v3/[^/]+/auth/(login|wechat-login|wechat-bind|register|code|forgot-password|random-register)$");

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    // 默认服务器地址，可通过 setBaseUrl 覆盖
    private static String baseUrl = "https://www.edu-platform.example";

    /** 设置自定义服务器地址 */
    public static void setBaseUrl(String url) {
        // Null or empty input is ignored and the previous URL kept; paths are appended by plain
        // concatenation, so this value should carry no trailing slash when paths begin with one.
        if (url != null && !url.isEmpty()) baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /** token 刷新锁：确保同一时刻只有一个线程执行刷新 */
    private static final Object TOKEN_LOCK = new Object();

    /** 重登录回调接口 */
    public interface ReauthListener {
        void onAuthExpired();
    }

    /** 静态的重登录监听器 */
    private static ReauthListener reauthListener;

    /** 防止重复触发重登录 */
    private static volatile boolean reauthTriggered = false;

    /** 升级后需要重登录的标志，读一次即清 */
    private static volatile boolean upgradeRelogin = false;

    public static void setReauthListener(ReauthListener listener) {
        reauthListener = listener;
    }

    /** 消费式升级重登录检测 — 读取后即清除标志 */
    public static boolean consumeUpgradeRelogin() {
        // Set only by logAuthExpired when a rejection arrives with no JWT but a live user session;
        // reading it here resets it, so a second call returns false until that happens again.
        boolean v = upgradeRelogin;
        upgradeRelogin = false;
        return v;
    }

    /** 重置鉴权状态（清除防重复标志和升级标志） */
    public static void resetState() {
        // Clearing reauthTriggered lets notifyReauthOnce call the listener again; until this runs,
        // every later expiry stays silent.
        reauthTriggered = false;
        upgradeRelogin = false;
    }

    // ═══════════════════════════════════════════════════════════════
    //  回调接口
    // ═══════════════════════════════════════════════════════════════

    public interface ResponseCallback {
        void onSuccess(Object data);

        /**
         * sendAttempt delivers every success through this method with the response meta object,
         * which may be null; the default drops meta.
         */
        default void onSuccessWithMeta(Object data, JSONObject meta) {
            onSuccess(data);
        }

        void onFailure(int code, String message);

        /** 带 data 的失败回调（用于需要读取服务端返回数据的场景） */
        default void onFailureWithData(int code, String message, Object data) {
            onFailure(code, message);
        }

        /** 带业务错误标志的失败回调，默认转发到 onFailureWithData。 */
        default void onFailureDetailed(int code, String message, Object data, boolean businessError) {
            // sendAttempt passes businessError true whenever the server answered with a body code
            // and false for transport failures reported as -1; uploadFile bypasses this chain and
            // calls onFailure directly.
            onFailureWithData(code, message, data);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  核心请求
    // ═══════════════════════════════════════════════════════════════

    /**
     * 发起 V3 请求。
     * 无 JWT → 不带 Authorization 头
     * 有 JWT → Authorization: Bearer {token}
     *
     * @param context  应用上下文（用于加载 JWT token）
     * @param method   HTTP 方法：GET/POST/PUT/PATCH/DELETE
     * @param path     API 路径（如 /uni/v3/edu/students）
     * @param body     请求体（GET 传 null）
     * @param callback 结果回调
     */
    public static void sendRequest(Context context, String method, String path,
                                   Object body, ResponseCallback callback) {
        // Starts at transport attempt 0 with the single auth retry still unused.
        sendAttempt(context, method, path, body, callback, 0, false);
    }

    /**
     * 获取当前 access token；为空时在锁内复查并尝试刷新。
     * @return 可用的 access token，刷新失败时返回 null
     */
    public static String ensureAccessToken(Context context) {
        // The unlocked read serves the common case; the second read inside TOKEN_LOCK catches a
        // token stored by another thread's refresh while this one waited, so concurrent callers
        // trigger only one refresh.
        String token = TokenStore.getAccessToken(context);
        if (token != null) return token;
        synchronized (TOKEN_LOCK) {
            String currentToken = TokenStore.getAccessToken(context);
            if (currentToken != null) return currentToken;
            if (refreshAccessToken(context)) {
                return TokenStore.getAccessToken(context);
            }
            return null;
        }
    }

    private static String resolveAuthToken(Context context, String path) {
        // Whitelisted auth paths send no Authorization header; any other path uses the stored
        // token, which may be null and then also sends no header.
        if (isAuthPath(path)) return null;
        return TokenStore.getAccessToken(context);
    }

    /**
     * 尝试使用 refresh token 刷新 access token。
     * @return true 表示刷新成功，可以重试原请求
     */
    private static boolean refreshAccessToken(Context context) {
        String refreshToken = TokenStore.getRefreshToken(context);
        // With no refresh token nothing is sent and false is returned, so callers fall through to
        // expiry handling.
        if (refreshToken == null || refreshToken.isEmpty()) return false;

        try {
            // The refresh always goes to the edu subject path, whatever subject the rejected
            // request used.
            String refreshPath = "/uni/v3/edu/auth/refresh";
            JSONObject refreshBody = new JSONObject();
            refreshBody.put("refresh_token", refreshToken);

            OkHttpClient client = OkHttpClients.getClient(baseUrl + refreshPath);
            Request req = new Request.Builder()
                    .url(baseUrl + refreshPath)
                    .post(RequestBody.create(JSON_MEDIA_TYPE, refreshBody.toString()))
                    .build();
            // Synchronous on the calling thread; callers hold TOKEN_LOCK across this round trip,
            // so other refreshes and auth retries wait meanwhile.
            Response resp = client.newCall(req).execute();
            String respStr = resp.body() != null ? resp.body().string() : "";
            // Both bodies are replaced with placeholders so token values are not recorded.
            ApiRecorder.logExchange(baseUrl + refreshPath, "(omitted)", "(omitted)");

            JSONObject result = parseJsonSafe(respStr);
            // Only body code 200 with a non-empty access_token counts, and the refresh token is
            // saved even when empty. Unparsable bodies (code -1 from parseJsonSafe) and thrown
            // exceptions both end in false.
            if (result.optInt("code", -1) == 200) {
                JSONObject data = result.optJSONObject("data");
                String newAccessToken = data != null ? data.optString("access_token", "") : "";
                String newRefreshToken = data != null ? data.optString("refresh_token", "") : "";
                if (!newAccessToken.isEmpty()) {
                    TokenStore.saveTokens(context, newAccessToken, newRefreshToken);
                    android.util.Log.w("V3ApiClient", "refreshAccessToken success");
                    return true;
                }
            }
        } catch (Exception e) {
            android.util.Log.w("V3ApiClient", "refreshAccessToken fail: " + e.getMessage());
        }
        return false;
    }

    /**
     * attempt counts transport retries; authRetried marks the token retry as used, so a second
     * 1001/1002 goes straight to expiry handling instead of looping.
     */
    private static void sendAttempt(final Context context, final String method, final String path,
                                    final Object body, final ResponseCallback callback,
                                    final int attempt, final boolean authRetried) {
        String fullUrl = baseUrl + path;
        OkHttpClient client = OkHttpClients.getClient(fullUrl);

        // Kept so a rejection can be compared with the currently stored token to tell an outdated
        // request from a truly expired token.
        final String requestToken = resolveAuthToken(context, path);
        Request request = buildRequest(context, method, path, body, requestToken);

        final String bodyPreview = body != null ? body.toString() : "(empty)";

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Attempts 0 through 3 are retried after a one-second sleep, so a request is sent
                // at most four times; each resend resolves the token again and keeps authRetried.
                if (attempt < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        Log.w("EduClient", "swallowed InterruptedException", ie);
                    }
                    sendAttempt(context, method, path, body, callback, attempt + 1, authRetried);
                    return;
                }
                ApiRecorder.logExchange(fullUrl, bodyPreview, "V3 fail: " + e.getMessage());
                // Code -1 with businessError false separates network errors from server answers.
                if (callback != null) callback.onFailureDetailed(-1, e.getMessage(), null, false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String respBody = response.body() != null ? response.body().string() : "";
                ApiRecorder.logExchange(fullUrl, bodyPreview, respBody);
                // A non-JSON body becomes code -1 here and is reported through onFailureDetailed
                // with businessError true and null data.
                JSONObject json = parseJsonSafe(respBody);
                int code = json.optInt("code", -1);
                String message = json.optString("message", "");
                String traceId = json.optString("traceId", "");
                android.util.Log.i("EduClient", "V3 " + method + " " + path + " http=" + response.code() + " code=" + code + " traceId=" + traceId);

                // Only the body code decides the outcome; the HTTP status is logged but not
                // checked, so an HTTP 500 carrying code 200 counts as success.
                if (code != 1001 && code != 1002) {
                    if (code == 200) {
                        if (callback != null) callback.onSuccessWithMeta(json.opt("data"), json.optJSONObject("meta"));
                    } else {
                        if (callback != null) callback.onFailureDetailed(code, message, json.opt("data"), true);
                    }
                    return;
                }
                // When retryIfTokenChanged returns true it has already enqueued a new attempt, so
                // this response is dropped and the callback waits for that attempt's result.
                if (!authRetried && !isAuthPath(path)
                        && retryIfTokenChanged(context, method, path, body, callback, requestToken)) {
                    return;
                }
                // No retry was possible; logAuthExpired may clear tokens and notify the listener
                // before the callback receives the rejection code with null data.
                logAuthExpired(context, code, path, requestToken);
                if (callback != null) callback.onFailureDetailed(code, message, null, true);
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════
    //  同步请求（Worker 线程使用）
    // ═══════════════════════════════════════════════════════════════

    /**
     * 同步发起 V3 请求，返回完整的 response JSON。
     * 调用方负责在 Worker 线程中执行。
     */
    public static JSONObject syncRequest(Context context, String method, String path, Object body) {
        // Blocks on network I/O and never throws: a transport failure returns an object with code
        // -1 and the exception message.
        return syncRequestInternal(context, method, path, body, false);
    }

    /**
     * syncRequest 内部实现，authRetried 标记避免重复刷新无限循环。
     */
    private static JSONObject syncRequestInternal(Context context, String method, String path,
                                                    Object body, boolean authRetried) {
        String fullUrl = baseUrl + path;
        OkHttpClient client = OkHttpClients.getClient(fullUrl);
        String requestToken = resolveAuthToken(context, path);
        Request request = buildRequest(context, method, path, body, requestToken);

        String bodyPreview = body != null ? body.toString() : "(empty)";
        try {
            Response response = client.newCall(request).execute();
            String respBody = response.body() != null ? response.body().string() : "";
            ApiRecorder.logExchange(fullUrl, bodyPreview, respBody);
            JSONObject json = parseJsonSafe(respBody);
            int code = json.optInt("code", -1);
            String traceId = json.optString("traceId", "");
            android.util.Log.i("EduClient", "V3s " + method + " " + path + " code=" + code + " traceId=" + traceId);
            if (code == 1001 || code == 1002) {
                if (!authRetried && !isAuthPath(path)) {
                    // Same retry rules as the async path, but the retried request runs inline
                    // while TOKEN_LOCK is held. With authRetried true, a second rejection skips
                    // this block and reaches logAuthExpired.
                    synchronized (TOKEN_LOCK) {
                        String currentToken = TokenStore.getAccessToken(context);
                        // A different stored token means another thread refreshed after this
                        // request was built; retrying with it avoids another refresh exchange.
                        if (currentToken != null && !currentToken.equals(requestToken)) {
                            return syncRequestInternal(context, method, path, body, true);
                        }
                        if (refreshAccessToken(context)) {
                            return syncRequestInternal(context, method, path, body, true);
                        }
                    }
                }
                logAuthExpired(context, code, path, requestToken);
            }
            // Every server answer, including 1001/1002, comes back as the raw body JSON, so
            // callers must check code themselves.
            return json;
        } catch (Exception e) {
            ApiRecorder.logExchange(fullUrl, bodyPreview, "V3 sync fail: " + e.getMessage());
            // Same shape as parseJsonSafe's error object, so callers handle both failures alike.
            JSONObject errJson = new JSONObject();
            try {
                errJson.put("code", -1);
                errJson.put("message", e.getMessage());
            } catch (Exception putError) {
                Log.w("EduClient", "swallowed Exception", putError);
            }
            return errJson;
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  便捷方法（自动注入 Header）
    // ═══════════════════════════════════════════════════════════════

    public static void getAsync(Context context, String path, ResponseCallback callback) {
        sendRequest(context, "GET", path, null, callback);
    }

    /**
     * POST and PATCH take JSONObject bodies; buildRequest sends {} when body is null.
     */
    public static void postAsync(Context context, String path, JSONObject body, ResponseCallback callback) {
        sendRequest(context, "POST", path, body, callback);
    }

    public static void patchAsync(Context context, String path, JSONObject body, ResponseCallback callback) {
        sendRequest(context, "PATCH", path, body, callback);
    }

    public static void deleteAsync(Context context, String path, ResponseCallback callback) {
        sendRequest(context, "DELETE", path, null, callback);
    }

    // ═══════════════════════════════════════════════════════════════
    //  内部方法
    // ═══════════════════════════════════════════════════════════════

    private static Request buildRequest(Context context, String method, String path, Object body, String token) {
        Request.Builder builder = new Request.Builder().url(baseUrl + path);

        // A null token, as for whitelisted paths or an empty store, means no Authorization header.
        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token);
        }

        // The method is upper-cased, so "post" works; null or an unlisted method such as HEAD
        // falls back to GET and any body is ignored.
        String upper = method == null ? "GET" : method.toUpperCase();
        switch (upper) {
            case "POST":
                builder.post(RequestBody.create(JSON_MEDIA_TYPE,
                        body != null ? body.toString() : "{}"));
                break;
            case "PUT":
                builder.put(RequestBody.create(JSON_MEDIA_TYPE,
                        body != null ? body.toString() : "{}"));
                break;
            case "PATCH":
                builder.patch(RequestBody.create(JSON_MEDIA_TYPE,
                        body != null ? body.toString() : "{}"));
                break;
            case "DELETE":
                // DELETE sends a body only when one is given, while POST, PUT and PATCH send {}
                // for null.
                if (body != null) {
                    builder.delete(RequestBody.create(JSON_MEDIA_TYPE, body.toString()));
                } else {
                    builder.delete();
                }
                break;
            default:
                builder.get();
                break;
        }
        return builder.build();
    }

    /** 判断路径是否属于 /auth/ 免 JWT 免刷新白名单 */
    private static boolean isAuthPath(String path) {
        // matches() needs the whole path to fit, so /uni/v3/edu/auth/login?x=1, a trailing slash
        // or auth/logout is not whitelisted and gets a token and retry handling.
        return path != null && AUTH_PATH_PATTERN.matcher(path).matches();
    }

    /**
     * multipart 文件上传。
     */
    public static void uploadFile(Context context, String path,
                                  File file, String entityId, ResponseCallback callback) {
        // Uploads one file, which must not be null, under the form field file, and adds entityId
        // as a text field only when non-empty. There is no transport retry and no token retry, and
        // results use onSuccess and onFailure, so overrides of onSuccessWithMeta and
        // onFailureDetailed are not called.
        String fullUrl = baseUrl + path;
        OkHttpClient client = OkHttpClients.getClient(fullUrl);

        String requestToken = resolveAuthToken(context, path);

        MultipartBody.Builder multipart = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));

        if (entityId != null && !entityId.isEmpty()) {
            multipart.addFormDataPart("userId", entityId);
        }

        Request.Builder reqBuilder = new Request.Builder()
                .url(fullUrl)
                .post(multipart.build());
        if (requestToken != null) {
            reqBuilder.addHeader("Authorization", "Bearer " + requestToken);
        }

        client.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ApiRecorder.logExchange(fullUrl, "(upload file: " + file.getName() + ")", "V3 upload fail: " + e.getMessage());
                if (callback != null) callback.onFailure(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                ApiRecorder.logExchange(fullUrl, "(upload file: " + file.getName() + ")", body);
                JSONObject json = parseJsonSafe(body);
                int code = json.optInt("code", -1);
                // Called for every code, but logAuthExpired does nothing unless the code is 1001
                // or 1002, so a rejected upload goes straight to expiry handling.
                logAuthExpired(context, code, path, requestToken);
                if (code == 200) {
                    if (callback != null) callback.onSuccess(json.opt("data"));
                } else {
                    if (callback != null) callback.onFailure(code, json.optString("message", ""));
                }
            }
        });
    }

    /**
     * 鉴权失效处理（仅 1001/1002 且非 auth 白名单路径）：
     * 1. 请求 token 与当前 token 都为空：
     *    a) v2user 会话仍在 → 标记升级重登录，清除 JWT 并触发重登录
     *    b) v2user 也没有 → 跳过
     * 2. 请求 token 与当前 token 不一致（token 已被更新）→ 视为过期请求，跳过
     * 3. 其余情况 → 清除 JWT 并触发重登录
     */
    private static void logAuthExpired(Context context, int code, String path, String requestToken) {
        if ((code != 1001 && code != 1002) || isAuthPath(path)) return;

        String currentToken = TokenStore.getAccessToken(context);
        boolean jwtEmpty = (requestToken == null && currentToken == null);

        if (jwtEmpty) {
            // jwt 全空：检查是否有 v2user session
            boolean v2userAlive = UserSession.hasSession(context);
            if (v2userAlive) {
                android.util.Log.w("V3ApiClient", "authExpired code=" + code
                        + " path=" + path + " v2user=yes jwt=none"
                        + " => upgrade-relogin");
                upgradeRelogin = true;
                TokenStore.clear(context);
                notifyReauthOnce();
            }
            return;
        }

        // Cases: request A and current B is stale and skipped; request A and current null is
        // stale, since tokens were already cleared; request null and current B is stale; only
        // request A and current A clears tokens and notifies.
        boolean stale = (requestToken != null) ? !requestToken.equals(currentToken)
                : (currentToken != null);

        android.util.Log.w("V3ApiClient", "authExpired code=" + code
                + " path=" + path
                + " requestJwt=" + (requestToken != null ? "yes" : "none")
                + " currentJwt=" + (currentToken != null ? "yes" : "none")
                + " stale=" + stale);

        if (stale) return;
        TokenStore.clear(context);
        android.util.Log.w("V3ApiClient", "authExpired clear jwt + relogin, triggered=" + reauthTriggered);
        notifyReauthOnce();
    }

    /** Claims the relogin flag under the lock, so only one caller notifies the listener. */
    private static void notifyReauthOnce() {
        // The listener is read once so a concurrent setReauthListener cannot turn it null between
        // check and call. With no listener the flag stays unset, so a later expiry can still fire.
        // The callback runs outside the lock on the reporting thread, often an OkHttp callback
        // thread.
        ReauthListener listener = reauthListener;
        boolean fire;
        synchronized (V3ApiClient.class) {
            fire = listener != null && !reauthTriggered;
            if (fire) reauthTriggered = true;
        }
        if (fire) {
            listener.onAuthExpired();
        }
    }

    private static boolean retryIfTokenChanged(Context context, String method, String path,
                                               Object body, ResponseCallback callback, String requestToken) {
        // Concurrent rejections queue on TOKEN_LOCK: the first refreshes, and the rest see a
        // stored token that differs from their requestToken and resend without refreshing. Resends
        // are enqueued, so the lock is released before their responses arrive.
        synchronized (TOKEN_LOCK) {
            String currentToken = TokenStore.getAccessToken(context);
            if (currentToken != null && !currentToken.equals(requestToken)) {
                sendAttempt(context, method, path, body, callback, 0, true);
                return true;
            }
            if (refreshAccessToken(context)) {
                sendAttempt(context, method, path, body, callback, 0, true);
                return true;
            }
            return false;
        }
    }

    /**
     * Never throws; an empty body or any non-JSON text yields code -1 with a parse error message,
     * which every caller treats as failure because it is neither 200 nor 1001/1002.
     */
    private static JSONObject parseJsonSafe(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            JSONObject err = new JSONObject();
            try {
                err.put("code", -1);
                err.put("message", "parse error: " + e.getMessage());
            } catch (Exception putError) {
                Log.w("EduClient", "swallowed Exception", putError);
            }
            return err;
        }
    }
}
