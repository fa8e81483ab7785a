package app.core.update.guard;

import android.app.Activity;
import android.app.AlertDialog;

import app.vip.quota.QuotaChecker;
import app.vip.quota.QuotaToast;

/**
 * Quota gate of the metered features. The registered {@link QuotaChecker} says how many uses are
 * left; with none registered nothing is blocked here and the server's answer (4021 trial over,
 * 4022 quota used up) decides.
 */
public final class ChannelGuard {
    private ChannelGuard() {
    }

    /**
     * True, after telling the user (message, or the quota notice when null), when the channel has
     * no use left.
     */
    public static boolean isBlocked(Activity activity, Channel channel, String message) {
        QuotaChecker checker = QuotaChecker.QuotaCheckerHolder.getInstance();
        if (checker == null || activity == null) return false;
        if (checker.getRemaining(activity, channel.quotaType) > 0) return false;
        if (message != null) {
            showNotice(activity, channel.displayName, message);
        } else {
            showQuotaExceeded(activity, channel);
        }
        return true;
    }

    /** Called as a use starts: shows the remaining-uses tip when few are left. */
    public static void recordUsage(Activity activity, Channel channel) {
        if (activity == null) return;
        QuotaToast.showQuotaToast(activity, channel.quotaType);
    }

    public static void showTrialExpired(Activity activity, Channel channel) {
        showNotice(activity, channel.displayName, "试用已结束，开通会员后可继续使用" + channel.displayName + "。");
    }

    public static void showQuotaExceeded(Activity activity, Channel channel) {
        showNotice(activity, channel.displayName, "今日" + channel.displayName + "次数已用完，开通会员或明天再来吧。");
    }

    private static void showNotice(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("知道了", null)
                .show());
    }
}
