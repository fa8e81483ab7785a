/*
 * Shows a student's saved wrong questions for one subject at a time and lets the student filter,
 * view, delete or print them. Each fetch calls the v3 wrong-books endpoint for the selected
 * subject and time range. toListItems rewrites the items to lowercase keys, they are cached per
 * subject in universalJson, trimmed by processErrorContent, filtered by trace status in showUI and
 * bound to ErrorAdapter. Delete and print share one select mode: selectMap records the chosen
 * rows, capped at SELECT_THRESHOLD, and resetSelectMode ends it. Printing runs on a worker thread
 * that waits on printLatch for the optional erase and analogy requests, merges their results into
 * the selected items and passes them to the download screen as a sticky EventBus event.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.Configuration;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.tabs.TabLayout;
import com.itextpdf.kernel.geom.PageSize;
import com.makeramen.roundedimageview.RoundedImageView;

import app.cache.BitmapCache;
import app.cache.FullScreenDialog;
import app.core.JsonArrayHolder;
import app.executor.ThreadPools;
import app.feedback.view.FeedbackDialog;
import app.image.BitmapIo;
import app.net.V3ApiClient;
import app.prefs.UserSession;
import app.resid.R;
import app.state.ErrorLabelDialog;
import app.state.MapStateCache;
import app.ui.loading.LoadingDialog;
import app.update.ActivityNavigator;
import app.update.PopupHelper;
import app.update.TextbookManager;
import app.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the label dialog's DataCallback so that screening results arrive through sendData and
 * are applied by MyHandler message 3.
 */
public class ErrorBookActivity extends AppCompatActivity implements ErrorLabelDialog.DataCallback {
    private static final String TAG = "ErrorBookActivity";
    /**
     * Created anew for each print run with one count per extra option the student ticked (erase
     * handwriting, similar questions). The matching request path counts it down, and the print
     * worker blocks on it before merging results.
     */
    private CountDownLatch printLatch;
    /**
     * DELETE and PRINT are the two values selectType takes during select mode; the handle button
     * and deleteBtnStatus compare against them to pick the action and the label.
     */
    private final String DELETE = "delete";
    private final String PRINT = "print";
    /**
     * getErrorData sends a request only when it receives this value.
     */
    private final String ERROR_BOOK = "getErrorData";
    private ImageView btn_enter;//进入作业拍照按钮

    //擦除手写后的图片链接
    private JSONArray noTraceResultUrls;

    /**
     * Keys are adapter row positions captured when a row was bound, and values are item ids. The
     * map is shared by delete and print, never grows past SELECT_THRESHOLD through the row taps,
     * and is emptied by resetSelectMode and by the select-all toggle.
     */
    private final Map<Integer, String> selectMap = new HashMap<>(); //删除和打印监听集合
    /**
     * Last time filter chosen per subject. ADD_TIME is restored from here after a tab switch or a
     * successful delete, because resetSelectMode blanks ADD_TIME.
     */
    private final Map<String, String> addTimeSelect = new HashMap<>();

    //学科通用
    private final JSONObject universalJson = new JSONObject();

    /**
     * Items of the current subject in the lowercase shape built by toListItems. A fetch or tab
     * switch replaces it, and processErrorContent and local deletes shrink it in place. Print
     * arrays hold the same JSONObject instances, so fields added during printing also appear here.
     */
    private JSONArray errorData = new JSONArray(); //题目数据
    private TabLayout subjectTab;

    private RecyclerView errorContentListview;
    private LinearLayout errorBookNull; //错题为空时界面
    private ImageView mIvWait;
    private View progressView;
    private Context context;//页面上下文
    private ErrorAdapter errorAdapter;

    /**
     * Subject code sent in requests and used as the cache key. It starts from
     * Discipline.getSubject() and then follows the tab mapping in setSubjectAttribute.
     */
    private String errorSubject;
    /**
     * True while rows show check marks for delete or print. ErrorAdapter reads it to decide
     * whether a tap toggles selection or opens the picture dialog.
     */
    private boolean selectModel = false;
    private String selectType = "";

    /**
     * Nulled in onDestroy, so callbacks that may run later check it for null before posting.
     */
    private MyHandler handler = null;
    private TextView oriImgText, logTimeText;
    private LinearLayout originalImg, logTime;
    private PopupHelper mPopWindowClass;
    private ViewGroup deleteAll, removeTrace, learnAnalogy;
    private TextView btn_handle, btn_cancel;
    private ImageView btn_delete, btn_print;
    private Dialog mOriginalDialog;
    /**
     * One of "", "day", "week" or "month". It is sent unchanged as the addTime query parameter; ""
     * asks for every entry time.
     */
    private String ADD_TIME = ""; //录入时间
    private ErrorLabelDialog dialogShow;//  标签筛选弹框
    private String userId;
    /**
     * Set when a deleted id equals the intent's "deleteId" extra, and reported back to the caller
     * by goBack.
     */
    private Boolean correctDelete = false;
    /**
     * Picks which of the three trace filters showUI applies. The value also serves as the row
     * index in the trace popup, so 0, 1 and 2 must stay in the order of that popup's labels.
     */
    private int traceStatus = ALL_TRACE;
    private static final int ALL_TRACE = 0;
    private static final int TRACE = 1;
    private static final int NO_TRACE = 2;
    /**
     * True from onPause until onResume. jump2ErrorDownload returns early while it is set, so a
     * print that finishes after the student left does not open a new screen.
     */
    private boolean leaved = false;//有无离开当前界面
    /**
     * EMPTY until processErrorContent sees at least one item. While it is EMPTY, the delete and
     * print buttons show a toast instead of entering select mode.
     */
    private String pageStatus = PAGE_STATUS_EMPTY;
    private static final String CREATE_TIME = "createtime";
    private static final String IS_EXAMPLE = "isExample";
    /**
     * Set in onResume and read in onPause to report how many whole seconds the screen was visible.
     */
    private long startTime;
    /**
     * Counts thumbnail requests that have returned during one print, whether they succeeded or
     * failed. When it reaches the number of analogy groups, printLatch is counted down;
     * getLearnAnalogy resets it to 0.
     */
    private int mLearnAnalogyIndex = 0;//类比学习请求读
    /**
     * Groups of similar exercises returned for the selected items, each with an "id" and an
     * "exercises" array. Thumbnail responses add an "image" field to those exercises before
     * go2Print merges them.
     */
    private JSONArray learnAnalogyResult;//具体的请求结果
    /**
     * Upper bound on selected rows; the select-all toggle and both row tap handlers stop adding at
     * this count.
     */
    public static final int SELECT_THRESHOLD = 50;    //一次性可选题目数量
    public static final String PAGE_STATUS_EMPTY = "PAGE_EMPTY"; //页面状态为空
    public static final String PAGE_STATUS_SUCCESS = "PAGE_SUCCESS"; //页面状态为成功加载

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle means the activity is rebuilt from scratch and
        // refetches its data rather than restoring a previous instance's state.
        super.onCreate(null);

        context = ErrorBookActivity.this;
        userId = UserSession.getUserId(this);

        AppUtils.setFullScreen(getWindow());
        setContentView(R.layout.activity_error_book);

        // The handler has to exist before initView runs, because initView starts the first fetch
        // and the fetch's failure path posts to the handler.
        handler = new MyHandler(this);
        // Registers onMessageEvent for label refresh events; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        initView();
        // Clears the shared session's student id and school name, so getErrorData later fills
        // studentUserId from mStudentUserId.
        app.util.UserSession.studentUserId = "";
        app.util.UserSession.schoolName = "";
        dialogShow = new ErrorLabelDialog();
        dialogShow.setDataCallback(this);

