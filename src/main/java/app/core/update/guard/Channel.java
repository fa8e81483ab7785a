package app.core.update.guard;

import app.vip.quota.QuotaType;

/**
 * 受额度限制的功能通道，对应端侧额度桶
 */
public final class Channel {
    public static final QuotaType AITALK = QuotaType.AITALK;

    private Channel() {
    }
}
