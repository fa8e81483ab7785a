/*
 * Shows a floating feedback button over an activity and sends user feedback. The constructor
 * inflates a container that holds a draggable button. show and showNow attach the container to the
 * window once and then only toggle its visibility. On devices that are not phones, a click opens a
 * dialog that previews a fresh screenshot. Submitting posts a JSON body with both inputs, the app
 * version and the Base64 screenshot. One minute later the app's log folder is zipped on a pool
 * thread and uploaded, and UploadCallback deletes the files afterwards.
 */
package app.feedback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvirix.common.View.DragView;
import com.ralvirix.common.bean.ComAppInfo;

import app.cache.FullScreenDialog;
import app.util.AppUtils;
import app.util.ZipUtils;
import app.ui.loading.LoadingDialog;
import app.image.bitmap.BitmapUtils;
import app.feedback.PageContext;
import app.prefs.UserSession;

import app.net.v3.V3ApiClient;

import app.update.DialogLayout;
import app.update.DialogThemeRes;
import app.update.ViewIds;

import app.executor.ThreadPools;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloatMenu {
    public static final String[] errorTypeNames = {"题目错误", "识别错误", "批改错误", "答案错误", "前台渲染题干错误", "前台渲染答案错误", "其它"};
    public final Activity activity;
    public final FrameLayout container;
    /**
     * Assigned only when showFeedbackDialog first builds the dialog, so buildFeedbackJson and
     * onSubmitClick depend on that method having run.
     */
    public EditText problemTypeInput;
    public EditText detailsInput;
    /**
     * Last captured image; captureView and composeVideoScreenshot overwrite it, and
     * buildFeedbackJson encodes it.
     */
    public Bitmap screenshot;
    public PageContext pageContext;
    /**
     * Placed under "kguris" in the page context object; this class never assigns it, so it stays
     * null unless set from outside.
     */
    public JSONArray kgUris;
    /**
     * Built lazily by showFeedbackDialog and then reused; dismiss clears it so the next open
     * builds a new dialog with new inputs.
     */
    public FullScreenDialog dialog;

    /**
     * Screen-sized parameters used only for the first addContentView; updateLayoutPosition later
     * rewrites the attached params in place.
     */
    public final FrameLayout.LayoutParams containerParams;
    /**
     * Prevents adding the container to the window twice; it is set once and never reset, because
     * dismiss only hides the container.
     */
    public boolean contentAdded = false;

    public FloatMenu(Activity activity) {
        this(activity, null);
    }

    public FloatMenu(Activity activity, PageContext pageContext) {

        this.activity = activity;
        // Inflated without a parent, so the layout's root params are not applied until showNow
        // attaches it with containerParams.
        this.container = (FrameLayout) LayoutInflater.from(activity).inflate(DialogLayout.floatMenu, null);
        DragView dragView = container.findViewById(ViewIds.dragView);

        // 限制 FAB 初始 bottomMargin 不超过屏高的 45% 再减 60dp.
        try {
            ViewGroup.LayoutParams dragLp = dragView.getLayoutParams();
            if (dragLp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams dragParams = (FrameLayout.LayoutParams) dragLp;
                float density = activity.getResources().getDisplayMetrics().density;
                // Example: heightPixels 2000 and density 3 give 2000*0.45 - 180 = 720, so a margin
                // of 900 is cut to 720; a non-positive limit on very short screens skips the
                // clamp.
                int maxBottomMargin = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.45F
                        - (int) (density * 60.0F + 0.5F));
                if (maxBottomMargin > 0 && dragParams.bottomMargin > maxBottomMargin) {
                    dragParams.bottomMargin = maxBottomMargin;
                    dragView.setLayoutParams(dragParams);
                }
            }
        } catch (Throwable t) {
            Log.w("TutorApp", "float bottomMargin clamp failed", t);
        }
        // Clicks on the draggable button are routed to onDragClick.
        dragView.setOnClickCallback(this::onDragClick);

        containerParams = new FrameLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    }

    public static Activity getActivity(FloatMenu menu) {
        return menu.activity;
    }

    /**
     * On phones the button click does nothing.
     */
    private void onDragClick(View v) {
        if (!AppUtils.isPhone()) showFeedbackDialog();
    }

    /**
     * Runs one frame after attachment so the parent and container sizes are already measured. It
     * anchors the container bottom-right at the parent's width and limits the button's touch area
     * to the container.
     */
    private void updateLayoutPosition() {
        //显示按钮部分
        int fabRightMargin = (int)(24 * activity.getResources().getDisplayMetrics().density + 0.5f);

        // 目标宽度 = 父容器宽度, 取不到时退回屏幕宽度.
        int screenWidth;
        ViewParent parent = container.getParent();
        if (parent instanceof View && ((View) parent).getWidth() > 0) {
            screenWidth = ((View) parent).getWidth();
        } else {
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        }

        // 窗口左边界偏移 (WindowMetrics API 30+).
        int windowLeftInset = 0;
        try {
            // Only on API 30 and above; older devices keep an inset of 0, and a negative left
            // bound is floored at 0.
            if (Build.VERSION.SDK_INT >= 30) {
                windowLeftInset = Math.max(0,
                        activity.getWindowManager().getCurrentWindowMetrics().getBounds().left);
            }
        } catch (Throwable t) {
            Log.w("TutorApp", "getCurrentWindowMetrics(left) failed", t);
        }

        // rightMargin 取窗口左边界偏移与 24dp 中的较大值, gravity=END|BOTTOM 把容器锚到右下.
        int rightMargin = Math.max(windowLeftInset, fabRightMargin);

        // 仅在参数变化时才 setLayoutParams.
        ViewGroup.LayoutParams containerLp = container.getLayoutParams();
        if (containerLp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) containerLp;
            // Skips setLayoutParams, and the relayout it triggers, when width, margin and gravity
            // already match.
            if (frameParams.width != screenWidth || frameParams.rightMargin != rightMargin || frameParams.gravity != (android.view.Gravity.END | android.view.Gravity.BOTTOM)) {
                frameParams.width = screenWidth;
                frameParams.rightMargin = rightMargin;
                // The left margin is zeroed because the container is anchored at END.
                frameParams.leftMargin = 0;
                frameParams.gravity = android.view.Gravity.END | android.view.Gravity.BOTTOM;
                container.setLayoutParams(frameParams);
            }
        }
        // 把 FAB 的命中区裁剪到容器范围内, 通过 TouchDelegate 将触摸转发给 DragView.
        try {
            android.view.View fab = container.findViewById(ViewIds.dragView);
            // Skipped until the container has a non-zero size, since clamping against zero bounds
            // would collapse the rectangle.
            if (fab != null && container.getWidth() > 0 && container.getHeight() > 0) {
                android.graphics.Rect hitRect = new android.graphics.Rect();
                fab.getHitRect(hitRect);
                // FAB 是否超出容器边界, 仅用于诊断日志.
                boolean outsideContainer = (fab.getRight() > container.getWidth()
                        || fab.getBottom() > container.getHeight()
                        || fab.getLeft() < 0
                        || fab.getTop() < 0);
                // Example: a hit rect of [-10,900,150,1100] in a 1080x1000 container becomes
                // [0,900,150,1000].
                hitRect.left = Math.max(0, hitRect.left);
                hitRect.top = Math.max(0, hitRect.top);
                hitRect.right = Math.min(container.getWidth(), hitRect.right);
                hitRect.bottom = Math.min(container.getHeight(), hitRect.bottom);
                // The container forwards touches inside this rectangle to the button.
                container.setTouchDelegate(new android.view.TouchDelegate(hitRect, fab));
                android.util.Log.i("FLOATDIAG", "delegate=[" + hitRect.left + "," + hitRect.top + "," + hitRect.right + "," + hitRect.bottom + "] view=" + fab.getWidth() + "x" + fab.getHeight() + " clipped=" + outsideContainer);
            }
        } catch (Throwable t) {
            Log.w("TutorApp", "setTouchDelegate failed", t);
        }
        // 诊断日志: 记录 container 尺寸与 displayMetrics/可见区域, tag 为 "FLOATDIAG".
        try {
            android.graphics.Rect visibleFrame = new android.graphics.Rect();
            container.getWindowVisibleDisplayFrame(visibleFrame);
            android.view.View dragChild = container.findViewById(ViewIds.dragView);
            android.util.Log.i("FLOATDIAG",
                    "displayW=" + activity.getResources().getDisplayMetrics().widthPixels
                    + " densityDpi=" + activity.getResources().getDisplayMetrics().densityDpi
                    + " vis=" + visibleFrame
                    + " container=" + container.getWidth() + "x" + container.getHeight()
                    + " child=" + (dragChild == null ? "null" : (dragChild.getWidth() + "x" + dragChild.getHeight()))
                    + " childLp=" + (dragChild == null || dragChild.getLayoutParams() == null ? "null"
                        : (dragChild.getLayoutParams().width + "x" + dragChild.getLayoutParams().height)));
        } catch (Throwable t) {
            Log.w("TutorApp", "FLOATDIAG failed", t);
        }
    }

    /**
     * Copies the drawing cache into a new bitmap before turning caching off, because disabling the
     * cache can free the cached bitmap. The copy also becomes the shared screenshot.
     */
    public final Bitmap captureView(View v) {
        v.setDrawingCacheEnabled(true);
        screenshot = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return screenshot;
    }

    /**
     * Captures the decor's root view. When the activity's class name exactly matches the fixed
     * video activity name, it instead composites the frame read from the player's TextureView so
     * the video picture is included.
     */
    public Bitmap captureScreen() {
        Bitmap bitmap;
        View contentView = this.activity.getWindow().getDecorView().getRootView();
        bitmap = captureView(contentView);

        if ("edu.zenveza.knowledgegraph.VideoActivity".equals(activity.getClass().getName())) {
            ViewGroup playerView = activity.findViewById(activity.getResources().getIdentifier("exo_content_frame", "id", activity.getPackageName()));
            View child = playerView.getChildAt(0);
            // If the player's first child is not a TextureView, the plain capture taken above is
            // returned.
            if (child instanceof TextureView) {
                TextureView textureView = (TextureView) child;
                return composeVideoScreenshot(textureView, contentView);
            }
        }

        return bitmap;
    }

    /**
     * Renders the view with draw() into a new ARGB bitmap of its current size. The view must
     * already be laid out, because createBitmap rejects zero dimensions.
     */
    public Bitmap drawViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when either view is missing; otherwise the composite is also stored as the
     * shared screenshot.
     */
    public Bitmap composeVideoScreenshot(TextureView sourceTextureView, View contentView) {
        // 检查传入的 View 是否为 null
        if (sourceTextureView == null || contentView == null) {
            return null;
        }
        Bitmap sourceBitmap = sourceTextureView.getBitmap();
        contentView.setDrawingCacheEnabled(true);
        // Layers are drawn in order: the video frame at the player's position in the window, then the whole content on top.
        // The video shows only where the content is transparent, and the output takes the content
        // view's size.
        Bitmap contentBitmap = drawViewToBitmap(contentView);
        Bitmap combinedBitmap = Bitmap.createBitmap(contentBitmap.getWidth(), contentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);
        int[] videoLocation = new int[2];
        // Window coordinates line up with the content bitmap's origin when contentView is the
        // decor root, which is what captureScreen passes.
        sourceTextureView.getLocationInWindow(videoLocation);
        canvas.drawBitmap(sourceBitmap, videoLocation[0], videoLocation[1], new Paint());
        canvas.drawBitmap(contentBitmap, 0, 0, new Paint());
        screenshot = combinedBitmap;
        return combinedBitmap;
    }

    public void hide() {
        this.container.setVisibility(View.GONE);
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Dropping the reference makes the next showFeedbackDialog build a new dialog and new
            // input fields.
            dialog = null;
        }
        // Soft-hide: only stop rendering, never removeView.
        if (container != null && container.getVisibility() == View.VISIBLE) {
            container.setVisibility(View.GONE);
        }
        // The container stays attached and `contentAdded` stays true, so `showNow` only makes it
        // visible again.
    }

    public void setVisible(boolean visible) {
        if (visible) {
            this.container.setVisibility(View.VISIBLE);
        } else {
            this.container.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the dialog's inputs, so showFeedbackDialog must have run first. The Editable values
     * are put as they are, and a JSONException is logged and returns the partly filled body.
     */
    public final JSONObject buildFeedbackJson() {
        JSONObject body = new JSONObject();
        JSONObject context = new JSONObject();
        try {
            body.put("problemType", problemTypeInput.getText());
            body.put("details", detailsInput.getText());
            body.put("versionName", ComAppInfo.versionName);
            body.put("versionNum", ComAppInfo.versionCode);
            // The screenshot taken when the dialog last opened, Base64-encoded by BitmapUtils.
            body.put("problemImg", BitmapUtils.toBase64(screenshot));

            context.put("kguris", kgUris);
            if (pageContext != null) {
                // 设置了 pageContext 时不生成请求体
                throw new NullPointerException();
            } else {
                body.put("pageContext", context);
            }
        } catch (JSONException e) {
            Log.e("TutorApp", "exception", e);
            return body;
        }
        return body;
    }

    /**
     * Posts the body asynchronously. A failure status of -1 shows a LoadingDialog on the UI
     * thread, while any other failure shows a toast and logs the message.
     */
    public final void submitFeedback() {
        JSONObject body = buildFeedbackJson();
        if (body == null) {
            return;
        }
        Log.e("问题反馈", body.toString());
        V3ApiClient.postAsync(this.activity, "/uni/v3/edu/feedbacks", body, new V3ApiClient.ResponseCallback() {
            @Override
            public void onFailure(int statusCode, String message) {
                if (statusCode == -1) {
                    activity.runOnUiThread(() -> showAlert());
                } else {
                    AppUtils.showToast(activity, "问题反馈失败");
                    Log.e("问题反馈", "请求发送失败: " + message);
                }
            }

            @Override
            public void onSuccess(Object data) {
                AppUtils.showToast(activity, "问题反馈成功");
            }

            private void showAlert() {
                // getActivity(FloatMenu.this) reaches the outer activity from inside the anonymous
                // callback.
                new LoadingDialog(getActivity(FloatMenu.this));
            }
        });
    }

    /**
     * Returns early for a finishing or destroyed activity. Otherwise it posts showNow to the decor
     * view's queue, and it shows immediately when there is no window or decor, or when posting
     * throws.
     */
    public void show() {
        // 延后一帧再加挂到窗口.
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            View decor = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (decor != null) {
                decor.post(this::showNow);
                return;
            }
        } catch (Throwable t) {
            Log.w("TutorApp", "FloatMenu.show defer failed", t);
        }
        showNow();
    }

    /**
     * Returns if the activity is finishing or destroyed. The first call adds the container with
     * containerParams and schedules updateLayoutPosition one frame later; later calls only make it
     * visible.
     */
    public final void showNow() {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        } catch (Throwable ignored) { return; }
        if (!contentAdded) {
            activity.getWindow().addContentView(container, containerParams);
            contentAdded = true;
            // post 一帧再重置布局
            container.post(this::updateLayoutPosition);
        }
        container.setVisibility(View.VISIBLE);
    }

    /**
     * An existing dialog that is showing is dismissed first; otherwise the dialog is built once,
     * wired to its buttons and sized to 70% of the screen, e.g. 1920x1200 gives 1344x840. On every
     * call a new screenshot fills the preview before the dialog is shown.
     */
    public void showFeedbackDialog() {
        if (dialog != null) {if (dialog.isShowing()) dialog.dismiss();}
        else {
            dialog = new FullScreenDialog(activity, DialogThemeRes.dialogTheme);
            dialog.setContentView(DialogLayout.feedbackDialog);
            this.problemTypeInput = dialog.findViewById(ViewIds.problemTypeInput);
            this.detailsInput = dialog.findViewById(ViewIds.detailsInput);
            dialog.findViewById(ViewIds.cancelButton).setOnClickListener(this::onCancelClick);
            dialog.findViewById(ViewIds.submitButton).setOnClickListener(this::onSubmitClick);

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lps = dialogWindow.getAttributes();
            lps.width = (int) (AppUtils.screenWidth(activity) * 0.7);
            lps.height = (int) (AppUtils.screenHeight(activity) * 0.7);
            dialogWindow.setAttributes(lps);
        }
        ImageView previewImage = dialog.findViewById(ViewIds.previewImage);
        previewImage.setImageBitmap(captureScreen());
        dialog.show();

    }

    private void onCancelClick(View view) {
        dialog.dismiss();
    }

    /**
     * At least one trimmed input must be non-empty; for example, spaces in both fields show the
     * prompt toast and nothing is submitted.
     */
    private void onSubmitClick(View view) {
        String problemType = problemTypeInput.getText() == null ? "" : problemTypeInput.getText().toString().trim();
        String details = detailsInput.getText() != null ? detailsInput.getText().toString().trim() : "";
        if (problemType.isEmpty() && details.isEmpty()) {
            AppUtils.showToast(activity, "请先填写问题类型或问题描述");
            return;
        }
        submitFeedback();
        dialog.dismiss();
        // The log upload runs 60 s later through a Handler bound to the calling thread's looper,
        // which is the UI thread for a click.
        new Handler().postDelayed(()->packageAndUploadLog(),60*1000);
    }
    /**
     * Builds the zip path in the app data directory from the user id and the formatted current
     * time. Zipping and uploading then run on a pool thread.
     */
    public final void packageAndUploadLog() {
        String zipLogPath = activity.getDataDir().getAbsolutePath() + "/" + UserSession.getUserId(activity) + "-" + AppUtils.formatTime(System.currentTimeMillis()) +".zip";
        String folderPath = String.format("%s/log", activity.getDataDir().getAbsolutePath());

        ThreadPools.getExecutor().submit(()->{
            uploadLogZip(folderPath,zipLogPath);
        });
    }
    /**
     * If zipping throws IOException, nothing is uploaded and the error is only logged; otherwise
     * UploadCallback handles cleanup after the upload.
     */
    private void uploadLogZip(String folderPath,String zipLogPath){
        try {
            ZipUtils.zip(folderPath,zipLogPath);
            V3ApiClient.uploadFile(activity, "/uni/v3/edu/resources/upLoadAndroidResource", new File(zipLogPath), UserSession.getUserId(activity), new UploadCallback(this, folderPath,zipLogPath));
        } catch (IOException e) {
            Log.e("TutorApp", "exception", e);
        }
    }
}
