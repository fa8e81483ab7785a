/*
 * Wraps the VIP endpoints in callback methods that report either a parsed result or an error code
 * with text. Plans, orders, order queries, cancellation and status first check isMockEnabled; when
 * it holds, they answer synchronously from MockVipData without any request. Guardian binding and
 * auth-code sending always go through V3ApiClient. Responses of the wrong shape and failures
 * building a request body are reported as error -2, and client failures pass their errno and text
 * through unchanged.
 */
package app.vip.entitlement;

import android.content.Context;

import app.net.V3ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP v3 接口：套餐、下单、查单、取消、状态、监护人绑定、验证码。
 * debug 构建下可改用 {@link MockVipData} 的 Mock 数据。
 */
public final class VipApi {

    /**
     * Generic result channel; for Void results onSuccess receives null.
     */
    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(int errno, String error);
    }

    /**
     * Alias of parsePlans, used for network responses.
     */
    public static JSONObject toPlanObject(Object data) {
        return VipApi.parsePlans(data);
    }

    /** 解析 plans 响应（支持数组和 JSONObject 格式） */
    public static JSONObject parsePlans(Object respData) {
        try {
            if (respData instanceof JSONObject) {
                JSONObject json = (JSONObject) respData;
                // An object is passed through unchanged only when it already holds a plans array;
                // otherwise the result is null.
                if (json.optJSONArray("plans") != null) {
                    return json;
                }
                return null;
            }
            if (respData instanceof JSONArray) {
                // 裸数组：包装为 {plans, firstDiscount}
                JSONArray arr = (JSONArray) respData;
                // 任一套餐带 firstDiscount 即整体标记为首购优惠
                boolean firstOff = false;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject p = arr.optJSONObject(i);
                    if (p != null && p.optBoolean("firstDiscount", false)) {
                        firstOff = true;
                        break;
                    }
                }
                // Example: an array where only the second plan has firstDiscount true yields
                // firstDiscount true for the whole result.
                JSONObject res = new JSONObject();
                res.put("plans", arr);
                res.put("firstDiscount", firstOff);
                return res;
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void fetchPlans(final Context ctx, final ApiCallback<JSONObject> cb) {
        // In mock mode parsePlans wraps the bare mock array, so the callback gets {plans,
        // firstDiscount} synchronously on the caller's thread.
        if (isMockEnabled(ctx)) {
            final Object mockPlans = MockVipData.mockPlans();
            cb.onSuccess(parsePlans(mockPlans));
            return;
        }
        V3ApiClient.get(ctx, "/uni/v3/edu/vip/plans", new V3ApiClient.ApiCallback() {
            @Override public void onSuccess(Object data) {
                // A null from parsing, such as an object without plans, becomes error -2.
                JSONObject o = toPlanObject(data);
                if (o != null) {
                    cb.onSuccess(o);
                } else {
                    cb.onError(-2, "plans 响应格式不符");
                }
            }
            @Override public void onFailure(int errno, String error) {
                cb.onError(errno, error);
            }
        });
    }

    /**
     * A mock order resets the mock query counter, so simulated payment starts over from this
     * order.
     */
    public static void createOrder(final Context ctx, final String planCode, final ApiCallback<JSONObject> cb) {
        if (isMockEnabled(ctx)) {
            JSONObject result = MockVipData.mockOrder(planCode);
            cb.onSuccess(result);
            return;
        }
        // The body is {planCode, channel}, with the same channel for every order.
        JSONObject body = new JSONObject();
        try {
            body.put("planCode", planCode);
            body.put("channel", "WECHAT_NATIVE");
        } catch (JSONException e) {
            cb.onError(-2, e.getMessage());
            return;
        }
        V3ApiClient.post(ctx, "/uni/v3/edu/vip/orders", body, new V3ApiClient.ApiCallback() {
            @Override public void onSuccess(Object data) {
                // Any data that is not an object, null included, is a format error.
                if (data instanceof JSONObject) {
                    cb.onSuccess((JSONObject) data);
                } else {
                    cb.onError(-2, "下单响应格式不符");
                }
            }
            @Override public void onFailure(int errno, String error) {
                cb.onError(errno, error);
            }
        });
    }

    /**
     * In mock mode each call advances MockVipData's query counter, so polling eventually reports
     * PAID.
     */
    public static void fetchOrder(final Context ctx, final String outTradeNo, final ApiCallback<JSONObject> cb) {
        if (isMockEnabled(ctx)) {
            JSONObject result = MockVipData.mockQuery(outTradeNo);
            cb.onSuccess(result);
            return;
        }
        V3ApiClient.get(ctx, "/uni/v3/edu/vip/orders/" + outTradeNo, new V3ApiClient.ApiCallback() {
            @Override public void onSuccess(Object data) {
                if (data instanceof JSONObject) {
                    cb.onSuccess((JSONObject) data);
                } else {
                    cb.onError(-2, "查单响应格式不符");
                }
            }
            @Override public void onFailure(int errno, String error) {
                cb.onError(errno, error);
            }
        });
    }

    /**
     * Mock status goes through Entitlement.fromJson just like a real response.
     */
    public static void fetchStatus(final Context ctx, final ApiCallback<Entitlement> cb) {
        if (isMockEnabled(ctx)) {
            JSONObject status = MockVipData.mockStatus();
            Entitlement ent = Entitlement.fromJson(status);
            cb.onSuccess(ent);
            return;
        }
        V3ApiClient.get(ctx, "/uni/v3/edu/vip/status", new V3ApiClient.ApiCallback() {
            @Override public void onSuccess(Object data) {
                // Only data that is not a JSON object reaches the error branch, because fromJson
                // returns null only for null input.
                Entitlement ent = data instanceof JSONObject
                        ? Entitlement.fromJson((JSONObject) data) : null;
                if (ent == null) {
                    cb.onError(-2, "status 响应缺少 data");
                } else {
                    cb.onSuccess(ent);
                }
            }
            @Override public void onFailure(int errno, String error) {
                cb.onError(errno, error);
            }
        });
    }

    /** 仅 debug 构建且 vip_debug 中开启 vip_mock_enabled 时使用 Mock 数据 */
    public static boolean isMockEnabled(Context ctx) {
        // Mock mode needs a context, a debuggable app and the vip_mock_enabled flag in the private
        // vip_debug preferences; if any one is missing, real requests are made.
        if (ctx == null) return false;
        boolean debuggable = (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debuggable) return false;
        // Preferences are read through the application context, so one setting applies app-wide.
        return ((Context) ctx.getApplicationContext())
                .getSharedPreferences("vip_debug", Context.MODE_PRIVATE)
                .getBoolean("vip_mock_enabled", false);
    }

    /**
     * Mock mode reports success without touching MockVipData; any server data is ignored.
     */
    public static void cancelOrder(final Context ctx, final String outTradeNo, final ApiCallback<Void> cb) {
        if (isMockEnabled(ctx)) { cb.onSuccess(null); return; }
        V3ApiClient.post(ctx, "/uni/v3/edu/vip/orders/" + outTradeNo + "/cancel", new JSONObject(), new V3ApiClient.ApiCallback() {
            @Override public void onSuccess(Object data) { cb.onSuccess(null); }
            @Override public void onFailure(int errno, String error) { cb.onError(errno, error); }
        });
    }

    /**
     * There is no mock branch, so this always calls the server, even in mock mode; the body keys
     * are phone and verifyCode.
     */
    public static void bindGuardian(final Context ctx, final String phoneNumber, final String code, final ApiCallback<Void> cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phoneNumber);
            body.put("verifyCode", code);
        } catch (JSONException e) {
            cb.onError(-2, e.getMessage());
            return;
        }
        V3ApiClient.post(ctx, "/uni/v3/edu/vip/guardian/bind", body, new V3ApiClient.ApiCallback() {
            @Override public void onSuccess(Object data) { cb.onSuccess(null); }
            @Override public void onFailure(int errno, String error) { cb.onError(errno, error); }
        });
    }

    /**
     * Also has no mock branch; the body uses phoneNumber rather than phone, with a fixed type of
     * login.
     */
    public static void sendAuthCode(final Context ctx, final String phoneNumber, final ApiCallback<Void> cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("phoneNumber", phoneNumber);
            body.put("type", "login");
        } catch (JSONException e) {
            cb.onError(-2, e.getMessage());
            return;
        }
        V3ApiClient.post(ctx, "/uni/v3/edu/auth/code", body, new V3ApiClient.ApiCallback() {
            @Override public void onSuccess(Object data) { cb.onSuccess(null); }
            @Override public void onFailure(int errno, String error) { cb.onError(errno, error); }
        });
    }

}
