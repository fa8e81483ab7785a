/*
 * Reads optional fields from a response's meta object: a retry delay in seconds and a request
 * identifier, each taken from the first of several accepted key spellings that holds a usable
 * value, plus a one-line text form for logging.
 */
package app.net.v3;

import org.json.JSONObject;

public final class ResponseMeta {

    private static final String[] RETRY_AFTER_KEYS = new String[]{
            "retryAfterSeconds",
            "retry_after_seconds",
            "expiresIn",
            "expires_in",
            "cooldownSeconds",
            "cooldown_seconds",
            "expireSeconds",
            "ttl"
    };
    private static final String[] REQUEST_ID_KEYS = new String[]{
            "requestId",
            "request_id",
            "bizId",
            "biz_id",
            "traceId",
            "trace_id"
    };

    /**
     * Keys are tried in array order, and a value that is unparsable, zero or negative moves on to
     * the next key. A hit is clamped to 1..600, so 900 gives 600; with no hit, defaultValue is
     * returned unclamped.
     */
    public static long getRetryAfterSeconds(JSONObject meta, long defaultValue) {
        if (meta == null) return defaultValue;
        for (String key : RETRY_AFTER_KEYS) {
            if (!meta.has(key)) continue;
            long seconds = parseLongSafe(meta.opt(key));
            if (seconds > 0) return Math.max(1, Math.min(600, seconds));
        }
        return defaultValue;
    }

    public static String getRequestId(JSONObject meta) {
        if (meta == null) return "";
        for (String key : REQUEST_ID_KEYS) {
            String value = meta.optString(key, "");
            // A literal "null" string, as optString yields for a JSON null, counts as absent, so
            // the search goes on to the next key.
            if (value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim())) {
                return value.trim();
            }
        }
        return "";
    }

    public static String describeMeta(JSONObject meta) {
        return meta == null ? "meta=null" : "meta=" + meta.toString();
    }

    /**
     * Returns -1 for anything unusable. "30s" keeps its leading digits and gives 30, "s30" gives
     * -1, and "1.5" ends in a digit, so parseLong throws and it gives -1.
     */
    private static long parseLongSafe(Object value) {
        try {
            if (value instanceof Number) return ((Number) value).longValue();
            if (value instanceof String) {
                String s = ((String) value).trim();
                if (s.isEmpty()) return -1;
                // 非数字结尾时只取开头的数字部分
                if (!Character.isDigit(s.charAt(s.length() - 1))) {
                    int i = 0;
                    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                    s = s.substring(0, i);
                    if (s.isEmpty()) return -1;
                }
                return Long.parseLong(s);
            }
        } catch (Exception ignored) {
        }
        return -1;
    }
}
