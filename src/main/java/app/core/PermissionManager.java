/*
 * Keeps a process-wide set of permitted domain strings that gates screens: until the set has been
 * initialised, or while it is empty, every domain is allowed. fetchPermissions loads the list from
 * the users/me endpoint, replaces the set through setDomains and persists it with saveState.
 * loadState restores both static fields from the app_permissions preferences, so it has to run
 * before any check that should see a stored list. checkPermission opens NoPermissionActivity when
 * a domain is refused.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import edu.zenveza.learningmachineandroidapp.NoPermissionActivity;

import app.net.config.TokenStore;
import app.net.V3ApiClient;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionManager {

    public static Set<String> domains = new HashSet<>();
    public static boolean inited = false;

    /**
     * Open by default: returns true before initialisation and for an empty set, for example after
     * a response that had no permissions array.
     */
    public static boolean isAllowed(String domain) {
        if (!inited) return true;
        if (domains.isEmpty()) return true;
        return domains.contains(domain);
    }

    /**
     * Clears the set first, so a null array leaves it empty and therefore permissive, yet still
     * marks it initialised; blank entries are skipped and duplicates collapse in the set.
     */
    public static void setDomains(JSONArray array) {
        domains.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String domain = array.optString(i);
                if (domain != null && !domain.isEmpty()) {
                    domains.add(domain);
                }
            }
        }
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }

    /**
     * Returns at once without a valid token, and a failed request leaves the current state
     * untouched; a success with a non-object payload is treated like a missing permissions array.
     */
    public static void fetchPermissions(Context context) {
        final Context appContext = context.getApplicationContext();
        String token = TokenStore.getValidJwt(appContext);
        if (token == null) return;
        V3ApiClient.get(appContext, "/uni/v3/edu/users/me", new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                JSONObject json = (data instanceof JSONObject) ? (JSONObject) data : null;
                JSONArray perms = null;
                if (json != null) {
                    perms = json.optJSONArray("permissions");
                }
                setDomains(perms);
                saveState(appContext);
            }
            @Override
            public void onFailure(int code, String message) {}
        });
    }

    /**
     * Returns false only after starting NoPermissionActivity from the given activity, which is not
     * finished here.
     */
    public static boolean checkPermission(String domain, Activity activity) {
        if (isAllowed(domain)) return true;

        Intent intent = new Intent(activity, NoPermissionActivity.class);
        activity.startActivity(intent);
        return false;
    }

    /**
     * Copies the stored set into a new HashSet because the instance returned by SharedPreferences
     * must not be modified; a missing key yields an empty set.
     */
    public static void loadState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_permissions", Context.MODE_PRIVATE);
        inited = prefs.getBoolean("inited", false);
        Set<String> saved = prefs.getStringSet("domains", null);
        domains = saved != null ? new HashSet<>(saved) : new HashSet<>();
    }

    public static void saveState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_permissions", Context.MODE_PRIVATE);
        prefs.edit().putStringSet("domains", domains).putBoolean("inited", inited).apply();
    }
}
