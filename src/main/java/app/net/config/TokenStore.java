/*
 * Persists the access JWT and refresh token in a private SharedPreferences file and reads them
 * back. Readers treat an empty stored string as absent. getValidJwt also rejects a token whose
 * payload has expired or cannot be parsed. The short-named methods at the end forward to these
 * methods unchanged.
 */
package app.net.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONObject;

/**
 * JWT token 的持久化存储，使用 SharedPreferences (commit 同步落盘)。
 */
public class TokenStore {

    private static final String PREFS_NAME = "v3_token";
    private static final String KEY_JWT = "jwt";
    private static final String KEY_REFRESH = "refresh_token";

    /** 获取当前 JWT，未设置时返回 null */
    public static String getJwt(Context ctx) {
        if (ctx == null) return null;
        String v = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_JWT, null);
        // Empty strings are mapped to null, so callers only have to test for null.
        return (v == null || v.isEmpty()) ? null : v;
    }

    /** 获取 refresh_token，未设置时返回 null */
    public static String getRefreshToken(Context ctx) {
        if (ctx == null) return null;
        String v = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REFRESH, null);
        return (v == null || v.isEmpty()) ? null : v;
    }

    /**
     * 保存 JWT (和可选 refresh_token)。空 jwt 会触发 clearTokens。
     * 使用 commit 同步落盘。
     */
    public static void saveTokens(Context ctx, String jwt, String refreshToken) {
        if (ctx == null) return;
        // An empty JWT is treated as a logout, and both stored tokens are removed.
        if (jwt == null || jwt.isEmpty()) {
            clearTokens(ctx);
            return;
        }
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        ed.putString(KEY_JWT, jwt);
        // When no refresh token is given, any previously stored one is kept alongside the new JWT.
        if (refreshToken != null && !refreshToken.isEmpty()) {
            ed.putString(KEY_REFRESH, refreshToken);
        }
        // 同步落盘
        ed.commit();
    }

    /** 清除已存储的 token */
    public static void clearTokens(Context ctx) {
        if (ctx == null) return;
        // apply writes asynchronously, unlike the commit in saveTokens, so the removal may not be
        // on disk yet when this returns, though later reads in this process already see it.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(KEY_JWT).remove(KEY_REFRESH).apply();
    }

    /**
     * 获取本地缓存的 JWT，若已过期则返回 null。
     * 解码 JWT payload 的 base64 并检查 exp 字段。
     */
    public static String getValidJwt(Context ctx) {
        String jwt = getJwt(ctx);
        if (jwt == null) return null;
        return isJwtValid(jwt) ? jwt : null;
    }

    /** 检查 JWT 是否在有效期内（比较 exp，留 60 秒安全余量） */
    public static boolean isJwtValid(String jwt) {
        if (jwt == null || jwt.isEmpty()) return false;
        try {
            // Only the payload segment is decoded below; the signature segment is not used here.
            String[] parts = jwt.split("\\.");
            if (parts.length < 2) return false;
            // Decoded as URL-safe base64 without padding, the encoding JWT segments use.
            byte[] payloadBytes = android.util.Base64.decode(parts[1],
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            String payloadJson = new String(payloadBytes, "UTF-8");
            JSONObject payload = new JSONObject(payloadJson);
            // exp is in epoch seconds; a missing or non-positive value counts as invalid.
            long exp = payload.optLong("exp", 0);
            if (exp <= 0) return false;
            // This gives a 60-second margin: with exp = 1000, a clock of 939 s is valid and 940 s
            // is not.
            return (System.currentTimeMillis() / 1000) < (exp - 60);
        } catch (Exception e) {
            return false;
        }
    }

    /** 当前有效的 access token（过期视为没有） */
    public static String getAccessToken(Context ctx) {
        return getValidJwt(ctx);
    }

    public static String getToken(Context ctx) {
        return getValidJwt(ctx);
    }

    public static void save(Context ctx, String jwt, String refreshToken) {
        saveTokens(ctx, jwt, refreshToken);
    }

    public static void clear(Context ctx) {
        clearTokens(ctx);
    }

    public static void clearToken(Context ctx) {
        clearTokens(ctx);
    }
}
