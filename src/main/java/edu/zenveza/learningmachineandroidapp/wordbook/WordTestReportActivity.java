/*
 * Shows a learner's vocabulary test report and lets the learner export it as a PDF, share it, or
 * start or create a word-learning plan from it. onCreate binds views and reads the evaluation id
 * and an optional evaluation object from the intent. onResume fetches a missing plan or evaluation
 * through network calls joined by a CountDownLatch, then initUI renders the report and requests
 * textbook chapters. The print button builds a PDF on a pool thread from captured view bitmaps,
 * uploads it and turns the returned link into a QR code. The start button either opens the linked
 * plan or collects plan settings in a dialog and posts a new plan.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.BookChapterCollection;
import com.ralvirix.common.bean.GradeVocabulary;
import com.ralvirix.common.bean.VocabularyEvaluation;
import com.ralvirix.common.bean.VocabularyEvaluationRecord;
import com.ralvirix.common.bean.WordPlanInfo;
import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

import app.executor.ThreadChecks;
import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.wechat.share.WxShare;
import app.util.AppUtils;
import app.util.DateDiffUtils;
import app.util.FileUtils;
import app.net.v3.V3ApiClient;

import app.executor.ThreadPools;
import app.update.AppStringRes;
import app.update.ColorResources;
import app.update.PopupHelper;
import app.update.DialogLayout;
import app.update.DialogThemeRes;
import app.update.TextbookManager;
import app.update.ViewIds;
import app.feedback.FloatMenu;

import edu.zenveza.shared.bean.TextbookBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the back, print and start-learn views all go through the
 * single onClick dispatcher that initListener registers.
 */
