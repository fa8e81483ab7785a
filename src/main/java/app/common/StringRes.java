/*
 * Gives short names to string resource ids so callers need not use the R field names; every field
 * is a plain copy of one R.string id and holds no logic.
 */
package app.common;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the string ids (R.string) that code outside R reads under these names; each is an alias of the R field.
 */
public final class StringRes {
    public static final int bindPhoneTitle = R.string.bind_phone_title;
    public static final int bindConfirm = R.string.bind_confirm;
    /**
     * Named cancel but bound to the phone-binding dialog's own cancel string, so using it
     * elsewhere shows that dialog's text.
     */
    public static final int cancel = R.string.bind_phone_cancel;
    public static final int invalidPhone = R.string.invalid_phone;
    public static final int invalidCode = R.string.invalid_code;
    public static final int codeSent = R.string.code_sent;
    public static final int bindNotFound = R.string.bind_not_found;
    public static final int resendCountdown = R.string.resend_countdown;
    public static final int resendCode = R.string.resend_code;
    public static final int qrUnavailable = R.string.qr_unavailable;
    /**
     * The order-status strings sit together; pointing one at another R field changes every screen
     * that reads it.
     */
    public static final int waitingForPayment = R.string.waiting_for_payment;
    public static final int orderExpired = R.string.order_expired;
    public static final int paymentSuccess = R.string.payment_success;
    public static final int orderClosed = R.string.order_closed;
    public static final int statusQueryFailed = R.string.status_query_failed;
    public static final int orderRefreshUnavailable = R.string.order_refresh_unavailable;
    public static final int expiresIn = R.string.expires_in;
}
