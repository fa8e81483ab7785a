/*
 * Shows a payment QR code for an order JSON and polls VipApi.fetchOrder until the order is PAID,
 * EXPIRED or CLOSED, or its local deadline passes. Polling is a chain of main-handler posts spaced
 * by RETRY_DELAYS_MS. The refresh button asks VipApi.createOrder for a fresh order and bumps
 * pollGeneration so the old chain's replies are ignored unless they report payment. Closing by
 * button or back key cancels an unpaid order on the server; a payment reaches
 * PaymentListener.onPaid after a 600 ms success message, or at once if the user closes during that
 * pause.
 */
package app.vip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.common.ResIds;
import app.common.StringRes;
import app.common.ViewIds;
import app.vip.entitlement.VipApi;

import java.util.Locale;

import org.json.JSONObject;

public class PaymentQrDialog {

    public interface PaymentListener {
        void onPaid(JSONObject order);
    }

    // 轮询间隔，次数超出后沿用最后一项
    private static final long[] RETRY_DELAYS_MS = {2000, 3000, 5000};

    private final Context context;
    private final PaymentListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AlertDialog dialog;
    private ImageView qrImage;
    private TextView placeholderText;
    private TextView amountText;
    private TextView countdownText;
    private TextView statusText;
    private Button cancelButton;
    private Button closeButton;

    private JSONObject order;
    /**
     * Passed to createOrder on refresh; unlike outTradeNo, renderOrder never replaces it.
     */
    private final String orderNo;
    private String outTradeNo;
    /**
     * Wall-clock deadline set by renderOrder from expiresInSec; pollStatus stops once it passes.
     */
    private long expireAtMillis;
    /**
     * Set when a terminal state or close is reached; onStateChanged and showWaiting then do
     * nothing.
     */
    private boolean finished;
    private boolean polling;
    private int retryCount;
    /**
     * True only during the pause between PAID and delivery, so closeAndCancel can deliver early
     * and queryOrder refuses to run.
     */
    private boolean paid;
    private JSONObject paidOrder;
    /**
     * Set by closeAndCancel so createOrder replies arriving afterwards leave the dialog alone.
     */
    private boolean closed;
    /**
     * Bumped by each refresh; every fetchOrder reply compares it with the value captured when its
     * request was sent.
     */
    private int pollGeneration;

    public PaymentQrDialog(Context context, JSONObject order, String orderNo, PaymentListener listener) {
        this.context = context;
        this.order = order;
        this.orderNo = orderNo;
        this.listener = listener;
    }

    private void renderOrder() {
        // With no order, expireAtMillis keeps its previous value; on first show that is 0, so
        // pollStatus reports expiry at once.
        if (order == null) return;
        outTradeNo = order.optString("outTradeNo", "");
        long amount = order.optLong("amount", 0L);
        // The amount is in cents: 1990 shows as ¥19.90, and a missing amount shows ¥0.00.
        amountText.setText("¥" + String.format(Locale.CHINA, "%.2f", amount / 100.0));

        int expiresInSec = order.optInt("expiresInSec", 900);
        // The default of 900 s gives a 15-minute window; multiplying by 1000L keeps the product in
        // long arithmetic.
        expireAtMillis = System.currentTimeMillis() + expiresInSec * 1000L;

        String qrBase64 = order.optString("qrCodeBase64", "");
        Bitmap qrBitmap = null;
        if (!qrBase64.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(qrBase64, Base64.DEFAULT);
                qrBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) { /* ignore */ }
        }

        if (qrBitmap != null) {
            qrImage.setImageBitmap(qrBitmap);
            qrImage.setVisibility(View.VISIBLE);
            placeholderText.setVisibility(View.GONE);
        } else {
            qrImage.setVisibility(View.GONE);
            placeholderText.setVisibility(View.VISIBLE);
            placeholderText.setText(StringRes.qrUnavailable);
        }

