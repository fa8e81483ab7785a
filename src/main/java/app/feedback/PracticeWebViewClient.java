/*
 * Hides a loading image when a page finishes; when capture is enabled and a layout was set, it
 * also snapshots that layout, trims its borders and posts the encoded result to a Handler.
 * setHandler, setContentLayout and setCaptureOnFinish must be called before the page finishes for
 * the capture and the message to happen.
 */
package app.feedback;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.image.bitmap.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class PracticeWebViewClient extends WebViewClient {
    public ImageView loadingView;
    public Handler handler;
    public LinearLayout contentLayout;
    public boolean captureOnFinish = false; // Flag to control capture on page finish
    public static List<Bitmap> capturedBitmaps = new ArrayList<>();

    public PracticeWebViewClient(ImageView loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * The layout must already be laid out with a non-zero size for createBitmap; without a handler
     * the image is rendered and cropped but not sent. Newlines are stripped from the encoded
     * string, which goes out as message what 109 with the string as obj.
     */
    public final void captureLayout(LinearLayout contentLayout) {
        Bitmap capturedBitmap = Bitmap.createBitmap(contentLayout.getWidth(), contentLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(capturedBitmap);
        contentLayout.draw(canvas);
        Bitmap epubBitmap = cropBitmap(capturedBitmap);
        if (handler != null) {
            String imagePath = BitmapUtils.encodeBitmap(epubBitmap).replaceAll("\\n", "");
            handler.sendMessage(handler.obtainMessage(109, imagePath));
        }
    }

    /**
     * Cuts 40 px from the top, bottom and left and 50 px from the right, so a 1080×1920 bitmap
     * yields 990×1840 from source rect (40,40,1030,1880); the input must be wider than 90 px and
     * taller than 80 px.
     */
    public Bitmap cropBitmap(Bitmap bitmap) {
        // 定义裁剪区域
        int cp = 40;
        int cp2 = 10;
        int newWidth = bitmap.getWidth() - (2 * cp + cp2);
        int newHeight = bitmap.getHeight() - (2 * cp);
        Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Rect cropRect = new Rect(cp, cp, bitmap.getWidth() - cp - cp2, bitmap.getHeight() - cp);
        Rect newRect = new Rect(0, 0, newWidth, newHeight);
        canvas.drawBitmap(bitmap, cropRect, newRect, null);
        return resultBitmap;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setContentLayout(LinearLayout layout) {
        this.contentLayout = layout;
    }

    public void setCaptureOnFinish(boolean captureOnFinish) {
        this.captureOnFinish = captureOnFinish;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.i("PracticeWebViewClient", "onLoadResource: " + url);
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The loading view is hidden after every finished load, whether or not a capture follows.
        loadingView.setVisibility(View.GONE);
        if (captureOnFinish && contentLayout != null) {
            captureLayout(contentLayout);
        }
    }
}
