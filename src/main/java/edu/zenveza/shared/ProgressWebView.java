package edu.zenveza.shared;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 带进度条显示的WebView
 */
public class ProgressWebView extends WebView {
    public ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int webViewHeight = 10;
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // WebView extends AbsoluteLayout, so the bar is placed by absolute x and y, starting at
        // 0,0, full width and 10 px high.
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, webViewHeight, 0, 0));
        addView(progressBar);
        setWebChromeClient(new ProgressChromeClient());
        setWebViewClient(new ProgressViewClient());
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Only applies to the bar this view added itself; a bar supplied through setProgressbar is
        // not a child here and is left where it is.
        if (progressBar.getParent() == this
                && progressBar.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
            // Copying the scroll offsets into x and y keeps the bar pinned to the top of the
            // visible area rather than the top of the page.
            lp.x = l;
            lp.y = t;
            progressBar.setLayoutParams(lp);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setProgressbar(ProgressBar progressbar) {
        // Hides the old bar so it does not stay on screen; the new bar is not added to this view,
        // so it must already sit in a layout.
        if (this.progressBar != null && this.progressBar != progressbar) {
            this.progressBar.setVisibility(GONE);
        }
        this.progressBar = progressbar;
    }

    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                // Shows the bar again when a new load starts after an earlier one finished.
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }

    public class ProgressViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 去掉误加在http链接前的 file:/// 前缀
            if (url.startsWith("file:///http") && url.length() > 8) {
                url = url.substring(8);
            }
            // Returning true after loadUrl means this view handles the navigation itself instead
            // of leaving it to the default handling.
            view.loadUrl(url);
            return true;
        }
    }
}
