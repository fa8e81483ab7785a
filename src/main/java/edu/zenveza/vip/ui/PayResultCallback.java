/*
 * Bridges the payment dialog back to the VIP center. When payment is reported as paid, the
 * activity refreshes VIP status and then closes.
 */
package edu.zenveza.vip.ui;

import app.vip.ui.PaymentQrDialog;

import org.json.JSONObject;

// --- 支付结果回调 ---
public class PayResultCallback implements PaymentQrDialog.PaymentListener {
    public final OrderCallback orderCallback;
    public PayResultCallback(OrderCallback orderCallback) { this.orderCallback = orderCallback; }

    @Override
    public void onPaid(JSONObject vipStatus) {
        orderCallback.activity.completeActivation();
    }
}
