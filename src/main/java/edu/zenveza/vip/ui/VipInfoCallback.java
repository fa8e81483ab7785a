/*
 * Receives the plans reply for VipCenterActivity. On success it stores the data and renders the
 * plans on the UI thread. On error it shows a load failure and turns the buy button into a retry
 * that calls fetchVipInfo.
 */
package edu.zenveza.vip.ui;

import app.vip.R;
import app.vip.entitlement.VipApi;

import org.json.JSONObject;

// --- 套餐信息拉取回调 ---
public class VipInfoCallback implements VipApi.ApiCallback<JSONObject> {
    public final VipCenterActivity activity;
    public VipInfoCallback(VipCenterActivity activity) { this.activity = activity; }

    @Override
    public void onSuccess(JSONObject data) {
        activity.runOnUiThread(() -> {
            activity.vipInfo = data;
            activity.renderPlans();
        });
    }

    @Override
    public void onError(int code, String message) {
        activity.runOnUiThread(() -> {
            // 套餐拉取失败：按钮改为重试
            activity.statusText.setText(R.string.vip_load_failed);
            activity.buyButton.setText(R.string.vip_retry);
            // renderPlans puts the purchase handler back once a later load succeeds.
            activity.buyButton.setOnClickListener(new RetryClickListener(this));
        });
    }
}
