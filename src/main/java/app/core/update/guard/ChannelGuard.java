package app.core.update.guard;

import android.app.Activity;

import app.vip.quota.QuotaToast;
import app.vip.quota.QuotaType;

/**
 * 功能通道的额度守卫：使用前检查是否拦截、使用时提示剩余次数，服务端返回试用到期或额度用尽时提示。
 */
public final class ChannelGuard {

    private ChannelGuard() {
    }

    public static boolean isBlocked(Activity activity, QuotaType channel, String tag) {
        return QuotaToast.canShow(activity, channel, tag);
    }

    public static void recordUsage(Activity activity, QuotaType channel) {
        QuotaToast.showQuotaToast(activity, channel);
    }

    /** 服务端 4021：试用已到期 */
    public static void showTrialExpired(Activity activity, QuotaType channel) {
        QuotaToast.showUnavailableToast(activity, channel);
    }

    /** 服务端 4022：额度已用尽 */
    public static void showQuotaExceeded(Activity activity, QuotaType channel) {
        QuotaToast.showFailureToast(activity, channel);
    }
}
