/*
 * Declares a per-type remaining-quota lookup and a holder whose volatile, publicly settable
 * instance is null until assigned.
 */
package app.vip.quota;

import android.content.Context;

/**
 * 配额查询接口。
 */
public interface QuotaChecker {

    final class QuotaCheckerHolder {
        public static volatile QuotaChecker instance;
        public static QuotaChecker getInstance() { return instance; }
    }

    long getRemaining(Context context, QuotaType type);
}
