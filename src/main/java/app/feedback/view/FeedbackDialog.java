/*
 * Shows a floating handle over an activity that opens a feedback dialog, puts a screen capture in
 * it, posts the typed feedback with that capture, and later zips and uploads the app's log folder.
 * The constructor inflates the float view and wires its drag handle to showDialog, and showView
 * attaches the float view to the window. showDialog builds the dialog on first use, binds the two
 * inputs and both buttons, and stores a fresh capture in screenshot, which buildFeedbackJson
 * reads. Submitting posts the JSON and dismisses the dialog. Sixty seconds later the log directory
 * is zipped on a pool thread and uploaded, and LogUploadCallback removes the files.
 */
package app.feedback.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvirix.common.View.DragView;
import com.ralvirix.common.bean.ComAppInfo;

import app.executor.ThreadPools;
import app.update.LayoutIds;
import app.update.StyleResIds;
import app.update.ViewIds;
import app.cache.FullScreenDialog;
import app.image.bitmap.BitmapUtils;
import app.ui.loading.LoadingDialog;
import app.prefs.UserSession;
import app.stub.EmptyHolder;
import app.util.AppUtils;
import app.util.ZipUtils;
import app.net.V3ApiClient;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDialog {
    public static final String[] errorTypes =
            new String[]{"题目错误", "识别错误", "批改错误", "答案错误", "前台渲染题干错误", "前台渲染答案错误","其它"};
    public final Activity activity;
    public final FrameLayout feedbackView;
    public final FrameLayout.LayoutParams layoutParams;
    /**
     * Built lazily by showDialog and set back to null by release; the close and submit handlers
     * only exist on its buttons, so they always find it set.
     */
    public FullScreenDialog dialog;
    public EmptyHolder pageHelper;
    public JSONArray knowledgeIds;
    /**
     * Bound from the dialog layout in showDialog; buildFeedbackJson reads both, so feedback can
     * only be built after the dialog has been created at least once.
     */
    public EditText problemTypeInput;
    public EditText detailsInput;
    /**
     * Last capture, written by captureView or mergeTextureBitmap and sent base64-encoded as
     * problemImg.
     */
    public Bitmap screenshot;
    /**
     * Guards showView so the float view is added to the window only once; a view that already has
     * a parent can't be added a second time.
     */
    public boolean viewAdded = false;

    public FeedbackDialog(Activity activity) {
        this(activity,null);
    }

    public FeedbackDialog(Activity activity, EmptyHolder pageHelper) {
        this.activity = activity;
        feedbackView = (FrameLayout) LayoutInflater.from(activity).inflate(LayoutIds.feedbackFloat, null);
        DragView dragView = feedbackView.findViewById(ViewIds.feedbackDragHandle);
        dragView.setOnClickCallback(this::onDragClick);
        // The float container spans the full display, for example 1080 x 2400 on a 1080 x 2400
        // screen, anchored bottom-centre; it is attached only when showView runs.
        layoutParams = new FrameLayout.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        layoutParams.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    public static Activity getActivity(FeedbackDialog feedbackDialog) {
        return feedbackDialog.activity;
    }

    private void onDragClick(View v) {
        if (!AppUtils.isFastClick()) {
            showDialog();
        }
    }

    private void onCloseClick(View v) {
        dialog.dismiss();
    }

    private void onSubmitClick(View v) {
        submitFeedback();
        dialog.dismiss();
        // Log upload waits 60000 ms on a Handler bound to the current thread's looper, then
        // zipAndUploadLogs moves the work off that thread.
        new Handler().postDelayed(this::zipAndUploadLogs, 60000);
    }


    /**
     * Runs on a pool thread. If zipping throws IOException the error is logged and nothing is
     * uploaded; otherwise the zip is sent under the user id and LogUploadCallback deletes files
     * afterwards.
     */
    private void uploadLogZip(String logPathStr, String zipPathStr) {
        try {
            ZipUtils.zipPaths(logPathStr, zipPathStr);
            V3ApiClient.uploadFile(activity,
                    "/uni/v3/edu/resources/upLoadAndroidResource",
                    new File(zipPathStr),
                    UserSession.getUserId(activity),
                    new LogUploadCallback(this, logPathStr, zipPathStr)
            );

        } catch (IOException e) {
            Log.e("StudyApp","exception",e);
        }
    }

    /**
     * The copy is taken while the drawing cache is on, the cache is switched off right after, and
     * the result also replaces screenshot.
     */
    public final Bitmap captureView(View view) {
        view.setDrawingCacheEnabled(true);
        screenshot = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return screenshot;
    }

    public Bitmap captureScreen() {
        View body = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = captureView(body);
        // For this one video screen the video surface is captured separately: the container is
        // looked up by resource name at run time, and only a TextureView as its first child
        // triggers the merge; otherwise the plain capture is returned.
        if ("edu.zenveza.knowledgegraph.VideoActivity".equals(activity.getClass().getName())) {
            ViewGroup container = activity.findViewById(activity.getResources().getIdentifier("exo_content_frame","id",activity.getPackageName()));
            View firstChild = container.getChildAt(0);
            if (firstChild instanceof TextureView) {
                return mergeTextureBitmap(((TextureView) firstChild),body);
            }
        }
        return bitmap;
    }

    public Bitmap drawViewToBitmap(View view) {
        // Needs a laid-out view: Bitmap.createBitmap throws IllegalArgumentException when width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public Bitmap mergeTextureBitmap(TextureView textureView, View view) {
        if (null == textureView || null == view) {
            return null;
        }
        // The video frame is read straight from the TextureView, while the window is drawn into
        // its own bitmap sized to the root view.
        Bitmap textureBitmap = textureView.getBitmap();
        view.setDrawingCacheEnabled(true);
        Bitmap viewBitmap = drawViewToBitmap(view);
        Bitmap resultBitmap = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        int[] videoLocation = new int[2];
        textureView.getLocationInWindow(videoLocation);
        // Order matters: the video goes down first at its window offset, e.g. a TextureView at (0,
        // 210) lands 210 px from the top, and the window bitmap is painted over it so controls
        // stay on top.
        canvas.drawBitmap(textureBitmap, videoLocation[0], videoLocation[1], new Paint());
        canvas.drawBitmap(viewBitmap, 0, 0, new Paint());
        screenshot = resultBitmap;
        return screenshot;
    }

    public void hideView() {
        feedbackView.setVisibility(View.GONE);
    }

    /**
     * Drops the dialog so the next showDialog builds a fresh one. It also hides the float view.
     */
    public void release() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        if (feedbackView != null && feedbackView.getVisibility() == View.VISIBLE) {
            feedbackView.setVisibility(View.GONE);
        }
    }

    public void setViewVisible(boolean visible) {
        if (visible) {
            feedbackView.setVisibility(View.VISIBLE);
        } else {
            feedbackView.setVisibility(View.GONE);
        }
    }

    /**
     * Never returns null: a JSONException is logged and the partly filled object is returned. When
     * knowledgeIds is null, JSONObject.put leaves the kguris key out.
     */
    public final JSONObject buildFeedbackJson() {
        JSONObject json = new JSONObject();
        JSONObject pageContext = new JSONObject();
        try {
            json.put("problemType", problemTypeInput.getText());
            json.put("details", detailsInput.getText());
            json.put("versionName", ComAppInfo.versionName);
            json.put("versionNum", ComAppInfo.versionCode);
            json.put("problemImg", BitmapUtils.bitmapToBase64(screenshot));
            pageContext.put("kguris", knowledgeIds);
            if (pageHelper != null) {
                // a set page helper is not supported
                throw new NullPointerException();
            } else {
                json.put("pageContext", pageContext);
            }
        } catch (JSONException e) {
            Log.e("StudyApp","exception",e);
        }
        return json;
    }

    public final void submitFeedback() {
        JSONObject json = buildFeedbackJson();
        if (json == null) {
            return;
        }
        Log.e("问题反馈", json.toString());
        V3ApiClient.post(activity,
                "/uni/v3/edu/feedbacks",
                json,
                new V3ApiClient.ApiCallback() {
                    private void showLoading() {
                        LoadingDialog loadingDialog = new LoadingDialog(getActivity(FeedbackDialog.this));
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // Code -1 is handled apart from the others by switching to the UI thread;
                        // any other code shows a failure toast and logs the message.
                        if (code == -1) {
                            getActivity(FeedbackDialog.this).runOnUiThread(this::showLoading);
                        } else {
                            AppUtils.showToast(getActivity(FeedbackDialog.this), "问题反馈失败");
                            Log.e("问题反馈", "请求发送失败: " + msg);
                        }
                    }

                    @Override
                    public void onSuccess(Object data) {
                        AppUtils.showToast(getActivity(FeedbackDialog.this), "问题反馈成功");
                    }
                }
        );
    }

    public void showView() {
        if (!viewAdded) {
            activity.getWindow().addContentView(feedbackView, layoutParams);
            viewAdded = true;
        }
        feedbackView.setVisibility(View.VISIBLE);
    }

    public void showDialog() {
        // An open dialog is dismissed and shown again so its screenshot is retaken; only the first
        // call, or the first after release, builds the dialog and binds its views and listeners.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            dialog = new FullScreenDialog(activity, StyleResIds.dialogThemeStyle);
            dialog.setContentView(LayoutIds.feedbackDialog);

            problemTypeInput = dialog.findViewById(ViewIds.feedbackProblemType);
            detailsInput = dialog.findViewById(ViewIds.feedbackDetails);
            View cancelButton = dialog.findViewById(ViewIds.feedbackClose);
            cancelButton.setOnClickListener(this::onCloseClick);
            View submitButton = dialog.findViewById(ViewIds.feedbackSubmit);
            submitButton.setOnClickListener(this::onSubmitClick);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // The dialog is 70% of each screen dimension, truncated to int: 1080 x 2400 gives 756
            // x 1680.
            lp.width = (int) (AppUtils.getScreenWidth(activity) * 0.7);
            lp.height = (int) (AppUtils.getScreenHeight(activity) * 0.7);
            dialog.getWindow().setAttributes(lp);
        }
        ImageView imageView = dialog.findViewById(ViewIds.feedbackScreenshot);
        // captureScreen runs before show, so the image is of the activity window as it looks
        // beneath the dialog.
        imageView.setImageBitmap(captureScreen());
        dialog.show();
    }

    /**
     * Builds the zip path in the app data directory as userId-formattedTime.zip, next to the log
     * folder it packs.
     */
    public final void zipAndUploadLogs() {
        // 压缩路径
        String zipPath = activity.getDataDir().getAbsolutePath()
                + "/"
                + UserSession.getUserId(activity)
                + "-"
                + AppUtils.formatCompactDateTime(System.currentTimeMillis())
                + ".zip";
        String logPath = String.format("%s/log", activity.getDataDir().getAbsolutePath());
        // Zipping and uploading run on the shared pool rather than on the thread the delayed
        // Handler fires on.
        ThreadPools.getExecutor().submit(() -> {
            uploadLogZip(logPath, zipPath);
        });
    }

}
