/*
 * Handles the reply to an order request made by VipCenterActivity.purchase. On the UI thread it
 * re-enables the buy button that purchase disabled, then either opens the payment QR dialog for
 * the returned order or shows an error in the status text. Replies that arrive while the activity
 * is finishing or destroyed are dropped, so no views or dialogs of a closing screen are touched.
 */
package edu.zenveza.vip.ui;

import app.vip.R;
import app.vip.entitlement.VipApi;
import app.vip.ui.PaymentQrDialog;

import org.json.JSONObject;

// --- 订单回调 ---
public class OrderCallback implements VipApi.ApiCallback<JSONObject> {
    public final VipCenterActivity activity;
    public OrderCallback(VipCenterActivity activity) { this.activity = activity; }

    @Override
    public void onSuccess(JSONObject data) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            activity.buyButton.setEnabled(true);
            if (data == null) {
                activity.statusText.setText(R.string.vip_load_failed);
                return;
            }
            // The dialog gets the order data and the plan code that was selected when the order
            // was made. A paid result goes through PayResultCallback back to this same activity.
            new PaymentQrDialog(activity, data, activity.planCode,
                    new PayResultCallback(this)).show();
        });
    }

    @Override
    public void onError(int code, String message) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            activity.buyButton.setEnabled(true);
            // 404 / 501 给友好文案，其余显示错误码和消息
            if (code == 404 || code == 501) {
                activity.statusText.setText(activity.getString(R.string.vip_order_error));
            } else {
                activity.statusText.setText("\u4e0b\u5355\u5931\u8d25\uff08" + code + "\uff09\uff1a" + message);
            }
        });
    }
}
