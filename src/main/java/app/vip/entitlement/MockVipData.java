/*
 * Builds in-memory responses shaped like the VIP plans, order, order-query and status payloads.
 * The methods share static fields to simulate a purchase. mockOrder resets a query counter and
 * each mockQuery increments it. From the eighth query on, the order reads as paid and the member
 * flag is set, which mockStatus then reports.
 */
package app.vip.entitlement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * v3 接口 Mock 数据（纯内存，无需联网）。
 * debug 构建下由 vip_debug 中的 vip_mock_enabled 开启。
 */
public final class MockVipData {

    /**
     * Number of mockQuery calls since the last mockOrder.
     */
    public static int mockOrderCount = 0;
    public static boolean mockVip = false;
    /**
     * Stays null until a query reports payment; mockStatus sends JSON null for endAt while this is
     * null or mockVip is false.
     */
    public static String mockVipEndTime = null;

    /**
     * Three plans, each flagged firstDiscount, so parsePlans marks the whole list as a
     * first-purchase offer; a JSONException only leaves the array short.
     */
    public static JSONArray mockPlans() {
        JSONArray arr = new JSONArray();
        try {
            arr.put(mockPlan("month",  "月卡",  30,  "3990",  "3192"));
            arr.put(mockPlan("season", "季卡",  90,  "9990",  "7992"));
            arr.put(mockPlan("year",   "年卡",  365, "29990", "23992"));
        } catch (JSONException ignored) { }
        return arr;
    }

    public static JSONObject mockPlan(String code, String name, int days, String priceFen, String payableFen) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("planCode",    code);
        p.put("name",        name);
        p.put("days",        days);
        p.put("priceFen",    priceFen);
        p.put("payableFen",  payableFen);
        p.put("firstDiscount", true);
        return p;
    }

    public static JSONObject mockOrder(String planCode) {
        mockOrderCount = 0;
        // Only month and season are matched; any other code, null included, gets the year amounts,
        // here as integers rather than the strings used in mockPlans.
        int priceFen = "month".equals(planCode) ? 3192 : "season".equals(planCode) ? 7992 : 23992;
        int origFen  = "month".equals(planCode) ? 3990 : "season".equals(planCode) ? 9990  : 29990;
        JSONObject o = new JSONObject();
        try {
            o.put("outTradeNo",    "VIPMOCK" + System.currentTimeMillis());
            o.put("amount",        priceFen);
            o.put("originalAmount",origFen);
            o.put("discountType",  "FIRST_PURCHASE");
            o.put("codeUrl",       "weixin://wxpay/bizpayurl?pr=MOCK");
            o.put("qrCodeBase64",  "");
            o.put("expiresInSec",  900);
        } catch (JSONException ignored) { }
        return o;
    }

    public static JSONObject mockQuery(String outTradeNo) {
        mockOrderCount++;
        JSONObject o = new JSONObject();
        try {
            // Example: after mockOrder, queries one to seven return CREATED and the eighth returns
            // PAID.
            boolean paid = mockOrderCount >= 8;
            o.put("state", paid ? "PAID" : "CREATED");
            o.put("vipEndTime", "2027-10-22T20:00:00+08:00");
            // mockVip stays true for the rest of the process; nothing here resets it.
            if (paid) { mockVip = true; mockVipEndTime = "2027-10-22T20:00:00+08:00"; }
        } catch (JSONException ignored) { }
        return o;
    }

    public static JSONObject mockStatus() {
        JSONObject s = new JSONObject();
        try {
            s.put("vip", mockVip);
            s.put("planCode", mockVip ? "year" : JSONObject.NULL);
            s.put("endAt", mockVip && mockVipEndTime != null ? mockVipEndTime : JSONObject.NULL);
            // Counts and limits are strings; Entitlement reads them with optLong, which converts
            // numeric strings.
            s.put("correctTotal", "38");
            s.put("aitalkTurns", "64");
            s.put("syncKpCount", "12");
            s.put("syncVideoSec", "1830");
            s.put("syncVideoUncounted", "0");
            s.put("frozen", false);

            JSONObject limits = new JSONObject();
            limits.put("correctTotal", "50");
            limits.put("aitalkTurns", "100");
            limits.put("syncKpCount", "50");
            limits.put("syncVideoSec", "3600");
            s.put("limits", limits);

            JSONObject exhausted = new JSONObject();
            exhausted.put("correctTotal", false);
            exhausted.put("aitalkTurns",  false);
            exhausted.put("syncKpCount",  false);
            exhausted.put("syncVideoSec", false);
            s.put("exhausted", exhausted);

            s.put("mockCallback", true);
            s.put("guardianVerified", true);
        } catch (JSONException ignored) { }
        return s;
    }
}
