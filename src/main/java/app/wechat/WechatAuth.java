/*
 * Runs the WeChat login flow against the backend. sendWechatAuth makes a random state, keeps it in
 * pendingState and in the "wechat_auth" preferences with a timestamp, then asks the WeChat SDK for
 * an authorization; isValidState checks the returned state and clearPendingState discards it. The
 * WeChat code is posted by loginWithWechatCode; a 3004 failure with a bind ticket leads to
 * bindWechat, which needs a code from sendSmsCode. A login response passed to loadUserInfo is
 * stored through handleLoginResponse and storeUserInfo into TokenStore and UserSession, with a
 * /users/me request when the response lacks "v2User". The methods after TAG only delegate to
 * these.
 */
package app.wechat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import app.net.V3ApiClient;
import app.net.config.TokenStore;
import app.prefs.UserSession;
import app.wechat.api.WxApiHolder;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录入口：通过 V3ApiClient 调后端。
 *
 * <p>登录成功后同时写入 {@link TokenStore} 的 token 和 UserSession 的 userInfo。
 */
public final class WechatAuth {

    /**
     * Holds the state only while the process lives; the copy in "wechat_auth" lets isValidState
     * succeed after a restart.
     */
    public static String pendingState = null;

    /**
     * -2 is used as the code when the request body cannot be built locally; other codes come from
     * V3ApiClient.
     */
    public interface LoginCallback {
        void onLoginSuccess(JSONObject user);

        void onBindRequired(String bindTicket);

        void onError(int code, String message);
    }

    public interface CodeCallback {
        void onCodeSent();

        void onError(int code, String message);
    }

    /**
     * user is null whenever success is false.
     */
    public interface AuthResultCallback {
        void onResult(boolean success, JSONObject user);
    }

    public static void saveUserInfo(Context ctx, JSONObject userInfo, String accessToken) {
        storeUserInfo(ctx, userInfo, accessToken);
    }

