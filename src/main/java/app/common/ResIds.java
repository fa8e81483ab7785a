/*
 * Collects generated string and layout resource ids as public int constants, so callers can name
 * them through this one class; each value equals its R field.
 */
package app.common;

public final class ResIds {

    public static final int STR_SEARCH_INPUT = R.string.str_search_input;

    public static final int TIP_GOTO_MAP_1 = R.string.tip_goto_map_1;

    public static final int AIWOLFRAM_GAME_TITLE = R.string.aiwolfram_game_title;

    public static final int GAME_INVITE_TITLE = R.string.game_invite_title;

    /** Layouts of the VIP bind-phone and payment QR dialogs (R.layout). */
    public static final int dialogBindPhone = R.layout.dialog_bind_phone;

    public static final int dialogPaymentQr = R.layout.dialog_payment_qr;
}
