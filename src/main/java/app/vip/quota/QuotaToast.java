/*
 * Shows short toasts about quota use. showQuotaToast asks the checker in QuotaCheckerHolder for
 * the remaining count. For CORRECT and AITALK only, it shows a formatted tip when that count
 * equals the type's threshold or is three or fewer. The other methods show a fixed unavailable
 * message and swallow any error.
 */
package app.vip.quota;

import android.content.Context;
import android.widget.Toast;

import app.update.StringIds;

public final class QuotaToast {

    public static void showQuotaToast(Context context, QuotaType type) {
        QuotaChecker checker = QuotaChecker.QuotaCheckerHolder.getInstance();
        // With no checker set, nothing is shown.
        if (checker == null) return;

        long remaining = checker.getRemaining(context, type);
        // Zero and negative counts stay silent, so the tip never says 0.
        if (remaining <= 0) return;

        int rule;
        int redRule;
        // 纠错 → 显示纠错剩余次数
        if (type == QuotaType.CORRECT) {
            rule = 5;
            redRule = StringIds.CORRECT_QUOTA_TIP;
        }
        // 对话 → 显示对话剩余次数
        else if (type == QuotaType.AITALK) {
            // Example for AITALK: counts of 10 and 1 to 3 show the tip, while 7 does not.
            rule = 10;
            redRule = StringIds.AITALK_QUOTA_TIP;
        } else {
            return;
        }

        // 剩余次数等于提示阈值或不多于 3 次时提示
        if (remaining == rule || remaining <= 3) {
            // The count is passed to the string resource as its format argument, cast to int.
            Toast.makeText(context, context.getString(redRule, (int) remaining), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 提示当前操作暂不可用
     */
    public static void showFailureToast(Context context, QuotaType type) {
        try {
            String tip = "当前操作暂不可用，请稍后再试";
            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /**
     * 提示当前操作暂不可用
     */
    public static void showUnavailableToast(Context context, QuotaType type) {
        showUnavailableToastWithTag(context, type, null);
    }

    /**
     * 带业务 tag 版本
     */
    public static void showUnavailableToastWithTag(Context context, QuotaType type, String tag) {
        try {
            String tip = "当前操作暂不可用，请稍后再试";
            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * 判断是否允许弹出提示
     */
    public static boolean canShow(Context context, QuotaType type, String tag) {
        return false;
    }
}
