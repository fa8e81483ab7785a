package app.common;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the view ids (R.id) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ViewIds {
    public static final int phoneInput = R.id.phone_input;
    public static final int codeInput = R.id.code_input;
    public static final int sendCodeButton = R.id.send_code_button;
    public static final int messageText = R.id.message_text;
    public static final int qrImage = R.id.qr_image;
    public static final int qrPlaceholder = R.id.qr_placeholder;
    public static final int amountText = R.id.amount_text;
    public static final int countdownText = R.id.countdown_text;
    public static final int statusText = R.id.status_text;
    public static final int refreshButton = R.id.refresh_button;
    public static final int closeButton = R.id.close_button;
}
