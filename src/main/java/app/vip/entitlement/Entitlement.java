/*
 * Parses a VIP status JSON object into an immutable snapshot of membership state and quota
 * buckets. fromJson accepts alternate key spellings, fills each bucket through putQuota, derives
 * remaining days from the end time when the response gives none, and stamps the fetch time.
 * optNonEmptyString treats a missing key, JSON null, an empty string and the text "null" all as
 * absent.
 */
package app.vip.entitlement;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 会员权益快照，由 /vip/status 响应解析。
 * 含会员态和各配额桶。
 */
public final class Entitlement {

    public final boolean isVip;
    public final String endTime;
    /**
     * Never negative when built by fromJson, which clamps it to zero.
     */
    public final int remainDays;
    public final String source;
    public final boolean guardianVerified;
    public final boolean frozen;
    public final boolean mockCallback;
    public final int syncVideoUncounted;
    public final boolean firstPurchaseUsed;
    /**
     * Keyed by bucket name, such as correct_total; a read-only copy that is never null.
     */
    public final Map<String, Quota> quotas;
    public final long fetchedAt;

    public Entitlement(
            boolean isVip,
            String endTime,
            int remainDays,
            String source,
            boolean guardianVerified,
            boolean firstPurchaseUsed,
            boolean frozen,
            boolean mockCallback,
            int syncVideoUncounted,
            Map<String, Quota> quotas,
            long fetchedAt) {
        this.isVip = isVip;
        this.endTime = endTime;
        this.remainDays = remainDays;
        this.source = source;
        this.guardianVerified = guardianVerified;
        this.firstPurchaseUsed = firstPurchaseUsed;
        this.frozen = frozen;
        this.mockCallback = mockCallback;
        this.syncVideoUncounted = syncVideoUncounted;
        // Copying before wrapping keeps later changes to the caller's map out of the snapshot;
        // null becomes an empty map.
        this.quotas = quotas == null
                ? Collections.<String, Quota>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(quotas));
        this.fetchedAt = fetchedAt;
    }

    /**
     * Returns whole days until endTime, rounded up, or 0 for null, too-short or unparsable input;
     * a past time can give a negative result.
     */
    public static int parseRemainDays(String endTime) {
        if (endTime == null || endTime.length() < 10) {
            return 0;
        }
        try {
            // With 19 or more chars, the date-time pattern is applied to the first 19 chars, so
            // any zone suffix is dropped and the device zone is used; otherwise only the leading
            // date is parsed.
            SimpleDateFormat fmt =
                    endTime.length() >= 19
                            ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA)
                            : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date end = fmt.parse(endTime.substring(0, endTime.length() >= 19 ? 19 : 10));
            if (end == null) {
                return 0;
            }
            double ms = end.getTime() - System.currentTimeMillis();
            // Example: 36 hours left is 1.5 days, which rounds up to 2; 12 hours past is -0.5,
            // which rounds to 0.
            return (int) Math.ceil(ms / (24d * 3600 * 1000));
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static Entitlement fromJson(JSONObject data) {
        if (data == null) {
            return null;
        }
        // "vip" wins when present; otherwise "isVip" is read, defaulting to false.
        boolean isVip = data.optBoolean(data.has("vip") ? "vip" : "isVip", false);
        // endAt takes precedence; vipEndTime is only a fallback.
        String endTime = optNonEmptyString(data, "endAt");
        if (endTime == null) {
            endTime = optNonEmptyString(data, "vipEndTime");
        }

        JSONObject limits = data.optJSONObject("limits");
        JSONObject exhausted = data.optJSONObject("exhausted");
        Map<String, Quota> quotas = new HashMap<>();

        // The last argument is the key read from the exhausted object; both sync buckets share the
        // SYNC_LEARN flag.
        putQuota(quotas, "correct_total", data, limits, exhausted,
                "correctTotal", "correct_total", "CORRECT");
        putQuota(quotas, "aitalk_turns", data, limits, exhausted,
                "aitalkTurns", "aitalk_turns", "AITALK");
        putQuota(quotas, "sync_kp_count", data, limits, exhausted,
                "syncKpCount", "sync_kp_count", "SYNC_LEARN");
        putQuota(quotas, "sync_video_sec", data, limits, exhausted,
                "syncVideoSec", "sync_video_sec", "SYNC_LEARN");

        // A missing or negative remainDays falls back to parsing endTime.
        int remainDays = data.optInt("remainDays", -1);
        if (remainDays < 0) {
            remainDays = parseRemainDays(endTime);
        }

        return new Entitlement(
                isVip,
                endTime,
                Math.max(0, remainDays),
                optNonEmptyString(data, "source"),
                data.optBoolean("guardianVerified", false),
                data.optBoolean("firstPurchaseUsed", false),
                data.optBoolean("frozen", false),
                data.optBoolean("mockCallback", false),
                data.optInt("syncVideoUncounted", 0),
                quotas,
                System.currentTimeMillis());
    }

    public static String optNonEmptyString(JSONObject data, String key) {
        if (!data.has(key) || data.isNull(key)) {
            return null;
        }
        String v = data.optString(key, null);
        if (v == null || v.isEmpty() || "null".equals(v)) {
            return null;
        }
        return v;
    }

    /**
     * Reads total from the top-level object and remaining from limits, in each case trying the
     * camelCase key first and then snake_case. remaining stays -1 when limits is absent, and Quota
     * prints -1 as unbounded.
     */
    public static void putQuota(
            Map<String, Quota> quotas,
            String name,
            JSONObject data,
            JSONObject limits,
            JSONObject exhausted,
            String camelTotalKey,
            String snakeTotalKey,
            String exhaustedKey) {
        long total = data.has(camelTotalKey)
                ? data.optLong(camelTotalKey, 0)
                : data.optLong(snakeTotalKey, 0);
        long remaining = -1;
        if (limits != null) {
            if (limits.has(camelTotalKey)) {
                remaining = limits.optLong(camelTotalKey, -1);
            } else {
                remaining = limits.optLong(snakeTotalKey, -1);
            }
        }
        // Either the type key or the camelCase key being true marks the bucket exhausted.
        boolean isExhausted = exhausted != null
                && (exhausted.optBoolean(exhaustedKey, false)
                || exhausted.optBoolean(camelTotalKey, false));
        // Example: exhausted with total 38 and remaining 50 sets remaining to 38; with remaining
        // -1 it also becomes 38.
        if (isExhausted && (remaining < 0 || total < remaining)) {
            remaining = total;
        }
        quotas.put(name, new Quota(name, remaining, total));
    }

    @Override
    public String toString() {
        return "Entitlement{vip=" + isVip + ", days=" + remainDays
                + ", quotas=" + quotas.values() + "}";
    }
}
