/*
 * Shows the bundled child agreement page from the app assets in a full-screen web view with
 * JavaScript enabled. The on-screen back control first steps back through the web view's page
 * history and closes the screen only when there is no earlier page, while the hardware back key
 * closes it at once.
 */
package edu.zenveza.learningmachineandroidapp.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.shared.ProgressWebView;

import app.util.AppUtils;

public class ChildPrivacyPolicyActivity extends AppCompatActivity {

    private RelativeLayout childback;
    private ProgressWebView webView;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.childback) {
                if(webView.canGoBack()){
                    webView.goBack();
                }else {
                    goBack();
                }
            }
        }
    };

    /**
     * 返回
     */
    private void goBack() {
        finish();
    }

    /**
     * Must run after setContentView, because every lookup here reads the inflated layout.
     */
    private void initview() {
        childback = (RelativeLayout) findViewById(R.id.childback);
        childback.setOnClickListener(onClickListener);
        webView = (ProgressWebView)findViewById(R.id.idWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/childAgreement.html");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_childprivacypolicy);
        AppUtils.setFullScreen(getWindow());
        initview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press is handled; repeats from a held key go to the superclass. The
        // activity finishes whatever the web history holds, then false is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
