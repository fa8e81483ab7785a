/*
 * Sends JSON and multipart requests to a configurable base URL, adding a Bearer access token from
 * TokenStore to every path except the public auth paths matched by AUTH_PATH_PATTERN. Asynchronous
 * calls go through send and sendWithRetry, and the synchronous call goes through
 * executeSyncWithRetry. Both build requests with buildRequest and judge the reply only by its JSON
 * "code" field, where 200 means success. On code 1001 or 1002 they retry once under tokenLock if
 * another thread already stored a different token or a refresh-token exchange succeeds. Otherwise
 * handleAuthExpired clears the tokens and fires the relogin listener at most once until
 * resetReloginFlag is called.
 */
package app.net;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.net.config.TokenStore;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * V3 统一 API 封装。
 *
 * <p>职责：自动从 TokenStore 取 AT、自动拼 Authorization 头、统一错误处理。
 */
public class V3ApiClient {

    /**
     * JSON content type shared by every JSON body built here, including the refresh request.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /** 回调接口 */
    public interface ApiCallback {
        void onSuccess(Object data);
        void onFailure(int code, String message);
        /** 带响应 data 字段的失败回调 */
        default void onFailureWithData(int code, String message, Object data) {
            // Forwards to onFailure and drops data, so implementers that override only onFailure
            // still receive the non-200 failures that sendWithRetry reports this way.
            onFailure(code, message);
        }
    }

    /** 默认基础 URL（可由外部设置覆盖） */
    private static String baseUrl = "https://203.0.113.1:8041";