        statusText.setText(StringRes.waitingForPayment);
    }

    public void show() {
        View dialogView = LayoutInflater.from(context).inflate(ResIds.dialogPaymentQr, null);
        qrImage = dialogView.findViewById(ViewIds.qrImage);
        placeholderText = dialogView.findViewById(ViewIds.qrPlaceholder);
        amountText = dialogView.findViewById(ViewIds.amountText);
        countdownText = dialogView.findViewById(ViewIds.countdownText);
        statusText = dialogView.findViewById(ViewIds.statusText);
        cancelButton = dialogView.findViewById(ViewIds.refreshButton);
        closeButton = dialogView.findViewById(ViewIds.closeButton);

        dialog = new AlertDialog.Builder(context)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndCancel();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryOrder();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting on ACTION_UP alone makes one back press call closeAndCancel once rather
                // than on both down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    closeAndCancel();
                    return true;
                }
                return false;
            }
        });

        dialog.show();
        // renderOrder must run before polling, which relies on the expireAtMillis and outTradeNo
        // it sets.
        renderOrder();
        startPolling();
    }

    private void startPolling() {
        finished = false;
        polling = true;
        // A fresh chain waits 2 s, then 3 s, then 5 s for every later poll.
        retryCount = 0;
        pollStatus();
    }

    private void pollStatus() {
        if (!polling || finished) return;
        // The local deadline is checked before any request, so an expired order stops polling
        // without a final server query.
        if (System.currentTimeMillis() >= expireAtMillis) {
            statusText.setText(StringRes.orderExpired);
            polling = false;
            return;
        }
        updateCountdown();

        // Without an outTradeNo the chain ends here after the countdown update; no next poll is
        // scheduled.
        if (outTradeNo == null || outTradeNo.isEmpty()) return;

        // Captured per request so a reply can be matched to the chain that sent it after a refresh
        // bumps pollGeneration.
        final int generation = pollGeneration;
        VipApi.fetchOrder(context.getApplicationContext(), outTradeNo,
                new VipApi.ApiCallback<JSONObject>() {
                    private void showWaitingOnUi() {
                        showWaiting();
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        final JSONObject updated = result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A superseded chain polls no more, but a payment it saw still counts.
                                if (generation != pollGeneration
                                        && (updated == null || !"PAID".equals(updated.optString("state", "")))) return;
                                onStateChanged(updated);
                            }
                        });
                    }

                    @Override
                    public void onError(int httpStatus, String msg) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Errors from a superseded chain are dropped so they don't start a
                                // second poll loop beside the new one.
                                if (generation != pollGeneration) return;
                                showWaitingOnUi();
                            }
                        });
                    }
                });
    }

    private void onStateChanged(JSONObject update) {
        // Ignores a late PAID from an old chain once the dialog has reached a terminal state or
        // been closed.
        if (finished) return;
        String state = update != null ? update.optString("state", "") : "";
        if ("PAID".equals(state)) {
            finished = true;
            polling = false;
            paid = true;
            paidOrder = update;
            statusText.setText(StringRes.paymentSuccess);
            // 600 ms lets the success text be seen before dismissal; paid stays true meanwhile so
            // a close during the pause delivers the order itself.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    paid = false;
                    dismissDialog();
                    if (listener != null) listener.onPaid(update);
                }
            }, 600);
        } else if ("EXPIRED".equals(state) || "CLOSED".equals(state)) {
            finished = true;
            polling = false;
            statusText.setText("EXPIRED".equals(state) ? StringRes.orderExpired : StringRes.orderClosed);
        } else {
            scheduleNextPoll();
        }
    }

    private void showWaiting() {
        if (finished) return;
        // A failed query shows an error but keeps the chain alive with the next delay.
        statusText.setText(StringRes.statusQueryFailed);
        scheduleNextPoll();
    }

    private void queryOrder() {
        // Refusing during the post-payment pause keeps removeCallbacksAndMessages below from
        // dropping the pending delivery.
        if (paid) return;
        if (this.orderNo == null || this.orderNo.isEmpty()) {
            statusText.setText(StringRes.orderExpired);
            return;
        }
        // Removing every pending post stops the current chain's next poll; the generation bump
        // covers replies already in flight.
        handler.removeCallbacksAndMessages(null);
        pollGeneration++;
        VipApi.createOrder(context.getApplicationContext(), this.orderNo,
                new VipApi.ApiCallback<JSONObject>() {
                    private void applyOrder(JSONObject latest) {
                        // Once the user has closed the dialog, the reply must not render or
                        // restart polling on it.
                        if (closed) return;
                        order = latest;
                        renderOrder();
                        startPolling();
                    }

                    private void showQueryError(int code) {
                        if (closed) return;
                        // 404 and 501 report that refresh is unavailable; any other code shows the
                        // generic query failure.
                        statusText.setText(code == 404 || code == 501
                                ? StringRes.orderRefreshUnavailable : StringRes.statusQueryFailed);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        final JSONObject latest = result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                applyOrder(latest);
                            }
                        });
                    }

                    @Override
                    public void onError(int httpStatus, String msg) {
                        final int code = httpStatus;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showQueryError(code);
                            }
                        });
                    }
                });
    }

    private void scheduleNextPoll() {
        // Example: retryCount 0, 1, 2 give 2000, 3000, 5000 ms; 3 and beyond clamp to the last
        // index, 5000 ms.
        int idx = Math.min(retryCount, RETRY_DELAYS_MS.length - 1);
        long delay = RETRY_DELAYS_MS[idx];
        retryCount++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollStatus();
            }
        }, delay);
    }

    private void updateCountdown() {
        // Integer division truncates, so 89.9 s left shows 01:29; negative remainders clamp to
        // 00:00.
        long remainSecs = (expireAtMillis - System.currentTimeMillis()) / 1000L;
        if (remainSecs < 0) remainSecs = 0;
        long minutes = remainSecs / 60L;
        long seconds = remainSecs % 60L;
        String time = String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
        countdownText.setText(context.getString(StringRes.expiresIn, time));
    }

    private void closeAndCancel() {
        closed = true;
        finished = true;
        polling = false;
        // The paid state is snapshotted and cleared before callbacks are removed, since that
        // removal drops the delayed delivery runnable and this method must deliver instead.
        boolean wasPaid = paid;
        JSONObject paidResult = paidOrder;
        paid = false;
        handler.removeCallbacksAndMessages(null);
        if (wasPaid) {
            dismissDialog();
            if (listener != null) listener.onPaid(paidResult);
            return;
        } else if (outTradeNo != null && !outTradeNo.isEmpty()) {
            // Both outcomes are ignored; the dialog closes without waiting for the server.
            VipApi.cancelOrder(context.getApplicationContext(), outTradeNo,
                    new VipApi.ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onError(int httpStatus, String msg) {
                        }
                    });
        }
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Also drops pending polls when dismissal comes from the delayed payment runnable rather
        // than closeAndCancel.
        handler.removeCallbacksAndMessages(null);
    }
}
