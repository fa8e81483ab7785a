/*
 * Runs a phone-binding dialog: the user requests a verification code for an 11-character phone
 * number, then submits phone and code to VipApi.bindGuardian. A successful send keeps the send
 * button disabled for a 60-second resend countdown. A successful bind invalidates VipRepository
 * and forces a new status fetch whose answer triggers BindListener.onBound, while the dialog
 * closes itself. VipApi callbacks are re-posted to the main-thread handler before touching views,
 * and dismissing the dialog cancels the countdown.
 */
package app.vip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.common.ResIds;
import app.common.StringRes;
import app.common.ViewIds;
import app.vip.entitlement.Entitlement;
import app.vip.entitlement.VipApi;
import app.vip.entitlement.VipRepository;

public class BindPhoneDialog {

    public interface BindListener {
        void onBound();
    }

    private final Context context;
    private final BindListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AlertDialog dialog;
    private EditText phoneInput;
    private EditText codeInput;
    private Button sendButton;
    private TextView messageView;
    private CountDownTimer countDownTimer;

    public BindPhoneDialog(Context context, BindListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showDialog() {
        View dialogView = LayoutInflater.from(context).inflate(ResIds.dialogBindPhone, null);
        phoneInput = dialogView.findViewById(ViewIds.phoneInput);
        codeInput = dialogView.findViewById(ViewIds.codeInput);
        sendButton = dialogView.findViewById(ViewIds.sendCodeButton);
        messageView = dialogView.findViewById(ViewIds.messageText);

        // The positive button gets a null listener here and its real one in onShow, because
        // AlertDialog's default button handling would dismiss the dialog even when validation
        // fails.
        dialog = new AlertDialog.Builder(context)
                .setTitle(StringRes.bindPhoneTitle)
                .setView(dialogView)
                .setPositiveButton(StringRes.bindConfirm, null)
                .setNegativeButton(StringRes.cancel, null)
                .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface ignored) {
                if (countDownTimer != null) countDownTimer.cancel();
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface ignored) {
                // getButton returns the button only once the dialog is shown, hence the wiring
                // inside onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                });
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        dialog.show();
    }

    private void submit() {
        String phone = readPhone();
        String code = codeInput.getText().toString().trim();
        // Only the trimmed length is checked: any 11 characters pass, while a 10-character entry
        // shows invalidPhone and sends nothing.
        if (phone.length() != 11) {
            messageView.setText(StringRes.invalidPhone);
            return;
        }
        // Four or more characters go to the server, which decides whether the code matches.
        if (code.length() < 4) {
            messageView.setText(StringRes.invalidCode);
            return;
        }
        bindPhone(phone, code);
    }

    private void requestCode() {
        String phone = readPhone();
        if (phone.length() != 11) {
            messageView.setText(StringRes.invalidPhone);
            return;
        }
        // Disabled before the request so repeated taps cannot send several codes; it is re-enabled
        // on error or when the countdown finishes.
        sendButton.setEnabled(false);
        VipApi.sendAuthCode(context.getApplicationContext(), phone,
                new VipApi.ApiCallback<Void>() {
                    private void showSent() {
                        messageView.setText(StringRes.codeSent);
                        startCountdown();
                    }

                    private void showSendError(int code, String message) {
                        sendButton.setEnabled(true);
                        messageView.setText("发送失败（" + code + "）：" + message);
                    }

                    @Override
                    public void onSuccess(Void value) {
                        // View updates are posted to the main looper, because Android lets only
                        // the UI thread touch views.
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                showSent();
                            }
                        });
                    }

                    @Override
                    public void onError(int httpStatus, String msg) {
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                showSendError(httpStatus, msg);
                            }
                        });
                    }
                });
    }

    private void bindPhone(String phone, String code) {
        VipApi.bindGuardian(context.getApplicationContext(), phone, code,
                new VipApi.ApiCallback<Void>() {
                    private void showBindError(int code, String message) {
                        String text;
                        // 404 gets its own localized text; any other failure shows the raw status
                        // and the server message.
                        if (code == 404) text = context.getString(StringRes.bindNotFound);
                        else text = "绑定失败（" + code + "）：" + message;
                        messageView.setText(text);
                    }

                    @Override
                    public void onSuccess(Void value) {
                        // The epoch bump makes any fetch already in flight be discarded, then
                        // force true starts a new one; if a fetch is still running, the forced
                        // request is queued and this listener is answered at once with a null
                        // snapshot.
                        VipRepository.getInstance().invalidate();
                        VipRepository.getInstance().fetchStatus(context.getApplicationContext(), true,
                                new VipRepository.StatusListener() {
                                    @Override
                                    public void onResult(Entitlement entitlement, boolean fromCache, boolean stale) {
                                        // Called for every outcome, including null or stale
                                        // results, so onBound signals a successful bind rather
                                        // than fresh status.
                                        if (listener != null) listener.onBound();
                                    }
                                });
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                // Independent of the status fetch, so the dialog may already be
                                // gone when onBound fires.
                                cancelTimers();
                            }
                        });
                    }

                    @Override
                    public void onError(int httpStatus, String msg) {
                        postToUi(new Runnable() {
                            @Override
                            public void run() {
                                showBindError(httpStatus, msg);
                            }
                        });
                    }
                });
    }

    private void startCountdown() {
        if (countDownTimer != null) countDownTimer.cancel();
        // 60 s total with 1 s ticks; the label shows whole seconds left, so 59500 ms remaining
        // shows 59.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendButton.setText(context.getString(StringRes.resendCountdown, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                sendButton.setEnabled(true);
                sendButton.setText(StringRes.resendCode);
            }
        };
        countDownTimer.start();
    }

    private String readPhone() {
        return phoneInput.getText().toString().trim();
    }

    private void cancelTimers() {
        if (countDownTimer != null) countDownTimer.cancel();
        // The isShowing guard makes this harmless when the user already closed the dialog.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private void postToUi(Runnable action) {
        handler.post(action);
    }
}
