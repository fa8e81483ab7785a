/*
 * Routes every click on the view it is attached to into the held LoginActivity's startWechatLogin
 * method.
 */
package edu.zenveza.learningmachineandroidapp.user;

import android.view.View;

public class WechatLoginClickListener implements View.OnClickListener {

    private final LoginActivity activity;

    public WechatLoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored, so every tap makes the same call.
        activity.startWechatLogin();
    }
}