    /** 设置基础 URL */
    public static void setBaseUrl(String url) {
        // A null or empty value is ignored and the previous URL stays. Each URL is built from the
        // field at call time, so a change affects only requests built afterwards.
        if (url != null && !url.isEmpty()) {
            baseUrl = url;
        }
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    // ==================== 公开方法 ====================

    /** 异步 POST */
    public static void post(Context ctx, String path, JSONObject body, ApiCallback cb) {
        send(ctx, "POST", path, body, cb);
    }

    /** 异步 PATCH */
    public static void patch(Context ctx, String path, JSONObject body, ApiCallback cb) {
        send(ctx, "PATCH", path, body, cb);
    }

    /** 异步 GET */
    public static void get(Context ctx, String path, ApiCallback cb) {
        send(ctx, "GET", path, null, cb);
    }

    /** 异步 DELETE */
    public static void delete(Context ctx, String path, ApiCallback cb) {
        send(ctx, "DELETE", path, null, cb);
    }

    /** 取当前 AT，没有时在锁内尝试用 RT 刷新 */
    public static String getOrRefreshJwt(Context ctx) {
        // Fast path without the lock; most calls end here when a token is stored.
        String jwt = TokenStore.getValidJwt(ctx);
        if (jwt != null) {
            return jwt;
        }
        synchronized (tokenLock) {
            // Re-checked inside the lock because a thread that held the lock just before may
            // already have refreshed, which avoids a second exchange with a refresh token that may
            // have been replaced.
            String current = TokenStore.getValidJwt(ctx);
            if (current != null) {
                return current;
            }
            // refreshAccessToken runs a blocking HTTP call, so this method belongs on a background
            // thread.
            if (refreshAccessToken(ctx)) {
                return TokenStore.getValidJwt(ctx);
            }
            return null;
        }
    }

    /**
     * 上传文件（异步）。
     *
     * @param ctx    Android Context
     * @param path   API 路径
     * @param file   要上传的文件
     * @param userId 用户 ID，传空则不带
     * @param cb     回调
     */
    public static void uploadFile(Context ctx, String path, File file, String userId, ApiCallback cb) {
        // Built by plain concatenation, so path is expected to begin with "/" when the base URL
        // has no trailing slash.
        String url = baseUrl + path;
        OkHttpClient client = OkHttpClients.getClient(url);

        // 取 AT（认证路径不带）
        String at = getAuthToken(ctx, path);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
        if (userId != null && !userId.isEmpty()) {
            multipartBuilder.addFormDataPart("userId", userId);
        }
        RequestBody formBody = multipartBuilder.build();

        Request.Builder reqBuilder = new Request.Builder().url(url).post(formBody);
        if (at != null) {
            reqBuilder.addHeader("Authorization", "Bearer " + at);
        }
        Request request = reqBuilder.build();

        // Uploads get no network retry and no token-refresh retry. A 1001/1002 reply goes straight
        // to notifyAuthExpired and then to onFailure, and other non-200 codes use onFailure rather
        // than onFailureWithData.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ApiRecorder.logExchange(url, "(upload file: " + file.getName() + ")",
                    "V3 upload fail: " + e.getMessage());
                if (cb != null) cb.onFailure(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An empty or missing body parses to code -1 through parseResponse, so it is
                // reported as a failure.
                String respBody = response.body() != null ? response.body().string() : "";
                ApiRecorder.logExchange(url, "(upload file: " + file.getName() + ")", respBody);
                JSONObject json = parseResponse(respBody);
                int code = json.optInt("code", -1);
                // Called for every code; handleAuthExpired returns at once unless the code is 1001
                // or 1002.
                notifyAuthExpired(ctx, code, path, at);
                if (code == 200) {
                    if (cb != null) cb.onSuccess(json.opt("data"));
                } else {
                    if (cb != null) cb.onFailure(code, json.optString("message", ""));
                }
            }
        });
    }

    // ==================== 内部方法 ====================

    /**
     * 同步执行 HTTP 请求（在后台线程调用）。
     */
    public static JSONObject executeSync(Context ctx, String method, String path, Object body) {
        // Blocks the calling thread and does not throw: transport and parse errors come back as
        // JSON with code -1.
        return executeSyncWithRetry(ctx, method, path, body, false);
    }

    private static JSONObject executeSyncWithRetry(Context ctx, String method, String path,
                                                   Object body, boolean retried) {
        String url = baseUrl + path;
        OkHttpClient client = OkHttpClients.getClient(url);

        String at = getAuthToken(ctx, path);
        Request request = buildRequest(ctx, method, path, body, at);

        // "(empty)" is only a log label; the request body is built separately in buildRequest.
        String bodyStr = body != null ? body.toString() : "(empty)";

        try {
            Response response = client.newCall(request).execute();
            String respBody = response.body() != null ? response.body().string() : "";
            ApiRecorder.logExchange(url, bodyStr, respBody);
            JSONObject json = parseJson(respBody);
            int code = json.optInt("code", -1);
            if (code == 1001 || code == 1002) {
                if (!retried && !isAuthPath(path)) {
                    synchronized (tokenLock) {
                        String current = TokenStore.getValidJwt(ctx);
                        // A retry happens when the stored token differs from the one sent, meaning
                        // another thread refreshed, or when a refresh succeeds now. Passing
                        // retried=true means a second 1001 falls through to handleAuthExpired
                        // instead of looping. The nested call runs while still holding tokenLock,
                        // which Java monitors allow because they are reentrant.
                        if ((current != null && !current.equals(at)) || refreshAccessToken(ctx)) {
                            return executeSyncWithRetry(ctx, method, path, body, true);
                        }
                    }
                }
                // Reached for auth paths, for a request that was already a retry, or when no newer
                // token could be obtained.
                handleAuthExpired(ctx, code, path, at);
            }
            return json;
        } catch (Exception e) {
            ApiRecorder.logExchange(url, bodyStr, "V3 sync fail: " + e.getMessage());
            JSONObject errJson = new JSONObject();
            try {
                errJson.put("code", -1);
                errJson.put("message", e.getMessage());
            } catch (Exception ex) {
                Log.w("DemoApp", "swallowed Exception", ex);
            }
            return errJson;
        }
    }

    /**
     * 异步发送 HTTP 请求。
     */
    public static void send(Context ctx, String method, String path, Object body, ApiCallback cb) {
        // Starts with zero network retries and no auth retry yet.
        sendWithRetry(ctx, method, path, body, cb, 0, false);
    }

    /** 异步发送，网络失败时间隔 1 秒最多重试 3 次 */
    private static void sendWithRetry(Context ctx, String method, String path, Object body, ApiCallback cb,
                                      int retryCount, boolean retried) {
        String url = baseUrl + path;
        OkHttpClient client = OkHttpClients.getClient(url);

        String at = getAuthToken(ctx, path);
        Request request = buildRequest(ctx, method, path, body, at);

        // 用于日志的请求体
        String bodyStr = body != null ? body.toString() : "(empty)";

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Allows up to four attempts in total. For example, the first attempt fails with
                // count 0, then retries run with counts 1, 2 and 3, and a failure at 3 is
                // reported. The one-second sleep runs on the OkHttp callback thread, and each
                // retry re-reads baseUrl and the token.
                if (retryCount < 3) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Log.w("DemoApp", "swallowed InterruptedException", ex);
                    }
                    // retried is carried over, so a network retry that follows an auth retry
                    // cannot trigger another auth retry.
                    sendWithRetry(ctx, method, path, body, cb, retryCount + 1, retried);
                    return;
                }
                ApiRecorder.logExchange(url, bodyStr, "V3 fail: " + e.getMessage());
                if (cb != null) cb.onFailure(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String respBody = response.body() != null ? response.body().string() : "";
                // 记录响应
                ApiRecorder.logExchange(url, bodyStr, respBody);
                JSONObject json = parseResponse(respBody);
                int code = json.optInt("code", -1);
                String message = json.optString("message", "");
                // Only transport failures count toward retryCount. Any HTTP response, whatever its
                // status, lands here and is judged by the JSON code alone.
                if (code == 1001 || code == 1002) {
                    if (!retried && !isAuthPath(path)) {
                        // A true result means a new request was enqueued that will report to cb,
                        // so returning here prevents a second callback.
                        if (retryIfTokenChanged(ctx, method, path, body, cb, at)) return;
                    }
                    notifyAuthExpired(ctx, code, path, at);
                    if (cb != null) cb.onFailure(code, message);
                    return;
                }
                if (code == 200) {
                    if (cb != null) cb.onSuccess(json.opt("data"));
                } else {
                    // Covers every code other than 200, including -1 from unparseable bodies.
                    if (cb != null) cb.onFailureWithData(code, message, json.opt("data"));
                }
            }
        });
    }

    /** 构建 OkHttp Request */
    private static Request buildRequest(Context ctx, String method, String path, Object body, String at) {
        Request.Builder builder = new Request.Builder().url(baseUrl + path);
        if (at != null) {
            builder.addHeader("Authorization", "Bearer " + at);
        }
        // The method is case-insensitive. For example, "post" becomes "POST", and null or an
        // unlisted method such as "HEAD" falls through to GET.
        String m = method != null ? method.toUpperCase() : "GET";
        switch (m) {
            case "POST":
                // A null body is sent as "{}" because OkHttp requires a body for POST, PATCH and
                // PUT.
                builder.post(RequestBody.create(JSON_MEDIA_TYPE, body != null ? body.toString() : "{}"));
                break;
            case "PATCH":
                builder.patch(RequestBody.create(JSON_MEDIA_TYPE, body != null ? body.toString() : "{}"));
                break;
            case "PUT":
                builder.put(RequestBody.create(JSON_MEDIA_TYPE, body != null ? body.toString() : "{}"));
                break;
            case "DELETE":
                // DELETE is the only body method here that may be sent without a body.
                if (body != null) {
                    builder.delete(RequestBody.create(JSON_MEDIA_TYPE, body.toString()));
                } else {
                    builder.delete();
                }
                break;
            case "GET":
            default:
                builder.get();
                break;
        }
        return builder.build();
    }

    /**
     * 获取请求用的 AT token。
     *
     * <p>认证相关路径（/uni/v3/{appCode}/auth/ 下的 login、wechat-login、wechat-bind、
     * register、code、forgot-password、random-register）不带 AT，其余路径带当前 AT。
     */
    private static String getAuthToken(android.content.Context ctx, String path) {
        // Auth paths get null and therefore no header. Other paths may also get null when no token
        // is stored, and then the request goes out anonymously.
        if (isAuthPath(path)) return null;
        return TokenStore.getValidJwt(ctx);
    }

    /**
     * 判断路径是否为不需要认证的公开接口（不带 AT）。
     *
     * <p>精确匹配 V3 认证路径。
     * 当前排除：{@code /uni/v3/<appCode>/auth/login},
     * {@code /uni/v3/<appCode>/auth/wechat-login}, {@code /uni/v3/<appCode>/auth/wechat-bind},
     * {@code /uni/v3/<appCode>/auth/register}, {@code /uni/v3/<appCode>/auth/code},
     * {@code /uni/v3/<appCode>/auth/forgot-password}, {@code /uni/v3/<appCode>/auth/random-register}。
     */
    private static final java.util.regex.Pattern AUTH_PATH_PATTERN =
        java.util.regex.Pattern.compile(
            "^/uni/v3/[^/]+/auth/(login|wechat-login|wechat-bind|register|code|forgot-password|random-register)$");

    /**
     * Matches the whole string, with one segment for the app code. "/uni/v3/edu/auth/login"
     * matches, but "/uni/v3/edu/auth/login/" or a path with "?x=1" does not and so gets a token.
     */
    private static boolean isAuthPath(String path) {
        return path != null && AUTH_PATH_PATTERN.matcher(path).matches();
    }

    /** 解析 JSON 响应 */
    private static JSONObject parseResponse(String respBody) {
        return parseJson(respBody);
    }

    /**
     * Never throws. A non-JSON reply such as an HTML error page or an empty string becomes code -1
     * with a "parse error:" message, so callers always get a code to check.
     */
    private static JSONObject parseJson(String respBody) {
        try {
            return new JSONObject(respBody);
        } catch (Exception e) {
            JSONObject errJson = new JSONObject();
            try {
                errJson.put("code", -1);
                errJson.put("message", "parse error: " + e.getMessage());
            } catch (Exception ex) {
                Log.w("DemoApp", "swallowed Exception", ex);
            }
            return errJson;
        }
    }

    /**
     * 认证失败时触发全局重登录回调。
     */
    public interface ReloginListener {
        void onReloginRequired();
    }

    /**
     * A single global listener; setting a new one replaces the old.
     */
    private static ReloginListener reloginListener;

    /**
     * Serialises the token re-check and refresh across the synchronous and asynchronous paths, so
     * only one refresh-token exchange runs at a time.
     */
    private static final Object tokenLock = new Object();

    public static void setReloginListener(ReloginListener l) {
        reloginListener = l;
    }

    /**
     * Volatile so a write on one thread is visible to others. Once set, later expirations still
     * clear tokens but do not notify the listener.
     */
    private static volatile boolean reloginTriggered = false;

    /** 重置重登录触发标记 */
    public static void resetReloginFlag() {
        // Until this is called, handleAuthExpired will not notify the listener again.
        reloginTriggered = false;
    }

    private static void handleAuthExpired(Context ctx, int code, String path, String requestAt) {
        if (code != 1001 && code != 1002) return;
        if (isAuthPath(path)) return;
        String currentAt = TokenStore.getValidJwt(ctx);
        // An anonymous request that finds no stored token has nothing to clear.
        if (requestAt == null && currentAt == null) return;
        // For example, a request sent with token A when the store now holds B is stale, and a
        // request sent with A when the store holds nothing is also stale because A does not equal
        // null. So tokens are cleared only when the rejected token is still the current one.
        boolean stale = requestAt == null ? currentAt != null : !requestAt.equals(currentAt);
        android.util.Log.w("V3ApiClient", "authExpired code=" + code + " path=" + path
            + " requestJwt=" + (requestAt == null ? "none" : "yes")
            + " currentJwt=" + (currentAt == null ? "none" : "yes")
            + " stale=" + stale);
        if (stale) {
            return;
        }
        // Clearing happens only after the stale check, so a rejection of an old token never wipes
        // a newer one.
        TokenStore.clearTokens(ctx);
        android.util.Log.w("V3ApiClient", "authExpired clear jwt + relogin, triggered=" + reloginTriggered);
        if (reloginListener != null && !reloginTriggered) {
            reloginTriggered = true;
            reloginListener.onReloginRequired();
        }
    }

    /**
     * Thin wrapper used by the asynchronous paths; it behaves exactly like handleAuthExpired.
     */
    private static void notifyAuthExpired(Context ctx, int code, String path, String requestAt) {
        handleAuthExpired(ctx, code, path, requestAt);
    }

    /**
     * Runs on the OkHttp callback thread, and any refresh here blocks that thread. The retry is
     * only enqueued inside the lock, so the lock is released once the enqueue returns.
     */
    private static boolean retryIfTokenChanged(Context ctx, String method, String path, Object body, ApiCallback cb,
                                               String requestAt) {
        synchronized (tokenLock) {
            String current = TokenStore.getValidJwt(ctx);
            if (current != null && !current.equals(requestAt)) {
                sendWithRetry(ctx, method, path, body, cb, 0, true);
                return true;
            }
            if (refreshAccessToken(ctx)) {
                sendWithRetry(ctx, method, path, body, cb, 0, true);
                return true;
            }
        }
        return false;
    }

    private static boolean refreshAccessToken(Context ctx) {
        String rt = TokenStore.getRefreshToken(ctx);
        // Without a refresh token there is no network call, and callers fall back to the expiry
        // handling.
        if (rt == null || rt.isEmpty()) return false;
        try {
            JSONObject payload = new JSONObject();
            payload.put("refresh_token", rt);
            // Uses a fixed path, not derived from the path of the request being retried.
            String url = baseUrl + "/uni/v3/edu/auth/refresh";
            OkHttpClient client = OkHttpClients.getClient(url);
            Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON_MEDIA_TYPE, payload.toString()))
                .build();
            Response response = client.newCall(request).execute();
            String respBody = response.body() != null ? response.body().string() : "";
            // Bodies are replaced with "(omitted)" so that tokens do not reach ApiRecorder.
            ApiRecorder.logExchange(url, "(omitted)", "(omitted)");
            JSONObject json = parseJson(respBody);
            if (json.optInt("code", -1) == 200) {
                JSONObject data = json.optJSONObject("data");
                String at = data != null ? data.optString("access_token", "") : "";
                String nrt = data != null ? data.optString("refresh_token", "") : "";
                // Success needs code 200 and a non-empty access_token. The new refresh token is
                // passed on even if it is empty, and every other outcome, including exceptions,
                // returns false.
                if (!at.isEmpty()) {
                    TokenStore.saveTokens(ctx, at, nrt);
                    android.util.Log.w("V3ApiClient", "refreshAccessToken success");
                    return true;
                }
            }
        } catch (Exception e) {
            android.util.Log.w("V3ApiClient", "refreshAccessToken fail: " + e.getMessage());
        }
        return false;
    }
}
