/*
 * Shows one exam paper or its answer sheet as a PDF, downloading the file over HTTP into a per-day
 * folder under app-private storage when no cached copy exists. Two tabs choose which URL is used,
 * and checkPaperInfo rewrites the shared fields mFileUrl, mFileName and mLocalFilePath for the
 * selected tab. The download, load, export and share paths all read those fields after that call.
 * A download runs on an OkHttp callback, moves to the UI thread for an optional storage-permission
 * dialog, writes bytes on a pool thread, then either reloads the viewer or posts to PaperHandler,
 * which reloads and opens the export dialog. From the export dialog the user can reach a share
 * dialog with WeChat file sharing or a QR code built from an upload response.
 */
package edu.zenveza.learningmachineandroidapp.test;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tbruyelle.rxpermissions2.RxPermissions;

import app.cache.FullScreenDialog;
import com.edu.base.net.UrlUtil;
import app.wechat.share.WxShare;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.util.DateDiffUtils;
import app.util.FileUtils;
import app.net.v3.V3ApiClient;
import com.bumptech.glide.Glide;

import app.executor.ThreadPools;
import app.update.PopupHelper;
import app.feedback.FloatMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PaperDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PaperDetailsActivity";

    /**
     * Message code that doWriteFile sends when a download started by the download or print button
     * has finished; PaperHandler handles it on the main thread.
     */
    private static final int PAPER_DETAIL_DOWNLOAD_SUCCESS = 101;

    /**
     * Tab labels indexed by tab position: 0 is the paper and 1 is the answer. The same index picks
     * url or answerUrl in checkPaperInfo.
     */
    private static final String[] mTabContents = {"试卷", "答案"};

    /**
     * Position of the selected tab, set in onTabSelected. Every later checkPaperInfo call and log
     * message reads it.
     */
    private int mTabSelectedIndex = 0;

    /**
     * URL and local file name of the current tab's PDF, rewritten by each successful
     * checkPaperInfo call. The retry actions read them when tapped, not when the download began.
     */
    private String mFileUrl;
    private String mFileName;

    private String mShowDirPath;
    /**
     * Today's folder under files/oldexams, set by checkDownloadFiles; all downloaded files are
     * written here.
     */
    private String mLocalDirPath;
    /**
     * Full local path of the current tab's PDF. checkPaperInfo resets it to empty first, so a
     * failed check leaves it empty.
     */
    private String mLocalFilePath;

    private ImageView mLlBack;
    private TabLayout mTabFunction;

    private TextView mTvBtnDownload;
    private TextView mTvBtnPrint;
    private TextView mTvTips;
    private TextView mTvNumber;
    private TextView mTvDescription;
    private ImageView mIvProgress;

    private PDFView mPDFView;

    private FloatMenu mFloatMenu;
    private PopupHelper mPopWindow;
    private FullScreenDialog mPermissionExplainDialog;

    /**
     * Becomes true on the first onPause, so onResume reloads only after a real pause and not on
     * the first resume after onCreate.
     */
    private boolean mHasDoPause = false;
    /**
     * True when the print button started the flow. It decides whether the export dialog offers
     * sharing and is read when the handler message arrives.
     */
    private boolean mNeedShare = false;
    /**
     * Set once the user denies storage permission; needShowPermissionExplainDialog then returns
     * false for the rest of this activity's life.
     */
    private boolean mHasDenyPermission = false;
    /**
     * Volatile because the OkHttp callback and pool threads write it while onResume reads it on
     * the main thread; it stops onResume from starting a reload during a download.
     */
    private volatile boolean mIsDownloading = false;

    /**
     * Large QR image in the most recently opened share dialog; getShareQRCode fills it when the
     * upload returns.
     */
    private ImageView mDialogClQRCodeBigPic;

    private PaperDetailsActivity.PaperHandler mHandler;

    /**
     * Paper metadata read from the launching intent's extras; stays null when the extra is
     * missing, which disables tabs and loading.
     */
    private PapersData.PaperInfo mPaperInfo;


    /**
     * Holds the activity through a weak reference so queued messages do not keep a closed activity
     * reachable. It is built in initData on the main thread, so its messages run there.
     */
    public static class PaperHandler extends Handler {
        public WeakReference<PaperDetailsActivity> mReference;

        public PaperHandler(PaperDetailsActivity activity) {
            mReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PaperDetailsActivity activity = mReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case PAPER_DETAIL_DOWNLOAD_SUCCESS:
                    Log.i(TAG, "handleMessage: initLoadPDFFile");
                    activity.initLoadPDFFile();
                    // Reads mNeedShare, mLocalFilePath and mFileName when the message is handled,
                    // not when the download was queued.
                    activity.showExportDialog(activity.mNeedShare, activity.mLocalFilePath, activity.mFileName);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Encodes content as a UTF-8 QR matrix with ZXing, then maps each module to an opaque black or
     * white ARGB pixel in row-major order (index y*w+x). It returns null when encoding fails; for
     * example, empty content makes ZXing throw IllegalArgumentException, so getShareQRCode shows
     * no image.
     */
    private Bitmap generateQRCodeBitmap(String content, int width, int height) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            var bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * w + x] = 0xFF000000;  // Black
                    } else {
                        pixels[y * w + x] = 0xFFFFFFFF;  // White
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, w, h);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("AxsEdu", "exception", e);
            return null;
        }
    }

    /**
     * Builds a long-duration snackbar on the given view, then moves it to bottom centre with a
     * 50dp margin and restyles the message and action text from resources.
     */
    private Snackbar getSnackbar(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setPadding(16, 12, 16, 12);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(snackbarView.getLayoutParams().width, snackbarView.getLayoutParams().height);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;  // Center horizontally
        params.bottomMargin = AppUtils.dpToPx(this, 50.0F);  // Optional bottom margin

        // Modify the Snackbar message text size and color
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_text_content));
        textView.setTextColor(getColor(R.color.white));  // Set text color
        TextView actionText = snackbarView.findViewById(R.id.snackbar_action);
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp_text_content));
        actionText.setTextColor(getColor(R.color.blue_light));  // Action button text color

        // Apply layout params
        snackbarView.setLayoutParams(params);
        return snackbar;
    }

    /**
     * Builds the path files/oldexams/yyyy-MM-dd for today. When that folder is missing, which on a
     * new day it will be, it submits a cleanup of older files under oldexams (passing 7) to the
     * pool and creates the folder. This must run before checkPaperInfo, which builds paths from
     * mLocalDirPath.
     */
    private void checkDownloadFiles() {
        String clipboardPath = this.getFilesDir().getAbsolutePath() + "/oldexams/";

        // 试卷存放路径
        mLocalDirPath = clipboardPath + DateDiffUtils.formatNow("yyyy-MM-dd");

        // 判断文件夹是否存在，不存在新建文件夹。
        File dir = new File(mLocalDirPath);
        if (!dir.exists()) {
            // 文件清理
            ThreadPools.getExecutor().submit(() -> {
                // Runs on a pool thread, so the folder creation below does not wait for the
                // cleanup.
                FileUtils.deleteOldFiles(clipboardPath, 7);
            });
            // 文件夹创建
            dir.mkdirs();
        }
    }

    /**
     * isNewPaper is true when the download or print button started the download: completion then
     * goes through PaperHandler and opens the export dialog. When false the file is only reloaded
     * into the viewer. An empty URL or name returns before the progress UI changes.
     */
    private void downloadPDFFile(boolean isNewPaper, String url, String fileName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "downloadPDFFile url or name is empty ");
            return;
        }
        // The URL goes through UrlUtil.upgradeUrl and is logged only when it changed. The request
        // uses the upgraded form, while local file names still come from the original URL.
        var resourceUrl = UrlUtil.upgradeUrl(url);
        if (!resourceUrl.equals(url)) {
            Log.i(TAG, "downloadPDFFile url upgraded: " + resourceUrl);
        }
        // 加载中
        mIsDownloading = true;
        showLoadProgress(true, false);
        Log.i(TAG, "downloadPDFFile url[ " + resourceUrl + " ] start");
        // 准备生成我们自己的OkHttpClient 对象了
        OkHttpClient okHttpClient = new OkHttpClient();
        // 准备我们的请求参数 默认的get请求
        Request request = new Request.Builder().get().url(resourceUrl).build();
        // 执行请求(异步任务) 这个请求 接口以及把所有的回调都写好了 只需要编写代码即可
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            // 请求失败时运行的方法
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp thread. It removes any partial file so that later existence
                // checks do not treat it as cached, and posts the error UI to the main thread.
                Log.e(TAG, mTabSelectedIndex == 0 ? "onFailure：试卷下载失败" : "onFailure：答案下载失败");
                mIsDownloading = false;
                File file = new File(mLocalDirPath, fileName);
                if (file.exists()) {
                    file.delete();
                }
                runOnUiThread(() -> {
                    // 失败
                    showLoadProgress(false, true);
                    getSnackbar(mPDFView, "下载失败，请确认重新下载？")
                            .setAction("确认", v -> downloadPDFFile(isNewPaper, mFileUrl, mFileName))
                            .show();
                });
            }

            // 请求成功时运行的方法
            @Override
            public void onResponse(final Call call, final Response response) {
                // A response with no body returns without changing the UI or the downloading flag.
                if (response.body() == null) {
                    return;
                }
                // A non-2xx status is closed and sent down the failure path; for example, a 404
                // becomes IOException("HTTP 404").
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                Log.e(TAG, mTabSelectedIndex == 0 ? "onResponse：试卷下载完成" : "onResponse：答案下载完成");
                // responseBody字节流也可以称作文件流 这里直接接收一个InputStream 等待稍后拿来写入
                final InputStream responseBodyInputStream = response.body().byteStream();
                // The permission check runs on the main thread because it may show a dialog. The
                // open stream is held until the user decides.
                runOnUiThread(() -> {
                    // 6.0后需要动态获取文件存储权限
                    if (needShowPermissionExplainDialog()) {
                        showPermissionExplainDialog(responseBodyInputStream, isNewPaper, fileName);
                        return;
                    }
                    doWriteFile(responseBodyInputStream, isNewPaper, fileName);
                });
            }
        });
    }

    /**
     * Copies the response stream into mLocalDirPath/fileName in 2048-byte chunks on a pool thread,
     * so network reads stay off the main thread.
     */
    private void doWriteFile(InputStream responseBodyInputStream, boolean isNewPaper, String fileName) {
        // 动态申请权限成功, 直接写入
        // 开启线程池任务 在自定义监听回调当中拿不到输入流了，在这里写入。
        ThreadPools.getExecutor().submit(() -> {
            OutputStream outputStream = null;
            try {
                File fileTemp = new File(mLocalDirPath, fileName);
                outputStream = new FileOutputStream(fileTemp);
                byte[] bytes = new byte[2048];
                int length;

                // 开始写入文件
                while ((length = responseBodyInputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, length);
                }
                outputStream.flush();
                // A view-only download reloads the viewer directly. A button-started download
                // posts the handler message after 100ms, which also opens the export dialog.
                if (!isNewPaper) {
                    Log.i(TAG, "doWriteFile: initLoadPDFFile");
                    runOnUiThread(() -> initLoadPDFFile());
                } else {
                    // mHandler is null after onDestroy, so no message is posted to a destroyed
                    // activity.
                    if (mHandler != null) {
                        mHandler.sendEmptyMessageDelayed(PAPER_DETAIL_DOWNLOAD_SUCCESS, 100);
                    }
                }
            } catch (IOException e) {
                // A read or write error deletes the partial file so the cache check does not
                // accept a truncated PDF, then shows the error state with a retry action.
                Log.e(TAG, mTabSelectedIndex == 0 ? "onResponse_catch：试卷下载失败" + e.getLocalizedMessage()
                        : "onResponse_catch：答案下载失败" + e.getLocalizedMessage());
                File file = new File(mLocalDirPath, fileName);
                if (file.exists()) {
                    file.delete();
                }
                runOnUiThread(() -> {
                    // 失败
                    showLoadProgress(false, true);
                    getSnackbar(mPDFView, "下载失败，请确认重新下载？")
                            .setAction("确认", v -> downloadPDFFile(isNewPaper, mFileUrl, mFileName))
                            .show();
                });
            } finally {
                // A failure to close either stream is treated like a failed download: the file is
                // deleted and the error UI is shown.
                try {
                    if (responseBodyInputStream != null) {
                        responseBodyInputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, mTabSelectedIndex == 0 ? "onFailure_finally：试卷下载失败" : "onFailure_finally：答案下载失败");
                    File file = new File(mLocalDirPath, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    // 失败
                    runOnUiThread(() -> {
                        showLoadProgress(false, true);
                        getSnackbar(mPDFView, "下载失败，请确认重新下载？")
                                .setAction("确认", v -> downloadPDFFile(isNewPaper, mFileUrl, mFileName))
                                .show();
                    });
                }
                // Cleared on every outcome, so onResume may reload again.
                mIsDownloading = false;
            }
        });
    }

    /**
     * Used when the user declines the explanation dialog or denies permission. It closes the held
     * stream on a pool thread and shows the error state. A null stream means the load-only path,
     * so it returns without changing the flag or the UI.
     */
    private void discardPendingDownload(InputStream responseBodyInputStream) {
        if (responseBodyInputStream == null) {
            return;
        }
        mIsDownloading = false;
        ThreadPools.getExecutor().submit(() -> {
            try {
                responseBodyInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "discardPendingDownload: close failed " + e.getLocalizedMessage());
            }
        });
        showLoadProgress(false, true);
    }

    /**
     * The handler and the day folder are set up before the paper info is read. Tab creation comes
     * last because adding the first tab starts loading.
     */
    @SuppressLint("SimpleDateFormat")
    private void initData() {
        mFloatMenu = new FloatMenu(this);
        mHandler = new PaperDetailsActivity.PaperHandler(this);
        // 对本地文件目录 /oldexams 进行初始化
        checkDownloadFiles();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // On API 33 (TIRAMISU) and later the typed getSerializable overload is used; older
                // versions use the cast form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mPaperInfo = bundle.getSerializable("show_selected_paper_info",
                            PapersData.PaperInfo.class);
                } else {
                    mPaperInfo = (PapersData.PaperInfo) bundle.getSerializable("show_selected_paper_info");
                }
            }
        }

        // Shows the data error text when the paper info or its paper URL is missing.
        initPreView(0);
        if (mPaperInfo != null) {
            // 初始化导航按钮
            TabLayout.Tab tab01 = mTabFunction.newTab();
            tab01.setCustomView(getTabView(0, true));
            // Adding a tab with selected=true fires the listener registered in initListener, so
            // this call starts loading the paper. With no paper info no tabs are added and nothing
            // loads.
            mTabFunction.addTab(tab01, true);
            TabLayout.Tab tab02 = mTabFunction.newTab();
            tab02.setCustomView(getTabView(1, false));
            mTabFunction.addTab(tab02, false);
            // The number text is only set here; showLoadProgress decides whether it is visible.
            mTvNumber.setText(String.format(getString(R.string.papers_data_number), mPaperInfo.id));
        }
    }

    @Override
    public void onResume() {
        // mFloatMenu is created in initData during onCreate, so it exists here.
        super.onResume();
        // show float menu
        mFloatMenu.show();
        // Reload paperDetail data after a pause
        if (mHasDoPause && !mIsDownloading) {
            Log.i(TAG, "onResume: initLoadPDFFile");
            initLoadPDFFile();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHasDoPause = true;
        // remove float menu
        if (mFloatMenu != null) {
            mFloatMenu.hide();
        }
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
    }

    /**
     * Inflates a custom tab label. currentPosition indexes mTabContents, so only 0 or 1 are valid.
     */
    private View getTabView(int currentPosition, boolean isSelected) {

        View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_paper_details, null);
        TextView textView = view.findViewById(R.id.layout_old_paper_details_tab);
        textView.setText(mTabContents[currentPosition]);
        setTvTabType(textView, isSelected);
        return view;
    }

    /**
     * Selected tabs get bold type, the selected size dimension and textblack3; unselected tabs get
     * normal type, the unselected size and textblack6.
     */
    private void setTvTabType(TextView textView, boolean isSelect) {
        textView.setTypeface(Typeface.defaultFromStyle(isSelect ? Typeface.BOLD : Typeface.NORMAL));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(isSelect
                ? R.dimen.dp_quality_tab_selected : R.dimen.dp_quality_tab_unselected));
        textView.setTextColor(getColor(isSelect ? R.color.textblack3 : R.color.textblack6));
    }

    /**
     * Position 1 also needs answerUrl. When data is missing, the description shows the error text
     * and cannot be clicked, which blocks the retry handler in onClick. The valid branch only
     * makes it clickable again and does not hide it.
     */
    private void initPreView(int position) {
        if (mPaperInfo == null || TextUtils.isEmpty(mPaperInfo.url)
                || (position == 1 && TextUtils.isEmpty(mPaperInfo.answerUrl))) {
            mTvDescription.setText("数据异常，请退出该页面并重新进入");
            mTvDescription.setVisibility(View.VISIBLE);
            mTvDescription.setClickable(false);
        } else {
            mTvDescription.setClickable(true);
        }
    }

    /**
     * Binds views and hides all of them. showLoadProgress and loadPDFFile later decide what is
     * shown. The description gets the default retry text.
     */
    private void initView() {
        // 对标题进行操作
        mLlBack = findViewById(R.id.activity_paper_details_ll_back);
        mTabFunction = findViewById(R.id.activity_paper_details_function_tab);
        mTvBtnDownload = findViewById(R.id.activity_paper_details_tv_download);
        mTvBtnPrint = findViewById(R.id.activity_paper_details_tv_print);
        mTvTips = findViewById(R.id.activity_paper_details_tv_tips);
        mTvNumber = findViewById(R.id.activity_paper_details_tv_number);
        mIvProgress = findViewById(R.id.activity_paper_details_iv_progress);
        mTvDescription = findViewById(R.id.activity_paper_details_tv_description);
        mPDFView = findViewById(R.id.activity_paper_details_pdf_view);
        mTvBtnDownload.setVisibility(View.GONE);
        mTvBtnPrint.setVisibility(View.GONE);
        mTvTips.setVisibility(View.GONE);
        mTvNumber.setVisibility(View.GONE);
        mIvProgress.setVisibility(View.GONE);
        mTvDescription.setVisibility(View.GONE);
        mTvDescription.setText("数据加载失败，请点击重试");
        mPDFView.setVisibility(View.GONE);
    }

    private void initListener() {
        mLlBack.setOnClickListener(this);
        mTvBtnDownload.setOnClickListener(this);
        mTvBtnPrint.setOnClickListener(this);
        mTvDescription.setOnClickListener(this);
        mTabFunction.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabSelected position: " + tab.getPosition());
                int position = tab.getPosition();
                // Stored before the custom-view check so later buttons act on the newly selected
                // tab.
                mTabSelectedIndex = position;
                View tabView = tab.getCustomView();
                if (tabView == null) {
                    return;
                }
                TextView textView = tabView.findViewById(R.id.layout_old_paper_details_tab);
                textView.setSelected(true);
                setTvTabType(textView, true);
                textView.invalidate();
                initPreView(position);
                // checkPaperInfo points the shared fields at this tab. On failure mLocalFilePath
                // is empty and nothing loads.
                if (checkPaperInfo(position)) {
                    File file = new File(mLocalFilePath);
                    Log.i(TAG, "checkPaperFileHasDownload: " + file.exists());
                    if (!file.exists()) {
                        // 切换更新当前页面试卷，需要进行下载
                        Log.i(TAG, "onTabSelected mDownloadCompleted false: " + position);
                        // A file missing from today's folder is downloaded for viewing only
                        // (isNewPaper false).
                        downloadPDFFile(false, mFileUrl, mFileName);
                    } else {
                        if (needShowPermissionExplainDialog()) {
                            // Null stream, false and null make requestStoragePermission load the
                            // cached file after a grant instead of writing.
                            showPermissionExplainDialog(null, false, null);
                        } else {
                            loadPDFFile(mLocalFilePath);
                        }
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabUnselected position: " + tab.getPosition());
                View tabView = tab.getCustomView();
                if (tabView == null) {
                    return;
                }
                TextView textView = tabView.findViewById(R.id.layout_old_paper_details_tab);
                textView.setSelected(false);
                setTvTabType(textView, false);
                textView.invalidate();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Derives the URL, name and local path for the given tab. Example: URL a/b/p1.pdf gives name
     * p1.pdf and path mLocalDirPath + "/p1.pdf". A URL ending in '/' gives an empty name and
     * returns false. A URL with no '/' uses the whole URL as the name, because lastIndexOf returns
     * -1.
     */
    private boolean checkPaperInfo(int position) {
        mLocalFilePath = "";
        if (mPaperInfo == null) {
            Log.i(TAG, "checkPaperInfo: mPaperInfo is empty");
            return false;
        }

        // 判断切换到的道详情页面，存在路径和名字（解析得到），不存在返回。
        mFileUrl = position == 0 ? mPaperInfo.url : mPaperInfo.answerUrl;
        if (TextUtils.isEmpty(mFileUrl)) {
            Log.i(TAG, "checkPaperInfo: mFileUrl is empty");
            return false;
        }
        mFileName = mFileUrl.substring(mFileUrl.lastIndexOf('/') + 1);
        if (TextUtils.isEmpty(mFileName)) {
            Log.i(TAG, "checkPaperInfo: mFileName is empty");
            return false;
        }

        mLocalFilePath = mLocalDirPath + "/" + mFileName;
        Log.i(TAG, "checkPaperInfo_mLocalFilePath: " + mLocalFilePath);
        return true;
    }

    /**
     * Print flow: a cached file opens the export dialog at once. Otherwise the file is downloaded
     * with isNewPaper true, and PaperHandler opens the dialog when the download completes.
     */
    private void initDownload() {
        if (!checkPaperInfo(mTabSelectedIndex)) {
            return;
        }

        // 判断是否下载过这个文件，没有下载过，下载完成之后，提示使用第三方软件进行处理，如果下载过则直接采用第三方软件提示
        File file = new File(mLocalFilePath);
        if (file.exists()) {
            showExportDialog(mNeedShare, mLocalFilePath, mFileName);
        } else {
            Log.i(TAG, "download onclick : file not exists");
            downloadPDFFile(true, mFileUrl, mFileName);
        }
    }

    /**
     * Shared by PaperHandler, doWriteFile and onResume. It shows the current tab's cached file, or
     * downloads it for viewing if it is absent.
     */
    private void initLoadPDFFile() {
        if (!checkPaperInfo(mTabSelectedIndex)) {
            return;
        }

        File file = new File(mLocalFilePath);
        if (file.exists()) {
            Log.i(TAG, mTabSelectedIndex == 0 ? "试卷下载完成，请注意查收" : "答案下载完成，请注意查收");
            if (needShowPermissionExplainDialog()) {
                showPermissionExplainDialog(null, false, null);
            } else {
                loadPDFFile(mLocalFilePath);
            }
        } else {
            Log.i(TAG, "download onclick : file not exists");
            downloadPDFFile(false, mFileUrl, mFileName);
        }
    }

    /**
     * Returns silently for an empty path or a missing file. Otherwise it switches to the content
     * state, shows a loading tip and loads the PDF. The load callbacks are wrapped in
     * runOnUiThread before touching views.
     */
    private void loadPDFFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Log.i(TAG, "loadPDFFile: filePath is empty");
            return;
        }
        File pdfFile = new File(filePath);
        if (!pdfFile.isFile() || !pdfFile.exists()) {
            Log.e(TAG, "loadPDFFile: pdfFile is not exists" + "( " + filePath + ")");
            return;
        }
        // 加载中
        showLoadProgress(false, false);
        mTvTips.setText("正在加载试卷…");
        mTvTips.setVisibility(View.VISIBLE);
        Log.i(TAG, "start load pdf file: " + mLocalFilePath);
        // Clears the previously shown document before loading another one, for example when
        // switching tabs.
        mPDFView.recycle();
        mPDFView.fromFile(pdfFile)
                .spacing(2)
                .onLoad(pages -> {
                    runOnUiThread(() -> {
                        Log.i(TAG, "load pdf file success ");
                        showLoadProgress(false, false);
                        // The tip reports the page count, for example "共 12 页" for a 12-page file.
                        mTvTips.setText("共 " + pages + " 页 · 双指张合缩放，上下滑动翻页");
                        mTvTips.setVisibility(View.VISIBLE);
                        mTvBtnDownload.setVisibility(View.VISIBLE);
                        mTvBtnPrint.setVisibility(View.VISIBLE);
                    });
                })
                .onError(error -> {
                    runOnUiThread(() -> {
                        Log.e(TAG, "load pdf file error: " + error);
                        showPdfFailed();
                    });
                })
                .onPageError((int page, Throwable t) -> {
                    runOnUiThread(() -> {
                        Log.e(TAG, "load pdf page error: page=" + page + " " + t);
                        showPdfFailed();
                    });
                })
                .load();
        mPDFView.setMaxZoom(2.0f);
    }

    /**
     * Android 6.0之后打开Activity 需要用户动态授权
     *
     * @return boolean 是否需要申请
     */
    private boolean needShowPermissionExplainDialog() {
        // From API 29 (Q) it always returns false. Below that it returns true only if permission
        // has not been denied before and the read or write permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return false;
        } else {
            // 权限是否已经 授权过
            boolean writeGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean readGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            return !mHasDenyPermission && !(writeGranted && readGranted);
        }
    }

    @SuppressLint("CheckResult")
    private void requestStoragePermission(InputStream responseBodyInputStream, boolean isNewPaper, String fileName) {
        RxPermissions permissions = new RxPermissions(this);
        permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        Log.e(TAG, "文件操作权限获取成功！");
                        // Note that a denial via popupWindow shows a long toast from any thread.
                        if (responseBodyInputStream != null || fileName != null || isNewPaper) {
                            doWriteFile(responseBodyInputStream, isNewPaper, fileName);
                        } else {
                            loadPDFFile(mLocalFilePath);
                        }
                    } else {
                        mHasDenyPermission = true;
                        Log.e(TAG, "文件操作权限被拒绝！");
                        popupWindow("文件操作权限申请失败，请进入设置->应用->权限管理进行权限设置!");
                        discardPendingDownload(responseBodyInputStream);
                    }
                });
    }

    /**
     * Replaces any existing explanation dialog so only one is on screen. It cannot be cancelled,
     * so the user must pick cancel, which discards the held stream, or submit, which requests
     * permission. The listener captures the stream and arguments.
     */
    private void showPermissionExplainDialog(InputStream responseBodyInputStream, boolean isNewPaper, String fileName) {
        if (mPermissionExplainDialog != null) {
            if (mPermissionExplainDialog.isShowing()) {
                mPermissionExplainDialog.dismiss();
            }
            mPermissionExplainDialog = null;
        }

        mPermissionExplainDialog = new FullScreenDialog(this, R.style.mydialog);
        mPermissionExplainDialog.setCancelable(false);
        mPermissionExplainDialog.setContentView(R.layout.dialog_permission_explain);

        TextView tvTitle = mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tb_title);
        TextView tvContent = mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tb_content);

        tvTitle.setText("文件操作权限说明");
        String content = getString(R.string.app_name) + "需要通过获取文件操作权限将图片保存到相册";
        tvContent.setText(content);

        View.OnClickListener onClickListener = v -> {
            if (v.getId() == R.id.dialog_permission_explain_tv_cancel) {
                mPermissionExplainDialog.dismiss();
                discardPendingDownload(responseBodyInputStream);
            } else if (v.getId() == R.id.dialog_permission_explain_tv_submit) {
                mPermissionExplainDialog.dismiss();
                requestStoragePermission(responseBodyInputStream, isNewPaper, fileName);
            }
        };

        mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tv_cancel).setOnClickListener(onClickListener);
        mPermissionExplainDialog.findViewById(R.id.dialog_permission_explain_tv_submit).setOnClickListener(onClickListener);
        mPermissionExplainDialog.show();
    }

    /**
     * When needShare is true the title asks about sharing, cancel is visible and submit opens the
     * share dialog. When false only submit shows, and it just dismisses. mPopWindow always refers
     * to the latest popup, which onPause dismisses.
     */
    private void showExportDialog(boolean needShare, String localFilePath, String fileName) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_download_test_paper, null);

        TextView tvTitle = contentView.findViewById(R.id.dialog_download_test_paper_tv_title);
        if (needShare) {
            tvTitle.setText("文件已保存到本地缓存目录，请确认是否分享到微信？");
        } else {
            tvTitle.setText("文件已保存到本地缓存目录。");
        }
        TextView tvCancel = contentView.findViewById(R.id.dialog_download_test_paper_tv_cancel);
        TextView tvSubmit = contentView.findViewById(R.id.dialog_download_test_paper_tv_submit);

        tvCancel.setVisibility(needShare ? View.VISIBLE : View.GONE);
        tvCancel.setOnClickListener(v -> {
            if (mPopWindow != null && mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            }
        });

        tvSubmit.setOnClickListener(v -> {
            if (mPopWindow != null && mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            }
            if (!needShare) {
                return;
            }
            showShareDialog(fileName, localFilePath);
        });

        mPopWindow = new PopupHelper.Builder(this)
                .setContentView(contentView)
                .setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setAnimationStyle(3)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .build()
                .showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Uploads the file with the user id. On success it reads the "result" string and strips its
     * first and last character when it is longer than 2 characters, so a 5-character value like
     * "abc" with wrapping quotes becomes abc. The QR bitmap is loaded into both the small and the
     * large image. Both callbacks stop if the activity is finishing or destroyed.
     */
    private void getShareQRCode(ImageView ivQRCode, String filePath) {
        V3ApiClient.uploadFile(this, "/uni/v3/edu/resources/upLoadAndroidResource",
                new File(filePath), UserSession.getUserId(this), new V3ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) {
                                // Activity has been destroyed, stop the process
                                return;
                            }

                            // Data that is not a JSONObject leaves the string empty, so
                            // generateQRCodeBitmap returns null and no image is set.
                            String qrCode = "";
                            if (data instanceof JSONObject) {
                                JSONObject responseData = (JSONObject) data;
                                qrCode = responseData.optString("result");
                            }
                            if (qrCode != null && qrCode.length() > 2) {
                                qrCode = qrCode.substring(1, qrCode.length() - 1);
                            }
                            Bitmap bitmap = generateQRCodeBitmap(qrCode, 350, 350);
                            if (bitmap != null) {
                                Glide.with(PaperDetailsActivity.this)
                                        .load(bitmap)
                                        .into(ivQRCode);
                                Glide.with(PaperDetailsActivity.this)
                                        .load(bitmap)
                                        .into(mDialogClQRCodeBigPic);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) {
                                // Activity has been destroyed, stop the process
                                return;
                            }
                            AppUtils.showToast(PaperDetailsActivity.this, "获取二维码失败！");
                        });
                    }
                });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void shareToWechat(String filePath, String fileName) {
        // wechat share
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "shareToWechat filePath or filePath is empty");
            return;
        }

        File pdfFile = new File(filePath);
        if (!pdfFile.isFile() || !pdfFile.exists()) {
            Log.e(TAG, "shareToWechat file is not exists");
            return;
        }
        if (WxShare.isWxInstalled(this)) {
            var checker = new WxShare(this);
            checker.shareFile(filePath,
                    fileName,
                    null,
                    0);
        } else {
            Snackbar snackbar = getSnackbar(mPDFView, getString(R.string.wechat_hint));
            snackbar.setAction("了解", view -> snackbar.dismiss()).setDuration(5000).show();
        }
    }

    /**
     * The QR upload starts when the dialog opens, not when the QR option is tapped. Tapping QR
     * shows the enlarged overlay and disables both options until its close button restores them.
     * mDialogClQRCodeBigPic is repointed to this dialog's large image.
     */
    private void showShareDialog(String fileName, String filePath) {
        // 初始化dialog，设置layout，并找到具体控件元素id
        FullScreenDialog dialog = new FullScreenDialog(this, R.style.mydialog);
        dialog.setContentView(R.layout.share_dialog);
        ViewGroup clWechat = dialog.findViewById(R.id.share_dialog_wechat);
        ViewGroup clQRCode = dialog.findViewById(R.id.share_dialog_QRCode);
        ImageView ivQRCode = dialog.findViewById(R.id.share_dialog_iv_qrcode);
        ViewGroup clQRCodeBigPic = dialog.findViewById(R.id.share_dialog_QRCode_big);
        mDialogClQRCodeBigPic = dialog.findViewById(R.id.share_dialog_QRCode_big_pic);
        ImageView ivQRCodeClose = dialog.findViewById(R.id.share_dialog_QRCode_big_cancel);

        // wechat share
        clWechat.setOnClickListener(v -> {
            // wechat share
            shareToWechat(filePath, fileName);
        });

        clQRCode.setOnClickListener(v -> {
            clQRCodeBigPic.setVisibility(View.VISIBLE);
            clWechat.setClickable(false);
            clQRCode.setClickable(false);
        });

        ivQRCodeClose.setOnClickListener(v -> {
            clQRCodeBigPic.setVisibility(View.GONE);
            clWechat.setClickable(true);
            clQRCode.setClickable(true);
        });

        getShareQRCode(ivQRCode, filePath);

        // 显示并处理框体
        dialog.show();
    }

    /**
     * Three states: showProgress true shows only the waiting GIF and ignores showError. (false,
     * false) shows the PDF, tips, number and both buttons. (false, true) shows only the retry
     * description and the download button. For example, a failed download calls (false, true).
     */
    private void showLoadProgress(boolean showProgress, boolean showError) {
        if (!showProgress) {
            mIvProgress.setVisibility(View.GONE);
            if (showError) {
                mTvTips.setVisibility(View.GONE);
                mTvNumber.setVisibility(View.GONE);
                mTvBtnPrint.setVisibility(View.GONE);
                mTvBtnDownload.setVisibility(View.VISIBLE);
                mTvDescription.setVisibility(View.VISIBLE);
                mPDFView.setVisibility(View.GONE);
            } else {
                mTvTips.setVisibility(View.VISIBLE);
                mTvNumber.setVisibility(View.VISIBLE);
                mTvBtnPrint.setVisibility(View.VISIBLE);
                mTvBtnDownload.setVisibility(View.VISIBLE);
                mTvDescription.setVisibility(View.GONE);
                mPDFView.setVisibility(View.VISIBLE);
            }
        } else {
            mTvTips.setVisibility(View.GONE);
            mTvNumber.setVisibility(View.GONE);
            mTvBtnPrint.setVisibility(View.GONE);
            mTvBtnDownload.setVisibility(View.GONE);
            mIvProgress.setVisibility(View.VISIBLE);
            mTvDescription.setVisibility(View.GONE);
            mPDFView.setVisibility(View.GONE);
            Glide.with(getBaseContext())
                    .asGif()
                    .override(300, 300)
                    .load(R.drawable.wait)
                    .centerCrop()
                    .into(mIvProgress);
        }
    }

    /**
     * Changes the retry text before switching to the error state; the description click then
     * downloads again.
     */
    private void showPdfFailed() {
        mTvDescription.setText("试卷加载失败，点击重试");
        showLoadProgress(false, true);
    }

    /**
     * Each branch is debounced with AppUtils.isFastClick. Download deletes any cached copy and
     * downloads with isNewPaper true and mNeedShare false, so the export dialog offers no sharing.
     * Print reuses the cache with sharing on. Description deletes the file and downloads again for
     * viewing only.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int mId = v.getId();
        if (mId == R.id.activity_paper_details_ll_back) {
            if (AppUtils.isFastClick()) {
                return;
            }
            finish();
        } else if (mId == R.id.activity_paper_details_tv_download) {
            if (AppUtils.isFastClick()) {
                return;
            }
            mNeedShare = false;
            if (!checkPaperInfo(mTabSelectedIndex)) {
                return;
            }
            // 判断是否下载过这个文件，没有下载过，下载完成之后，提示使用第三方软件进行处理，如果下载过则直接采用第三方软件提示
            File file = new File(mLocalFilePath);
            if (file.exists()) {
                file.delete();
            }
            downloadPDFFile(true, mFileUrl, mFileName);
        } else if (mId == R.id.activity_paper_details_tv_print) {
            if (AppUtils.isFastClick()) {
                return;
            }
            mNeedShare = true;
            initDownload();
        } else if (mId == R.id.activity_paper_details_tv_description) {
            if (AppUtils.isFastClick()) {
                return;
            }
            if (!checkPaperInfo(mTabSelectedIndex)) {
                return;
            }
            // 判断是否下载过这个文件，没有下载过，下载完成之后，提示使用第三方软件进行处理，如果下载过则直接采用第三方软件提示
            File file = new File(mLocalFilePath);
            if (file.exists()) {
                file.delete();
            }
            Log.i(TAG, "download again : file download failed");
            downloadPDFFile(false, mFileUrl, mFileName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound first, and the tab listener is registered before initData
        // adds the tabs, so selecting the first tab triggers the first load. WeChat registration
        // happens before any share can be attempted.
        super.onCreate(savedInstanceState);
        WxShare.registerApp(this);

        AppUtils.setFullScreen(this.getWindow());
        setContentView(R.layout.activity_paper_details);
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        // Drops queued download-success messages and nulls the handler so doWriteFile's null check
        // skips posting after destroy.
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Posts a long toast to the main thread, so any thread can call it.
     */
    public void popupWindow(String content) {
        runOnUiThread(() -> {
            Toast.makeText(getBaseContext(), content, Toast.LENGTH_LONG).show();
        });
    }
}
