package app.core.update.guard;

import app.vip.quota.QuotaType;

/**
 * A metered feature, with the on-device quota bucket it draws from and its display name.
 */
public enum Channel {
    CORRECT(QuotaType.CORRECT, "纠错"),
    AITALK(QuotaType.AITALK, "AI对话"),
    SYNC_LEARN(QuotaType.SYNC_LEARN, "同步学习"),
    WRONGBOOK(QuotaType.WRONGBOOK, "错题本");

    public final QuotaType quotaType;
    public final String displayName;

    Channel(QuotaType quotaType, String displayName) {
        this.quotaType = quotaType;
        this.displayName = displayName;
    }
}
