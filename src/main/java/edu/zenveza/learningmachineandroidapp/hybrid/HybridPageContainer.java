package edu.zenveza.learningmachineandroidapp.hybrid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.h5.H5ResourceUpdater;
import app.h5.PageRoutes;
import app.h5.WebBridge;

/**
 * Host for the offline H5 pages. The intent extra "page" is a key of PageRoutes ("index",
 * "textbook", ...); the page is loaded from the bundle H5ResourceUpdater unpacked to
 * files/h5/&lt;version&gt;/, with WebBridge attached for the native calls. Request 1001 returns
 * from the math keyboard and 1002 from the camera, as WebBridge starts them.
 */
public class HybridPageContainer extends AppCompatActivity {
    private WebBridge mBridge;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = H5ResourceUpdater.getLocalVersion(this);
        String route = PageRoutes.getPagePath(getIntent().getStringExtra("page"));
        File page = version == null ? null : new File(new File(new File(getFilesDir(), "h5"), version), route + ".html");
        if (page == null || !page.isFile()) {
            // No bundle downloaded yet: nothing to show but the reason.
            TextView tv = new TextView(this);
            tv.setText("H5 页面资源尚未下载");
            setContentView(tv);
            return;
        }
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        mBridge = new WebBridge(this, webView, this);
        webView.addJavascriptInterface(mBridge, "AndroidBridge");
        setContentView(webView);
        webView.loadUrl("file://" + page.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mBridge == null) return;
        if (requestCode == 1001) {
            mBridge.onMathResult(resultCode, data);
        } else if (requestCode == 1002) {
            mBridge.onImageResult(resultCode, data);
        }
    }
}
