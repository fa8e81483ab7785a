/*
 * Shows a daily or weekly study report for one subject and one user, and exports it as a PDF that
 * can be shared through WeChat or as a QR code. getData starts four independent GET requests
 * through V3ApiClient. Each parsed result is stored in a field and announced to MyHandler, which
 * runs on the main looper and pushes the result into StudyProgressView or WeakNessView. Raw JSON
 * replies are kept in lruCache under a key built from the query name, time scope, start date and
 * user id. Changing the scope, the picked date, the subject tab or, for teachers, the class and
 * student chosen in another activity changes the requests and calls getData again.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.Configuration;
import com.ralvirix.common.bean.StudentAnalysis;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfDocumentInfo;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.properties.TextAlignment;
import com.loper7.date_time_picker.DateTimePicker;

import app.cache.FullScreenDialog;
import app.util.AppUtils;
import app.util.DateDiffUtils;
import app.util.FileUtils;
import app.executor.ThreadPools;
import app.executor.ThreadChecks;
import app.feedback.FloatMenu;
import app.net.v3.V3ApiClient;
import app.activity.callback.StudyCaseCallback;
import app.prefs.UserSession;
import app.study.view.StudyProgressView;
import app.study.view.WeakNessView;
import app.ui.loading.LoadingDialog;
import app.update.ActivityNavigator;
import app.update.AppStringRes;
import app.update.ColorResources;
import app.update.TextbookManager;
import app.update.ViewIds;
import app.update.data.ClassInfo;
import app.update.data.LearningData;
import app.update.data.LearningSiteStatistics;
import app.update.data.LearningTime;
import app.update.data.UserInfo;
import app.wechat.share.WxShare;

import edu.zenveza.learningmachineandroidapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Description: 学情报告界面
 */
