package f.a.e;

import android.content.Context;

import app.vip.entitlement.Entitlement;
import app.vip.entitlement.Quota;
import app.vip.entitlement.VipRepository;
import app.vip.quota.QuotaChecker;
import app.vip.quota.QuotaType;

/**
 * The VIP module's initializer, which App loads by this name. It registers the quota checker that
 * the metered features ask: the uses left come from the account's VIP status as VipRepository
 * keeps it, fetched as the repository does when it has none or an old one. A bucket whose count
 * isn't known (no status yet, or -1) answers Long.MAX_VALUE: it neither blocks nor shows a tip.
 */
public final class d {
    private d() {
    }

    public static void init(Context context) {
        QuotaChecker.QuotaCheckerHolder.instance = (ctx, type) -> {
            VipRepository repository = VipRepository.getInstance();
            repository.fetchStatus(ctx, false, null);
            Entitlement status = repository.getCachedStatus();
            String bucket = type == QuotaType.CORRECT ? "correct_total" : type == QuotaType.AITALK ? "aitalk_turns" : null;
            Quota quota = status == null || bucket == null ? null : status.quotas.get(bucket);
            return quota == null || quota.remaining < 0 ? Long.MAX_VALUE : quota.remaining;
        };
    }
}