    /**
     * Reports false without any request when handleLoginResponse rejects the response, for example
     * when access_token is empty.
     */
    public static void loadUserInfo(Context ctx, JSONObject loginResponse, AuthResultCallback callback) {
        boolean ok = handleLoginResponse(ctx, loginResponse);
        if (!ok) {
            if (callback != null) callback.onResult(false, null);
            return;
        }
        // handleLoginResponse has already stored "v2User" when present, so it is returned directly
        // and no network call is made.
        JSONObject fallback = loginResponse == null ? null : loginResponse.optJSONObject("v2User");
        if (fallback != null) {
            if (callback != null) callback.onResult(true, fallback);
            return;
        }

        // The anonymous callback captures only the application context, not the caller's context.
        Context appCtx = ctx.getApplicationContext();
        V3ApiClient.get(appCtx, "/uni/v3/edu/users/me", new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                if (!(data instanceof JSONObject)) {
                    if (callback != null) callback.onResult(false, null);
                    return;
                }
                JSONObject user = (JSONObject) data;
                // The token saved moments ago by handleLoginResponse is read back so the stored
                // user carries it too.
                String token = TokenStore.getValidJwt(appCtx);
                saveUserInfo(appCtx, user, token);
                if (callback != null) callback.onResult(true, user);
            }

            @Override
            public void onFailure(int code, String message) {
                Log.w(TAG, "微信登录后补拉 /users/me 失败 code=" + code + " msg=" + message);
                if (callback != null) callback.onResult(false, null);
            }
        });
    }

    /**
     * Returns true once a non-empty access_token is saved; refresh_token may be empty and is
     * stored as is. A failing saveControl is logged and does not change the result.
     */
    public static boolean handleLoginResponse(Context ctx, JSONObject resp) {
        if (resp == null) return false;
        String accessToken = resp.optString("access_token", "");
        String refreshToken = resp.optString("refresh_token", "");
        if (TextUtils.isEmpty(accessToken)) {
            Log.w(TAG, "登录成功但 access_token 为空");
            // An empty access token also wipes any tokens left from an earlier session.
            TokenStore.clearTokens(ctx.getApplicationContext());
            return false;
        }
        TokenStore.saveTokens(ctx.getApplicationContext(), accessToken, refreshToken);

        JSONObject userInfo = resp.optJSONObject("v2User");
        if (userInfo != null) {
            storeUserInfo(ctx, userInfo, accessToken);
        }
        try {
            UserSession.saveControl(ctx, Boolean.TRUE, "wechat");
        } catch (Throwable t) {
            Log.w(TAG, "setControl 失败", t);
        }
        return true;
    }

    /**
     * callback must be non-null. Success passes the server data on (or an empty object) without
     * saving tokens or user info here.
     */
    public static void bindWechat(Context ctx, String bindTicket, String phone,
                                  String smsCode, LoginCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("bindTicket", bindTicket);
            body.put("phone", phone);
            body.put("verifyCode", smsCode);
        } catch (JSONException e) {
            callback.onError(-2, e.getMessage());
            return;
        }
        V3ApiClient.post(ctx.getApplicationContext(), "/uni/v3/edu/auth/wechat-bind", body, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onLoginSuccess(data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * A match with pendingState is accepted with no age limit; only the persisted copy has the
     * 10-minute window.
     */
    public static boolean isValidState(Context ctx, String state) {
        if (TextUtils.isEmpty(state)) return false;

        // 先比对内存中的 state，再比对 10 分钟内持久化的 state
        if (state.equals(pendingState)) return true;
        if (ctx == null) return false;
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences("wechat_auth", Context.MODE_PRIVATE);
        String persisted = sp.getString("pending_state", "");
        // A missing timestamp reads as 0, which makes the age far larger than the window.
        long ts = sp.getLong("pending_state_ts", 0);

        boolean fresh = !TextUtils.isEmpty(persisted)
                && persisted.equals(state)
                && (System.currentTimeMillis() - ts) <= 10 * 60_000L;
        return fresh;
    }

    /**
     * Removes both copies, after which isValidState rejects the old state.
     */
    public static void clearPendingState(Context ctx) {
        pendingState = null;
        if (ctx != null) {
            ctx.getApplicationContext().getSharedPreferences("wechat_auth", Context.MODE_PRIVATE)
                    .edit().remove("pending_state").remove("pending_state_ts").apply();
        }
    }

    public static void loginWithWechatCode(Context ctx, String wechatCode, LoginCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", wechatCode);
        } catch (JSONException e) {
            callback.onError(-2, e.getMessage());
            return;
        }
        V3ApiClient.post(ctx.getApplicationContext(), "/uni/v3/edu/auth/wechat-login", body, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onLoginSuccess(data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onError(code, message);
            }

            @Override
            public void onFailureWithData(int code, String message, Object data) {
                // 3004 is routed to onBindRequired only when the data holds a non-empty
                // bindTicket; a 3004 without a ticket becomes an error with the same code.
                if (code == 3004) {
                    String ticket = data instanceof JSONObject
                            ? ((JSONObject) data).optString("bindTicket", null) : null;
                    if (ticket != null && !ticket.isEmpty()) {
                        callback.onBindRequired(ticket);
                    } else {
                        callback.onError(code, "未绑定且未返回 bindTicket");
                    }
                } else {
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * Returns false when WeChat is not installed or anything throws; otherwise returns what
     * sendReq reports.
     */
    public static boolean sendWechatAuth(Context ctx) {
        try {
            IWXAPI api = WxApiHolder.getApi(ctx.getApplicationContext());
            if (!api.isWXAppInstalled()) return false;
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // A random UUID without dashes gives 32 hex characters.
            pendingState = UUID.randomUUID().toString().replace("-", "");
            // The state is stored before sendReq so it is already in place when WeChat's reply
            // arrives, even in a restarted process.
            ctx.getApplicationContext().getSharedPreferences("wechat_auth", Context.MODE_PRIVATE)
                    .edit()
                    .putString("pending_state", pendingState)
                    .putLong("pending_state_ts", System.currentTimeMillis())
                    .apply();
            req.state = pendingState;
            return api.sendReq(req);
        } catch (Throwable t) {
            Log.w(TAG, "sendAuth 失败", t);
            return false;
        }
    }

    /**
     * The response data is ignored; only success or failure reaches the callback.
     */
    public static void sendSmsCode(Context ctx, String phone, CodeCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("phoneNumber", phone);
            body.put("type", "login");
        } catch (JSONException e) {
            callback.onError(-2, e.getMessage());
            return;
        }
        V3ApiClient.post(ctx.getApplicationContext(), "/uni/v3/edu/auth/code", body, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onCodeSent();
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onError(code, message);
            }
        });
    }

    /**
     * Works on a copy made from userInfo's text, so the caller's object is unchanged. Example:
     * {"id":"42"} with token "t" is saved as {"id":"42","token":"t","userId":"42"}. Any failure,
     * including a null userInfo, is logged and nothing is saved.
     */
    public static void storeUserInfo(Context ctx, JSONObject userInfo, String accessToken) {
        try {
            JSONObject enriched = new JSONObject(userInfo.toString());
            if (!TextUtils.isEmpty(accessToken)) {
                enriched.put("token", accessToken);
            }
            // userId is filled from id only when it is missing or empty, so an existing userId is
            // kept.
            if (!enriched.has("userId") || TextUtils.isEmpty(enriched.optString("userId", ""))) {
                String id = enriched.optString("id", "");
                if (!TextUtils.isEmpty(id)) enriched.put("userId", id);
            }
            UserSession.saveUser(ctx.getApplicationContext(), enriched.toString());
        } catch (Throwable t) {
            Log.w(TAG, "写 userInfo 失败", t);
        }
    }

    private static final String TAG = "WechatAuth";

    /** Result of fetchUserInfo: whether the user info arrived, and the user. */
    public interface UserInfoCallback {
        void onUserInfo(boolean success, JSONObject userInfo);
    }

    public static boolean verifyState(Context ctx, String state) {
        return isValidState(ctx, state);
    }

    public static void clearState(Context ctx) {
        clearPendingState(ctx);
    }

    public static void exchangeCode(Context ctx, String wechatCode, LoginCallback callback) {
        loginWithWechatCode(ctx, wechatCode, callback);
    }

    public static void fetchUserInfo(Context ctx, JSONObject loginResponse, UserInfoCallback callback) {
        // The method reference adapts the callback's type; a null callback throws here, before any
        // work is done.
        loadUserInfo(ctx, loginResponse, callback::onUserInfo);
    }

    /**
     * Same return rules as sendWechatAuth.
     */
    public static boolean launch(Context ctx) {
        return sendWechatAuth(ctx);
    }
}