public class StudyCaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Values of timeScope. They are sent unchanged as the searchReportType query parameter and
     * passed to the report views, so any new value must also be understood by the server and the
     * views.
     */
    public static final String DAY_SIGN = "day";
    public static final String WEEK_SIGN = "week";
    /**
     * Message codes posted to MyHandler. Each query sends its success code when parsing produced
     * usable data and its matching error code otherwise; codes 0 and 1 are handled as well.
     */
    private static final int LEARNING_TIME_MSG = 5;
    private static final int LEARNING_DATA_MSG = 6;
    private static final int TEST_STATISTICS_MSG = 7;
    private static final int LEARNING_STUDENT_ANALYSIS_MSG = 8;
    private static final int LEARNING_STUDENT_ANALYSIS_ERROR_MSG = 9;
    private static final int TEST_STATISTICS_ERROR_MSG = 10;
    private static final int LEARNING_DATA_ERROR_MSG = 11;
    private static final int LEARNING_TIME_ERROR_MSG = 12;
    private static final String TAG = "StudyCaseActivity";
    public TextView study_case_title;
    /**
     * Set only by roleSwitch. When true, a student chosen through the activity result can become
     * the report user in getReportUserId.
     */
    public boolean isTeacher = false;
    private ImageView goBack;
    private WeakNessView weakNessView;
    private NestedScrollView nestedScrollView;

    private StudyProgressView learningProfileView;
    private TextView selectTime;
    private ImageView share;
    private Dialog dialog;
    private DateTimePicker timePicker;
    private RelativeLayout timerSelect;
    private TextView daily;
    private TextView weekly;
    /**
     * Current report scope, either DAY_SIGN or WEEK_SIGN. It is part of every cache key and query,
     * picks the report title and PDF name, and decides whether a picked date is widened to its
     * week by getWeek.
     */
    private String timeScope = DAY_SIGN;
    /**
     * Start date sent as searchStartTime and used in cache keys, formatted by AppUtils.formatDate.
     * In week mode it is the first day of the range returned by getWeek.
     */
    private String immediatelyTime = "";
    /**
     * Millisecond timestamp the date label was built from. switchoverTime resets it to now
     * whenever the scope changes.
     */
    private long dayTime;
    /**
     * Last date chosen in the picker, which in week mode is the week start. Only
     * applyTimeSelection sets it, and the picker's cancel listener reads it to reload. It stays 0
     * until the picker first reports a change.
     */
    private long currentTime;
    private LearningTime learningTime = null;
    private LearningData learningData = null;
    private LearningSiteStatistics learningSiteStatistics;
    private StudentAnalysis studentAnalysis;
    private TabLayout mTabSubject;
    /**
     * Filled from the launching intent. When the intent has extras but no classId, Bundle.getInt
     * returns 0, not -1.
     */
    private int mSelectedClassId = -1;
    private String mSelectedClassName;
    /**
     * Student id from the launching intent. getReportUserId checks it before any other id, so
     * while it is set, a student picked later through the activity result does not change the
     * report user.
     */
    private String mSelectedUserId;
    private String mSelectedUserName;
    /**
     * Student id and name picked through the activity result. The name also feeds the PDF file
     * name and the cover page.
     */
    private String studentUserId;
    private String studentUserName;
    private LinearLayout rl_banji;
    private TextView tv_class_student;
    private String className;

    /**
     * Main-thread handler that turns message codes into view updates. It holds the activity weakly
     * and drops messages once the activity is gone or destroyed, so network callbacks that outlive
     * the screen do not reach its views.
     */
    public static class MyHandler extends Handler {

        private final WeakReference<StudyCaseActivity> content;

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            StudyCaseActivity studyCaseActivity = content.get();
            if (studyCaseActivity == null || studyCaseActivity.isDestroyed()) {
                return;
            }

            // Success cases read their data from activity fields that the senders write just
            // before sending. A message therefore shows the latest parsed value at handling time,
            // not a snapshot taken when it was sent.
            switch (msg.what) {
                case 0:
                    // Code 0 builds a LoadingDialog. Code 1 shows msg.obj as a toast; obj must be
                    // a String or the cast throws.
                    new LoadingDialog(studyCaseActivity);
                    break;
                case 1:
                    Toast.makeText(studyCaseActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case LEARNING_TIME_MSG:
                    if (studyCaseActivity.learningTime != null) {
                        // Both values are divided by 1000 before display, so a totalTime of 90000
                        // is shown as 90.
                        studyCaseActivity.learningProfileView.showTimes(studyCaseActivity.learningTime.totalTime / 1000, studyCaseActivity.learningTime.firstTime / 1000);
                    }
                    break;
                case LEARNING_DATA_MSG:
                    if (studyCaseActivity.learningData != null) {
                        studyCaseActivity.learningProfileView.showDailyComparison(studyCaseActivity.learningData, studyCaseActivity.timeScope);
                    }
                    break;
                case TEST_STATISTICS_MSG:
                    if (studyCaseActivity.learningSiteStatistics != null) {
                        studyCaseActivity.learningProfileView.showSummary(studyCaseActivity.learningSiteStatistics, studyCaseActivity.timeScope);
                    }
                    break;
                // The weak-node view is created lazily on first use. The senders in this class
                // post this code only when kgNodes is non-null and non-empty.
                case LEARNING_STUDENT_ANALYSIS_MSG:
                    if(studyCaseActivity.weakNessView == null){
                        studyCaseActivity.weakNessView = new WeakNessView(studyCaseActivity);
                    }
                    studyCaseActivity.weakNessView.showWeakNodes(studyCaseActivity.studentAnalysis.kgNodes, studyCaseActivity.timeScope);
                    break;
                // An empty or failed analysis shows a fixed no-record message in the weak-node
                // view instead of the old nodes.
                case LEARNING_STUDENT_ANALYSIS_ERROR_MSG:
                    if(studyCaseActivity.weakNessView == null){
                        studyCaseActivity.weakNessView = new WeakNessView(studyCaseActivity);
                    }
                    studyCaseActivity.weakNessView.showMessage("暂无学习记录，请稍后重试");
                    break;
                // Time errors hide the time figures and show a toast. Data errors reset the values
                // and show a toast. Statistics errors reset the values without a toast.
                case LEARNING_TIME_ERROR_MSG:
                    if (studyCaseActivity.learningProfileView != null) {
                        studyCaseActivity.learningProfileView.hideTimes();
                        Toast.makeText(studyCaseActivity, "学习数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case LEARNING_DATA_ERROR_MSG:
                    if (studyCaseActivity.learningProfileView != null) {
                        studyCaseActivity.learningProfileView.resetValues();
                        Toast.makeText(studyCaseActivity, "学习数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();

                    }
                    break;
                case TEST_STATISTICS_ERROR_MSG:
                    if (studyCaseActivity.learningProfileView != null) {
                        studyCaseActivity.learningProfileView.resetValues();
                    }
                    break;
            }
        }

        private MyHandler(final StudyCaseActivity content) {
            // Bound to the main looper, so handleMessage runs on the UI thread even when
            // sendEmptyMessage is called from a network callback thread.
            super(content.getMainLooper());
            this.content = new WeakReference<>(content);
        }
    }

    private MyHandler handler;

    /**
     * Raw JSON replies keyed by query name, scope, start date and user id. It has no size limit or
     * eviction. Entries leave only through clear() on a tab change, in onStop after the
     * knowledge-graph flag was set, and in onDestroy. The subject is not part of the key, which is
     * why a tab change clears it.
     */
    private ArrayMap<String, JSONObject> lruCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout g is shown at once while layout f is inflated off the main thread. The inflate
        // callback then replaces the content view, so initView must run only after that swap, or
        // findViewById would search the first layout.
        setContentView(R.layout.g);
        handler = new MyHandler(this);
        lruCache = new ArrayMap<>(16);
        // Base context used for UserSession lookups and passed to every GET request.
        mContext = getBaseContext();
        // Must run during onCreate, because activity result launchers can only be registered
        // before the activity is started.
        registerForActivityResult();
        new AsyncLayoutInflater(this)
                .inflate(R.layout.f, null, (view, resId, parent) -> {
                    // The inflate callback can arrive after the user has left. Returning here
                    // keeps initView and the data load away from a finishing or destroyed
                    // activity.
                    if (isFinishing() || isDestroyed() || view == null) {
                        return;
                    }
                    setContentView(view);
                    AppUtils.setStatusBar(getWindow());
                    initView();
                    // Posted to the decor view so the float menu, WeChat registration and the
                    // first data load start only after the new content view has been attached.
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            new FloatMenu(StudyCaseActivity.this).show();
                            WxShare.registerApp(StudyCaseActivity.this);
                            getData();
                        }
                    });
                });
    }

    private void registerForActivityResult() {
        // The result must carry both a ClassInfo and a UserInfo, or it is ignored. A non-empty
        // studentId is used as the report user; otherwise userId is used. In either case the
        // header text is updated and the report reloads.
        intentActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (result.getResultCode() == RESULT_OK && data != null) {
                        ClassInfo classInfo = (ClassInfo) data.getSerializableExtra("classInfo");
                        UserInfo userInfo = (UserInfo) data.getSerializableExtra("userInfo");
                        if (classInfo != null && userInfo != null) {
                            if (TextUtils.isEmpty(userInfo.studentId)) {
                                // 如果学生ID为空，使用用户ID
                                studentUserId = userInfo.userId;
                                studentUserName = userInfo.userName;
                                className = classInfo.className;
                            } else {
                                // 如果学生ID不为空，使用学生ID
                                studentUserId = userInfo.studentId;
                                studentUserName = userInfo.userName;
                                className = classInfo.className;
                            }

                            tv_class_student.setText(classInfo.className + " " + userInfo.userName);
                            // The reload builds new cache keys through getReportUserId, so cached
                            // replies are reused only for a student who was already loaded for the
                            // same scope and date.
                            getData();
                        }
                    }
                }
        );
    }

    /**
     * Finds the views, wires the click handlers, sets the date label to today, applies the role,
     * reads the launch extras and builds the subject tabs. It runs once, after the asynchronous
     * layout swap.
     */
    private void initView() {
        timerSelect = findViewById(R.id.H1);
        rl_banji = findViewById(R.id.c1);
        selectTime = findViewById(R.id.l1);
        tv_class_student = findViewById(R.id.I1);
        study_case_title = findViewById(R.id.v1);
        nestedScrollView = findViewById(R.id.N0);
        llAnswerQuestionsNum = this.findViewById(R.id.u0);
        llWatchVideosNum = this.findViewById(R.id.v0);
        weekly = findViewById(R.id.V1);
        daily = findViewById(R.id.S);
        llWatchVideosNum.setOnClickListener(this);
        llAnswerQuestionsNum.setOnClickListener(this);
        timerSelect.setOnClickListener(this);
        daily.setOnClickListener(this);
        weekly.setOnClickListener(this);
        share = findViewById(R.id.m1);
        goBack = findViewById(R.id.j0);
        goBack.setOnClickListener(this);
        share.setOnClickListener(this);
        rl_banji.setOnClickListener(this);

        // Today's timestamp seeds both the query start date and the visible label, matching the
        // initial DAY_SIGN scope.
        this.dayTime = System.currentTimeMillis();
        this.immediatelyTime = AppUtils.formatDate(this.dayTime);
        selectTime.setText(AppUtils.formatDisplayDate(this.dayTime));
        mIvProgress = findViewById(R.id.E);
        //身份切换
        roleSwitch();
        // Created after roleSwitch with the current scope. MyHandler writes the time, data and
        // statistics results into it.
        this.learningProfileView = new StudyProgressView(this,this.timeScope);

        // Initialize class and student info from intent
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            this.mSelectedClassId = extras.getInt("classId");
            this.mSelectedUserId = extras.getString("studentId");
            this.mSelectedClassName = extras.getString("className");
            this.mSelectedUserName = extras.getString("studentName");
            this.studentUserName = mSelectedUserName;
            this.className = mSelectedClassName;

            // The header text is set only when both the class and the student names arrived;
            // otherwise the layout's default text stays.
            if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(mSelectedUserName)) {
                tv_class_student.setText(mSelectedClassName + " " + mSelectedUserName);
            }
        }

        // Setup subject tabs
        mTabSubject = findViewById(R.id.C1);
        // The starting subject comes from Discipline, and the tab whose subject equals it is
        // selected while the tabs are built.
        mSelectedSubject = Discipline.getSubject();
        if (mTabSubject != null) {
            TextbookManager.getSubjects().forEach(s -> {
                TabLayout.Tab tab = mTabSubject.newTab().setText(Discipline.subjectName(s));
                mTabSubject.addTab(tab);
                if (Discipline.getSubject().equals(s)) {
                    Log.i(TAG, "initView: selectTab " + Discipline.getSubject());
                    mTabSubject.selectTab(tab);
                }
            });
            // The listener is attached after the loop, so the initial selectTab does not clear the
            // cache or call getData before the first load starts.
            setSubjectAttribute();
        }
        study_case_title.setText(Discipline.subjectName(mSelectedSubject) + "学习日报");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.j0) {
            this.finish();
        } else if (v.getId() == R.id.S) {
            switchoverTime(DAY_SIGN);
        } else if (v.getId() == R.id.V1) {
            switchoverTime(WEEK_SIGN);
        } else if (v.getId() == R.id.H1) {
            timeDialogShow();
        } else if (v.getId() == R.id.m1) {
            showShareDialog();
        } else if (v.getId() == R.id.u0) {
            String userId = getReportUserId();
            Bundle bundle = new Bundle();
            bundle.putString("userId", userId);
            bundle.putString("searchReportType", timeScope);
            bundle.putString("searchStartTime", immediatelyTime);
            ActivityNavigator.start(this, "edu.zenveza.learningmachineandroidapp.activity.AnswerQuestionsActivity", bundle);
        }
    }

    /**
     * Report user precedence: first the student id from the launch intent, then a student chosen
     * by a teacher through the activity result, then the signed-in user. Every cache key and the
     * answer-questions screen use this id.
     */
    private String getReportUserId() {
        if (!TextUtils.isEmpty(mSelectedUserId)) {
            return mSelectedUserId;
        }
        if (isTeacher && !TextUtils.isEmpty(studentUserId)) {
            return studentUserId;
        }
        return UserSession.currentUserId(mContext);
    }

    /**
     * Switching scope always restarts from today. For DAY_SIGN the start date is today; for
     * WEEK_SIGN it is the first day of today's week from getWeek. Any date picked earlier is
     * discarded, and the data is reloaded.
     */
    private void switchoverTime(String currentTimeScope) {
        this.dayTime = System.currentTimeMillis();
        // 更改汇报分类
        this.timeScope = currentTimeScope;
        if (DAY_SIGN.equals(timeScope)) {
            immediatelyTime = AppUtils.formatDate(dayTime);
            selectTime.setText(AppUtils.formatDisplayDate(dayTime));
            // The button for the selected scope gets drawable e and the other button gets color l.
            weekly.setBackgroundResource(R.color.l);
            daily.setBackgroundResource(R.drawable.e);

            study_case_title.setText(Discipline.subjectName(mSelectedSubject) + "学习日报");
        } else {
            long[] week = getWeek(dayTime);
            immediatelyTime = AppUtils.formatDate(week[0]);
            selectTime.setText(AppUtils.formatDisplayDate(week[0]) + " — " + AppUtils.formatDisplayDate(week[1]));
            daily.setBackgroundResource(R.color.l);
            weekly.setBackgroundResource(R.drawable.e);

            study_case_title.setText(Discipline.subjectName(mSelectedSubject) + "学习周报");
        }
        getData();
    }

    /**
     * Opens the date picker below the time selector. Picking a date only updates the label,
     * through onTimeChanged. The reload happens when the dialog is cancelled, and it uses
     * currentTime.
     */
    private void timeDialogShow() {
        this.dialog = new FullScreenDialog(this);
        this.dialog.setCancelable(true);
        this.dialog.setContentView(R.layout.k);
        this.timePicker = this.dialog.findViewById(R.id.G1);
        // Both scopes use the same display type array. A weekly pick is widened to its week later,
        // in applyTimeSelection.
        if (timeScope.equals(DAY_SIGN)) {
            timePicker.setDisplayType(new int[]{0, 1, 2});
        } else if (timeScope.equals(WEEK_SIGN)) {
            timePicker.setDisplayType(new int[]{0, 1, 2});
        }
        //监听控件变化
        this.timePicker.setOnDateTimeChangedListener(new StudyCaseCallback(this));
        this.dialog.setOnCancelListener(dialog -> {
            // When the picker never reported a change, currentTime keeps its earlier value, which
            // is 0 before the first pick.
            immediatelyTime = AppUtils.formatDate(currentTime);
            getData();
        });
        int[] location = {0, 0};
        this.timerSelect.getLocationInWindow(location);
        this.dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.START | Gravity.TOP;
        // Places the dialog's top-left corner 5 px right of the selector and 5 px below its bottom
        // edge. A selector at (40, 100) with height 60 puts the dialog at (45, 165).
        lp.x = location[0] + 5;   //新位置X坐标
        lp.y = location[1] + this.timerSelect.getHeight() + 5; //新位置Y坐标
        dialogWindow.setAttributes(lp);  //将属性设置给窗体
        dialog.show();
    }

    /**
     * Records the generated PDF's folder and base name. Until this runs, the share button only
     * shows a please-wait toast, and getShareQRCode depends on both values.
     */
    private void onPdfCreated(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    /**
     * Returns {start, end} of the week around dayTime by shifting whole days of 86400000 ms
     * according to the week index modulo 7. Index 2 starts the range, so for index 4 the start
     * moves back 2 days and the end forward 4. Every range spans 6 days from start to end and
     * keeps the time of day. A negative remainder falls to default and returns {0, 0}.
     */
    private long[] getWeek(Long dayTime) {
        long[] rangeTime = {0, 0};
        long startTime = 0;
        long endTime;
        // 按星期序号计算所在周的起止时间（偏移量单位为毫秒）
        switch ((int) (DateDiffUtils.getWeekIndex(dayTime) % 7)) {
            case 0:
                startTime = dayTime - 432000000L;
                endTime = dayTime + 86400000L;
                break;
            case 1:
                startTime = dayTime - 518400000L;
                endTime = dayTime;
                break;
            case 2:
                startTime = dayTime;
                endTime = dayTime + 518400000L;
                break;
            case 3:
                startTime = dayTime - 86400000L;
                endTime = dayTime + 432000000L;
                break;
            case 4:
                startTime = dayTime - 172800000L;
                endTime = dayTime + 345600000L;
                break;
            case 5:
                startTime = dayTime - 259200000L;
                endTime = dayTime + 259200000L;
                break;
            case 6:
                startTime = dayTime - 345600000L;
                endTime = dayTime + 172800000L;
                break;
            default:
                endTime = 0;
                break;
        }
        rangeTime[0] = startTime;
        rangeTime[1] = endTime;
        return rangeTime;
    }

    /**
     * 显示分享弹窗
     */
    private void showShareDialog() {
        // Each opening of the dialog starts a new PDF build. The QR images are filled in later by
        // getShareQRCode, which writes into the two ImageViews saved in fields here.
        Dialog shareDialog = new FullScreenDialog(this, R.style.a);
        shareDialog.setContentView(R.layout.u);
        ViewGroup sharedLayout = (ViewGroup) shareDialog.findViewById(R.id.s1);
        ViewGroup closedLayout = (ViewGroup) shareDialog.findViewById(R.id.n1);
        ViewGroup openLayout = (ViewGroup) shareDialog.findViewById(R.id.o1);
        mDialogClQRCodeBigPic = shareDialog.findViewById(R.id.q1);
        ImageView ivExpand = shareDialog.findViewById(R.id.p1);
        mDialogIvQRCode = shareDialog.findViewById(R.id.r1);

        createPDFFile();

        // fileName and filePath are set only after a build succeeds, so tapping share before then
        // only shows a toast.
        sharedLayout.setOnClickListener(v -> {
            if (this.fileName != null && this.filePath != null) {
                shareToWechat(this.filePath, this.fileName);
            } else {
                AppUtils.showToast(this, "文件生成中，请稍后！");
            }
        });

        // Opening the expanded QR panel disables both the share and close areas; ivExpand hides
        // the panel again and restores them.
        closedLayout.setOnClickListener(v -> {
            openLayout.setVisibility(View.VISIBLE);
            sharedLayout.setClickable(false);
            closedLayout.setClickable(false);
        });

        ivExpand.setOnClickListener(v -> {
            openLayout.setVisibility(View.GONE);
            sharedLayout.setClickable(true);
            closedLayout.setClickable(true);
        });
        shareDialog.show();
    }

    /**
     * Builds a long snackbar centred at the bottom and raised by 50 dp. Its padding is given in
     * raw pixels, and its text sizes and colours come from resources.
     */
    private Snackbar getSnackbar(View lyRoot, String text) {
        Snackbar snackbar = Snackbar.make(lyRoot, text, Snackbar.LENGTH_LONG);
        View innerView = snackbar.getView();
        innerView.setPadding(16, 12, 16, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(innerView.getLayoutParams().width, innerView.getLayoutParams().height);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.bottomMargin = AppUtils.dpToPx(this, 50);
        TextView messageView = innerView.findViewById(ViewIds.SNACKBAR_MESSAGE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.a));
        messageView.setTextColor(getColor(ColorResources.COLOR_SNACKBAR_MESSAGE));
        TextView actionView = innerView.findViewById(ViewIds.SNACKBAR_ACTION);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.a));
        actionView.setTextColor(getColor(ColorResources.COLOR_SNACKBAR_ACTION));
        innerView.setLayoutParams(params);
        return snackbar;
    }

    /**
     * filePath is the day folder ending in '/', and fileName has no extension, so the shared path
     * is folder + name + ".pdf". If the folder is missing, the PDF is rebuilt instead of shared.
     * Without WeChat installed, a snackbar explains this for 5 seconds.
     */
    private void shareToWechat(String filePath, String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "shareToWechat filePath or filePath is empty");
            return;
        }
        File pdfFile = new File(filePath);
        if (pdfFile.exists()) {
            if (WxShare.isWxInstalled(StudyCaseActivity.this)) {
                WxShare wechatInstallCheckerApi = new WxShare(StudyCaseActivity.this);
                Log.i(TAG, "filePath: " + filePath);
                Log.i(TAG, "fileName: " + fileName + ".pdf");
                wechatInstallCheckerApi.shareFile(filePath + fileName + ".pdf", fileName + ".pdf", null, 0);
            } else {
                Snackbar snackbar = getSnackbar(nestedScrollView, getString(AppStringRes.WECHAT_UNAVAILABLE));
                snackbar.setAction("了解", v -> snackbar.dismiss()).setDuration(5000).show();
            }
        } else {
            createPDFFile();
        }

    }

    private ImageView mIvProgress;
    private ImageView mDialogIvQRCode;
    private ImageView mDialogClQRCodeBigPic;
    private String fileName;
    private String filePath;
    private ConstraintLayout llWatchVideosNum;
    private ConstraintLayout llAnswerQuestionsNum;
    private String mPDFFileName;
    private String mPDFFileUrl;
    private Context mContext;

    /**
     * Starts a PDF build. It disables the share icon, shows the progress image, prepares one
     * folder per day, builds the file name on the UI thread and hands the writing to the thread
     * pool. The callbacks return to the UI thread, enable sharing again and, on success, start the
     * QR upload.
     */
    private void createPDFFile() {
        /**
         * 生成PDF，调用接口产生二维码，分享微信
         */
        share.setEnabled(false);
        Glide.with(this)
                .asBitmap()
                .override(300, 300)
                .load(R.drawable.g)
                .dontAnimate()
                .into(mIvProgress);
        // Reports are grouped as files/studyreport/<yyyy-MM-dd>/. Creating a new day's folder also
        // starts a background cleanup of basePath, using the limit 7 as FileUtils.deleteOldFiles
        // interprets it.
        String basePath = getFilesDir().getAbsolutePath() + "/studyreport/";
        String filePath = basePath + DateDiffUtils.formatNow("yyyy-MM-dd") + "/";
        File file = new File(filePath);
        if (!file.exists()) {
            ThreadPools.getExecutor().submit(() -> {
                FileUtils.deleteOldFiles(basePath, 7);
            });
            file.mkdirs();
        }

        // Name layout, joined by '-': the prefix, the class if known, then the student name or the
        // session nickname (a fixed placeholder when the nickname is empty), a timestamp with
        // seconds, and finally the subject with a day or week suffix. For class A and student B
        // this gives 学情报告-A-B-<time>-<subject>学习日报.
        StringBuilder pdfNameBuilder = new StringBuilder("学情报告-");
        if (this.className != null && !TextUtils.isEmpty(this.className)) {
            pdfNameBuilder.append(this.className);
            pdfNameBuilder.append("-");
        }

        if (this.studentUserName != null && !TextUtils.isEmpty(this.studentUserName)) {
            pdfNameBuilder.append(this.studentUserName);
            pdfNameBuilder.append("-");
        } else if (app.util.UserSession.currentUser != null && app.util.UserSession.currentUser.nickname != null) {
            if (app.util.UserSession.currentUser.nickname.isEmpty()) {
                pdfNameBuilder.append("未命名");
                pdfNameBuilder.append("-");
            } else {
                pdfNameBuilder.append(app.util.UserSession.currentUser.nickname);
                pdfNameBuilder.append("-");

            }

        }

        // The seconds keep repeated exports apart. The pattern contains spaces and colons, and
        // these end up in the file name.
        String formattedTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm:ss"));
        pdfNameBuilder.append(formattedTime);

        pdfNameBuilder.append("-");
        pdfNameBuilder.append(Discipline.subjectName(mSelectedSubject));
        pdfNameBuilder.append("学习");

        if (timeScope.equals(DAY_SIGN)) {
            pdfNameBuilder.append("日报");
        } else if (timeScope.equals(WEEK_SIGN)) {
            pdfNameBuilder.append("周报");
        }

        // Kept in a field because both the worker thread and the page header handler read it after
        // this method returns.
        this.mPDFFileName = pdfNameBuilder.toString();
        // The PDF is built from view snapshots, and customViewToBitmap routes each one to the main
        // thread, so this worker waits on the UI thread for every image.
        ThreadPools.getExecutor().submit(() -> createPDFFile(filePath, new CreatePDFFileCallback() {

            @Override
            public void onFailure(String message) {
                runOnUiThread(() -> {
                    share.setEnabled(true);
                    mIvProgress.setVisibility(View.GONE);
                    Toast.makeText(StudyCaseActivity.this, "生成文件失败,请返回重试！", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onSuccess(String filePath, String fileName) {
                runOnUiThread(() -> {
                    share.setEnabled(true);
                    mIvProgress.setVisibility(View.GONE);
                    onPdfCreated(filePath, fileName);
                    getShareQRCode();
                });
            }
        }));
    }

    /**
     * Uploads the finished PDF with the current session user id and turns the returned string into
     * a QR code. The file path is rebuilt from the fields set by onPdfCreated, so this must run
     * only after a successful build.
     */
    private void getShareQRCode() {
        File file = new File(this.filePath + this.fileName + ".pdf");
        V3ApiClient.uploadFile(this, "/uni/v3/edu/resources/upLoadAndroidResource", file, UserSession.currentUserId(this), new V3ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(Object data) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // A non-JSON reply gives an empty string. A result longer than 2 characters
                    // has its first and last characters removed; for example, abc wrapped in
                    // quotes (5 characters) becomes abc.
                    String filePath = data instanceof JSONObject ? ((JSONObject) data).optString("result") : "";
                    if (filePath != null && filePath.length() > 2)
                        filePath = filePath.substring(1, filePath.length() - 1);
                    // generateQRCodeBitmap returns null when encoding throws, and in that case the
                    // dialog images stay unchanged.
                    Bitmap qrBitmap = generateQRCodeBitmap(filePath, 350, 350);
                    if (qrBitmap != null) {
                        Glide.with(StudyCaseActivity.this).load(qrBitmap).into(mDialogIvQRCode);
                        Glide.with(StudyCaseActivity.this).load(qrBitmap).into(mDialogClQRCodeBigPic);

                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    AppUtils.showToast(StudyCaseActivity.this, "获取二维码失败！");
                });
            }
        });
    }

    /**
     * Encodes content as a UTF-8 QR code with zxing and copies the module matrix into an ARGB
     * bitmap: opaque black for set modules, opaque white otherwise. Pixels are stored row by row,
     * so (x, y) sits at index y * width + x. Writer errors and invalid arguments are logged and
     * give null.
     */
    private Bitmap generateQRCodeBitmap(String content, int width, int height) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[bitMatrix.getWidth() * bitMatrix.getHeight()];
            for (int y = 0; y < bitMatrix.getHeight(); y++) {
                for (int x = 0; x < bitMatrix.getWidth(); x++) {
                    pixels[y * bitMatrix.getWidth() + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap result = Bitmap.createBitmap(bitMatrix.getWidth(), bitMatrix.getHeight(), Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, bitMatrix.getWidth(), bitMatrix.getHeight());
            return result;
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("StudyApp", "exception", e);
            return null;
        }
    }

    /**
     * Result of a background PDF build. Both methods are called on the worker thread, so
     * implementations must switch to the UI thread themselves.
     */
    public interface CreatePDFFileCallback {
        void onSuccess(String filePath, String fileName);

        void onFailure(String message);
    }

    /**
     * PDF constants: the creator timestamp pattern, the cover date pattern, the header and footer
     * margin in PDF points, and RGB colours for titles, body text and rules.
     */
    private static final String defaultTimePattern = "yyyy_MM_dd_HH_mm";
    private static final String chineseTimePattern = "yyyy年MM月dd日";
    private static final float pageMarginSize = 32;
    private static final Color title_color = new DeviceRgb(68, 91, 141);
    private static final Color text_color = new DeviceRgb(102, 102, 102);
    private static final Color table_color = new DeviceRgb(218, 218, 218);

    /**
     * Runs once for each inserted page, because createPDFFile registers it for INSERT_PAGE before
     * the first page exists. It draws on a content stream placed before the page's own stream, so
     * the layout content paints over it.
     */
    public class AIEventHandler implements IEventHandler {

        public PdfFont font;

        public AIEventHandler(PdfFont font) {
            this.font = font;
        }

        @Override
        public void handleEvent(Event currentEvent) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) currentEvent;
            PdfDocument pdfDoc = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            int pageNumber = pdfDoc.getPageNumber(page);
            // 跳过第一页
            if (pageNumber == 1) return;
            Rectangle pageSize = page.getPageSize();
            PdfCanvas pdfCanvas = new PdfCanvas(page.newContentStreamBefore(), page.getResources(), pdfDoc);

            Log.i(TAG, "handleEvent: start to draw pageNo to pageFloor !");
            // Header: the file name at 7 pt just above the top rule (y = 842 - 32 + 4 = 814 on
            // A4), then two 0.2-wide rules inset by the margin, one at the top (y = 810) and one
            // at the bottom (y = 32).
            pdfCanvas
                    .beginText()
                    .setFontAndSize(font, 7f)
                    .moveText(pageMarginSize, pageSize.getHeight() - pageMarginSize + 4)
                    .showText(mPDFFileName)
                    .endText()
                    .setStrokeColor(table_color)
                    .setLineWidth(0.2f)
                    .moveTo(pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .moveTo(pageMarginSize, pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageMarginSize)
                    .stroke();
            // A new text object starts at the origin, so the header's start is added back. On A4
            // (595 x 842) the header starts at (32, 814), so the page number lands near
            // x = 32 + 296.5 = 328.5 and y = 814 - 842 + 50 = 22, at the bottom centre. The number
            // shown is pageNumber - 1, so the first page after the cover reads 1.
            pdfCanvas.beginText().moveText(pageMarginSize + pageSize.getWidth() / 2 - 1,
                            pageSize.getHeight() - pageMarginSize + 4 - pageSize.getTop() + 50)
                    .showText(String.valueOf(pageNumber - 1))//在底部中间写页码
                    .endText();
            pdfCanvas.release();
        }
    }

    /**
     * Formats the current time with the given pattern in the Chinese locale, using a new
     * SimpleDateFormat on each call.
     */
    private String getTimeStr(String pattern) {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.CHINA);
        return simpleDateFormat.format(date);
    }

    public ActivityResultLauncher<Intent> intentActivityResultLauncher;

    /**
     * Turns on the teacher view only when the app configuration exists with role set and the
     * session is a teacher or admin. Otherwise isTeacher stays false and rl_banji keeps the
     * visibility from its layout.
     */
    private void roleSwitch() {
        Configuration config = getAppConfig();
        if (config != null && config.role && (app.util.UserSession.isTeacherRole() || app.util.UserSession.isAdminRole())) {
            isTeacher = true;
            rl_banji.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the configuration by reflection on the application class's static getConfiguration
     * method. Any failure, including a missing class or method, is logged and gives null, which
     * roleSwitch treats as no teacher role.
     */
    private Configuration getAppConfig() {
        try {
            Class<?> appClass = Class.forName("edu.zenveza.learningmachineandroidapp.App");
            java.lang.reflect.Method getConfigurationMethod = appClass.getMethod("getConfiguration");
            return (Configuration) getConfigurationMethod.invoke(null);
        } catch (Exception e) {
            Log.w("StudyApp", "getConfiguration 反射失败（release 混淆是否又丢了 keep？）", e);
            return null;
        }
    }

    private String mSelectedSubject;

    /**
     * Measures the view at exactly the screen width and at most the screen height, lays it out at
     * the origin and draws it onto a white ARGB bitmap. The forced layout leaves the view at those
     * measured bounds.
     */
    public Bitmap viewToBitmap(View view) {
        WindowManager wm = this.getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        Display defaultDisplay = wm.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPixels, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap renderBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        {
            Canvas canvas = new Canvas(renderBitmap);
            canvas.drawColor(android.graphics.Color.WHITE);
            view.draw(canvas);
        }
        return renderBitmap;
    }

    /**
     * Maps each tab position to a fixed subject code and a title that keeps the current scope,
     * then reloads.
     */
    private void setSubjectAttribute() {
        mTabSubject.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("TAG", "onTabSelected: " + tab.getText());
                // Positions must follow the order of TextbookManager.getSubjects(). Any position
                // past 4 leaves mSelectedSubject unchanged but still clears the cache and
                // refetches.
                switch (tab.getPosition()) {
                    case 0:
                        mSelectedSubject = "math";
                        study_case_title.setText(WEEK_SIGN.equals(timeScope) ? "数学学习周报" : "数学学习日报");
                        break;
                    case 1:
                        mSelectedSubject = "english";
                        study_case_title.setText(WEEK_SIGN.equals(timeScope) ? "英语学习周报" : "英语学习日报");
                        break;
                    case 2:
                        mSelectedSubject = "chinese";
                        study_case_title.setText(WEEK_SIGN.equals(timeScope) ? "语文学习周报" : "语文学习日报");
                        break;
                    case 3:
                        mSelectedSubject = "physics";
                        study_case_title.setText(WEEK_SIGN.equals(timeScope) ? "物理学习周报" : "物理学习日报");
                        break;
                    case 4:
                        mSelectedSubject = "chemistry";
                        study_case_title.setText(WEEK_SIGN.equals(timeScope) ? "化学学习周报" : "化学学习日报");
                        break;
                }
                // The cache keys do not contain the subject, so they must be cleared before the
                // reload, or replies for the previous subject would be shown.
                lruCache.clear();
                runOnUiThread(() -> {
                    getData();
                });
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
     * Writes the whole report on the calling worker thread: first a cover page, then snapshots of
     * the on-screen report sections as images. Failures report through onFailure and close
     * whatever was opened.
     */
    private void createPDFFile(final String basePath, final CreatePDFFileCallback callback) {
        PdfWriter writer = null;
        PdfDocument pdfDoc = null;
        Document document = null;
        try {
            // An older file with the same name is deleted first, so the writer starts from an
            // empty file.
            File pdfFile1 = new File(basePath + this.mPDFFileName + ".pdf");
            if (pdfFile1.isFile() && pdfFile1.exists()) {
                pdfFile1.delete();
            }
            String pdfFile = basePath + this.mPDFFileName + ".pdf";
            File tmpFile = new File(pdfFile);
            try {
                writer = new PdfWriter(new FileOutputStream(tmpFile));
            } catch (FileNotFoundException e) {
                callback.onFailure("生成报告文件失败");
                Log.e(TAG, "createPDF_FileNotFoundException: " + e.getLocalizedMessage());
                return;
            }
            if (writer == null) {
                callback.onFailure("生成报告文件失败");
                return;
            }

            String appName = AppUtils.getAppName(this);

            pdfDoc = new PdfDocument(writer);
            PdfDocumentInfo info = pdfDoc.getDocumentInfo();
            info.setTitle("First pdf file");
            info.setAuthor(appName);
            info.setSubject("word learn report");
            info.setKeywords("word learn report pdf");
            info.setCreator(getTimeStr(defaultTimePattern));

            // A4 layout with immediate flush on, so added elements are written out as soon as
            // possible instead of being kept for relayout.
            document = new Document(pdfDoc, PageSize.A4, true);

            PdfFont font = null;
            try {
                // STSong-Light with the UniGB-UCS2-H encoding lets the Chinese text render without
                // a font file. If the font cannot be created, the build stops.
                font = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H");
            } catch (IOException e) {
                callback.onFailure("生成报告文件失败");
                closePdfQuietly(document, pdfDoc, writer);
                return;
            }
            // Registered before any content is added, so the header handler also sees the cover
            // page, which it skips.
            pdfDoc.addEventHandler(PdfDocumentEvent.INSERT_PAGE, new AIEventHandler(font));
            new LineSeparator(new SolidLine()).setStrokeColor(new DeviceRgb(0, 0, 68));

            String title = "";
            if (timeScope.equals(DAY_SIGN)) {
                title = "学习日报";
            } else if (timeScope.equals(WEEK_SIGN)) {
                title = "学习周报";
            }
            Text reportTitle = new Text(title).setFont(font).setFontSize(56).setFontColor(title_color);
            Text reportName = new Text(this.getString(R.string.c) + "制作").setFont(font).setFontSize(24).setFontColor(title_color);
            Paragraph reportTitleGraph = new Paragraph(reportTitle).setTextAlignment(TextAlignment.CENTER);
            Paragraph reportNameGraph = new Paragraph(reportName).setTextAlignment(TextAlignment.CENTER);

            // Empty paragraphs serve as vertical spacing: 15 before the title, 7 before the
            // school, class, name and date block, 18 before the parent signature and 8 after it.
            for (int i = 0; i < 15; i++) {
                document.add(new Paragraph(""));
            }
            document.add(reportTitleGraph);
            document.add(reportNameGraph);

            for (int i = 0; i < 7; i++) {
                document.add(new Paragraph(""));
            }
            Text schoolClassText = new Text("班   级：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            // Same name fallback as the file name, except that an empty nickname gives a blank
            // line to fill in. With no session user, the name stays empty.
            String studentName = "";
            if (this.studentUserName != null && !TextUtils.isEmpty(this.studentUserName)) {
                studentName = this.studentUserName;
            } else if (app.util.UserSession.currentUser != null && app.util.UserSession.currentUser.nickname != null) {
                if (app.util.UserSession.currentUser.nickname.isEmpty()) {
                    studentName = "_____________";
                } else {
                    studentName = app.util.UserSession.currentUser.nickname;
                }
            }
            Text studentNameText = new Text("姓   名：" + studentName).setFont(font).setFontSize(24).setFontColor(text_color);
            Text dateText = new Text(getTimeStr(chineseTimePattern)).setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph classGraph = new Paragraph(schoolClassText).setTextAlignment(TextAlignment.CENTER);
            // The name line is left-aligned with a 140 pt margin instead of centred, so names of
            // different lengths start at the same x.
            Paragraph nameGraph = new Paragraph().add(studentNameText).setTextAlignment(TextAlignment.LEFT).setMarginLeft(140);
            Paragraph dateGraph = new Paragraph(dateText).setTextAlignment(TextAlignment.CENTER);

            Text schoolText = new Text("学   校：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph schoolTextGraph = new Paragraph(schoolText).setTextAlignment(TextAlignment.CENTER);

            //插入学校、班级、姓名和日期
            document.add(schoolTextGraph);
            document.add(classGraph);
            document.add(nameGraph);
            document.add(dateGraph);

            for (int i = 0; i < 18; i++) {
                document.add(new Paragraph(""));
            }
            Text parentsSignatureText = new Text("家长签字：_____________").setFont(font).setFontSize(24).setFontColor(text_color);
            Paragraph parentsSignatureGraph = new Paragraph(parentsSignatureText).setTextAlignment(TextAlignment.CENTER);
            document.add(parentsSignatureGraph);

            for (int i = 0; i < 8; i++) {
                document.add(new Paragraph(""));
            }

            document.add(new Paragraph(""));
            // The heading reuses the on-screen date label, so it shows the picked day or the week
            // range.
            String time = this.selectTime.getText().toString().trim();
            String heading = time + " " + title;
            Text timeAndScopeTitle = new Text(heading).setFont(font).setFontSize(24).setFontColor(title_color);
            Paragraph subjectWeakNode = new Paragraph(timeAndScopeTitle).setTextAlignment(TextAlignment.CENTER);
            document.add(subjectWeakNode);

            document.add(new Paragraph(""));
            // Each section follows the same steps: snapshot a view on the main thread, copy it to
            // RGB_565, encode it as PNG, and add it centred at a set fraction of the A4 width (595
            // pt). Each copy is recycled right after its bytes are handed to ImageDataFactory.
            View view1 = findViewById(R.id.s0);
            Bitmap bitmap1 = customViewToBitmap(view1);
            Bitmap newBitmap1 = redrawBitmap(bitmap1);
            byte[] image1 = getImageFromBitmap(newBitmap1);
            Paragraph bill1 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            float w1 = PageSize.A4.getWidth() * 0.26f / 1.2f;

            // The width is 595 * 0.26 / 1.2 ≈ 128.9 pt, and the height keeps the bitmap's aspect
            // ratio: a 400 x 300 bitmap gets 128.9 * 300 / 400 ≈ 96.7 pt.
            Image img1 = new Image(ImageDataFactory.create(image1)).setWidth(w1).setHeight((PageSize.A4.getWidth() * newBitmap1.getHeight() * 0.26f) / (newBitmap1.getWidth() * 1.2f));
            newBitmap1.recycle();
            bill1.add(img1);
            document.add(bill1);

            document.add(new Paragraph(""));
            View view2 = findViewById(R.id.H0);
            Bitmap bitmap2 = customViewToBitmap(view2);
            Bitmap newBitmap2 = redrawBitmap(bitmap2);
            byte[] image2 = getImageFromBitmap(newBitmap2);
            Paragraph bill2 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            float w2 = PageSize.A4.getWidth() / 1.2f;
            // Only the width is set, so iText scales the height in proportion; the width is 595 /
            // 1.2 ≈ 495.8 pt.
            Image img2 = new Image(ImageDataFactory.create(image2)).setWidth(w2);
            newBitmap2.recycle();
            bill2.add(img2);
            document.add(bill2);

            View view3 = findViewById(R.id.b);
            Bitmap bitmap3 = customViewToBitmap(view3);
            Bitmap newBitmap3 = redrawBitmap(bitmap3);
            byte[] image3 = getImageFromBitmap(newBitmap3);
            Paragraph bill3 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            float w3 = PageSize.A4.getWidth() / 1.2f;
            // The height is fixed at width / 6.15, about 80.6 pt, whatever the view's real aspect
            // ratio.
            float h3 = w3 / 6.15f;
            Image img3 = new Image(ImageDataFactory.create(image3)).setWidth(w3).setHeight(h3);
            newBitmap3.recycle();
            bill3.add(img3);
            document.add(bill3);

            View view4 = findViewById(R.id.a);
            Bitmap bitmap4 = customViewToBitmap(view4);
            Bitmap newBitmap4 = redrawBitmap(bitmap4);
            byte[] image4 = getImageFromBitmap(newBitmap4);
            Paragraph bill4 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            float w4 = PageSize.A4.getWidth() / 1.2f;
            Image img4 = new Image(ImageDataFactory.create(image4)).setWidth(w4);
            newBitmap4.recycle();
            bill4.add(img4);
            document.add(bill4);

            // The weak-node section is exported only when the weak-node view exists and reports at
            // least one weak node.
            if(this.weakNessView != null && this.weakNessView.getWeakCount() > 0) {
                View view8 = findViewById(R.id.y1);
                Bitmap bitmap8 = customViewToBitmap(view8);
                Bitmap newBitmap8 = redrawBitmap(bitmap8);
                byte[] image8 = getImageFromBitmap(newBitmap8);
                Paragraph bill8 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
                // 0.4 of the page width divided by 1.2 is about 198.3 pt; the height follows the
                // bitmap's aspect ratio, as for the first image.
                float w8 = PageSize.A4.getWidth() * 0.4f / 1.2f;
                Image img8 = new Image(ImageDataFactory.create(image8)).setWidth(w8).setHeight((PageSize.A4.getWidth() * newBitmap8.getHeight() * 0.4f) / (newBitmap8.getWidth() * 1.2f));
                newBitmap8.recycle();
                bill8.add(img8);
                document.add(bill8);

                document.add(new Paragraph(""));
                View view5 = findViewById(R.id.A1);
                Bitmap bitmap5 = customViewToBitmap(view5);
                Bitmap newBitmap5 = redrawBitmap(bitmap5);
                byte[] image5 = getImageFromBitmap(newBitmap5);
                Paragraph bill5 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
                float w5 = PageSize.A4.getWidth() / 1.2f;
                Image img5 = new Image(ImageDataFactory.create(image5)).setWidth(w5);
                newBitmap5.recycle();
                bill5.add(img5);
                document.add(bill5);

                View view6 = findViewById(R.id.x1);
                Bitmap bitmap6 = customViewToBitmap(view6);
                Bitmap newBitmap6 = redrawBitmap(bitmap6);
                byte[] image6 = getImageFromBitmap(newBitmap6);
                Paragraph bill6 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
                float w6 = PageSize.A4.getWidth() / 1.2f;
                // Fixed 869:295 ratio, giving about 495.8 pt wide by 168.3 pt high.
                float h6 = 295f * w6 / 869f;
                Image img6 = new Image(ImageDataFactory.create(image6)).setWidth(w6).setHeight(h6);
                newBitmap6.recycle();
                bill6.add(img6);
                document.add(bill6);

                for (int i = 0; i < 5; i++) {
                    document.add(new Paragraph(""));
                }
                View view7 = findViewById(R.id.d);
                Bitmap bitmap7 = customViewToBitmap(view7);
                Bitmap newBitmap7 = redrawBitmap(bitmap7);
                byte[] image7 = getImageFromBitmap(newBitmap7);
                Paragraph bill7 = new Paragraph().setTextAlignment(TextAlignment.CENTER);
                float w7 = PageSize.A4.getWidth() / 1.2f;
                Image img7 = new Image(ImageDataFactory.create(image7)).setWidth(w7);
                newBitmap7.recycle();
                bill7.add(img7);
                // Each child of the weak-node container is snapshotted on its own and added to the
                // same paragraph as the preceding image, each at full content width.
                if (this.weakNessView.getContainer()!=null && this.weakNessView.getContainer().getChildCount() > 0) {
                    for (int i = 0; i < this.weakNessView.getContainer().getChildCount(); i++) {
                        Bitmap newBitmap = redrawBitmap(customViewToBitmap(this.weakNessView.getContainer().getChildAt(i)));
                        byte[] itemImage = getImageFromBitmap(newBitmap);
                        Image image = new Image(ImageDataFactory.create(itemImage)).setWidth(PageSize.A4.getWidth() / 1.2f);
                        newBitmap.recycle();
                        bill7.add(image);
                    }
                }
                document.add(bill7);
            }
            // Closing the document flushes and closes the PDF and its writer. The success callback
            // must come after this, so the file is complete before it is shared or uploaded.
            document.close();
            callback.onSuccess(basePath, this.mPDFFileName);
        } catch (Exception e) {
            callback.onFailure("生成报告文件失败");
            Log.e(TAG, "createPDFFile error: " + e.getLocalizedMessage());
            closePdfQuietly(document, pdfDoc, writer);
        }
    }

    /**
     * Closes only the outermost object that was created, because iText's Document.close closes its
     * PdfDocument, and that closes its writer. Errors while closing are logged and ignored.
     */
    private void closePdfQuietly(Document document, PdfDocument pdfDoc, PdfWriter writer) {
        try {
            if (document != null) {
                document.close();
            } else if (pdfDoc != null) {
                pdfDoc.close();
            } else if (writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "closePdfQuietly error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Lossless PNG encoding; for PNG the quality argument has no effect.
     */
    private byte[] getImageFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] datas = baos.toByteArray();
        return datas;
    }

    /**
     * Copies the bitmap into an RGB_565 bitmap of the same size with no scaling. This halves the
     * bytes per pixel and drops alpha, which the white fill from customViewToBitmap has already
     * covered. The source bitmap is left for the caller.
     */
    private Bitmap redrawBitmap(Bitmap bitmap1) {
        int width = bitmap1.getWidth();
        int height = bitmap1.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(newBitmap);
        Rect dstRect = new Rect(0, 0, width, height);
        Rect srcRect = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
        canvas.drawBitmap(bitmap1, srcRect, dstRect, null);
        return newBitmap;
    }

    /**
     * Draws the view at its current laid-out size over white. When called off the main thread, as
     * the PDF worker does, it runs itself again on the main thread through
     * ThreadChecks.callOnMainThread and returns that result.
     */
    public Bitmap customViewToBitmap(View view) {
        if (!ThreadChecks.isMainThread()) {
            return ThreadChecks.callOnMainThread(this, () -> customViewToBitmap(view));
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Public setter for the flag. While the flag is true, stopping the screen clears the cache and
     * returning to it reloads the report.
     */
    public void setWhetherEnterKnowledgeGraph(boolean whetherEnterKnowledgeGraph) {
        this.whetherEnterKnowledgeGraph = whetherEnterKnowledgeGraph;
    }

    private boolean whetherEnterKnowledgeGraph = false;

    /**
     * Starts all four queries for the current scope, start date, subject and user, and hides the
     * weak-node view until its new result arrives. Each query returns at once, and their messages
     * reach MyHandler in any order. The flag is reset, so later restarts reload only if it is set
     * again.
     */
    public void getData() {
        this.whetherEnterKnowledgeGraph = false;
        this.queryLearningDuration();
        this.queryLearningData();
        this.queryLearningSiteStatistics();
        this.conceal();
        this.queryStudentAnalysis();
    }

    @Override
    public void onDestroy() {
        Log.d("devlog", "onDestroy: ");
        super.onDestroy();
        // Clearing queued messages and nulling the handler makes late network callbacks skip both
        // the UI update and the cache write, because both sit behind a handler null check.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (this.lruCache != null) {
            this.lruCache.clear();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (this.whetherEnterKnowledgeGraph) {
            getData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing here makes the reload in onRestart go to the network instead of reusing replies
        // from before the user left.
        if (this.whetherEnterKnowledgeGraph) {
            if (this.lruCache != null) {
                this.lruCache.clear();
            }
        }
    }

    /**
     * Hides the weak-node view on the UI thread, posting the work when called from another thread.
     * The posted path is skipped once onDestroy has nulled the handler.
     */
    private void conceal(){
        if(ThreadChecks.isMainThread()) {
            if(this.weakNessView != null){
                this.weakNessView.hide();
            }
        } else {
            if (handler != null) {
                runOnUiThread(() -> {
                    if(this.weakNessView != null){
                        this.weakNessView.hide();
                    }
                });
            }
        }
    }

    // 查询学生知识点分析 (GET /uni/v3/edu/study-report/kg-node-details)
    public void queryStudentAnalysis(){
        // Cache key example: scope day, start date D and user u1 give
        // queryStudentAnalysis_day@D_u1. The user id appears only in the key, not in the request
        // path.
        String userId = getReportUserId();
        String KEY = "queryStudentAnalysis_" + this.timeScope + "@" + this.immediatelyTime + "_" + userId;
        JSONObject object = this.lruCache.get(KEY);
        // A cache hit is parsed again and reported through the handler just like a network reply,
        // so the view still updates asynchronously on the UI thread.
        if (object != null) {
            try {
                this.studentAnalysis = new Gson().fromJson(object.toString(), StudentAnalysis.class);
                if (this.handler != null) {
                    // An analysis with no nodes counts as an error, so the view shows its
                    // no-record message.
                    if(this.studentAnalysis != null && this.studentAnalysis.kgNodes != null && this.studentAnalysis.kgNodes.size() != 0){
                        this.handler.sendEmptyMessage(LEARNING_STUDENT_ANALYSIS_MSG);
                    } else {
                        this.handler.sendEmptyMessage(LEARNING_STUDENT_ANALYSIS_ERROR_MSG);
                    }
                }
            } catch (Exception e) {
                if (this.handler != null) {
                    this.handler.sendEmptyMessage(LEARNING_STUDENT_ANALYSIS_ERROR_MSG);
                }
            }
            return;
        }

        try {
            // If building the path throws, for example when the textbook name is null and
            // URLEncoder rejects it, the exception is only logged below. No message is sent, and
            // the view keeps its previous content.
            String path = "/uni/v3/edu/study-report/kg-node-details?period=" + URLEncoder.encode(Discipline.getStage(), "UTF-8")
                    + "&subject=" + URLEncoder.encode(mSelectedSubject == null ? "" : mSelectedSubject, "UTF-8")
                    + "&searchReportType=" + URLEncoder.encode(this.timeScope, "UTF-8")
                    + "&textbookName=" + URLEncoder.encode(TextbookManager.getTextbookName(this,Discipline.getStage(), this.mSelectedSubject), "UTF-8")
                    + "&searchStartTime=" + this.immediatelyTime;
            V3ApiClient.getAsync(mContext, path, new V3ApiClient.ResponseCallback() {

                @Override
                public void onSuccess(Object data) {
                    if(!(data instanceof JSONObject)) return;
                    JSONObject resultObject = (JSONObject) data;
                    try {
                        // Writes the shared field before posting, so handleMessage reads the new
                        // value. The reply is cached only while the handler exists, and it is
                        // cached even when it has no nodes.
                        studentAnalysis = new Gson().fromJson(data.toString(), StudentAnalysis.class);
                        if (handler != null) {
                            lruCache.put(KEY, resultObject);
                            if(studentAnalysis != null && studentAnalysis.kgNodes != null && studentAnalysis.kgNodes.size() != 0){
                                handler.sendEmptyMessage(LEARNING_STUDENT_ANALYSIS_MSG);
                            } else {
                                handler.sendEmptyMessage(LEARNING_STUDENT_ANALYSIS_ERROR_MSG);
                            }
                        }
                    } catch (Exception e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(LEARNING_STUDENT_ANALYSIS_ERROR_MSG);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e("StudyCaseActivity", "student-analysis onFailure code="+errorCode+" msg="+errorMsg);
                    if (handler != null) {
                        handler.sendEmptyMessage(LEARNING_STUDENT_ANALYSIS_ERROR_MSG);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
    }


    // 查询学习日报数据 (GET /uni/v3/edu/study-report/video-exercise-num)
    public void queryLearningData() {

        // Same cache-then-network pattern as queryStudentAnalysis, with its own key prefix. A null
        // parse counts as an error, which resets the progress view and shows a toast.
        String userId = getReportUserId();
        String KEY = "queryLearningData_" + this.timeScope + "@" + this.immediatelyTime + "_" + userId;
        JSONObject object = this.lruCache.get(KEY);
        if (object != null) {
            try {
                this.learningData = new Gson().fromJson(object.toString(), LearningData.class);
                if (this.handler != null) {
                    if(this.learningData == null){
                        this.handler.sendEmptyMessage(LEARNING_DATA_ERROR_MSG);
                    } else {
                        this.handler.sendEmptyMessage(LEARNING_DATA_MSG);
                    }
                }
            } catch (Exception e) {
                if (this.handler != null) {
                    this.handler.sendEmptyMessage(LEARNING_DATA_ERROR_MSG);
                }
            }
            return;
        }

        try {
            // Same query parameters as the analysis request, in a different order, against the
            // video-exercise-num endpoint.
            String path = "/uni/v3/edu/study-report/video-exercise-num?subject=" + URLEncoder.encode(mSelectedSubject == null ? "" : mSelectedSubject, "UTF-8")
                    + "&period=" + URLEncoder.encode(Discipline.getStage(), "UTF-8")
                    + "&textbookName=" + URLEncoder.encode(TextbookManager.getTextbookName(this,Discipline.getStage(), this.mSelectedSubject), "UTF-8")
                    + "&searchReportType=" + URLEncoder.encode(this.timeScope, "UTF-8")
                    + "&searchStartTime=" + this.immediatelyTime;
            V3ApiClient.getAsync(mContext, path, new V3ApiClient.ResponseCallback() {

                @Override
                public void onSuccess(Object data) {
                    if(!(data instanceof JSONObject)) return;
                    JSONObject object = (JSONObject) data;
                    try {
                        learningData = new Gson().fromJson(data.toString(), LearningData.class);
                        if (handler != null) {
                            lruCache.put(KEY, object);
                            if(learningData == null){
                                handler.sendEmptyMessage(LEARNING_DATA_ERROR_MSG);
                            } else {
                                handler.sendEmptyMessage(LEARNING_DATA_MSG);
                            }
                        }
                    } catch (Exception e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(LEARNING_DATA_ERROR_MSG);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e("StudyCaseActivity", "learning-data onFailure code="+errorCode+" msg="+errorMsg);
                    if (handler != null) {
                        handler.sendEmptyMessage(LEARNING_DATA_ERROR_MSG);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    // 查询学习时长 (GET /uni/v3/edu/study-report/study-times)
    public void queryLearningDuration() {
        // Cache-then-network for the time figures. Success ends in LEARNING_TIME_MSG, which shows
        // totalTime and firstTime divided by 1000; any failure hides them and shows a toast.
        String userId = getReportUserId();
        String KEY = "queryLearningDuration_" + this.timeScope + "@" + this.immediatelyTime + "_" + userId;
        JSONObject object = this.lruCache.get(KEY);
        if (object != null) {
            try {
                this.learningTime = new Gson().fromJson(object.toString(), LearningTime.class);
                if (this.handler != null) {
                    if(this.learningTime == null){
                        this.handler.sendEmptyMessage(LEARNING_TIME_ERROR_MSG);
                    } else {
                        this.handler.sendEmptyMessage(LEARNING_TIME_MSG);
                    }
                }
            } catch (Exception e) {
                if (this.handler != null) {
                    this.handler.sendEmptyMessage(LEARNING_TIME_ERROR_MSG);
                }
            }
            return;
        }

        try {
            String path = "/uni/v3/edu/study-report/study-times?subject=" + URLEncoder.encode(mSelectedSubject == null ? "" : mSelectedSubject, "UTF-8")
                    + "&period=" + URLEncoder.encode(Discipline.getStage(), "UTF-8")
                    + "&textbookName=" + URLEncoder.encode(TextbookManager.getTextbookName(this,Discipline.getStage(), this.mSelectedSubject), "UTF-8")
                    + "&searchReportType=" + URLEncoder.encode(this.timeScope, "UTF-8")
                    + "&searchStartTime=" + this.immediatelyTime;
            V3ApiClient.getAsync(mContext, path, new V3ApiClient.ResponseCallback() {

                @Override
                public void onSuccess(Object data) {
                    if(!(data instanceof JSONObject)) return;
                    JSONObject object = (JSONObject) data;
                    try {
                        learningTime = new Gson().fromJson(data.toString(), LearningTime.class);
                        if (handler != null) {
                            lruCache.put(KEY, object);
                            if(learningTime == null){
                                handler.sendEmptyMessage(LEARNING_TIME_ERROR_MSG);
                            } else {
                                handler.sendEmptyMessage(LEARNING_TIME_MSG);
                            }
                        }
                    } catch (Exception e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(LEARNING_TIME_ERROR_MSG);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e("StudyCaseActivity", "study-times onFailure code="+errorCode+" msg="+errorMsg);
                    if (handler != null) {
                        handler.sendEmptyMessage(LEARNING_TIME_ERROR_MSG);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    // 查询学习网站统计 (GET /uni/v3/edu/study-report/kg-node-overview)
    public void queryLearningSiteStatistics() {

        // Statistics use their own key prefix. Failures reset the progress view without a toast.
        String userId = getReportUserId();
        String KEY = "queryLearningSiteStatistics_" + this.timeScope + "@" + this.immediatelyTime + "_" + userId;
        JSONObject object = this.lruCache.get(KEY);
        if (object != null) {
            try {
                this.learningSiteStatistics = new Gson().fromJson(object.toString(), LearningSiteStatistics.class);
                if (this.handler != null) {
                    if(this.learningSiteStatistics == null){
                        this.handler.sendEmptyMessage(TEST_STATISTICS_ERROR_MSG);
                    } else {
                        this.handler.sendEmptyMessage(TEST_STATISTICS_MSG);
                    }
                }
            } catch (Exception e) {
                Log.e("StudyApp", "exception", e);
                if (this.handler != null) {
                    this.handler.sendEmptyMessage(TEST_STATISTICS_ERROR_MSG);
                }
            }
            return;
        }

        try {
            String path = "/uni/v3/edu/study-report/kg-node-overview?subject=" + URLEncoder.encode(mSelectedSubject == null ? "" : mSelectedSubject, "UTF-8")
                    + "&textbookName=" + URLEncoder.encode(TextbookManager.getTextbookName(this,Discipline.getStage(), this.mSelectedSubject), "UTF-8")
                    + "&searchReportType=" + URLEncoder.encode(this.timeScope, "UTF-8")
                    + "&searchStartTime=" + this.immediatelyTime
                    + "&period=" + URLEncoder.encode(Discipline.getStage(), "UTF-8")
                    + "&poorGeneralBoundaryLine=60&generalGoodBoundaryLine=85";
            V3ApiClient.getAsync(mContext, path, new V3ApiClient.ResponseCallback() {

                @Override
                public void onSuccess(Object data) {
                    if(!(data instanceof JSONObject)) return;
                    JSONObject object = (JSONObject) data;
                    try {
                        learningSiteStatistics = new Gson().fromJson(data.toString(), LearningSiteStatistics.class);
                        if (handler != null) {
                            lruCache.put(KEY, object);
                            if(learningSiteStatistics == null){
                                handler.sendEmptyMessage(TEST_STATISTICS_ERROR_MSG);
                            } else {
                                handler.sendEmptyMessage(TEST_STATISTICS_MSG);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("StudyApp", "exception", e);
                        if (handler != null) {
                            handler.sendEmptyMessage(TEST_STATISTICS_ERROR_MSG);
                        }
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e("StudyCaseActivity", "test-statistics onFailure code="+errorCode+" msg="+errorMsg);
                    if (handler != null) {
                        handler.sendEmptyMessage(TEST_STATISTICS_ERROR_MSG);
                    }
                }
            });

        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * Public entry point for picker changes. It returns null where a Kotlin Unit value is
     * expected.
     */
    public Unit onTimeChanged(Long time) {
        applyTimeSelection(time);
        return null;
    }

    /**
     * Only updates state and the label; nothing loads until the picker dialog is cancelled. A day
     * pick sets both dayTime and currentTime. A week pick stores the week start from getWeek in
     * currentTime and leaves dayTime as it was; for a week index of 4, the label runs from two
     * days before the pick to four days after it.
     */
    private Unit applyTimeSelection(Long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        if (timeScope.equals(DAY_SIGN)) {
            this.dayTime = time;
            this.currentTime = time;
            selectTime.setText(AppUtils.formatDisplayDate(time));
        } else if (timeScope.equals(WEEK_SIGN)) {
            long[] week = getWeek(time);
            long startTime = week[0];
            long endTime = week[1];
            this.currentTime = startTime;
            selectTime.setText(AppUtils.formatDisplayDate(startTime) + " — " + AppUtils.formatDisplayDate(endTime));
        }
        return null;
    }
}
