package app.vip.quota;

/** 端侧额度桶 */
public enum QuotaType { CORRECT, AITALK, SYNC_LEARN, WRONGBOOK }
