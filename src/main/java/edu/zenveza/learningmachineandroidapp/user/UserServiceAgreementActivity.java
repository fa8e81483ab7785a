/*
 * Shows the service agreement page bundled in the app's assets in a full-screen web view. The
 * on-screen back control steps back through the web view's history before closing the screen,
 * while the hardware back key closes it at once.
 */
package edu.zenveza.learningmachineandroidapp.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.shared.ProgressWebView;

import app.util.AppUtils;

public class UserServiceAgreementActivity extends AppCompatActivity {
    private RelativeLayout userback;
    private ProgressWebView webView;
    /**
     * Looks up views from the content layout, so it must run after setContentView in onCreate.
     */
    private void initview(){
        userback=(RelativeLayout) findViewById(R.id.userback);
        userback.setOnClickListener(onClickListener);
        webView=findViewById(R.id.idWebView);
        webView.loadUrl("file:///android_asset/serviceAgreement.html");
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvivity_user_service_agreement);
        AppUtils.setFullScreen(getWindow());
        initview();
    }

    private View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.userback:
                    // 判断webview是否能返回
                    if (webView.canGoBack()) {
                        // 返回WebView的上一页面
                        webView.goBack();
                    } else {
                        // There is no earlier page in the web view's history, so the whole
                        // activity closes.
                        goBack();
                    }
                    break;
                default:
                    break;
            }

        }
    };
    //返回
    private void goBack() {
        finish();
    }
    /**
     * 监听返回键
     */
    @Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int repeatCount = event.getRepeatCount();
        // Only the first event of a held back key closes the screen, whatever the web history
        // holds; repeats fall through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0) {
            goBack();
            return false;
        }

        return super.onKeyDown(keyCode, event);

    }

}