        new FeedbackDialog(this).showView();

    }

    /**
     * Binds views and listeners, builds one tab per subject, and ends by starting the first fetch
     * for errorSubject.
     */
    private void initView() {
        errorSubject = Discipline.getSubject();
        //进入拍照纠错
        btn_enter = findViewById(R.id.btn_enter);
        btn_enter.setOnClickListener(onClickListener);

        errorBookNull = findViewById(R.id.error_book_null);
        //学科tab页
        subjectTab = findViewById(R.id.subject_tab);
        //历次记录点击事件
        findViewById(R.id.btn_history).setOnClickListener(onClickListener);


        // Tabs are added and the current subject is selected before setSubjectAttribute registers
        // its listener, so this first selection does not fire onTabSelected. The initial data
        // comes from the getErrorData call at the end of initView.
        TextbookManager.getSubjects().forEach(subject -> {
            TabLayout.Tab tab = subjectTab.newTab().setText(Discipline.subjectName(subject));
            subjectTab.addTab(tab);
            if (errorSubject.equals(subject)) {
                Log.i(TAG, "initView: selectTab " + errorSubject);
                subjectTab.selectTab(tab);
            }
        });
        setSubjectAttribute();

        //加载loading框
        progressView = findViewById(R.id.progress_view);
        mIvWait = findViewById(R.id.iv_wait);
        // The spinner stays hidden until a request shows it. Each request path hides it again on
        // both success and failure.
        progressView.setVisibility(View.GONE);

        //显示该学科错题集
        errorContentListview = findViewById(R.id.error_content_list);
        findViewById(R.id.btn_back).setOnClickListener(onClickListener);
        //获取页面控件
        findViewById(R.id.btn_screen).setOnClickListener(onClickListener);
        logTime = findViewById(R.id.log_time);
        logTimeText = findViewById(R.id.log_time_text);
        logTime.setOnClickListener(onClickListener);
        originalImg = findViewById(R.id.original_img);
        oriImgText = findViewById(R.id.ori_img_text);
        originalImg.setOnClickListener(onClickListener);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_delete = findViewById(R.id.btn_delete);
        btn_print = findViewById(R.id.btn_print);
        btn_handle = findViewById(R.id.btn_handle);
        deleteAll = findViewById(R.id.delete_all);
        removeTrace = findViewById(R.id.remove_trace);
        learnAnalogy = findViewById(R.id.learn_analogy);
        // Select-all toggle. The map is cleared first. If the toggle was already on it is simply
        // turned off; otherwise the first min(count, 50) rows are selected. For example, with 70
        // items a limit dialog appears, rows 0 to 49 are selected, and the toggle stays off
        // because 50 is not 70.
        deleteAll.setOnClickListener(v -> {
            try {
                selectMap.clear();
                if (deleteAll.isSelected()) {//全选状态
                    deleteAll.setSelected(false);

                } else {
                    //添加最多50题提示

                    if (errorData.length() > SELECT_THRESHOLD) {
                        // Shown only when there are more items than can be selected. Selection
                        // still proceeds up to the limit underneath it.
                        FullScreenDialog dialog = new FullScreenDialog(context, R.style.Value);
                        dialog.setContentView(R.layout.limit_dialog);
                        ((TextView) dialog.findViewById(R.id.tv_limit)).setText(getResources().getString(R.string.selectLimit, SELECT_THRESHOLD));
                        dialog.findViewById(R.id.btn_limit_confirm).setOnClickListener(v13 -> dialog.dismiss());
                        dialog.show();
                    }
                    for (int i = 0; i < Math.min(errorData.length(), SELECT_THRESHOLD); i++) {
                        selectMap.put(i, errorData.getJSONObject(i).getString("id"));
                    }
                    // The toggle shows as on only when every item fitted under the limit.
                    deleteAll.setSelected(selectMap.size() == errorData.length()); //全部选中
                }
                // Refreshes the count on the handle button, then the adapter rebinds so that check
                // marks follow selectMap.
                deleteBtnStatus();
                if (null != errorAdapter) {
                    errorAdapter.updateState(selectModel);
                }
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
        });
        // These two toggles only flip their own selected state; go2Print reads them when printing
        // starts.
        removeTrace.setOnClickListener(v -> v.setSelected(!v.isSelected()));
        learnAnalogy.setOnClickListener(v -> v.setSelected(!v.isSelected()));

        // Cancel leaves select mode and restores the normal buttons through resetSelectMode.
        btn_cancel.setOnClickListener(v -> resetSelectMode());
        // Enters delete mode: the handle button shows a zero count, select-all appears, the other
        // action buttons hide, and rows switch to check-mark mode.
        btn_delete.setOnClickListener(v -> {
            if (TextUtils.equals(pageStatus, PAGE_STATUS_EMPTY)) {
                Toast.makeText(context, "还没有保存错题，暂时不支持该操作", Toast.LENGTH_SHORT).show();
                return;
            }
            selectType = DELETE;
            btn_handle.setBackgroundResource(R.drawable.handle_button_background);
            btn_handle.setText(getResources().getString(R.string.deleteWithCount, 0));
            btn_handle.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.VISIBLE);
            deleteAll.setVisibility(View.VISIBLE);
            btn_print.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
            btn_enter.setVisibility(View.GONE);
            selectModel = true;
            if (null != errorAdapter) {
                errorAdapter.updateState(true);
            }
        });
        // Enters print mode, like delete mode but also offering the erase toggle. The
        // similar-question toggle appears only when the app configuration enables it and the
        // subject is math.
        btn_print.setOnClickListener(v -> {
            if (TextUtils.equals(pageStatus, PAGE_STATUS_EMPTY)) {
                Toast.makeText(context, "还没有保存错题，暂时不支持该操作", Toast.LENGTH_SHORT).show();
                return;
            }
            selectType = PRINT;
            btn_handle.setText("打印(0)");
            btn_handle.setBackgroundResource(R.mipmap.misc_id_one);
            btn_handle.setVisibility(View.VISIBLE);
            btn_cancel.setVisibility(View.VISIBLE);
            deleteAll.setVisibility(View.VISIBLE);
            removeTrace.setVisibility(View.VISIBLE);
            // getAppConfig returns null when the configuration cannot be reached, which keeps the
            // similar-question toggle hidden.
            Configuration config = getAppConfig();
            if (config != null && config.errorBookLearnAnalogy && errorSubject.equals("math")) {
                learnAnalogy.setVisibility(View.VISIBLE);
            }
            btn_print.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
            btn_enter.setVisibility(View.GONE);
            selectModel = true;
            if (null != errorAdapter) {
                errorAdapter.updateState(true);
            }
        });
        btn_handle.setOnClickListener(onClickListener);

        btn_cancel.setVisibility(View.GONE);
        btn_handle.setVisibility(View.GONE);

        // Stages other than the three listed leave the title as the layout defines it.
        TextView title = findViewById(R.id.tv_title);
        switch (Discipline.getStage()) {
            case "primary" -> title.setText("小学错题本");
            case "high" -> title.setText("高中错题本");
            case "middle" -> title.setText("初中错题本");
        }
        // First data load; its results reach the list through processErrorContent and showUI.
        getErrorData(ERROR_BOOK);

    }

    /**
     * Clears the shared dirty flag and, if the item being corrected was deleted, returns RESULT_OK
     * with that flag so the caller can react.
     */
    private void goBack() {
        app.util.UserSession.dirty = false;
        if (correctDelete) {
            Intent intent = new Intent();
            intent.putExtra("correctDelete", correctDelete);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * 控件点击监听
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        // A single listener serves every header button; it branches on the view id, and most
        // branches ignore rapid repeat taps.
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_handle) {
                if (AppUtils.isFastClick()) {
                    return;
                }
                // The handle button acts only when something is selected, otherwise it shows a
                // hint for the current mode. Delete asks for confirmation first, while print
                // starts right away.
                if (!selectMap.isEmpty()) {
                    if (DELETE.equals(selectType)) {
                        showConfirmDialog(false);
                    } else if (PRINT.equals(selectType)) {
                        go2Print();
                    }
                } else {
                    if (DELETE.equals(selectType)) {
                        AppUtils.showToast(ErrorBookActivity.this, getResources().getString(R.string.selectToDelete));
                    } else if (PRINT.equals(selectType)) {
                        AppUtils.showToast(ErrorBookActivity.this, getResources().getString(R.string.selectToPrint));
                    }
                }
            } else if (id == R.id.btn_enter) {  //进入拍照纠错
                if (AppUtils.isFastClick()) {
                    return;
                }
                // Marks the session dirty and clears cached map state before opening the camera
                // screen for the current subject.
                app.util.UserSession.subTypeName = "subTypeCorrect";
                Bundle bundle = new Bundle();
                bundle.putString("errorSubject", errorSubject);
                app.util.UserSession.dirty = true;
                MapStateCache.clearRecords();
                ActivityNavigator.startActivity(context, "edu.zenveza.learningmachineandroidapp.activity.CameraActivity", bundle);

            } else if (id == R.id.original_img) { //是否擦除

                // Maps traceStatus to the popup row to highlight; because the constants equal the
                // row indices, each case yields its own value.
                int selectPosition = ALL_TRACE;
                switch (traceStatus) {
                    case TRACE:
                        selectPosition = TRACE;
                        break;
                    case NO_TRACE:
                        selectPosition = NO_TRACE;
                        break;
                    case ALL_TRACE:             //选择全部
                        selectPosition = ALL_TRACE;
                        break;
                }

                initPopWindow(originalImg, selectPosition);

            } else if (id == R.id.log_time) {  //按照时间排序

                // Maps the stored time filter to its popup row: "" gives 0, "day" 1, "week" 2 and
                // "month" 3.
                int selectPosition = 0;
                switch (ADD_TIME) {
                    case "day" -> {
                        selectPosition = 1;
                        ADD_TIME = "day";
                    }
                    case "week" -> {
                        selectPosition = 2;
                        ADD_TIME = "week";
                    }
                    case "month" -> {
                        selectPosition = 3;
                        ADD_TIME = "month";
                    }
                }
                // Flips on every tap of the time header, so a second tap while the popup is open
                // dismisses it instead of building a new one.
                CLickDismiss = !CLickDismiss;
                if (mPopWindowClass != null && !CLickDismiss) {
                    mPopWindowClass.dismiss();
                } else {
                    initPopWindow(logTime, selectPosition);
                }
            } else if (id == R.id.btn_screen) { //标签筛选
                if (AppUtils.isFastClick()) {
                    return;
                }
                dialogShow.show(context, ErrorBookActivity.this, "screen", errorSubject);
            } else if (id == R.id.btn_back) {
                if (AppUtils.isFastClick()) {
                    return;
                }
                goBack();
            } else if (id == R.id.btn_history) {  //历次记录
                if (AppUtils.isFastClick()) {
                    return;
                }
                // Opens the analogy history screen for the current subject and school stage.
                Intent intent = new Intent(ErrorBookActivity.this, AnalogyHistoryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("subject", errorSubject);
                bundle.putString("period", Discipline.getStage());
                intent.putExtras(bundle);
                startActivity(intent);

            }
        }
    };

    /**
     * 处理错题内容
     */
    private void processErrorContent() {
        // Marks the page as loaded as soon as the array has one item, then drops items whose
        // imgpath is the text "null". Decrementing i after a removal keeps the next item from
        // being skipped: with [a, null-b, c], b is removed at i=1, i returns to 0, and the loop
        // then reads c at 1.
        pageStatus = PAGE_STATUS_EMPTY;
        try {
            for (int i = 0; i < errorData.length(); i++) {

                pageStatus = PAGE_STATUS_SUCCESS;
                JSONObject jsonObject = errorData.getJSONObject(i);
                if ("null".equals(jsonObject.getString("imgpath")) || !jsonObject.has("imgpath")) {
                    errorData.remove(i);
                    i--;
                }
            }
            // May run on a network callback thread, so the list is rebuilt on the UI thread.
            runOnUiThread(this::showUI);
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }

    }

    /**
     * 删除选中的错题
     */
    private void deleteErrorData() {
        // Collects the ids of every selected row into the request body {"ids": [...]}. It must run
        // before resetSelectMode, which empties selectMap.
        JSONArray ids = new JSONArray();
        for (String s : selectMap.values()) {
            //判断是否删除目前正在纠错的题目
            if (getIntent().hasExtra("deleteId") && s.equals(getIntent().getStringExtra("deleteId"))) {
                correctDelete = true;
            }
            ids.put(s);
        }
        JSONObject req = new JSONObject();
        try {
            req.put("ids", ids);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
            return;
        }
        // The spinner and its loading image are started only if not already visible, so
        // overlapping requests do not reload the image.
        runOnUiThread(() -> {
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .asBitmap()
                        .override(300, 300)
                        .load(R.drawable.loading_placeholder)
                        .centerCrop()
                        .into(mIvWait);
            }
        });
        // Rows were already removed locally before this call. On success the list is refetched
        // from the server, while on failure only the spinner is hidden and a toast shown.
        V3ApiClient.send(context, "DELETE", "/uni/v3/edu/wrong-books", req, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                Log.e(TAG, "deleteErrorData_onFailure code=" + statusCode + " msg=" + errorMsg);
                runOnUiThread(() -> {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                });
                AppUtils.showToast(ErrorBookActivity.this, "删除失败");
            }

            @Override
            public void onSuccess(Object data) {
                runOnUiThread(() -> {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                });
                AppUtils.showToast(ErrorBookActivity.this, "删除成功");
                // resetSelectMode blanked ADD_TIME during the confirm step, so the subject's saved
                // filter is restored before refetching.
                if (addTimeSelect.containsKey(errorSubject)) {
                    ADD_TIME = addTimeSelect.get(errorSubject);
                }
                getErrorData(ERROR_BOOK);
            }
        });
    }

    //获取引导式学习数据
    private void drawGuideAtlas(String textKey, String imgPath) {
        JSONObject req = new JSONObject();
        try {
            req.put("sessionid", "");
            req.put("textkey", textKey);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        runOnUiThread(() -> {
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .asBitmap()
                        .override(300, 300)
                        .load(R.drawable.loading_placeholder)
                        .centerCrop()
                        .into(mIvWait);
            }
        });
        V3ApiClient.post(context, "/uni/v3/edu/guide/thinking", req, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                Log.e(TAG, "GuideAtlas_onFailure: " + errorMsg);
                runOnUiThread(() -> {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                });
                if (statusCode == -1) {
                    handler.sendMessage(handler.obtainMessage(0, errorMsg));
                } else {
                    AppUtils.showToast(ErrorBookActivity.this, "删除失败");
                }
            }

            @Override
            public void onSuccess(Object data) {
                if (!(data instanceof JSONObject)) return;
                JSONObject response = (JSONObject) data;
                Log.i(TAG, "GuideAtlas_onResponse: " + response);
                runOnUiThread(() -> {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                });
                try {
                    if (response.has("procedures")) {
                        JSONArray procedures = response.getJSONArray("procedures");
                        JSONObject procedure = procedures.getJSONObject(0);
                        if (procedure.has("nodes")) {
                            JSONArray nodes = procedure.getJSONArray("nodes");
                            for (int i = 0; i < nodes.length(); i++) {
                                JSONObject node = nodes.getJSONObject(i);
                                if (node.has("fillVacant")) {
                                    guideFillVacant = true;
                                    JSONObject fillVacant = node.getJSONObject("fillVacant");
                                    String firstData = fillVacant.has("firstData") ? fillVacant.getString("firstData") : "";
                                    String secondData = fillVacant.has("secondData") ? fillVacant.getString("secondData") : "";
                                    String thirdData = fillVacant.has("thirdData") ? fillVacant.getString("thirdData") : "";
                                    node.put("name", firstData + secondData + thirdData);
                                }
                            }
                        }
                        if (guideFillVacant) {
                            Bundle bundle = new Bundle();
                            bundle.putString("produces", procedure.toString());
                            bundle.putString("img", imgPath);
                            ActivityNavigator.startActivity(context, "edu.zenveza.learningmachineandroidapp.activity.GuideStudyActivityNew", bundle);
                        } else {
                            AppUtils.showToast(ErrorBookActivity.this, "此题无引导式学习数据");
                        }
                    } else {
                        AppUtils.showToast(ErrorBookActivity.this, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    Log.e("StudyApp", "exception", e);
                }
            }
        });
    }

    /**
     * 初始化弹窗
     *
     * @param v              弹窗锚点控件
     * @param selectPosition selectPosition
     */
    private void initPopWindow(View v, int selectPosition) {
        // Builds the dropdown shared by the trace and time headers. Its width matches the header
        // it hangs from, falling back to wrap content when the header has not been measured yet
        // (width 0).
        View view = LayoutInflater.from(this).inflate(R.layout.popup_list, null);
        RecyclerView popRecyclerview = view.findViewById(R.id.pop_recycler);
        popRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        int popViewWidth = 0;
        if (v.getId() == R.id.original_img) {
            popViewWidth = originalImg.getWidth();
            showOriPopupWindow(popRecyclerview, selectPosition);
        } else if (v.getId() == R.id.log_time) {
            popViewWidth = logTime.getWidth();
            showTimePopupWindow(popRecyclerview, selectPosition);
        }
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (popViewWidth != 0) {
            width = popViewWidth;
        }
        // The popup is kept in mPopWindowClass so that the row click handlers and the time header
        // can dismiss it later.
        mPopWindowClass = new PopupHelper.Builder(this)
                .setContentView(view)
                .setSize(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setSoftInputMode(3)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .build()
                .showAsDropDown(v, 10, 2);
    }

    /**
     * Toggle used by the time header to alternate between opening and dismissing its popup.
     */
    private boolean CLickDismiss = false;

    /**
     * 显示适配器
     *
     * @param mRecycler      RecyclerView
     * @param selectPosition selectPosition
     */
    private void showOriPopupWindow(RecyclerView mRecycler, int selectPosition) {
        // Row labels are in the order ALL_TRACE, TRACE, NO_TRACE, because the click handler uses
        // the row index directly as traceStatus.
        List<String> oriList = Arrays.asList("全部原图", "已擦除", "未擦除");
        TimeAdapter popAdapter = new TimeAdapter(context, oriList, selectPosition, position -> {
            switch (position) {
                case TRACE:
                    traceStatus = TRACE;
                    break;
                case NO_TRACE:
                    traceStatus = NO_TRACE;
                    break;
                case ALL_TRACE:
                default:
                    traceStatus = ALL_TRACE;
                    break;
            }
            // Trace filtering happens locally in showUI on the current errorData, with no new
            // request.
            showUI();
            if (selectModel) {
                resetSelectMode();
            }
            // The header text becomes the chosen label, taken from the same list the popup showed.
            oriImgText.setText(oriList.get(position));
            mPopWindowClass.dismiss();
        });
        mRecycler.setAdapter(popAdapter);
    }

    /**
     * 显示适配器
     *
     * @param mRecycler      RecyclerView
     * @param selectPosition selectPosition
     */
    private void showTimePopupWindow(RecyclerView mRecycler, int selectPosition) {
        // Row order matches the ADD_TIME values: 0 is "", 1 "day", 2 "week", 3 "month".
        List<String> timeList = Arrays.asList("全部", "今天", "一周内", "一月内");
        TimeAdapter popAdapter = new TimeAdapter(context, timeList, selectPosition, position -> {
            switch (position) {
                case 1:
                    ADD_TIME = "day";
                    break;
                case 2:
                    ADD_TIME = "week";
                    break;
                case 3:
                    ADD_TIME = "month";
                    break;
                case 0:
                    ADD_TIME = "";
                    break;
            }
            // Saves the choice for this subject before fetching, so later refetches and tab
            // returns can restore it.
            addTimeSelect.put(errorSubject, ADD_TIME);
            // The fetch reads ADD_TIME while building its URL, before resetSelectMode below blanks
            // it.
            getErrorData(ERROR_BOOK);
            if (selectModel) {
                resetSelectMode();
            }
            logTimeText.setText(timeList.get(position));
            mPopWindowClass.dismiss();
        });
        mRecycler.setAdapter(popAdapter);
    }

    //提示内容
    private void showConfirmDialog(boolean isCancel) {
        // Confirmation for deleting the selected rows. isCancel is true when it comes from a
        // single row's delete icon; in that case cancelling also clears that one-row selection.
        // From batch mode the selection survives a cancel.
        FullScreenDialog dialog = new FullScreenDialog(this, R.style.Value);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.confirm_delete_dialog);
        ((TextView) dialog.findViewById(R.id.tv_dialog_cancel)).setText("取消");
        ((TextView) dialog.findViewById(R.id.tv_dialog_confirm)).setText("确认删除");
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText("确认删除吗？");
        View.OnClickListener onClick = v -> {
            int id = v.getId();
            dialog.dismiss();
            if (id == R.id.btn_dialog_confirm) {
                if (AppUtils.isFastClick()) {
                    return;
                }
                // Keys are sorted and removed from the highest index down, so earlier removals do
                // not shift the positions of rows still to be removed. For keys {1, 4}, index 4
                // goes first and index 1 still names the same item.
                List<Integer> keys = selectMap.keySet().stream().sorted().collect(Collectors.toList());
                for (int i = keys.size(); i > 0; i--) {
                    errorData.remove(keys.get(i - 1));
                }
                // Sends the delete request while selectMap still holds the ids; resetSelectMode
                // then clears it and leaves select mode.
                deleteErrorData();
                resetSelectMode();
                // If the local removal emptied the list, the empty view appears right away instead
                // of waiting for the refetch.
                if (errorData.length() == 0) {
                    errorBookNull.setVisibility(View.VISIBLE);
                    btn_handle.setVisibility(View.GONE);
                    errorContentListview.setVisibility(View.GONE);
                }
            } else if (id == R.id.btn_dialog_cancel && isCancel) {
                selectMap.clear();
            }
        };
        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(onClick);
        dialog.findViewById(R.id.btn_dialog_confirm).setOnClickListener(onClick);
        dialog.show();
    }

    /**
     * Adapter for the filter dropdowns. It highlights the row at selectPosition and reports taps
     * through the listener.
     */
    public class TimeAdapter extends RecyclerView.Adapter<TimeViewHolder> {
        private Context mContext;
        private List<String> timeList;
        private int selectPosition;
        private final OnTimeItemClickListener mListener;   //列表中条目的监听

        public TimeAdapter(Context context, List<String> timeList, int selectPosition, OnTimeItemClickListener clickListener) {
            mContext = context;
            this.timeList = timeList;
            this.selectPosition = selectPosition;
            mListener = clickListener;

        }

        @Override
        public int getItemCount() {
            return timeList.size();
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(TimeViewHolder holder, @SuppressLint("RecyclerView") int i) {
            holder.mTvClassName.setText(timeList.get(i));

            // The highlight uses both the selected state and a text color taken from the
            // theme-aware resources.
            boolean isSelect = i == selectPosition;
            holder.mTvClassName.setSelected(isSelect);
            holder.mTvClassName.setTextColor(mContext.getResources().getColor(isSelect ? R.color.colorTimeSelected : R.color.colorTimeUnselected, mContext.getTheme()));

            // The listener runs before selectPosition changes; both callers dismiss the popup
            // inside it, so the new highlight is never redrawn here.
            holder.mTvClassName.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.OnTimeItemClick(i);
                }
                selectPosition = i;
            });
        }

        @Override
        public TimeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.time_item, viewGroup, false);
            return new TimeViewHolder(view);
        }
    }

    /**
     * Holds the single label view of a dropdown row.
     */
    public static class TimeViewHolder extends RecyclerView.ViewHolder {
        public final TextView mTvClassName;

        public TimeViewHolder(View itemView) {
            super(itemView);
            mTvClassName = itemView.findViewById(R.id.tv_class_name);
        }

    }

    // RecyclerView条目点击事件的监听
    public interface OnTimeItemClickListener {
        /**
         * Receives the tapped row index of a filter dropdown.
         */
        void OnTimeItemClick(int position);
    }

    //修改选中tab的属性
    private void setSubjectAttribute() {
        // On each tab change, the subject is set from the tab position, select mode is reset, and
        // the subject's time filter is restored. The list then comes from the per-subject cache if
        // present, otherwise from a new fetch.
        subjectTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("TAG", "onTabSelected: " + tab.getText());
                // Subjects come from the tab position, not from the tab's text: position 0 is
                // math, 1 english, 2 chinese, 3 physics and 4 chemistry. A higher position leaves
                // errorSubject unchanged.
                switch (tab.getPosition()) {
                    case 0:
                        errorSubject = "math";
                        break;
                    case 1:
                        errorSubject = "english";
                        break;
                    case 2:
                        errorSubject = "chinese";
                        break;
                    case 3:
                        errorSubject = "physics";
                        break;
                    case 4:
                        errorSubject = "chemistry";
                        break;
                }
                // resetSelectMode blanks ADD_TIME, so it runs before the saved filter for the new
                // subject is restored just below.
                resetSelectMode();
                MapStateCache.clearRecords();
                if (addTimeSelect.containsKey(errorSubject)) {
                    ADD_TIME = addTimeSelect.get(errorSubject);
                }
                logTimeText.setText(getAddTimeString());
                // Cached arrays are reused directly, which means a revisited tab shows what was
                // last fetched for it, minus anything processErrorContent already removed.
                if (universalJson.has(errorSubject)) {
                    try {
                        errorData = universalJson.getJSONArray(errorSubject);
                        processErrorContent();
                    } catch (Exception e) {
                        Log.e("StudyApp", "exception", e);
                    }
                } else {
                    Log.i(TAG, "onTabSelected: getErrorData");
                    getErrorData(ERROR_BOOK);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d("TAG", "onTabUnselected: " + tab.getText());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d("TAG", "onTabReselected: " + tab.getText());
            }
        });
    }

    /**
     * 获取错题本数据
     *
     * @param type 模块名
     */
    private void getErrorData(String type) {
        // Copies mStudentUserId into the shared session and marks the page empty until
        // processErrorContent sees data.
        app.util.UserSession.studentUserId = mStudentUserId;
        pageStatus = PAGE_STATUS_EMPTY;
        // The subject is captured now so that a response arriving after a tab switch is cached
        // under the subject it was requested for.
        String tempSubject = errorSubject;
        runOnUiThread(() -> {
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .asBitmap()
                        .override(300, 300)
                        .load(R.drawable.loading_placeholder)
                        .centerCrop()
                        .into(mIvWait);
                Log.i(TAG, "getErrorData: progressView " + progressView.getVisibility());
            }
        });
        if (ERROR_BOOK.equals(type)) {
            // Asks for page 0 with up to 100 items for the subject and time filter; an empty
            // ADD_TIME is sent as "addTime=" with no value.
            V3ApiClient.get(context, "/uni/v3/edu/wrong-books?page=0&size=100&subject=" + tempSubject + "&addTime=" + ADD_TIME, new V3ApiClient.ApiCallback() {
                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    Log.e(TAG, "getErrorData_v3_onFailure code=" + statusCode + " msg=" + errorMsg);
                    runOnUiThread(() -> {
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.setVisibility(View.GONE);
                        }
                    });
                    // A failed fetch shows the empty view through handler message 1.
                    if (handler != null) handler.sendEmptyMessage(1);
                }

                @Override
                public void onSuccess(Object data) {
                    Log.i(TAG, "getErrorData_v3_onSuccess");
                    runOnUiThread(() -> {
                        if (progressView.getVisibility() == View.VISIBLE) {
                            progressView.setVisibility(View.GONE);
                        }
                    });
                    try {
                        // A response that is not a JSONObject is treated as an empty one, so the
                        // subject is cached with an empty list and the empty view follows.
                        JSONObject resp = (data instanceof JSONObject) ? (JSONObject) data : new JSONObject();
                        JSONArray converted = toListItems(resp.optJSONArray("items"));
                        // The cache is updated even when the student has already switched
                        // subjects, so returning to that tab needs no new request.
                        universalJson.put(tempSubject, converted);
                        // Results for a subject that is no longer selected are only cached and are
                        // not shown.
                        if (!tempSubject.equals(errorSubject)) {
                            return;
                        }
                        errorData = converted;
                        processErrorContent();
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                }
            });
        }

    }

    /**
     * Converts v3 items to the lowercase field names the rest of the screen reads; null entries
     * are skipped. optString puts "" into any missing field, so absent values arrive as empty
     * strings rather than the text "null".
     */
    private static JSONArray toListItems(JSONArray items) throws JSONException {
        JSONArray converted = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject src = items.optJSONObject(i);
                if (src == null) continue;
                JSONObject v2item = new JSONObject();
                v2item.put("id", src.optString("id"));
                v2item.put("imgpath", src.optString("imgPath"));
                // Both path fields are filled from the same imgPath value.
                v2item.put("notraceimgpath", src.optString("imgPath"));
                v2item.put("suitesessionid", src.optString("suiteSessionId"));
                v2item.put("sectionindex", src.optString("sectionIndex"));
                v2item.put("mastery", src.optString("mastery"));
                v2item.put("knowledgemodule", src.optString("knowledgeModule"));
                v2item.put("errorsource", src.optString("errorSource"));
                v2item.put("errorreason", src.optString("errorReason"));
                v2item.put("uri", src.optString("uri"));
                v2item.put("subtypecmd", src.optString("subTypeCmd"));
                // sourceExerciseId is stored as exerciseId; a non-empty value enables the answer
                // button in the picture dialog.
                v2item.put("exerciseId", src.optString("sourceExerciseId"));
                v2item.put(CREATE_TIME, src.optString("createTime"));
                converted.put(v2item);
            }
        }
        return converted;
    }

    /**
     * Runs on the main looper, so the view changes for empty results and label-filter results
     * happen on the UI thread. The activity is held weakly.
     */
    public class MyHandler extends Handler {

        private final WeakReference<ErrorBookActivity> content;

        private MyHandler(ErrorBookActivity activity) {
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ErrorBookActivity activity = content.get();
            // Messages that arrive after the activity has been collected are ignored.
            if (activity == null) return;
            switch (msg.what) {
                case 0:
                    //占位缓冲
                    LoadingDialog loadingDialog = new LoadingDialog(activity);
                    handler.sendEmptyMessage(1);
                    break;
                // Empty state: the empty view is shown and the list and handle button are hidden.
                case 1:
                    //错题本里没有内容
                    errorBookNull.setVisibility(View.VISIBLE);
                    btn_handle.setVisibility(View.GONE);
                    errorContentListview.setVisibility(View.GONE);
                    break;
                //查询错题成功

                case 3:
                    // Result of a label screening sent through sendData. Any "cause" field, or an
                    // empty list after conversion, shows the empty view. Otherwise errorData
                    // becomes the converted items that have an image path.
                    JSONObject result = (JSONObject) msg.obj;
                    if (result == null) break;
                    try {
                        errorData = new JSONArray();
                        if (!result.has("cause")) {
                            if (result.has("result")) {
                                JSONArray dataJSONArray = toListItems(result.getJSONArray(
                                        "result"));
                                for (int i = 0; i < dataJSONArray.length(); i++) {
                                    JSONObject jsonObject = dataJSONArray
                                            .getJSONObject(i);
                                    if (jsonObject.has("imgpath")
                                            && !"null".equals(jsonObject.getString("imgpath"))) {
                                        errorData.put(jsonObject);
                                    }

                                }

                                // Only updates an adapter that already exists; this path does not
                                // create one or apply the trace filter.
                                if (errorData.length() > 0) {
                                    errorBookNull.setVisibility(View.GONE);
                                    errorContentListview.setVisibility(View.VISIBLE);
                                    if (null != errorAdapter) {
                                        errorAdapter.setData(errorSubject, selectModel, errorData);
                                    }
                                } else {
                                    handler.sendEmptyMessage(1);
                                }
                            }
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                    break;
            }
        }
    }

    /**
     * 处理适配器
     */
    public class ErrorAdapter extends RecyclerView.Adapter<ErrorViewHolder> {

        /**
         * Binds errorData rows: picture, entry time, tag text, similar-question marker and
         * selection mark. Taps either toggle selection or open the picture dialog, depending on
         * mIsSelected.
         */
        private final Context mContext;
        private String mSubject;
        private boolean mIsSelected;
        private JSONArray mData;

        public ErrorAdapter(Context context, String subject, boolean selected, JSONArray data) {
            this.mContext = context;
            this.mSubject = subject;
            this.mIsSelected = selected;
            this.mData = data;
        }

        @Override
        public int getItemCount() {
            return mData.length();
        }

        /**
         * Replaces the rows and select flag and rebinds everything; showUI calls it with the
         * trace-filtered array.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setData(String subJect, boolean selected, JSONArray data) {
            this.mSubject = subJect;
            this.mIsSelected = selected;
            this.mData = data;
            notifyDataSetChanged();
        }

        /**
         * Rebinds all rows so that check marks appear or disappear and reflect selectMap.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateState(boolean selected) {
            this.mIsSelected = selected;
            notifyDataSetChanged();
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(ErrorViewHolder holder, @SuppressLint("RecyclerView") int position) {
            try {
                JSONObject item = mData.getJSONObject(position);
                String id = item.getString("id");
                //设置错题本图片
                if (item.has("imgpath") && !"null".equals(item.getString("imgpath"))) {
                    String imgPath = item.getString("imgpath");
                    // Loads the question picture, caching the source data on disk and storing
                    // transformed results as WEBP at quality 80.
                    Glide.with(mContext)
                            .load(imgPath)
                            .apply(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .encodeFormat(Bitmap.CompressFormat.WEBP)
                                    .encodeQuality(80))
                            .listener(new RequestListener<>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Once the picture is ready, it is converted to PNG bytes off
                                    // the UI thread and stored in BitmapCache under the item id.
                                    ThreadPools.getExecutor().execute(() -> {
                                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                        byte[] bytes = BitmapIo.toPngBytes(bitmap);
                                        BitmapCache.putPageBytes(id, bytes, true);
                                    });
                                    // Returning false lets Glide still place the image into the
                                    // row view.
                                    return false;
                                }
                            })
                            .apply(new RequestOptions().transform(new RoundedCorners(10)))
                            .into(holder.errorImg);
                }
                //设置录入时间
                if (item.has(CREATE_TIME) && !"null".equals(item.getString(CREATE_TIME))) {
                    String createtime = item.getString(CREATE_TIME);
                    holder.time.setText(createtime);
                }
                // Example items replace the entry time with a fixed label.
                if (item.has(IS_EXAMPLE) && item.getBoolean(IS_EXAMPLE)) {
                    holder.time.setText("示例");
                }

                //设置错误来源
                String tags = "";
                // Each present tag gets a trailing "/" and the final slash is cut off below; for
                // source "A" and reason "B" the text built is "A/B/", which is shown as "A/B".
                if (item.has("errorsource") && !"null".equals(item.getString("errorsource"))) {
                    String errorSource = item.getString("errorsource") + "/";
                    tags += errorSource;
                }
                if (item.has("errorreason") && !"null".equals(item.getString("errorreason"))) {
                    String errorReason = item.getString("errorreason") + "/";
                    tags += errorReason;
                }
                // The similar-question marker is shown only for math items whose hasSimilarTopic
                // field is the string "true".
                if (item.has("hasSimilarTopic") && TextUtils.equals(item.getString("hasSimilarTopic"), "true") && mSubject.equals("math")) {
                    holder.tvSimilar.setVisibility(View.VISIBLE);
                } else {
                    holder.tvSimilar.setVisibility(View.GONE);
                }

                if (!"".equals(tags)) {
                    holder.explain.setText(tags.substring(0, tags.length() - 1));
                } else {
                    holder.explain.setText("");
                }

                // Outside select mode, the row's delete icon selects just this row and asks for
                // confirmation. In select mode it toggles this row's selection up to the limit,
                // but it does not update the handle count or the select-all toggle.
                holder.del_img.setOnClickListener(v -> {
                    try {
                        if (mIsSelected) {
                            //如果已选中，删除选中状态
                            if (holder.img_select.isSelected()) {
                                holder.img_select.setSelected(false);
                                selectMap.remove(position);
                            } else {
                                //最多选择50题
                                if (selectMap.size() >= SELECT_THRESHOLD) {
                                    // Taps beyond the limit are ignored without any message.
                                    return;
                                }
                                holder.img_select.setSelected(true);
                                selectMap.put(position, item.getString("id"));
                            }
                        } else {
                            selectMap.clear();
                            selectMap.put(position, item.getString("id"));
                            showConfirmDialog(true);
                        }

                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                });
                // In select mode, a tap toggles the row, keeps the select-all toggle and the
                // handle count in step, and refuses to pass the limit. Outside select mode, a tap
                // opens the enlarged picture.
                holder.itemView.setOnClickListener(v -> {
                    if (mIsSelected) {
                        //如果已选中，删除选中状态
                        if (holder.img_select.isSelected()) {
                            holder.img_select.setSelected(false);
                            selectMap.remove(position);
                            // Removing any row means not everything is selected anymore.
                            deleteAll.setSelected(false);
                        } else {
                            //最多选择50题
                            if (selectMap.size() >= SELECT_THRESHOLD) {
                                return;
                            }
                            holder.img_select.setSelected(true);
                            try {
                                selectMap.put(position, item.getString("id"));
                            } catch (JSONException e) {
                                Log.e("StudyApp", "exception", e);
                            }
                            // The select-all toggle turns on only when every shown row is
                            // selected.
                            if (selectMap.size() == mData.length()) {
                                deleteAll.setSelected(true);
                            }
                        }
                        deleteBtnStatus();
                    } else { //在未点击的情况下进行的操作
                        if (item.has("imgpath")) {
                            try {
                                String imgPath = item.getString("imgpath");
                                String exerciseId = "";
                                // An empty exerciseId is passed on unchanged, which makes the
                                // dialog hide its original and answer buttons.
                                if (item.has("exerciseId") && !"".equals(item.getString("exerciseId"))) {
                                    exerciseId = item.getString("exerciseId");
                                }
                                showOriginalDialog(imgPath, exerciseId, item.optString("id"));
                            } catch (JSONException e) {
                                Log.e("StudyApp", "exception", e);
                            }
                        } else {
                            Log.e("ErrorViewHolder: ", "没有图片");
                        }
                    }
                });
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
            // Check marks are drawn from selectMap on every bind, so they survive rebinds
            // triggered by setData and updateState.
            if (mIsSelected) {
                holder.img_select.setVisibility(View.VISIBLE);
                holder.img_select.setSelected(selectMap.containsKey(position));
            } else {
                holder.img_select.setVisibility(View.GONE);
            }
            // Numbering counts down from the top: with 5 rows, position 0 is labelled 5 and the
            // last row 1.
            holder.error_question_serial.setText("第" + (mData.length() - position) + "题");
        }


        @Override
        public ErrorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.error_item, parent, false);
            return new ErrorViewHolder(view);
        }
    }

    /**
     * 原图的点击事件
     *
     * @param picturePath 图片路径
     */
    private void showOriginalDialog(String picturePath, String imgId, String ID) {
        // The dialog is built once and reused; later calls only reload the picture and rebind the
        // buttons. imgId is the exercise id and ID is the wrong-book item id.
        if (null == mOriginalDialog) {
            mOriginalDialog = new FullScreenDialog(this, R.style.Value);
            mOriginalDialog.setContentView(R.layout.original_image_dialog);
            mOriginalDialog.setCanceledOnTouchOutside(true);

        }
        //设置按钮
        Button btn_original = mOriginalDialog.findViewById(R.id.btn_original);
        Button btn_Answer = mOriginalDialog.findViewById(R.id.btn_answer);
        PhotoView mImg = mOriginalDialog.findViewById(R.id.photo_view);
        LinearLayout mLayout = mOriginalDialog.findViewById(R.id.original_layout);
        Glide.with(context).load(picturePath).into(mImg);

        // Size and default button colors are set only when the dialog is about to be shown: 90% of
        // the screen width and 70% of its height.
        if (!isFinishing() && !mOriginalDialog.isShowing()) {
            WindowManager.LayoutParams params = mOriginalDialog.getWindow().getAttributes();
            params.width = (int) (AppUtils.getScreenWidth(context) * 0.9);
            params.height = (int) (AppUtils.getScreenHeight(context) * 0.7);
            mOriginalDialog.getWindow().setAttributes(params);
            //默认示例 解析按钮置灰
            btn_original.setTextColor(ContextCompat.getColor(this, R.color.colorSelected));
            btn_Answer.setTextColor(ContextCompat.getColor(this, R.color.colorUnselected));
            mOriginalDialog.show();
        }
        // Without an exercise id there is no answer to fetch, so both toggle buttons are hidden,
        // keeping their place in the layout.
        if ("".equals(imgId)) {
            btn_original.setVisibility(View.INVISIBLE);
            btn_Answer.setVisibility(View.INVISIBLE);
        } else {
            btn_original.setVisibility(View.VISIBLE);
            btn_Answer.setVisibility(View.VISIBLE);
        }
        mLayout.setOnClickListener(onClick -> mOriginalDialog.dismiss());
        mImg.setOnClickListener(onClick -> mOriginalDialog.dismiss());
        // The original button reloads the question picture and marks itself as the active button.
        btn_original.setOnClickListener(onClick -> {
            btn_original.setTextColor(ContextCompat.getColor(this, R.color.colorSelected));
            btn_Answer.setTextColor(ContextCompat.getColor(this, R.color.colorUnselected));

            mOriginalDialog.getWindow().getAttributes().windowAnimations = R.attr.Beaty;
            Glide.with(context).load(picturePath).into(mImg);
        });
        // Fetches the procedure for this item and exercise. A non-empty answerurl replaces the
        // picture with the answer image and marks the answer button active; anything else shows a
        // retry toast.
        btn_Answer.setOnClickListener(onClick ->
                V3ApiClient.get(ErrorBookActivity.this,
                        "/uni/v3/edu/wrong-books/" + ID + "/" + imgId + "/procedure",
                        new V3ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(Object data) {
                                if (!(data instanceof JSONObject)) return;
                                JSONObject response = (JSONObject) data;
                                runOnUiThread(() -> {
                                    try {
                                        if (response.has("answerurl") && !"".equals(response.optString("answerurl"))) {
                                            btn_Answer.setTextColor(ContextCompat.getColor(ErrorBookActivity.this, R.color.colorSelected));
                                            btn_original.setTextColor(ContextCompat.getColor(ErrorBookActivity.this, R.color.colorUnselected));
                                            String url_Answer = response.getString("answerurl");
                                            Glide.with(context).load(url_Answer).into(mImg);
                                        } else {
                                            Toast.makeText(getApplicationContext(), "获取失败，请稍后再试。", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Log.e("StudyApp", "exception", e);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int statusCode, String errorMsg) {
                                runOnUiThread(() -> Toast.makeText(getApplicationContext(), "获取失败，请稍后再试。", Toast.LENGTH_SHORT).show());
                            }
                        }));
    }

    /**
     * Row views of the wrong-question list; img_select is the selection mark and del_img the
     * per-row delete icon.
     */
    public static class ErrorViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView errorImg; //错题原图
        public TextView error_question_serial, time;  //题目流水号
        public TextView explain;
        public ImageView del_img;
        public ImageView img_select;
        //相似题标识
        private final View tvSimilar;

        public ErrorViewHolder(View view) {
            super(view);
            this.time = view.findViewById(R.id.tv_time);
            this.error_question_serial = view.findViewById(R.id.error_question_serial);
            this.explain = view.findViewById(R.id.tv_explain);
            this.tvSimilar = view.findViewById(R.id.tv_similar);

            this.errorImg = view.findViewById(R.id.error_img);
            this.del_img = view.findViewById(R.id.del_img);
            this.img_select = view.findViewById(R.id.img_select);
        }
    }


    /**
     * 根据选中个数，设置删除和打印按钮的状态及文案(id:R.id.btn_handle)
     */
    private void deleteBtnStatus() {
        // Puts the current selection count into the handle button's label for the active mode;
        // outside select mode nothing changes.
        if (DELETE.equals(selectType)) {
            btn_handle.setText(getResources().getString(R.string.deleteWithCount, selectMap.size()));
        } else if (PRINT.equals(selectType)) {
            btn_handle.setText(getResources().getString(R.string.printWithCount, selectMap.size()));
        }
    }

    /**
     * Header text for ADD_TIME; "" or any value other than the three listed gives the default
     * entry-time label.
     */
    private String getAddTimeString() {
        String time = "录入时间";
        switch (ADD_TIME) {
            case "day":
                time = "今天";
                break;
            case "week":
                time = "一周内";
                break;
            case "month":
                time = "一月内";
                break;
        }

        return time;
    }

    @Override
    public void onDestroy() {
        // Clears the dirty flag, stops event delivery, drops pending handler messages and clears
        // the shared caches.
        super.onDestroy();
        //清除标记
        app.util.UserSession.dirty = false;
        EventBus.getDefault().unregister(this);
        //取消队列中所有的任务
        if (null != handler) {
            // After this, handler is null, and the null checks in fetch callbacks and showUI skip
            // posting.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (null != errorData) {
            errorData = null;
        }
        // Removes page bytes that the adapter and print flow stored in BitmapCache.
        BitmapCache.clearPageBytes();
        MapStateCache.clearRecords();
    }


    /**
     * 重置扩选状态位
     */
    private void resetSelectMode() {
        // Ends select mode and blanks ADD_TIME. Callers that need to keep a time filter restore it
        // from addTimeSelect afterwards.
        selectMap.clear();
        selectModel = false;
        selectType = "";
        ADD_TIME = "";
        // May be called from the print worker thread, so view changes go through runOnUiThread.
        runOnUiThread(() -> {
            btn_handle.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
            deleteAll.setVisibility(View.GONE);
            deleteAll.setSelected(false);
            removeTrace.setVisibility(View.GONE);
            removeTrace.setSelected(false);
            learnAnalogy.setVisibility(View.GONE);
            learnAnalogy.setSelected(false);
            btn_enter.setVisibility(View.VISIBLE);
            btn_print.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.VISIBLE);
            if (null != errorAdapter) {
                errorAdapter.updateState(selectModel);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs goBack once per press; key repeats are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
        }
        return false;
    }

    @Override
    public void sendData(JSONObject jsonArray) {
        // The label dialog may call this off the UI thread, so the result is posted to the handler
        // as message 3.
        handler.sendMessage(handler.obtainMessage(3, jsonArray));
        //说明正在选择状态
        if (selectModel) {
            resetSelectMode();
        }
    }

    /**
     * Runs on an EventBus background thread; getErrorData only touches views through
     * runOnUiThread, so it can be called from here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(ErrorLabelDialog.RefreshEvent refreshEvent) {
        if (refreshEvent.isRefreshed()) {
            getErrorData(ERROR_BOOK);
        }
    }

    @Override
    public void onPause() {
        // Marks the screen as left and reports the visible time. For example, 90,500 ms since
        // onResume is sent as 90, because integer division drops the rest.
        leaved = true;
        try {
            // Track time spent on wrong-book screen
            JSONObject durReq = new JSONObject();
            durReq.put("subject", Discipline.getSubject());
            durReq.put("businessDiversion", "personal");
            durReq.put("wrongbookduration",
                    (System.currentTimeMillis() - startTime) / 1000);
            V3ApiClient.post(this, "/uni/v3/edu/learning-situation/record", durReq, new V3ApiClient.ApiCallback() {
                @Override
                public void onFailure(int statusCode, String errorMsg) { /* best-effort */ }
                @Override
                public void onSuccess(Object data) {}
            });
        } catch (JSONException e) {
            Log.w("StudyApp", "swallowed JSONException", e);
        }
        super.onPause();

    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Returning from another screen leaves any select mode that was still open.
        resetSelectMode();
    }

    @Override
    public void onResume() {
        // Starts the timer that onPause reports.
        startTime = System.currentTimeMillis();
        super.onResume();
        leaved = false;
    }

    private boolean guideFillVacant;//判断是否为填空题

    /**
     * Print flow. The work runs on its own thread because it blocks on printLatch until the
     * optional erase and analogy requests finish; it then merges their results and opens the
     * download screen.
     */
    private void go2Print() {
        ThreadPools.newSingleThreadExecutor().execute(() -> {
            if (removeTrace.isSelected() || learnAnalogy.isSelected()) {
                runOnUiThread(() -> progressView.setVisibility(View.VISIBLE));
            }

            // One latch count per ticked option. With neither ticked the count is 0, and await
            // returns at once.
            int callNum = 0;
            if (learnAnalogy.isSelected()) {
                callNum++;
            }
            if (removeTrace.isSelected()) {
                callNum++;
            }
            printLatch = new CountDownLatch(callNum);

            //获取选中的题目
            JSONArray errorBookArray = getSelectedErrorItemJson();
            // Selected items share objects with errorData, so fields added by an earlier print run
            // are removed before new results are merged.
            for (int i = 0; i < errorBookArray.length(); i++) {
                try {
                    if (errorBookArray.getJSONObject(i).has("exercises")) {
                        errorBookArray.getJSONObject(i).remove("exercises");
                    }
                    if (errorBookArray.getJSONObject(i).has("newImgPath")) {
                        errorBookArray.getJSONObject(i).remove("newImgPath");
                    }
                } catch (JSONException e) {
                    Log.e("StudyApp", "exception", e);
                }
            }
            // Clears results from the previous run so that an option left unticked this time
            // merges nothing.
            noTraceResultUrls = null;
            learnAnalogyResult = null;
            if (learnAnalogy.isSelected()) {
                getLearnAnalogy(errorBookArray);
            }
            if (removeTrace.isSelected()) {
                getNoTraceItem(errorBookArray);
            }

            try {
                // Waits for every request path started above to count down once.
                printLatch.await();
                Log.e("go2Print: ", "网络请求完成，合并数据并跳转");
                runOnUiThread(() -> progressView.setVisibility(View.GONE));
                //分别获取每个题目的url，以及对应的题目id
                if (null != noTraceResultUrls) {
                    //把美化好的图片保存到缓存中
                    for (int i = 0; i < noTraceResultUrls.length(); i++) {
                        // Erased URLs come back in the same order as the request's image URLs,
                        // which were built from errorBookArray. Index i therefore belongs to item
                        // i.
                        String newImgPath = noTraceResultUrls.getString(i);

                        String errorbookid = errorBookArray.getJSONObject(i).getString("id");
                        //把擦除后的图片下载并保存到本地
                        byte[] bytes = BitmapIo.downloadBytes(newImgPath);
                        // The erased picture is downloaded on this worker thread, stored in
                        // BitmapCache under the item id, and its URL is recorded on the item as
                        // newImgPath.
                        BitmapCache.putPageBytes(errorbookid, bytes, false);
                        errorBookArray.getJSONObject(i).put("newImgPath", newImgPath);
                    }
                }

                //相似题替换
                if (null != learnAnalogyResult) {
                    // Attaches each analogy group's exercises, now carrying "image" fields, to the
                    // selected item with the same id.
                    for (int index = 0; index < learnAnalogyResult.length(); index++) {
                        JSONObject tempJson = learnAnalogyResult.getJSONObject(index);
                        String key = tempJson.getString("id");
                        JSONArray value = tempJson.getJSONArray("exercises");
                        for (int j = 0; j < errorBookArray.length(); j++) {
                            JSONObject object = errorBookArray.getJSONObject(j);
                            if (TextUtils.equals(key, object.getString("id")) && learnAnalogy.isSelected()) {
                                object.put("exercises", value);
                            }
                        }
                    }
                }

                // Hands the merged items to the download screen, then leaves select mode.
                jump2ErrorDownload(errorBookArray);
                resetSelectMode();
            } catch (Exception e) {
                Log.e("StudyApp", "exception", e);
            }

        });
    }

    /**
     * Passes the items as a sticky JsonArrayHolder event, so the download screen can fetch them
     * after it starts; the intent carries only the subject.
     */
    private void jump2ErrorDownload(JSONArray errorBookArray) {
        if (leaved) {
            return;
        }
        Intent intent = new Intent(context, ErrorDownloadActivity.class);
        EventBus.getDefault().postSticky(new JsonArrayHolder(errorBookArray));
        intent.putExtra("errorSubject", errorSubject);
        this.startActivity(intent);
    }

    /**
     * 获取选中的元素
     */
    private List<String> getSelectErrorBookArray() {
        // Returns the selected ids ordered by their row positions.
        List<String> selectArr = new ArrayList<>();
        List<Integer> keyList = new ArrayList<>(selectMap.keySet());
        keyList.sort(Comparator.comparingInt(c -> c));
        for (Integer key : keyList) {
            selectArr.add(selectMap.get(key));
        }
        return selectArr;
    }

    /**
     * 获取选中的元素整体json
     */
    private JSONArray getSelectedErrorItemJson() {
        // Walks errorData and keeps the items whose id was selected, so the result follows
        // errorData order rather than selection order.
        List<String> selectErrorBookArray = getSelectErrorBookArray();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < errorData.length(); i++) {
                JSONObject itemJson = errorData.getJSONObject(i);
                String contain = itemJson.getString("id");
                if (selectErrorBookArray.contains(contain)) {
                    array.put(itemJson);
                }
            }
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        return array;
    }

    //获取擦除手写习题
    public void getNoTraceItem(JSONArray array) {
        // Sends the image path of every selected item to the erase endpoint with the school stage
        // and subject. Success stores resulturls for go2Print, and success or failure counts
        // printLatch down once.
        try {
            JSONArray urls = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String url = jsonObject.getString("imgpath");
                urls.put(url);
            }
            JSONObject req = new JSONObject();
            req.put("schoolstage", Discipline.getStageIndex());
            req.put("subject", errorSubject);
            req.put("urls", urls);
            runOnUiThread(() -> Toast.makeText(context, "正在擦除手写痕迹，请稍候", Toast.LENGTH_LONG).show());
            V3ApiClient.post(context, "/uni/v3/edu/wrong-books/erase-handwrite", req, new V3ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object data) {
                    // A reply that is not a JSONObject still counts down, so the print worker is
                    // not left waiting on it.
                    if (!(data instanceof JSONObject)) {
                        printLatch.countDown();
                        return;
                    }
                    JSONObject response = (JSONObject) data;
                    Log.e("TAG", "getNoTraceItem_onResponse: " + response);
                    try {
                        if (response.has("resulturls")) {
                            noTraceResultUrls = response.getJSONArray("resulturls");
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                    }
                    printLatch.countDown();
                }
                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    Log.e("TAG", "onFailure: " + errorMsg);
                    printLatch.countDown();
                }
            });
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }

    }

    //获取相似习题错题信息数据
    public void getLearnAnalogy(JSONArray array) {
        // Sends one entry per selected item (id, textkey, knowledge module, topic type) to the
        // analogy endpoint. Its latch count is released either on failure, or after every
        // thumbnail request has returned.
        mLearnAnalogyIndex = 0;
        try {
            JSONArray wrongBookList = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject arrayJSONObject = array.getJSONObject(i);
                String knowledgeModule = "";
                String topicType = "";
                if (arrayJSONObject.has("knowledgemodule")) {
                    knowledgeModule = arrayJSONObject.getString("knowledgemodule");
                }
                if (arrayJSONObject.has("topictype")) {
                    topicType = arrayJSONObject.getString("topictype");
                }
                JSONObject tempJson = new JSONObject();
                if (arrayJSONObject.has("id")) {
                    tempJson.put("id", arrayJSONObject.getString("id"));
                }
                if (arrayJSONObject.has("textkey")) {
                    tempJson.put("textkey", arrayJSONObject.getString("textkey"));
                }
                // Missing knowledge module or topic type is sent as an empty string, while missing
                // id or textkey is left out.
                tempJson.put("knowledgemodule", knowledgeModule).put("topictype", topicType);
                wrongBookList.put(tempJson);
            }
            Log.i(TAG, "getLearnAnalogy: bookList[" + wrongBookList + "]");

            JSONObject req = new JSONObject();
            req.put("subject", errorSubject);
            req.put("period", Discipline.getStage());
            // The request asks for no images; thumbnails for the returned exercises are requested
            // separately by getExerciseThumbData.
            req.put("isNeedImage", false);
            req.put("wrongbooklist", wrongBookList);
            Log.i(TAG, "getLearnAnalogy: input[" + req + "]");
            V3ApiClient.post(context, "/uni/v3/edu/wrong-books/analogy", req, new V3ApiClient.ApiCallback() {
                @Override
                public void onSuccess(Object data) {
                    if (!(data instanceof JSONObject)) {
                        printLatch.countDown();
                        return;
                    }
                    JSONObject result = (JSONObject) data;
                    Log.e(TAG, "getLearnAnalogy_onResponse: " + result);
                    try {
                        if (result.has("data")) {
                            learnAnalogyResult = result.getJSONArray("data");
                            if (learnAnalogyResult.length() > 0) {
                                for (int i = 0; i < learnAnalogyResult.length(); i++) {
                                    // Pauses 7 seconds before groups 10, 20 and so on, except when
                                    // that group is the last one. With 25 groups, the pauses come
                                    // before groups 10 and 20; with 11 groups, group 10 is last
                                    // and no pause happens.
                                    if (i > 0 && i % 10 == 0 && i != learnAnalogyResult.length() - 1) {
                                        try {
                                            Thread.sleep(7000);
                                        } catch (InterruptedException e) {
                                            Log.e("StudyApp", "exception", e);
                                        }
                                    }
                                    JSONObject individualJson = learnAnalogyResult.getJSONObject(i);
                                    if (individualJson != null) {
                                        JSONArray exercisesArray = individualJson.getJSONArray("exercises");
                                        JSONArray urls = new JSONArray();
                                        for (int j = 0; j < exercisesArray.length(); j++) {
                                            JSONObject object = exercisesArray.getJSONObject(j);
                                            String url = object.getString("html");
                                            urls.put(url);
                                        }
                                        // One thumbnail request is sent per group; its response
                                        // handler counts completions against the number of groups.
                                        getExerciseThumbData(urls);
                                    }
                                }
                            } else {
                                // An empty data array means no thumbnail requests will follow, so
                                // the count is released here.
                                printLatch.countDown();
                            }
                        } else {
                            if (result.has("cause")) {
                                printLatch.countDown();
                                runOnUiThread(() -> Toast.makeText(ErrorBookActivity.this, result.optString("cause"), Toast.LENGTH_LONG).show());
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("StudyApp", "exception", e);
                        printLatch.countDown();
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    Log.e(TAG, "getLearnAnalogy_onFailure: " + errorMsg);
                    printLatch.countDown();
                }
            });
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
            printLatch.countDown();
        }
    }

    //获取相似习题缩略图数据
    private void getExerciseThumbData(JSONArray urls) {
        JSONObject req = new JSONObject();
        try {
            req.put("urls", urls);
            // The render width is two thirds of the A4 page width in points, 595 / 1.5, about
            // 396.7.
            req.put("imgWidth", PageSize.A4.getWidth() / 1.5);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }
        runOnUiThread(() -> {
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .asBitmap()
                        .override(300, 300)
                        .load(R.drawable.loading_placeholder)
                        .centerCrop()
                        .into(mIvWait);
            }
        });
        // The response should be an array of {url, imgUrl} pairs. Each imgUrl is written as
        // "image" onto every exercise in learnAnalogyResult whose html equals that url.
        V3ApiClient.post(this, "/uni/v3/edu/html2png-url", req, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                if (!(data instanceof JSONArray)) return;
                JSONArray exercisesArray = (JSONArray) data;
                Log.e(TAG, "getExerciseThumbData_onResponse: " + exercisesArray);
                // Counted for each returning request; when the count equals the number of groups,
                // the last reply releases printLatch. With 3 groups, the third reply counts it
                // down.
                mLearnAnalogyIndex++;
                try {
                    if (exercisesArray.length() > 0 && null != learnAnalogyResult) {
                        for (int index = 0; index < exercisesArray.length(); index++) {
                            JSONObject object = exercisesArray.getJSONObject(index);
                            String html = object.getString("url");
                            String img = object.getString("imgUrl");
                            for (int i = 0; i < learnAnalogyResult.length(); i++) {
                                JSONObject resultValue = learnAnalogyResult.getJSONObject(i);
                                JSONArray exercisesValue = resultValue.getJSONArray("exercises");
                                for (int j = 0; j < exercisesValue.length(); j++) {
                                    JSONObject valueJson = exercisesValue.getJSONObject(j);
                                    if (TextUtils.equals(html, valueJson.getString("html"))) {
                                        valueJson.put("image", img);
                                    }
                                }
                            }
                        }
                    }
                    Log.d("devlog", "onResponse: " + mLearnAnalogyIndex);

                    if (null != learnAnalogyResult && mLearnAnalogyIndex == learnAnalogyResult.length()) {
                        printLatch.countDown();
                    }
                } catch (JSONException e) {
                    Log.e("StudyApp", "exception", e);
                    if (null != learnAnalogyResult && mLearnAnalogyIndex == learnAnalogyResult.length()) {
                        printLatch.countDown();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                Log.e(TAG, "getExerciseThumbData_onFailure: " + errorMsg);
                mLearnAnalogyIndex++;
                if (null != learnAnalogyResult && mLearnAnalogyIndex == learnAnalogyResult.length()) {
                    printLatch.countDown();
                }
                runOnUiThread(() -> {
                    if (progressView.getVisibility() == View.VISIBLE) {
                        progressView.setVisibility(View.GONE);
                    }
                    Toast.makeText(ErrorBookActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Calls the application class's static getConfiguration through reflection; any failure along
     * the way yields null.
     */
    private Configuration getAppConfig() {
        try {
            Class<?> app = Class.forName("edu.zenveza.learningmachineandroidapp.App");
            return (Configuration) app.getMethod("getConfiguration").invoke(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String mStudentUserId = "";

    private void setStudentUserId(String userId) {
        this.mStudentUserId = userId;
    }

    /**
     * Applies the trace filter to errorData and shows the result, building the adapter on first
     * use. An empty result, or no data at all, shows the empty view through handler message 1.
     */
    private void showUI() {
        if (errorData != null && errorData.length() > 0) {
            JSONArray processedErrorData = new JSONArray();
            try {
                for (int i = 0; i < errorData.length(); i++) {
                    JSONObject item = errorData.getJSONObject(i);
                    // TRACE keeps items with a non-empty imgpath, and NO_TRACE those with a
                    // non-empty notraceimgpath. ALL_TRACE keeps every item.
                    if (traceStatus == TRACE) {
                        String imgpath = "imgpath";
                        if (item.has(imgpath) && !"".equals(item.getString(imgpath))) {
                            processedErrorData.put(item);
                        }
                    } else if (traceStatus == NO_TRACE) {
                        String noTraceImgPath = "notraceimgpath";
                        if (item.has(noTraceImgPath) && !"".equals(item.getString(noTraceImgPath))) {
                            processedErrorData.put(item);
                        }
                    } else if (traceStatus == ALL_TRACE) {
                        processedErrorData.put(item);
                    }
                }
                if (processedErrorData.length() == 0) {
                    if (null != handler) {
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    // A non-empty result also puts the normal action buttons back and hides the
                    // select-mode buttons.
                    btn_handle.setVisibility(View.GONE);
                    btn_cancel.setVisibility(View.GONE);
                    btn_enter.setVisibility(View.VISIBLE);
                    btn_print.setVisibility(View.VISIBLE);
                    btn_delete.setVisibility(View.VISIBLE);
                    errorBookNull.setVisibility(View.GONE);
                    errorContentListview.setVisibility(View.VISIBLE);
                    if (null == errorAdapter) {
                        errorAdapter = new ErrorAdapter(context, errorSubject, selectModel, processedErrorData);
                        errorContentListview.setAdapter(errorAdapter);
                    } else {
                        errorAdapter.setData(errorSubject, selectModel, processedErrorData);
                    }
                }
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }

        } else {
            if (null != handler) {
                handler.sendEmptyMessage(1);
            }
        }
    }
}
