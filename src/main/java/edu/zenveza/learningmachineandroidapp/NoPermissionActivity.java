/*
 * Shows the layout for features the account has not opened and closes itself when its back button
 * is pressed.
 */
package edu.zenveza.learningmachineandroidapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

/**
 * 账号未开通所选功能时显示的提示页，返回即关闭。
 */
public class NoPermissionActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_permission);
        AppUtils.setFullScreen(getWindow());
        // finish() returns to whichever screen started this one.
        findViewById(R.id.btn_no_permission_back).setOnClickListener(v -> finish());
    }
}
