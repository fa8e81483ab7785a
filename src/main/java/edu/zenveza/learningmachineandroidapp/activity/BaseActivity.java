/*
 * Base screen that switches its window to full screen on creation and shows a FeedbackDialog only
 * while in the foreground, hiding its view in onPause and showing it again in onResume.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import app.feedback.view.FeedbackDialog;

public class BaseActivity extends AppCompatActivity {

    private FeedbackDialog floatMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setFullScreen(getWindow());
        floatMenu = new FeedbackDialog(this);
    }

    @Override
    public void onPause() {
    	floatMenu.hideView();
    	super.onPause();
    }

    @Override
    public void onResume() {
    	floatMenu.showView();
    	super.onResume();
    }
}