public class WordTestReportActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "WordTestReportActivity";

    /**
     * Id of the evaluation this report covers, read from the intent extras. onResume loads nothing
     * while it is empty, and both plan matching and the evaluation request key on it.
     */
    private String mEvaluationId;
    /**
     * Evaluation being shown. It may arrive serialized in the intent or be fetched in onResume,
     * and it must be non-null before initUI runs, because initUI reads its fields without
     * checking.
     */
    private VocabularyEvaluation mVocabularyEvaluation;
    /**
     * Plan whose vocabularyEvaluationId equals mEvaluationId, taken from the PlanInfoManager cache
     * or from the plan list request. It stays null when no plan is linked to this test, which
     * sends start-learn to the create-plan dialog instead.
     */
    private WordPlanInfo mPlanInfo;
    private ImageView mIvBack;
    private TextView mTvPrint, mTvUserName, mTvGrade, mTvPhoneNumber, mTvUserId;
    private TextView mTvVocabularyTitle, mTvVocabulary, mTvStartTime, mTvElapsedTime;
    private TextView mTvGlobalVersion;
    private TextView mTvReviewSuggestion, mTvConsolidateSuggestion, mTvPromoteSuggestion;
    private ConstraintLayout mClReviewSuggestionTitle, mClConsolidateSuggestionTitle, mClPromoteSuggestionTitle;
    private View mVDivide1, mVDivide2, mVDivide3;
    private TextView mTvStartLearn;
    private RecyclerView mRvVocabularyLevel;
    private BarChart mBarChart;

    private FrameLayout mFlProgress;
    private ImageView mIvProgress;

    private PopupHelper mPopWindow;

    /**
     * Joins the one or two requests started in onResume. Its count equals the number of requests
     * issued, and each request callback counts it down once on success and once on failure, so the
     * waiting pool task wakes after the last reply.
     */
    private CountDownLatch mDownLatch;
    /**
     * Sum of the standard word counts over every grade of the latest record, recomputed in
     * updateUI. It is sent as wordsCount for a new plan and sets both the daily-word choices and
     * the plan length in days.
     */
    private int mWordsNum = 0;
    /**
     * Daily word count read from the dialog on submit. Zero or unparsable input is rejected before
     * any plan is posted.
     */
    private int mWordsDailyLearning = 0;
    /**
     * Choices offered in the daily-words popup, built by getWordDayNum from mWordsNum as multiples
     * of five.
     */
    private List<Integer> mDailyWordsNumList;
    /**
     * Daily-words field of the current create-plan dialog. It is kept as a field so the popup's
     * selection callback can write the picked value into it.
     */
    private EditText mEtWordsNum;

    /**
     * Grade labels that calculateVocabularyLevel chooses by mastery ratio. Each one is null when
     * no grade falls in its band.
     */
    private String mReviewGrade, mConsolidateGrade, mPromoteGrade;

    /**
     * Gates the review, consolidate and promote suggestion block at the end of updateUI. While it
     * is false, those views keep whatever visibility the layout gives them.
     */
    private boolean mShowReviewConsolidatePromoteSuggestion = false;

    /**
     * Single full-screen dialog slot shared by the create-plan and share dialogs. Each opener
     * dismisses and replaces what is in it, and onPause clears it.
     */
    private FullScreenDialog mDialog;

    private FloatMenu mFloatMenu;
    /**
     * Big and small QR image views of the share dialog, filled once the PDF upload returns a link.
     */
    private ImageView mDialogClQRCodeBigPic, mDialogIvQRCode;

    /**
     * PDF display name and full path, both derived in initUI, and today's output directory, set in
     * checkDownloadFiles. The path is the directory, a slash, the name and .pdf.
     */
    private String mPdfFileName, mPdfFilePath, mLocalDirPath;

    /**
     * Period that getSelectedTextbook matched (primary, middle or high) and that textbook's
     * globalversion. Both are sent with a new plan, and the version also keys the chapter request.
     */
    private String mPeriod;
    private String mGlobalVersion;
    /**
     * Chapter URIs from the learner's grade onward, built by getBookChapterData. Start-learn
     * without a linked plan does nothing while this list is null or empty.
     */
    private List<String> mChapterUriList;

    /**
     * Reports the result of the background PDF build. createPdfFile calls it from the worker
     * thread, and the implementation in the one-argument overload posts both outcomes back to the
     * UI thread.
     */
    public interface CreatePDFFileCallback {
        void onSuccess(String filePath, String fileName);

        void onFailure(String error);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are bound before listeners and data are set up, because initData configures the
        // recycler and initUserInfo writes into text views that initView finds. WxShare.init runs
        // before any share can be attempted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_test_report);
        AppUtils.setStatusBar(getWindow());
        WxShare.init(this);
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null) {
            mFloatMenu.dismiss();
        }
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        if (mPopWindow != null) {
            if (mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            }
            mPopWindow = null;
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume. It shows the floating menu, then renders at once when both the
        // plan and the evaluation are known, or fetches the missing pieces and renders once they
        // arrive. Nothing loads without an evaluation id and a logged-in user id.
        super.onResume();
        mFloatMenu.show();
        if (mEvaluationId == null || TextUtils.isEmpty(mEvaluationId)) {
            return;
        }
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        mIvProgress.setVisibility(View.VISIBLE);
        // Starts the animated wait image in the progress view while data may still be loading.
        // Both render paths below hide it again.
        Glide
                .with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        // Checks the cached plan list first, which createNewPlan also adds to, so a linked plan
        // can be found without a request.
        List<WordPlanInfo> infoList = PlanInfoManager.getPlanInfoList();
        if (infoList != null && !infoList.isEmpty()) {
            mDownLatch = new CountDownLatch(1);
            for (WordPlanInfo info : infoList) {
                if (info.vocabularyEvaluationId != null && !TextUtils.isEmpty(info.vocabularyEvaluationId)) {
                    if (TextUtils.equals(info.vocabularyEvaluationId, mEvaluationId)) {
                        mPlanInfo = info;
                        break;
                    }
                }
            }
        }

        // Three cases. Both pieces known: render immediately. Both missing: two requests and a
        // latch of two. Exactly one missing: just that request and a latch of one. In each case
        // the count matches the number of callbacks that will count down.
        if (mPlanInfo != null && mVocabularyEvaluation != null) {
            initUI();
            mIvProgress.setVisibility(View.GONE);
            return;
        } else if (mPlanInfo == null && mVocabularyEvaluation == null) {
            mDownLatch = new CountDownLatch(2);
            queryWorPlanList(userId);
            getVocabularyEvaluationsData(userId);
        } else {
            mDownLatch = new CountDownLatch(1);
            if (mPlanInfo == null) {
                queryWorPlanList(userId);
            }
            if (mVocabularyEvaluation == null) {
                getVocabularyEvaluationsData(userId);
            }
        }

        // The wait happens on a pool thread, so await does not block the UI thread, and rendering
        // is posted back with runOnUiThread. A null evaluation after the wait means the fetch
        // failed or returned no object, so a toast replaces the report. A missing plan is
        // tolerated.
        ThreadPools.getExecutor().submit(() -> {
            try {
                mDownLatch.await();
                runOnUiThread(() -> {
                    mIvProgress.setVisibility(View.GONE);
                    if (mVocabularyEvaluation == null) {
                        Toast.makeText(this, "单词词汇量测试数据异常！", Toast.LENGTH_SHORT).show();
                    } else {
                        initUI();
                    }
                });
            } catch (InterruptedException e) {
                Log.e(TAG, "onResume: InterruptedException " + e.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps that come too soon after the previous one are dropped before dispatch.
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.activity_word_test_report_iv_back) {
            // Clears the shared word-selection state before leaving the report.
            WordSelectUtil.clearAll();
            finish();
        } else if (v.getId() == R.id.activity_word_test_report_tv_print) {
            // Share uses the name and path set in initUI. Both are null until the report has
            // rendered at least once.
            showShareDialog(mPdfFilePath, mPdfFileName);
        } else if (v.getId() == R.id.activity_word_test_report_tv_start_learn) {
            // A plan is used only when it is linked to this exact evaluation. Otherwise the
            // learner is offered plan creation, provided the evaluation is loaded.
            if (mPlanInfo != null && mVocabularyEvaluation != null
                    && TextUtils.equals(mPlanInfo.vocabularyEvaluationId, mVocabularyEvaluation.id)) {
                Intent intent;
                // Type 1 plans open today's plan. Other types check the recall end date, falling
                // back to the plan end date when it is empty, and open the plan details when
                // AppUtils.isExpired reports that date as expired.
                if (mPlanInfo.type == 1) {
                    intent = new Intent(this, TodayPlanActivity.class);
                } else {
                    String endString = mPlanInfo.recallEndDate;
                    if (endString == null || TextUtils.isEmpty(endString)) {
                        endString = mPlanInfo.endDate;
                    }
                    boolean isExpired = AppUtils.isExpired(endString);
                    if (isExpired) {
                        intent = new Intent(this, PlanDetailsActivity.class);
                    } else {
                        intent = new Intent(this, TodayPlanActivity.class);
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString("plan_id", mPlanInfo.id);
                // The plan is stored in WordConstants as well as passed by id in the extras. The
                // report then finishes, so back navigation from the plan screen skips it.
                WordConstants.setWordPlan(mPlanInfo);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            } else if (mVocabularyEvaluation != null) {
                // Without chapter URIs the new plan would have no chapters, so the click is
                // ignored until getBookChapterData has filled the list.
                if (mChapterUriList == null || mChapterUriList.isEmpty()) {
                    return;
                }
                showCreatePlanDialog();
            }
        }
    }

    private void initView() {
        // Binds every view by id. The full-screen progress overlay starts hidden and is shown only
        // around network work.
        mIvBack = findViewById(R.id.activity_word_test_report_iv_back);
        mTvPrint = findViewById(R.id.activity_word_test_report_tv_print);
        mTvUserName = findViewById(R.id.activity_word_test_report_tv_user_name);
        mTvGrade = findViewById(R.id.activity_word_test_report_tv_user_grade);
        mTvPhoneNumber = findViewById(R.id.activity_word_test_report_tv_user_phone_number);
        mTvUserId = findViewById(R.id.activity_word_test_report_tv_user_id);
        mTvVocabularyTitle = findViewById(R.id.activity_word_test_report_tv_vocabulary_title);
        mTvVocabulary = findViewById(R.id.activity_word_test_report_tv_vocabulary_content);
        mTvStartTime = findViewById(R.id.activity_word_test_report_tv_start_date);
        mTvElapsedTime = findViewById(R.id.activity_word_test_report_tv_elapsed_time);
        mTvGlobalVersion = findViewById(R.id.activity_word_test_report_tv_global_version);
        mRvVocabularyLevel = findViewById(R.id.activity_word_test_report_rv_vocabulary_level);
        mBarChart = findViewById(R.id.activity_word_test_report_bar_chart);
        mClReviewSuggestionTitle = findViewById(R.id.activity_word_test_report_ll_review_plan_suggestions_wrapper);
        mClConsolidateSuggestionTitle = findViewById(R.id.activity_word_test_report_ll_consolidate_plan_suggestions_wrapper);
        mClPromoteSuggestionTitle = findViewById(R.id.activity_word_test_report_ll_promote_plan_suggestions_wrapper);
        mTvReviewSuggestion = findViewById(R.id.activity_word_test_report_tv_review_plan_suggestions);
        mTvConsolidateSuggestion = findViewById(R.id.activity_word_test_report_tv_consolidate_plan_suggestions);
        mTvPromoteSuggestion = findViewById(R.id.activity_word_test_report_tv_promote_plan_suggestions);
        mVDivide1 = findViewById(R.id.activity_word_test_report_v_divide_1);
        mVDivide2 = findViewById(R.id.activity_word_test_report_v_divide_2);
        mVDivide3 = findViewById(R.id.activity_word_test_report_v_divide_3);
        mTvStartLearn = findViewById(R.id.activity_word_test_report_tv_start_learn);
        mFlProgress = findViewById(R.id.activity_word_test_report_fl_progress);
        mIvProgress = findViewById(R.id.activity_word_test_report_iv_progress);
        mFlProgress.setVisibility(View.GONE);
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mTvPrint.setOnClickListener(this);
        mTvStartLearn.setOnClickListener(this);
    }

    @SuppressLint("SetTextI18n")
    private void initData() {
        // The float menu is created here because onResume shows it right after onCreate. The user
        // info and the dated output folder are prepared before the intent is read.
        mFloatMenu = new FloatMenu(this);
        initUserInfo();
        checkDownloadFiles();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mEvaluationId = bundle.getString("evaluationId");
                // On API 33 and later the typed getSerializable overload is used. Older versions
                // fall back to the untyped call with a cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mVocabularyEvaluation = bundle.getSerializable(
                            "evaluation", VocabularyEvaluation.class);
                } else {
                    mVocabularyEvaluation = (VocabularyEvaluation) bundle.getSerializable("evaluation");
                }
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout stacks rows from the bottom, so the first grade in the list appears
        // lowest and later grades sit above it. Fixed size and disabled nested scrolling let the
        // recycler sit inside the page's scroll view.
        linearLayoutManager.setReverseLayout(true);
        mRvVocabularyLevel.setLayoutManager(linearLayoutManager);
        mRvVocabularyLevel.setHasFixedSize(true);
        mRvVocabularyLevel.setNestedScrollingEnabled(false);
    }

    private void initUI() {
        // Requires mVocabularyEvaluation to be non-null. It derives the export name and path,
        // renders the report, then resolves the textbook and starts the chapter request. Without a
        // matching textbook no chapters load and plan creation stays unavailable.
        Log.i(TAG, "Plan data details: " + mPlanInfo);
        String realName = UserSession.getRealName(this);
        // Falls back to the account user name when the real name is empty or equals the
        // placeholder value.
        String userName = TextUtils.isEmpty(realName) || TextUtils.equals("未命名", realName)
                ? UserSession.getUserName(this) : realName;
        String createDate = mVocabularyEvaluation.createDate;
        // Keeps only the text before the first space, so a date-time string contributes just its
        // date part. Null or empty values pass through unchanged.
        String createDay = createDate != null && !TextUtils.isEmpty(createDate)
                ? createDate.split(" ")[0] : createDate;
        // The file-name resource is formatted with user name, press name, subject name, grade and
        // day, in that order.
        mPdfFileName = String.format(getString(R.string.evaluation_report_export_file_name), userName,
                mVocabularyEvaluation.pressName, Discipline.subjectName("english"),
                mVocabularyEvaluation.grade, createDay);
        // The path sits in today's folder from checkDownloadFiles, which initData ran before any
        // rendering could happen.
        mPdfFilePath = mLocalDirPath + "/" + mPdfFileName + ".pdf";
        updateUI(mVocabularyEvaluation);
        TextbookBean selectedTextbook = getSelectedTextbook();
        if (selectedTextbook == null) {
            return;
        }
        mGlobalVersion = selectedTextbook.globalversion;
        getBookChapterData(mGlobalVersion);
    }

    private void initUserInfo() {
        // Each line is written only when its key exists and is not JSON null, and a literal null
        // string or an empty value is shown as blank. The unnamed placeholder is blanked for the
        // vocabulary title only, after the user-name line has already shown it.
        JSONObject userInfo = UserSession.getUserInfo(this);
        if (userInfo == null) {
            return;
        }
        try {
            String nickName = "";
            if (!userInfo.isNull("nickname")) {
                nickName = userInfo.getString("nickname");
                if (TextUtils.isEmpty(nickName) || TextUtils.equals("null", nickName)) {
                    nickName = "";
                }
                mTvUserName.setText(String.format(getString(R.string.word_test_user_name), nickName));
                if (TextUtils.equals("未命名", nickName)) {
                    nickName = "";
                }
                mTvVocabularyTitle.setText(String.format(getString(R.string.word_test_vocabulary_title), nickName));
            }

            if (!userInfo.isNull("phoneNumber")) {
                String phoneNumber = userInfo.getString("phoneNumber");
                if (TextUtils.isEmpty(phoneNumber) || TextUtils.equals("null", phoneNumber)) {
                    phoneNumber = "";
                }
                mTvPhoneNumber.setText(String.format(getString(R.string.word_test_user_number), phoneNumber));
            }

            if (!userInfo.isNull("userId")) {
                String userId = userInfo.getString("userId");
                if (TextUtils.isEmpty(userId) || TextUtils.equals("null", userId)) {
                    userId = "";
                }
                mTvUserId.setText(String.format(getString(R.string.word_test_user_id), userId));
            }
        } catch (JSONException e) {
            Log.e("NorthwindApp", "exception", e);
        }
    }

    private void checkDownloadFiles() {
        // Output goes to one folder per day under the app's private files directory. The first
        // visit on a new day calls FileUtils.clearOld on the parent folder with 7 on a pool
        // thread, and then creates today's folder.
        String fileDir = getFilesDir().getAbsolutePath() + "/wordtest/";
        String dateDir = DateDiffUtils.format("yyyy-MM-dd");
        String path = fileDir + dateDir;
        mLocalDirPath = path;
        File tempDir = new File(path);
        if (!tempDir.exists()) {
            ThreadPools.getExecutor().submit(() -> {
                FileUtils.clearOld(fileDir, 7);
            });
            tempDir.mkdirs();
        }
    }

    @SuppressLint({"ResourceType", "StringFormatMatches"})
    private void updateUI(VocabularyEvaluation evaluation) {
        // Grade and press name are set even when the record is missing. Everything after the null
        // check depends on latestRecord.
        mTvGrade.setText(String.format(getString(R.string.word_test_user_grade), evaluation.grade));
        mTvGlobalVersion.setText(evaluation.pressName);
        VocabularyEvaluationRecord latestRecord = evaluation.latestRecord;
        if (latestRecord == null) {
            return;
        }
        // The highlight covers as many leading characters as the vocabulary has digits: 1234 gives
        // an end index of 4. This marks the number itself only when the formatted resource string
        // begins with it.
        String currentVocabulary = String.format(getString(R.string.vocabulary_evaluation_num),
                latestRecord.vocabulary);
        setMultiColorSizeText(this, mTvVocabulary, currentVocabulary,
                String.valueOf(latestRecord.vocabulary).length());

        mTvStartTime.setText(latestRecord.startDate);
        // elapsedTime is in milliseconds, and integer division drops the remainder, so 65999 ms is
        // shown as 65 seconds.
        int elapsedTime = (int) (latestRecord.elapsedTime / 1000L);
        mTvElapsedTime.setText(AppUtils.formatDuration(elapsedTime));
        // This must run before the suggestion block below, which reads the three grade fields that
        // it sets.
        calculateVocabularyLevel(latestRecord);
        Log.i(TAG, "calculateVocabularyLevel: mReviewGrade = " + mReviewGrade);
        Log.i(TAG, "calculateVocabularyLevel: mConsolidateGrade = " + mConsolidateGrade);
        Log.i(TAG, "calculateVocabularyLevel: mPromoteGrade = " + mPromoteGrade);

        String defaultGrade = mConsolidateGrade;
        if (defaultGrade == null || TextUtils.isEmpty(defaultGrade)) {
            if (mReviewGrade != null) {
                defaultGrade = mReviewGrade;
            }
        }
        if (defaultGrade == null || TextUtils.isEmpty(defaultGrade)) {
            if (mPromoteGrade != null) {
                defaultGrade = mPromoteGrade;
            }
        }
        if (defaultGrade == null || TextUtils.isEmpty(defaultGrade)) {
            defaultGrade = getString(R.string.primary_grade_three);
        }

        // The per-grade list drives the table, the bar chart and the daily-word choices. When the
        // list is null or empty none of them is refreshed, and mWordsNum keeps its previous value.
        if (latestRecord.gradeVocabularies != null && !latestRecord.gradeVocabularies.isEmpty()) {
            Log.i(TAG, "updateUI: gradeVocabularies.size = " + latestRecord.gradeVocabularies.size());
            VocabularyAdapter vocabularyAdapter = new VocabularyAdapter(this, latestRecord.gradeVocabularies);
            mRvVocabularyLevel.setAdapter(vocabularyAdapter);
            // updateUI runs on every resume, so the total is summed from scratch
            mWordsNum = 0;
            for (GradeVocabulary gradeVocabulary : latestRecord.gradeVocabularies) {
                mWordsNum += gradeVocabulary.getStandard();
            }
            // Example: grades with standard counts of 300, 400 and 500 give mWordsNum 1200, which
            // is charted beside the measured vocabulary and yields daily choices from 5 up to
            // 1205.
            initBarChartView(mWordsNum, latestRecord.vocabulary);
            mDailyWordsNumList = getWordDayNum(mWordsNum);
        }

        // When no grade reaches even the lowest band, only the promote card is shown, suggesting
        // the primary grade three resource. Otherwise each card whose grade is null is hidden
        // together with its title and divider, and the remaining cards get their grade in the
        // text.
        if (mShowReviewConsolidatePromoteSuggestion) {
            if (mReviewGrade == null && mConsolidateGrade == null && mPromoteGrade == null) {
                mTvPromoteSuggestion.setVisibility(View.VISIBLE);
                mClPromoteSuggestionTitle.setVisibility(View.VISIBLE);
                mVDivide3.setVisibility(View.VISIBLE);
                mClReviewSuggestionTitle.setVisibility(View.GONE);
                mTvReviewSuggestion.setVisibility(View.GONE);
                mVDivide1.setVisibility(View.GONE);
                mClConsolidateSuggestionTitle.setVisibility(View.GONE);
                mTvConsolidateSuggestion.setVisibility(View.GONE);
                mVDivide2.setVisibility(View.GONE);
                mTvPromoteSuggestion.setText(String.format(getString(R.string.promote_suggestions_content),
                        getString(R.string.primary_grade_three)));
            } else {
                if (mReviewGrade == null) {
                    mClReviewSuggestionTitle.setVisibility(View.GONE);
                    mTvReviewSuggestion.setVisibility(View.GONE);
                    mVDivide1.setVisibility(View.GONE);
                }
                if (mConsolidateGrade == null) {
                    mClConsolidateSuggestionTitle.setVisibility(View.GONE);
                    mTvConsolidateSuggestion.setVisibility(View.GONE);
                    mVDivide2.setVisibility(View.GONE);
                }
                if (mPromoteGrade == null) {
                    mClPromoteSuggestionTitle.setVisibility(View.GONE);
                    mTvPromoteSuggestion.setVisibility(View.GONE);
                    mVDivide3.setVisibility(View.GONE);
                }

                if (mReviewGrade != null) {
                    mTvReviewSuggestion.setText(String.format(
                            getString(R.string.review_suggestions_content), mReviewGrade));
                }
                if (mConsolidateGrade != null) {
                    mTvConsolidateSuggestion.setText(String.format(
                            getString(R.string.consolidate_suggestions_content), mConsolidateGrade));
                }
                if (mPromoteGrade != null) {
                    mTvPromoteSuggestion.setText(String.format(
                            getString(R.string.promote_suggestions_content), mPromoteGrade));
                }
            }
        }
    }

    private static final String defaultTimePattern = "yyyy_MM_dd_HH_mm";
    private static final String chineseTimePattern = "yyyy年MM月dd日";

    /**
     * Current time in the compact underscore pattern. It is written as the PDF creator field.
     */
    private String getTimeStr() {
        return getTimeStr(defaultTimePattern);
    }

    /**
     * Formats the current moment with the given pattern in the Chinese locale. A fresh formatter
     * is created on each call, so no SimpleDateFormat instance is shared between the UI and pool
     * threads.
     */
    private String getTimeStr(String pattern) {
        Date time = new Date();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        return format.format(time);
    }

    /**
     * Margin, in PDF points, from each page edge to the header and footer rules that the page
     * handler draws.
     */
    private static final float pageMarginSize = 32;
    private static final Color title_color = new DeviceRgb(0x44, 0x5b, 0x8d);
    private static final Color text_color = new DeviceRgb(0x66, 0x66, 0x66);
    private static final Color table_color = new DeviceRgb(0xda, 0xda, 0xda);
    private static final Color content_color = new DeviceRgb(0x33, 0x33, 0x33);

    /**
     * Entry point from the share dialog. An empty path just restores the print button and hides
     * the overlay. Otherwise the build runs on a pool thread, and both outcomes restore the button
     * and overlay on the UI thread: success goes on to upload the file for a QR code, and failure
     * shows the message.
     */
    private void createPdfFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            mTvPrint.setClickable(true);
            mFlProgress.setVisibility(View.GONE);
            return;
        }
        ThreadPools.getExecutor().submit(() -> {
            createPdfFile(filePath, new CreatePDFFileCallback() {
                @Override
                public void onSuccess(String path, String name) {
                    runOnUiThread(() -> {
                        mTvPrint.setClickable(true);
                        mFlProgress.setVisibility(View.GONE);
                        getShareQRCode(path);
                    });
                }

                @Override
                public void onFailure(String error) {
                    runOnUiThread(() -> {
                        mTvPrint.setClickable(true);
                        mFlProgress.setVisibility(View.GONE);
                        Toast.makeText(WordTestReportActivity.this, error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
    }

    /**
     * Builds the report PDF at filePath, replacing any existing file. Page 1 is a cover with a
     * title, a producer line and blank form lines, and the rest holds three bitmaps of report
     * sections captured from the screen. Runs off the UI thread, so view capture goes through
     * captureViewOnUiThread.
     */
    private void createPdfFile(String filePath, CreatePDFFileCallback callback) {
        PdfWriter writer = null;
        try {
            File pdfFile = new File(filePath);
            // Deletes any earlier file at the same path before a new stream is opened on it.
            if (pdfFile.isFile() && pdfFile.exists()) {
                pdfFile.delete();
            }
            pdfFile = new File(filePath);

            try {
                FileOutputStream fos = new FileOutputStream(pdfFile);
                writer = new PdfWriter(fos);
            } catch (FileNotFoundException e) {
                callback.onFailure("生成文件失败,请返回重试！");
                Log.e(TAG, "createPDF FileNotFoundException: " + e.getLocalizedMessage());
                return;
            }

            if (writer == null) {
                callback.onFailure("生成文件失败,请返回重试！");
                return;
            }

            PdfDocument pdfDoc = new PdfDocument(writer);

            // Document metadata. The creator field carries the generation time from getTimeStr.
            PdfDocumentInfo pdfDocumentInfo = pdfDoc.getDocumentInfo();
            pdfDocumentInfo.setTitle("First pdf file");
            pdfDocumentInfo.setAuthor("northwind");//set author
            pdfDocumentInfo.setSubject("evaluation report");
            pdfDocumentInfo.setKeywords("evaluation report pdf");
            pdfDocumentInfo.setCreator(getTimeStr());

            // Immediate flushing is on, so content is written out as it is added rather than held
            // until close.
            Document document = new Document(pdfDoc, PageSize.A4, true);

            PdfFont font = null;
            try {
                // The Asian font and CMap pair lets the Chinese labels render. If creation fails,
                // the writer is closed and the build stops with a failure report.
                font = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H");
            } catch (IOException e) {
                callback.onFailure("生成报告文件失败");
                Log.e(TAG, "createPDF IOException: " + e.getLocalizedMessage());
                closeQuietly(writer);
                return;
            }

            // Registered before any content is added, so every inserted page, the cover included,
            // passes through the handler, which skips page 1 itself.
            AIEventHandler handler = new AIEventHandler(font);
            pdfDoc.addEventHandler(PdfDocumentEvent.INSERT_PAGE, handler);


            // 创建一条实线
            LineSeparator line = new LineSeparator(new SolidLine());
            line.setStrokeColor(new DeviceRgb(0, 0, 68));

            // Title and producer line at 56 and 24 points. The producer is the app label that the
            // package manager reports.
            String titleContent = Discipline.subjectName("english") + getString(R.string.vocabulary_evaluation_report);
            Text tilte = new Text(titleContent).setFont(font).setFontSize(56).setFontColor(title_color);
            String producterName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
            Text produceBy = new Text(producterName + "制作").setFont(font).setFontSize(24).setFontColor(title_color);

            Paragraph titleP = new Paragraph(tilte).setTextAlignment(TextAlignment.CENTER);
            Paragraph produceByP = new Paragraph(produceBy).setTextAlignment(TextAlignment.CENTER);

            // Empty paragraphs act as vertical spacers that place the title, the form lines and
            // the signature line on the cover. Changing these counts moves those elements.
            for (int counter = 0; counter < 15; counter++) {
                document.add(new Paragraph(("")));
            }
            document.add(titleP);
            document.add(produceByP);
            for (int counter = 0; counter < 7; counter++) {
                document.add(new Paragraph(("")));
            }
            Text classText = new Text("班   级：_____________").setFont(font)
                    .setFontSize(24).setFontColor(text_color);
            String realName = UserSession.getRealName(this);
            // A missing real name leaves a blank line to fill in by hand.
            if (realName.isEmpty()) {
                realName = "_____________";
            }
            Text nameText = new Text("姓   名：" + realName)
                    .setFont(font).setFontSize(24).setFontColor(text_color);
            Text dateText = new Text(getTimeStr(chineseTimePattern))
                    .setFont(font).setFontSize(24).setFontColor(text_color);

            Paragraph classTextP = new Paragraph(classText).setTextAlignment(TextAlignment.CENTER);
            Paragraph nameTextP = new Paragraph().add(nameText)
                    .setTextAlignment(TextAlignment.LEFT).setMarginLeft(140);
            Paragraph dateTextP = new Paragraph(dateText).setTextAlignment(TextAlignment.CENTER);

            Text schoolText = new Text("学   校：_____________").setFont(font)
                    .setFontSize(24).setFontColor(text_color);

            Paragraph schoolP = new Paragraph(schoolText).setTextAlignment(TextAlignment.CENTER);
            document.add(schoolP);

            document.add(classTextP);
            document.add(nameTextP);
            document.add(dateTextP);

            for (int counter = 0; counter < 18; counter++) {
                document.add(new Paragraph(("")));
            }
            Text parentSignText = new Text("家长签字：_____________").setFont(font)
                    .setFontSize(24).setFontColor(text_color);
            Paragraph parentSignP = new Paragraph(parentSignText).setTextAlignment(TextAlignment.CENTER);
            document.add(parentSignP);

            for (int counter = 0; counter < 8; counter++) {
                document.add(new Paragraph(("")));
            }

            // Each section is captured from the live layout, trimmed by redrawBitmap, PNG-encoded
            // and scaled to the A4 width divided by 1.2, about 496 of 595 points. The bitmap is
            // recycled once its bytes have been copied out.
            Bitmap userBitmap = captureViewOnUiThread(R.id.activity_word_test_report_cl_user_info);
            userBitmap = redrawBitmap(userBitmap);
            byte[] bitmapUserBytes = getImageFromBitmap(userBitmap);
            Paragraph paragraph = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image img = new Image(ImageDataFactory.create(bitmapUserBytes))
                    .setWidth(PageSize.A4.getWidth() / 1.2f);
            userBitmap.recycle();
            paragraph.add(img);
            document.add(paragraph);

            document.add(new Paragraph(("")));

            Bitmap vocabularyBitmap = captureViewOnUiThread(R.id.activity_word_test_report_cl_user_vocabulary);
            vocabularyBitmap = redrawBitmap(vocabularyBitmap);
            byte[] bitmapVocabularyBytes = getImageFromBitmap(vocabularyBitmap);
            Paragraph vocabularyParagraph = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image vocabularyImg = new Image(ImageDataFactory.create(bitmapVocabularyBytes))
                    .setWidth(PageSize.A4.getWidth() / 1.2f);
            vocabularyBitmap.recycle();
            vocabularyParagraph.add(vocabularyImg);
            document.add(vocabularyParagraph);

            document.add(new Paragraph(("")));

            Bitmap vocabularyListBitmap = captureViewOnUiThread(R.id.activity_word_test_report_rl_vocabulary_comparison);
            vocabularyListBitmap = redrawBitmap(vocabularyListBitmap);
            byte[] bitmapVocabularyListBytes = getImageFromBitmap(vocabularyListBitmap);
            Paragraph vocabularyListParagraph = new Paragraph().setTextAlignment(TextAlignment.CENTER);
            Image vocabularyListImg = new Image(ImageDataFactory.create(bitmapVocabularyListBytes))
                    .setWidth(PageSize.A4.getWidth() / 1.2f);
            vocabularyListBitmap.recycle();
            vocabularyListParagraph.add(vocabularyListImg);
            document.add(vocabularyListParagraph);

            document.add(new Paragraph(("")));
            // Closing the document finishes the PDF and closes the writer beneath it, so only
            // after this is the file complete enough to upload.
            document.close();

            // Success reports the path and name fields set in initUI, which the one-argument
            // caller hands on to the upload.
            callback.onSuccess(mPdfFilePath, mPdfFileName);
        } catch (Exception e) {
            // Any failure during layout or capture, such as a zero-sized view, reports failure and
            // closes the writer so that the file handle is released.
            callback.onFailure("生成报告文件失败");
            Log.e(TAG, "createPDF Exception: " + e.getLocalizedMessage());
            closeQuietly(writer);
        }
    }

    /**
     * Closes the writer and only logs a close error, so the failure that was already reported is
     * not replaced by a second exception.
     */
    private void closeQuietly(PdfWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "closeQuietly IOException: " + e.getLocalizedMessage());
        }
    }

    private Bitmap captureViewOnUiThread(int viewId) {
        // createPdfFile runs on a pool thread, so the capture is handed to
        // ThreadChecks.callOnMainThread with this activity, and the bitmap it yields is returned.
        return ThreadChecks.callOnMainThread(this, () -> viewToBitmap(findViewById(viewId)));
    }

    public byte[] getImageFromBitmap(Bitmap bitmap) {
        // PNG is lossless, so the quality argument of 100 has no effect. The resulting bytes feed
        // ImageDataFactory.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public Bitmap redrawBitmap(Bitmap bitMap) {
        // Crops 40 pixels off each side without scaling: a 1000 by 300 capture becomes 920 by 300,
        // copied from source columns 40 to 960. A capture 80 pixels wide or less cannot be
        // cropped, because createBitmap needs a positive width.
        int bitmapMarginLeft = 40;
        int bitmapMarginRight = 40;
        int width = bitMap.getWidth(), height = bitMap.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(
                width - bitmapMarginLeft - bitmapMarginRight, height,
                Bitmap.Config.ARGB_8888);
        Canvas body = new Canvas(bitmap);
        Rect rect1 = new Rect(
                bitmapMarginLeft, 0,
                bitMap.getWidth() - bitmapMarginRight, bitMap.getHeight());
        Rect rect2 = new Rect(0, 0,
                width - bitmapMarginLeft - bitmapMarginRight, height);
        body.drawBitmap(bitMap, rect1, rect2, null);
        return bitmap;
    }

    public Bitmap viewToBitmap(View view) {
        // Renders the view at its laid-out size onto a white background, so transparent areas stay
        // white in the PDF. A view with zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Decorates every page after the cover with the file name in 7-point text above a thin top
     * rule, a matching bottom rule, and a page number that counts from the second page, so PDF
     * page 2 is numbered 1.
     */
    public class AIEventHandler implements IEventHandler {
        public PdfFont font;

        public AIEventHandler(PdfFont font) {
            this.font = font;
        }

        @Override
        public void handleEvent(Event event) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdfDoc = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            int pageNumber = pdfDoc.getPageNumber(page);
            if (pageNumber == 1) {
                return;
            }

            Rectangle pageSize = page.getPageSize();
            // newContentStreamBefore puts the decoration beneath the page's own content instead of
            // over it.
            PdfCanvas pdfCanvas = new PdfCanvas(
                    page.newContentStreamBefore(), page.getResources(), pdfDoc);
            // The page number is placed at the header position plus the footer offset, which cancels the
            // header position: y = (H - 32 + 4) + (-H + 32 + 18) = 22 and x = 32 + W/2 - 1. On A4
            // (about 595 x 842 pt) the page number lands near x 329, y 22, just under the bottom
            // rule at y 32.
            pdfCanvas.beginText()
                    .setFontAndSize(font, 7)
                    .moveText(pageMarginSize, pageSize.getHeight() - pageMarginSize + 4)
                    .showText(mPdfFileName)
                    .endText()
                    .setStrokeColor(table_color)
                    .setLineWidth(0.2f)
                    .moveTo(pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageSize.getHeight() - pageMarginSize)
                    .moveTo(pageMarginSize, pageMarginSize)
                    .lineTo(pageSize.getWidth() - pageMarginSize, pageMarginSize)
                    .stroke()
                    .beginText()
                    .moveText(pageMarginSize + pageSize.getWidth() / 2 - 1f,
                            pageSize.getHeight() - pageMarginSize + 4
                                    - pageSize.getTop() + pageMarginSize + 18)
                    .showText(String.valueOf(pageNumber - 1))
                    .endText();

            // Releases the canvas once drawing is done.
            pdfCanvas.release();
        }
    }

    private void queryWorPlanList(String userId) {
        // Fetches the learner's plans and keeps the one linked to mEvaluationId. An empty or
        // unparsable reply shows a toast and leaves mPlanInfo unchanged.
        V3ApiClient.getAsync(this, "/uni/v3/edu/word-learning-plans",
                new V3ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i(TAG, "queryWorPlanList_v3_onSuccess");
                        List<WordPlanInfo> infoList = null;
                        if (result instanceof JSONArray) {
                            Gson gson = new Gson();
                            infoList = gson.fromJson(result.toString(),
                                    new TypeToken<List<WordPlanInfo>>() {
                                    }.getType());
                        }
                        if (infoList == null || infoList.isEmpty()) {
                            runOnUiThread(() -> {
                                Toast.makeText(WordTestReportActivity.this, "获取计划列表数据失败！", Toast.LENGTH_SHORT).show();
                            });
                        } else {
                            for (WordPlanInfo info : infoList) {
                                if (info.vocabularyEvaluationId != null && !TextUtils.isEmpty(info.vocabularyEvaluationId)) {
                                    if (TextUtils.equals(info.vocabularyEvaluationId, mEvaluationId)) {
                                        mPlanInfo = info;
                                        break;
                                    }
                                }
                            }
                        }
                        // Counting down after the assignment makes mPlanInfo visible to the thread
                        // returning from await in onResume.
                        mDownLatch.countDown();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Log.i(TAG, "queryWorPlanList_v3_onFailure code=" + statusCode
                                + " msg=" + errorMessage);
                        // Failure counts down too, so onResume's waiter is not left blocked.
                        mDownLatch.countDown();
                        runOnUiThread(() -> {
                            Toast.makeText(WordTestReportActivity.this, "获取计划列表数据失败！", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    private void getVocabularyEvaluationsData(String userId) {
        // Fetches the evaluation by id. The field is cleared first, so any reply that is not a
        // JSON object leaves it null, and onResume then shows the data error toast.
        V3ApiClient.getAsync(this, "/uni/v3/edu/vocab-evaluations/" + mEvaluationId,
                new V3ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i(TAG, "getVocabularyEvaluationsData_v3_onSuccess");
                        // Hides the overlay on the UI thread before parsing. Only after the field
                        // is set does the latch release the waiter.
                        runOnUiThread(()-> mFlProgress.setVisibility(View.GONE));
                        mVocabularyEvaluation = null;
                        if (result instanceof JSONObject) {
                            Gson gson = new Gson();
                            mVocabularyEvaluation = gson.fromJson(result.toString(),
                                    VocabularyEvaluation.class);
                        }
                        mDownLatch.countDown();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Log.e(TAG, "getVocabularyEvaluationsData_v3_onFailure code=" + statusCode
                                + " msg=" + errorMessage);
                        mDownLatch.countDown();
                        runOnUiThread(() -> {
                            Toast.makeText(WordTestReportActivity.this,
                                    "获取单词智能测数据失败!", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * Sorts grades into bands by evaluated divided by standard: 0.85 and above is review, 0.6 up
     * to 0.85 is consolidate, 0.33 up to 0.6 is promote, and below 0.33 is none. Review keeps the
     * last qualifying grade, the other two the first. Example: ratios 0.9, 0.95, 0.7, 0.5 and 0.4
     * give review the second grade, consolidate the third and promote the fourth.
     */
    private void calculateVocabularyLevel(VocabularyEvaluationRecord latestRecord) {
        if (latestRecord == null) {
            return;
        }
        // Without grade data the three previous values are left untouched.
        if (latestRecord.gradeVocabularies == null || latestRecord.gradeVocabularies.isEmpty()) {
            return;
        }

        mReviewGrade = null;
        mConsolidateGrade = null;
        mPromoteGrade = null;
        for (int index = 0; index < latestRecord.gradeVocabularies.size(); index++) {
            GradeVocabulary vocabulary = latestRecord.gradeVocabularies.get(index);
            // A zero standard count makes the ratio infinite, which lands in review, or NaN when
            // evaluated is also zero, which matches no band.
            double gradePercent = (float) vocabulary.getEvaluated() / vocabulary.getStandard();
            if (gradePercent >= 0.85) {
                mReviewGrade = vocabulary.getGrade();
            } else if (gradePercent >= 0.6 && mConsolidateGrade == null) {
                mConsolidateGrade = vocabulary.getGrade();
            } else if (gradePercent >= 0.33 && mPromoteGrade == null) {
                mPromoteGrade = vocabulary.getGrade();
            }
        }
    }

    /**
     * Lists multiples of five for as long as the previous multiple does not exceed wordNum, so the
     * last choice is the smallest multiple of five above wordNum. For example 12 gives 5, 10, 15;
     * 10 gives 5, 10, 15; 0 gives only 5; and a negative value gives an empty list.
     */
    public List<Integer> getWordDayNum(int wordNum) {
        int extra = 5;
        int multiple = 1;
        List<Integer> wordDayNumList = new ArrayList<>();
        while ((multiple - 1) * extra <= wordNum) {
            wordDayNumList.add(multiple * extra);
            multiple++;
        }
        return wordDayNumList;
    }

    @SuppressLint("ResourceType")
    private void setMultiColorSizeText(Context context, TextView textView,
                                       String wholeText, int endIndex) {
        // Colors and doubles the size of characters 0 up to endIndex. An endIndex beyond the
        // string length makes setSpan throw.
        SpannableString spannableString = new SpannableString(wholeText);
        spannableString.setSpan(new ForegroundColorSpan(
                        context.getColor(R.color.orange_f93)), 0, endIndex,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(/* proportion= */2f), 0, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    private void initBarChartView(int standardNum, int evaluatedNum) {
        // Sets the no-data text, configures both axes, and then loads the two bars, so the bars
        // use the custom labels and bounds.
        mBarChart.setNoDataTextColor(android.graphics.Color.parseColor("#003B4C"));
        mBarChart.setNoDataText("暂无掌握词汇数据");

        // 设置 X 轴
        setXAxis();
        // 设置 Y 轴
        setYAxis();
        // 加载数据
        loadData(standardNum, evaluatedNum);
    }

    private void loadData(int standardNum, int evaluatedNum) {
        // Two bars: the standard total at x 0 and the measured vocabulary at x 1. setColors
        // assigns the two colors to the entries in that order.
        mBarChart.setExtraTopOffset(10f);
        mBarChart.setExtraLeftOffset(10f);
        mBarChart.setExtraRightOffset(10f);
        mBarChart.setExtraBottomOffset(10f);

        // 初始化一个 BarEntry 列表，这个集合用来储存 X 轴和 Y 轴的集合
        List<BarEntry> Entry = new ArrayList<>();
        // 向 Entry 中添加数据
        Entry.add(new BarEntry(0, standardNum));
        Entry.add(new BarEntry(1, evaluatedNum));
        BarDataSet barDataSet = new BarDataSet(Entry, "");
        barDataSet.setColors(getColor(R.color.blue_cdf),
                getColor(R.color.blue_6af));
        barDataSet.setValueTextColor(getColor(R.color.black_456));
        barDataSet.setValueTextSize(16.0f);
        barDataSet.setValueTypeface(Typeface.DEFAULT_BOLD);
        // Values above the bars are printed as whole numbers, truncating any fraction.
        barDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int floatToInt = (int) value;
                return String.valueOf(floatToInt);
            }
        });
        // Scaling and highlighting are switched off so the chart stays a fixed, static comparison.
        mBarChart.setHighlightFullBarEnabled(false);
        // 设置 BarData 显示的宽度
        mBarChart.setFitBars(true);
        // 设置柱状图上显示数值
        mBarChart.setDrawValueAboveBar(true);
        // 取消放大缩小操作
        mBarChart.setScaleXEnabled(false);
        mBarChart.setScaleYEnabled(false);
        // 避免在点击或缩放等操作时，图表高亮显示
        mBarChart.setHighlightPerDragEnabled(false);
        mBarChart.setHighlightPerTapEnabled(false);

        BarData barData = new BarData(barDataSet);
        // A bar width of 0.2 x-units keeps the two bars narrow within the -0.5 to 2 axis range.
        barData.setBarWidth(0.2f);
        mBarChart.setData(barData);
    }

    private void setXAxis() {
        // The x axis runs from -0.5 to 2 with granularity 1, so labels fall on whole numbers. Only
        // 0 and 1 are named; any other position, such as 2, gets an empty label.
        mBarChart.getDescription().setText("");
        // 设置 X 轴
        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setAxisMaximum(2f);
        xAxis.setLabelCount(2);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if (value == 0f) {
                    return getString(R.string.standard_vocabulary);
                } else if (value == 1f) {
                    return getString(R.string.evaluated_vocabulary);
                }
                return "";
            }
        });
        xAxis.setTextSize(12.0f);
        xAxis.setTextColor(getColor(R.color.black_456));
        xAxis.setGranularity(1f);
    }

    private void setYAxis() {
        // Only the left axis is shown. It starts at zero so the bars are measured from the
        // baseline, and its labels sit outside the plot, offset 15 pixels.
        mBarChart.getAxisRight().setEnabled(false);
        YAxis axisLeft = mBarChart.getAxisLeft();
        axisLeft.setDrawZeroLine(true);
        axisLeft.setAxisMinimum(0f);
        axisLeft.setAxisLineWidth(1f);
        axisLeft.setAxisLineColor(getColor(R.color.grey_b5bc));
        axisLeft.setGridColor(getColor(R.color.grey_b5bc));
        axisLeft.setGridLineWidth(1);
        axisLeft.setXOffset(15f);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axisLeft.setTextSize(12.0f);
        axisLeft.setTextColor(getColor(R.color.black_456));
        axisLeft.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Shows one row per grade with the mastered (evaluated) count beside the standard count.
     * updateData swaps in a new list and redraws every row.
     */
    public static class VocabularyAdapter extends RecyclerView.Adapter<VocabularyViewHolder> {
        private List<GradeVocabulary> mData;
        private final Context mContext;

        public VocabularyAdapter(Context ctx, List<GradeVocabulary> data) {
            mContext = ctx;
            mData = data;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<GradeVocabulary> data) {
            mData = data;
            notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(VocabularyViewHolder holder, int position) {
            GradeVocabulary entity = mData.get(position);
            holder.mTvGrade1.setText(String.format(mContext.getString(
                            R.string.vocabulary_mastered_num),
                    entity.getGrade()));
            holder.mTvNum1.setText(String.valueOf(entity.getEvaluated()));

            holder.mTvGrade2.setText(entity.getGrade());
            holder.mTvNum2.setText(String.valueOf(entity.getStandard()));
        }

        @Override
        public VocabularyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.layout_vocabulary_level_item, parent, false);
            VocabularyViewHolder vocabularyViewHolder = new VocabularyViewHolder(view);
            return vocabularyViewHolder;
        }
    }

    /**
     * Caches the four text views of a grade row, so binding needs no lookups.
     */
    public static class VocabularyViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvGrade1, mTvNum1, mTvGrade2, mTvNum2;

        public VocabularyViewHolder(View itemView) {
            super(itemView);
            mTvGrade1 = itemView.findViewById(R.id.layout_vocabulary_level_item_tv_grade_1);
            mTvNum1 = itemView.findViewById(R.id.layout_vocabulary_level_item_tv_num_1);
            mTvGrade2 = itemView.findViewById(R.id.layout_vocabulary_level_item_tv_grade_2);
            mTvNum2 = itemView.findViewById(R.id.layout_vocabulary_level_item_tv_num_2);
        }
    }

    /**
     * Posts a new type 1 plan built from the dialog values and the state gathered for the report.
     * It needs a logged-in user, a non-null chapter list and an evaluation, which the start-learn
     * check provides. On success the plan is cached in PlanInfoManager and today's plan opens in
     * place of the report.
     */
    public void createNewPlan(String name, String startDate, String endDate, String recallDate) {
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        mFlProgress.setVisibility(View.VISIBLE);
        Glide
                .with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        try {
            JSONArray chapterArray = new JSONArray();
            // Chapter URIs are sent as a JSON array, in list order.
            for (String uri : mChapterUriList) {
                chapterArray.put(uri);
            }

            JSONObject params = new JSONObject();
            params.put("name", name);
            params.put("owner", userId);
            params.put("chapters", chapterArray);
            params.put("startDate", startDate);
            params.put("endDate", endDate);
            params.put("recallEndDate", recallDate);
            params.put("period", mPeriod);
            params.put("press", mGlobalVersion);
            params.put("grade", mVocabularyEvaluation.grade);
            // wordsCount is the summed standard total. The daily figure goes separately in
            // wordsDailyLearning.
            params.put("wordsCount", mWordsNum);
            params.put("sortBy", "predefined");
            params.put("active", true);
            params.put("wordsDailyLearning", mWordsDailyLearning);
            params.put("vocabularyEvaluationId", mVocabularyEvaluation.id);
            params.put("type", 1);
            V3ApiClient.postAsync(this, "/uni/v3/edu/word-learning-plans",
                    params, new V3ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            Log.i(TAG, "createNewPlan_v3_onSuccess");
                            // The overlay is hidden whatever the reply. A body that is not a JSON
                            // object counts as no plan and only shows a toast.
                            runOnUiThread(() -> mFlProgress.setVisibility(View.GONE));
                            WordPlanInfo planInfo = null;
                            if (result instanceof JSONObject) {
                                Gson gson = new Gson();
                                planInfo = gson.fromJson(result.toString(), WordPlanInfo.class);
                            }
                            WordPlanInfo finalPlanInfo = planInfo;
                            if (finalPlanInfo == null) {
                                runOnUiThread(() -> {
                                    Toast.makeText(WordTestReportActivity.this,
                                            "数据异常！", Toast.LENGTH_SHORT).show();
                                });
                            } else {
                                PlanInfoManager.addPlanInfo(finalPlanInfo);
                                runOnUiThread(() -> {
                                    Toast.makeText(WordTestReportActivity.this,
                                            "单词学习计划创建成功！", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(WordTestReportActivity.this,
                                            TodayPlanActivity.class);
                                    Bundle bundle = new Bundle();
                                    // from_page tells the next screen the plan was just created,
                                    // alongside the plan id.
                                    bundle.putString("from_page", "create_plan");
                                    bundle.putString("plan_id", finalPlanInfo.id);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    finish();
                                });
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage) {
                            Log.e(TAG, "createNewPlan_v3_onFailure code=" + statusCode
                                    + " msg=" + errorMessage);
                            runOnUiThread(() -> {
                                mFlProgress.setVisibility(View.GONE);
                                Toast.makeText(WordTestReportActivity.this,
                                        "创建单词学习计划失败！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
        } catch (JSONException e) {
            Log.e("NorthwindApp", "exception", e);
        }
    }

    /**
     * Loads the textbook framework for the press version, with chapter words included, then
     * gathers the chapter URIs for the learner's grade and every later level-2 node. An empty
     * version requests nothing.
     */
    private void getBookChapterData(String globalVersion) {
        if (globalVersion == null || TextUtils.isEmpty(globalVersion)) {
            return;
        }
        mFlProgress.setVisibility(View.VISIBLE);
        Glide
                .with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        V3ApiClient.getAsync(this,
                "/uni/v3/edu/textbook-frameworks?typename=" + globalVersion
                + "&includeChapterWords=true",
                new V3ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i(TAG, "getBookChapterData_v3_onSuccess");
                        runOnUiThread(()-> mFlProgress.setVisibility(View.GONE));
                        BookChapterCollection collect = new BookChapterCollection();
                        if (result instanceof JSONArray) {
                            Gson gson = new Gson();
                            collect.data = gson.fromJson(result.toString(),
                                    new TypeToken<List<BookChapterCollection.BookChapterNode>>() {
                                    }.getType());
                        }
                        if (collect.data == null || collect.data.isEmpty()) {
                            runOnUiThread(()-> Toast.makeText(WordTestReportActivity.this, "获取数据为空！", Toast.LENGTH_SHORT).show());
                            return;
                        }
                        // Level-2 nodes are treated as the grade entries and kept in reply order.
                        List<BookChapterCollection.BookChapterNode> overview_list = collect.data.stream().filter(item -> {
                            return item.level == 2;
                        }).collect(Collectors.toList());
                        if (overview_list.isEmpty()) {
                            return;
                        }
                        if (mVocabularyEvaluation == null) {
                            return;
                        }
                        // The list is rebuilt only after the checks above pass. The earlier
                        // returns keep any previous list.
                        mChapterUriList = new ArrayList<>();
                        int startUnitIndex = -1;
                        // Nodes are skipped until one whose kgName equals the evaluation grade.
                        // After that startUnitIndex is non-negative and every later node is taken.
                        // Example: nodes for grades 3, 4, 5 and 6 with a grade 4 test collect
                        // grades 4, 5 and 6. With no match the list stays empty.
                        for (int index = 0; index < overview_list.size(); index++) {
                            if (!TextUtils.equals(mVocabularyEvaluation.grade, overview_list.get(index).kgName)
                                && startUnitIndex <= -1) {
                                continue;
                            }
                            BookChapterCollection.BookChapterNode overviewItem = overview_list.get(index);
                            List<String> childUrlList = getChapterUriList(collect.data, overviewItem);
                            if (childUrlList != null && !childUrlList.isEmpty()) {
                                mChapterUriList.addAll(childUrlList);
                            }

                            startUnitIndex = index;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Log.e(TAG, "getBookChapterData_v3_onFailure code=" + statusCode
                                + " msg=" + errorMessage);
                        runOnUiThread(() -> {
                            mFlProgress.setVisibility(View.GONE);
                            AppUtils.showToast(WordTestReportActivity.this, "获取数据失败，请稍后再试！");
                        });
                    }
                });
    }

    /**
     * Prefers the level-3 children of the grade node that carry words, in reply order. When none
     * carry words, it goes one level down and takes, for each level-3 child, its level-4 children
     * with words, sorted by order. Returns null when the node has no level-3 children, and may
     * return an empty list when no descendant has words.
     */
    private List<String> getChapterUriList(List<BookChapterCollection.BookChapterNode> list,
                                           BookChapterCollection.BookChapterNode item) {
        if (list == null || list.isEmpty() || item == null) {
            return null;
        }
        List<BookChapterCollection.BookChapterNode> list_level_3_a_completed = list.stream().filter(child -> {
                    return (child.from == item.id) && (child.level == 3) && (child.chapterWords > 0);
                })
                .collect(Collectors.toList());
        if (!list_level_3_a_completed.isEmpty()) {
            List<String> chapterUriList = new ArrayList<>();
            for (BookChapterCollection.BookChapterNode child_3_a : list_level_3_a_completed) {
                chapterUriList.add(child_3_a.kgURI);
            }
            return chapterUriList;
        }
        List<BookChapterCollection.BookChapterNode> list_level_3_a = list.stream().filter(child -> {
                    return (child.from == item.id) && (child.level == 3);
                })
                .collect(Collectors.toList());
        if (list_level_3_a.isEmpty()) {
            return null;
        }
        List<String> chapterUriList = new ArrayList<>();
        for (BookChapterCollection.BookChapterNode child_3_a : list_level_3_a) {
            List<BookChapterCollection.BookChapterNode> child_list = list.stream()
                .filter(child -> {
                        return child.level == 4 && child.chapterWords > 0
                                && child.from == child_3_a.id;
                        })
                        .collect(Collectors.toList());
            // Sorts each unit's lessons by ascending order field, so URIs follow that sequence
            // within a unit.
            child_list.sort(Comparator.comparing(s -> s.order));
            if (child_list.isEmpty()) {
                continue;
            }
            for (BookChapterCollection.BookChapterNode node : child_list) {
                chapterUriList.add(node.kgURI);
            }
        }
        return chapterUriList;
    }

    /**
     * Searches the primary, then middle, then high textbook lists for a press equal to the
     * evaluation's press name, and records the period where it matched. The first match wins. An
     * empty list at any stage ends the search with null, so later periods are not tried.
     */
    private TextbookBean getSelectedTextbook() {
        if (mVocabularyEvaluation == null) {
            Log.e(TAG, "getSelectedTextbook: mVocabularyEvaluation is null");
            return null;
        }
        TextbookBean selectedTextbookBean = null;
        List<TextbookBean> textbookList = TextbookManager.load(this, "primary", "english");
        if (textbookList == null || textbookList.isEmpty()) {
            Log.e(TAG, "getSelectedTextbook: textbookList at primary is null");
            return null;
        }
        for (TextbookBean textbook : textbookList) {
            if (TextUtils.equals(mVocabularyEvaluation.pressName,
                    textbook.press)) {
                selectedTextbookBean = textbook;
                break;
            }
        }

        if (selectedTextbookBean == null) {
            textbookList = TextbookManager.load(this, "middle", "english");
            if (textbookList == null || textbookList.isEmpty()) {
                Log.e(TAG, "getSelectedTextbook: textbookList at middle is null");
                return null;
            }
            for (TextbookBean textbook : textbookList) {
                if (TextUtils.equals(mVocabularyEvaluation.pressName,
                        textbook.press)) {
                    selectedTextbookBean = textbook;
                    break;
                }
            }
            if (selectedTextbookBean != null) {
                mPeriod = "middle";
            }
        } else {
            mPeriod = "primary";
        }
        if (selectedTextbookBean == null) {
            textbookList = TextbookManager.load(this, "high", "english");
            if (textbookList == null || textbookList.isEmpty()) {
                Log.e(TAG, "getSelectedTextbook: textbookList at high is null");
                return null;
            }
            for (TextbookBean textbook : textbookList) {
                if (TextUtils.equals(mVocabularyEvaluation.pressName,
                        textbook.press)) {
                    selectedTextbookBean = textbook;
                    break;
                }
            }
            if (selectedTextbookBean != null) {
                mPeriod = "high";
            }
        }
        return selectedTextbookBean;
    }

    /**
     * Opens a non-cancelable dialog prefilled with a default plan name and 20 words a day, sized
     * to 46.5 percent of the screen width. Any dialog already in the shared slot is dismissed
     * first.
     */
    private void showCreatePlanDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mDialog = new FullScreenDialog(this, R.style.mydialog);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.dialog_word_test_create_plan);
        EditText etPlanName = mDialog.findViewById(R.id.dialog_word_test_create_plan_tv_plan_name);
        mEtWordsNum = mDialog.findViewById(R.id.dialog_word_test_create_plan_tv_words_num);
        ImageView ivSelectWords = mDialog.findViewById(R.id.dialog_word_test_create_plan_iv_select_words_num);
        TextView tvSubmit = mDialog.findViewById(R.id.dialog_word_test_create_plan_tv_submit);
        TextView tvCancel = mDialog.findViewById(R.id.dialog_word_test_create_plan_tv_cancel);

        etPlanName.setText(getString(R.string.test_new_plan_name));
        mEtWordsNum.setText(String.valueOf(20));

        // Caps the plan name at 15 characters: afterTextChanged deletes anything past index 15,
        // and a single change that inserts 15 or more characters also drops focus.
        etPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count >= 15) {
                    etPlanName.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 15) {
                    s.delete(15, s.length());
                }
            }
        });

        View.OnClickListener clickListener = v -> {
            if (AppUtils.isFastClick()) {
                return;
            }
            // Opening the picker matches the field against the choices and selects the last equal
            // entry. A value not in the list, or unparsable text, selects the last choice and
            // writes it into the field. Example: choices 5, 10 and 15 with a field of 20 select
            // index 2 and show 15.
            if (v.getId() == R.id.dialog_word_test_create_plan_iv_select_words_num) {
                if (mVocabularyEvaluation == null) {
                    return;
                }
                String allWords = mEtWordsNum.getText().toString();
                int allWordsNum;
                try {
                    allWordsNum = Integer.parseInt(allWords);
                } catch (NumberFormatException e) {
                    allWordsNum = -1;
                }
                if (mDailyWordsNumList == null || mDailyWordsNumList.isEmpty()) {
                    return;
                }
                int selectIndex = -1;
                for (int index = 0; index < mDailyWordsNumList.size(); index++) {
                    if (mDailyWordsNumList.get(index) == allWordsNum) {
                        selectIndex = index;
                    }
                }
                if (selectIndex == -1) {
                    selectIndex = mDailyWordsNumList.size() - 1;
                    mEtWordsNum.setText(String.valueOf(mDailyWordsNumList.get(selectIndex)));
                }

                showSelectPopWindow(v, mDailyWordsNumList, selectIndex);
            } else if (v.getId() == R.id.dialog_word_test_create_plan_tv_submit) {
                // The dialog closes before validation, so a rejected submit means reopening the
                // dialog from start-learn.
                mDialog.dismiss();
                if (etPlanName.getText() == null || TextUtils.isEmpty(etPlanName.getText().toString().trim())) {
                    Toast.makeText(this, "请先输入计划名称！", Toast.LENGTH_SHORT).show();
                    return;
                }
                String allWords = mEtWordsNum.getText().toString();
                try {
                    mWordsDailyLearning = Integer.parseInt(allWords);
                } catch (NumberFormatException e) {
                    mWordsDailyLearning = 0;
                }
                // Rejects a zero or unparsable daily count, and word totals under three.
                if (mWordsDailyLearning == 0) {
                    Toast.makeText(this, "请输入有效的每日单词数！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mWordsNum < 3) {
                    Toast.makeText(this, "单词量太少，无法创建计划！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Days are the total divided by the daily count, rounded up: 103 words at 20 a day
                // leave a remainder of 3, so 6 days. The end date is that many days ahead, and the
                // recall end date is 21 days later, 27 days here.
                int days = mWordsNum % mWordsDailyLearning == 0 ?
                        mWordsNum / mWordsDailyLearning : mWordsNum / mWordsDailyLearning + 1;
                String planName = etPlanName.getText().toString().trim();
                String startDate = AppUtils.formatDate(System.currentTimeMillis());
                // The 24L factor makes the millisecond product a long, so large day counts do not
                // overflow an int.
                String endDate = AppUtils.formatDate(System.currentTimeMillis()
                        + days * 24L * 60L * 60L * 1000L);
                String recallEndDate = AppUtils.formatDate(System.currentTimeMillis()
                        + (days + 21) * 24L * 60L * 60L * 1000L);
                Log.i(TAG, "showCreatePlanDialog: startDate = " + startDate);
                Log.i(TAG, "showCreatePlanDialog: endDate = " + endDate);
                Log.i(TAG, "showCreatePlanDialog: recallEndDate = " + recallEndDate);
                createNewPlan(planName, startDate, endDate, recallEndDate);
            } else if (v.getId() == R.id.dialog_word_test_create_plan_tv_cancel) {
                mDialog.dismiss();
            }
        };

        ivSelectWords.setOnClickListener(clickListener);
        tvSubmit.setOnClickListener(clickListener);
        tvCancel.setOnClickListener(clickListener);

        // The window must exist to be sized. A missing window fails fast here instead of later.
        Window window = mDialog.getWindow();
        Objects.requireNonNull(window);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = (int) (AppUtils.screenWidth(this) * 0.465f);
        mDialog.getWindow().setAttributes(lp);
        mDialog.show();
    }

    /**
     * Shows the choices in a focusable drop-down 2 pixels below the anchor, with selectIndex
     * highlighted. Picking one dismisses the popup and writes the number into the daily-words
     * field, but only while the create-plan dialog is still showing.
     */
    private void showSelectPopWindow(View v, List<Integer> nums, int selectIndex) {
        if (mPopWindow != null) {
            if (mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            }
            mPopWindow = null;
        }
        if (nums == null || nums.isEmpty()) {
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_window_custom_test, null);
        TextView title = contentView.findViewById(R.id.pop_window_custom_test_tv_select);
        title.setText(getString(R.string.select_daily_words_num));
        RecyclerView rvClass = contentView.findViewById(R.id.pop_window_custom_test_rv_class);
        rvClass.setLayoutManager(new LinearLayoutManager(this));
        CustomAdapter adapter = new CustomAdapter(this, nums, selectIndex, index -> {
            mPopWindow.dismiss();
            if (mEtWordsNum == null || mDialog == null || !mDialog.isShowing()) {
                return;
            }
            mEtWordsNum.setText(String.valueOf(nums.get(index)));
        });
        rvClass.setAdapter(adapter);
        mPopWindow = new PopupHelper.Builder(this)
                .setView(contentView)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setAnimationStyle(3)
                .setFocusable(true)
                .setOutsideTouchable(false)
                .create()
                .showAsDropDown(v, 0, 2);
    }

    /**
     * Highlights the row at mSelectedIndex with the selected state and white text. A tap reports
     * the position to the listener, then moves the highlight and rebinds all rows.
     */
    public static class CustomAdapter extends RecyclerView.Adapter<CustomViewHolder> {
        private List<Integer> mDataList;
        private final Context mContext;
        private final OnCustomItemClickListener mListener;
        private int mSelectedIndex = 0;

        public CustomAdapter(Context ctx, List<Integer> list,
                             int selectedIndex, OnCustomItemClickListener listener) {
            mContext = ctx;
            mDataList = list;
            mSelectedIndex = selectedIndex;
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(List<Integer> list, int selectIndex) {
            mDataList = list;
            mSelectedIndex = selectIndex;
            notifyDataSetChanged();
        }

        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        @Override
        public void onBindViewHolder(CustomViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.mTvItemName.setText(String.valueOf(mDataList.get(position)));
            boolean isChinese = position == mSelectedIndex;
            holder.mTvItemName.setSelected(isChinese);
            holder.mTvItemName.setTextColor(
                    mContext.getResources().getColor(
                            isChinese ? R.color.white : R.color.black_9,
                            mContext.getTheme()));
            // The listener runs before the highlight moves. The popup's listener dismisses the
            // popup, so the rebind affects only a window that is already closing.
            holder.mTvItemName.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.OnCustomItemClick(position);
                }
                mSelectedIndex = position;
                notifyDataSetChanged();
            });
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_custom_test, parent, false);
            return new CustomViewHolder(inflate);
        }
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvItemName;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.rv_class_custom_test_name);
        }
    }

    public interface OnCustomItemClickListener {
        void OnCustomItemClick(int position);
    }

    /**
     * Replaces any open dialog with the share dialog and starts the PDF build right away, so the
     * QR code appears once the upload finishes. Tapping the root shares through WeChat. The button
     * group opens the detail panel and disables both outer taps until the close icon restores
     * them. Dismissing the dialog re-enables print.
     */
    private void showShareDialog(String filePath, String fileName) {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mDialog = new FullScreenDialog(this, DialogThemeRes.STYLE_SHARE);
        mDialog.setContentView(DialogLayout.SHARE_DIALOG);

        ViewGroup rootGroup = mDialog.findViewById(ViewIds.SHARE_GROUP_ROOT);
        ViewGroup btnGroup = mDialog.findViewById(ViewIds.SHARE_BTN_GROUP);
        ViewGroup detailGroup = mDialog.findViewById(ViewIds.SHARE_DETAIL_GROUP);
        mDialogClQRCodeBigPic = mDialog.findViewById(ViewIds.SHARE_BIG_QR);
        ImageView closeIcon = mDialog.findViewById(ViewIds.SHARE_CLOSE);
        mDialogIvQRCode = mDialog.findViewById(ViewIds.SHARE_SMALL_QR);

        createPdfFile(filePath);

        rootGroup.setOnClickListener(v -> {
            // Only the path and name are checked here. shareToWechat then refuses a file that does
            // not exist yet.
            if (filePath == null || TextUtils.isEmpty(filePath) || fileName == null || TextUtils.isEmpty(fileName)) {
                AppUtils.showToast(WordTestReportActivity.this, "文件生成中，请稍后！");
                return;
            }
            shareToWechat(filePath, fileName);
        });
        btnGroup.setOnClickListener(v -> {
            detailGroup.setVisibility(View.VISIBLE);
            rootGroup.setClickable(false);
            btnGroup.setClickable(false);
        });
        closeIcon.setOnClickListener(v -> {
            detailGroup.setVisibility(View.GONE);
            rootGroup.setClickable(true);
            btnGroup.setClickable(true);
        });
        mDialog.setOnDismissListener(dialog -> {
            mTvPrint.setClickable(true);
        });
        mDialog.show();
    }

    /**
     * Sends the PDF through WxShare with .pdf appended to the display name. When WeChat is not
     * installed, a snackbar with a dismiss action stays up for five seconds instead.
     */
    private void shareToWechat(String filePath, String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            Log.e(TAG, "shareToWechat filePath or filePath is empty");
            return;
        }

        File file = new File(filePath);
        if (!file.isFile() || !file.exists()) {
            Log.e(TAG, "shareToWechat file is not exists");
            return;
        }
        if (WxShare.isInstalled(this)) {
            WxShare checker = new WxShare(this);
            checker.shareFile(filePath, fileName + ".pdf", null, 0);
        } else {
            Snackbar snackbar = getSnackbar(findViewById(R.id.activity_word_test_report_scroll_view),
                    getString(AppStringRes.STRING_WECHAT_NOT_INSTALLED));
            snackbar.setAction("了解", v -> {
                snackbar.dismiss();
            })
            .setDuration(5000)
            .show();
        }
    }

    /**
     * Uploads the finished PDF for the current user and turns the returned link into a 350 by 350
     * QR code shown in both dialog image views. Replies are ignored once the activity is finishing
     * or destroyed, so Glide is not handed a dead activity.
     */
    private void getShareQRCode(String filePath) {
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            return;
        }
        String userId = UserSession.getUserId(this);
        V3ApiClient.uploadFile(this,
                "/uni/v3/edu/resources/upLoadAndroidResource",
                new File(filePath), userId,
                new V3ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                String resultString = result instanceof JSONObject ? ((JSONObject) result).optString("result") : String.valueOf(result); // the upload answers {"result": "\"<url>\""}
                                // Strips one character from each end when the string starts with a
                                // quote and is longer than two characters: a five-character quoted
                                // abc becomes abc.
                                if (resultString.length() > 2 && resultString.startsWith("\"")) {
                                    resultString = resultString.substring(1, resultString.length() - 1);
                                }
                                Bitmap bitmap = generateQRCodeBitmap(resultString, 350, 350);
                                if (bitmap != null) {
                                    Glide.with(WordTestReportActivity.this)
                                            .load(bitmap)
                                            .into(mDialogIvQRCode);
                                    Glide.with(WordTestReportActivity.this)
                                            .load(bitmap)
                                            .into(mDialogClQRCodeBigPic);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed()) {
                                AppUtils.showToast(WordTestReportActivity.this, "获取二维码失败！");
                            }
                        });
                    }
                });
    }

    /**
     * Encodes the text with a UTF-8 hint and paints each module opaque black or white, row by row,
     * into an ARGB bitmap. Returns null when encoding throws, and the caller checks for that
     * before loading.
     */
    private Bitmap generateQRCodeBitmap(String url, int width, int height) {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = qrCodeWriter.encode(url, BarcodeFormat.QR_CODE,
                    width, height, hints);
            int xPixel = bitMatrix.getWidth();
            int yPixel = bitMatrix.getHeight();
            int[] pixels =new int[xPixel * yPixel];
            for (int y = 0; y < yPixel; y++) {
                for (int x = 0; x < xPixel; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * xPixel + x] = 0xFF000000;
                    } else {
                        pixels[y * xPixel + x] = 0xFFFFFFFF;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(xPixel, yPixel, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, xPixel, yPixel);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            Log.e("NorthwindApp","exception", e);
        }
        return null;
    }

    /**
     * Builds a long-duration snackbar placed bottom-centre, 50 dp above the edge, with padding and
     * with themed text size and colors for both the message and the action.
     */
    private Snackbar getSnackbar(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        //获取Snackbar的view
        View snackBarView = snackbar.getView();
        snackBarView.setPadding(16, 12, 16, 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                snackBarView.getLayoutParams().width, snackBarView.getLayoutParams().height);
        //此处可以根据参数自定义
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = AppUtils.dpToPx(this, 50);
        TextView tvMessage = snackBarView.findViewById(ViewIds.SNACKBAR_MESSAGE);                  //获取Snackbar的message控件
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.dp_text_content));
        tvMessage.setTextColor(getColor(ColorResources.COLOR_SNACKBAR_MESSAGE));

        TextView snackbarBtn = snackBarView.findViewById(ViewIds.SNACKBAR_ACTION);    //获取Snackbar的按钮控件
        snackbarBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.dp_text_content));
        snackbarBtn.setTextColor(getColor(ColorResources.COLOR_SNACKBAR_ACTION));
        snackBarView.setLayoutParams(params);
        return snackbar;
    }
}
