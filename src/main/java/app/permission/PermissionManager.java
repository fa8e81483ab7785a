/*
 * Keeps a whitelist of domain codes as static state, mirrored to SharedPreferences and to
 * app.core.PermissionManager. init restores the saved set and flag, then, if a token exists,
 * requests the user profile asynchronously; on success loadDomains replaces the set from its
 * permissions array and saveState writes it back. isAllowed answers gate checks from the cache,
 * and checkAndRedirect opens NoPermissionActivity when a check fails. load, isLoaded,
 * hasPermission and checkAndRequest only delegate.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.net.config.TokenStore;
import app.net.v3.V3ApiClient;

import edu.zenveza.learningmachineandroidapp.NoPermissionActivity;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * 域白名单缓存。
 *
 * - fetchPermissions() 拉 /uni/v3/edu/users/me，解析 permissions[]；
 * - checkAndRedirect() 在 isAllowed 为 false 时跳 NoPermissionActivity；
 * - 空集合 = 全部放行；未初始化时也放行。
 */
public class PermissionManager {
    /**
     * restoreState swaps in a new set while loadDomains clears this one in place, so a reference
     * kept elsewhere can go stale.
     */
    public static Set<String> domains = new HashSet<>();
    public static boolean inited = false;

    public static boolean isAllowed(String domainCode) {
        if (!inited) return true;            // 未初始化时放行
        if (domains.isEmpty()) return true;  // 空数组 = 全部放行
        return domains.contains(domainCode);
    }

    /**
     * Null input still sets inited and leaves an empty set, which allows every domain; empty
     * strings are dropped and duplicates merge in the set.
     */
    public static void loadDomains(JSONArray permissions) {
        domains.clear();
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                String d = permissions.optString(i);
                if (d != null && !d.isEmpty()) domains.add(d);
            }
        }
        inited = true;
        // Passes the raw array, null included, so both copies are filled from the same data.
        app.core.PermissionManager.setDomains(permissions); // the subject pages gate through app.core's copy
    }

    public static boolean isInited() { return inited; }

    /**
     * 拉 /uni/v3/edu/users/me 拿 permissions 字段填缓存。
     * 用 Application Context 拉。
     */
    public static void fetchPermissions(Context context) {
        final Context appContext = context.getApplicationContext();
        // Without a token the cache keeps whatever restoreState loaded.
        if (TokenStore.getToken(appContext) == null) return;  // 未登录不拉
        V3ApiClient.getAsync(appContext, "/uni/v3/edu/users/me", new V3ApiClient.ResponseCallback() {
            @Override public void onSuccess(Object response) {
                JSONArray arr = null;
                // A body that is not a JSON object, or that lacks permissions, ends up as an empty
                // set that allows everything.
                if (response instanceof org.json.JSONObject) {
                    arr = ((org.json.JSONObject) response).optJSONArray("permissions");
                }
                loadDomains(arr);
                saveState(appContext);
            }
            @Override public void onFailure(int code, String message) {
                // 拉失败：不改缓存，也不调 saveState
            }
        });
    }

    /**
     * 判定 false 就跳 NoPermissionActivity。
     *
     * @return true 表示已放行可继续执行；false 表示已跳转，调用方应直接 return
     */
    public static boolean checkAndRedirect(String domainCode, Activity current) {
        if (isAllowed(domainCode)) return true;
        Intent intent = new Intent(current, NoPermissionActivity.class);
        // The current activity is not finished, so it stays on the back stack beneath the notice.
        current.startActivity(intent);
        return false;
    }

    /** 从 SharedPreferences 恢复上次状态 */
    public static void restoreState(Context context) {
        SharedPreferences sp = context.getSharedPreferences("app_permissions", Context.MODE_PRIVATE);
        inited = sp.getBoolean("inited", false);
        Set<String> saved = sp.getStringSet("domains", null);
        // Copied because SharedPreferences must not have the set it returns modified, and
        // loadDomains clears this set in place.
        domains = (saved != null) ? new HashSet<>(saved) : new HashSet<>();
        app.core.PermissionManager.loadState(context);
    }

    /** 把当前状态保存到 SharedPreferences */
    public static void saveState(Context context) {
        // apply writes in the background; the in-memory state already holds the new values.
        context.getSharedPreferences("app_permissions", Context.MODE_PRIVATE)
               .edit().putStringSet("domains", domains).putBoolean("inited", inited).apply();
    }

    /** 启动时恢复上次的白名单，已登录时再向服务端刷新 */
    public static void init(Context context) {
        restoreState(context);
        fetchPermissions(context);
    }

    public static void load(Context context) {
        fetchPermissions(context);
    }

    public static boolean isLoaded() {
        return isInited();
    }

    public static boolean hasPermission(String domainCode) {
        return isAllowed(domainCode);
    }

    public static boolean checkAndRequest(String domainCode, Activity current) {
        return checkAndRedirect(domainCode, current);
    }
}
