/*
 * Hides a loading image when a WebView page finishes and, if capture is enabled and a layout is
 * set, snapshots that layout for a Handler. captureLayout draws the layout into a bitmap and
 * cropBitmap trims fixed margins. The result is sent as a newline-free base64 string in a message
 * whose what is 109. The handler, layout and capture flag come from setters and must be in place
 * before the page finishes, since onPageFinished reads them only at that moment.
 */
package app.feedback.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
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
    public static List<Bitmap> snapshots = new ArrayList<>();
    public Handler handler;
    public boolean captureEnabled = false;

    public LinearLayout snapshotLayout;
    public ImageView loadingView;

    public PracticeWebViewClient(ImageView loadingView) {
        this.loadingView = loadingView;
    }

    /**
     * The layout must have a non-zero size or createBitmap throws; with no handler set the bitmap
     * is still drawn and cropped but nothing is sent.
     */
    public final void captureLayout(LinearLayout layout) {
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        bitmap = cropBitmap(bitmap);
        if (handler != null) {
            // Any line breaks in the encoded text are removed so the message carries one
            // continuous string.
            String base64 = BitmapUtils.bitmapToBase64(bitmap).replaceAll("\\n", "");
            Message msg = handler.obtainMessage(109, base64);
            handler.sendMessage(msg);
        }
    }

    public Bitmap cropBitmap(Bitmap original) {
        int offsetLeft = 40;
        int offsetRight = 50;
        int offsetTop = 40;
        int offsetBottom = 40;

        // Trims 40 px left, 50 right, 40 top and 40 bottom: a 1080 x 600 bitmap becomes 990 x 520.
        // Inputs narrower than 91 px or shorter than 81 px give a non-positive size and
        // createBitmap throws.
        int newWidth = original.getWidth() - offsetLeft - offsetRight;
        int newHeight = original.getHeight() - offsetTop - offsetBottom;
        Bitmap croppedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(croppedBitmap);
        Rect srcRect = new Rect(offsetLeft, offsetTop, original.getWidth() - offsetRight, original.getHeight() - offsetBottom);
        Rect dstRect = new Rect(0, 0, newWidth, newHeight);
        canvas.drawBitmap(original, srcRect, dstRect, null);
        return croppedBitmap;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setSnapshotLayout(LinearLayout snapshotLayout) {
        this.snapshotLayout = snapshotLayout;
    }

    public void setCaptureEnabled(boolean captureEnabled) {
        this.captureEnabled = captureEnabled;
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
        loadingView.setVisibility(View.GONE);
        if (captureEnabled) {
            if (snapshotLayout != null) {
                captureLayout(snapshotLayout);
            }
        }
    }
}
