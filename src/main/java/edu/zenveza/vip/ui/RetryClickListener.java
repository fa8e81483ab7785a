/*
 * Click handler that VipInfoCallback installs after a failed plan load. A tap refetches the plans
 * for the same activity.
 */
package edu.zenveza.vip.ui;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
    public final VipInfoCallback callback;
    public RetryClickListener(VipInfoCallback callback) { this.callback = callback; }

    @Override
    public void onClick(View v) {
        callback.activity.fetchVipInfo();
    }
}
