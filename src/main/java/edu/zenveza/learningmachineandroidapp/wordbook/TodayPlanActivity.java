/*
 * Shows one word-learning plan's summary and today's goals, and sends taps on to the learning,
 * review, details and plan-list screens. On each resume it takes the plan from PlanInfoManager's
 * cache or fetches it, and always fetches the plan's daily goals, both over V3ApiClient. A
 * CountDownLatch awaited on a ThreadPools worker joins the two requests. Once the latch opens, the
 * UI thread fills in the summary, derives a TodayPlanData through PlanInfoManager and picks one of
 * four layouts from the new-word and review statuses. mPlanInfo, mDailyGoalInfo and mTodayPlanData
 * are shared by the network callbacks, the waiting worker, the layout code and onClick.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.ImgRelation.CircleProgressView;
import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.WordPlanInfo;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.executor.ThreadPools;
import app.update.StringIds;
import app.feedback.view.FeedbackDialog;
import app.net.ping.NetworkUtils;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;

import edu.zenveza.shared.bean.TextbookBean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One onClick handles every view registered in initListener, choosing the action by view id.
 */
public class TodayPlanActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "TodayPlanActivity";

    // 进度View
    private FrameLayout mFlProgress;
    /**
     * Loading overlay: showProgress makes mFlProgress visible and plays a GIF in mIvProgress while
     * a request runs, and hideProgress or a failure callback hides it again.
     */
    private ImageView mIvProgress;

    // 返回
    private ImageView mIvBack;

    // 计划信息
    private TextView mTvPlanName;
    /**
     * Hidden from the start and shown only when initWordPlanInfo finds a non-empty
     * vocabularyEvaluationId; tapping it opens WordTestReportActivity with that id.
     */
    private TextView mTvPlanType;
    private LinearLayout mLlChangePlan;
    /**
     * Bound to the view whose id onClick routes to PlanDetailsActivity.
     */
    private ImageView mIvMorePlans;

    // 计划摘要信息
    private TextView mTvVocabularySources;
    private TextView mTvPlanTotalDays;
    private TextView mTvPlanRemainDays;
    private TextView mTvAntiForgetRemainDays;
    /**
     * Its maximum is set to the plan's wordsCount in initWordPlanInfo, so the animated progress
     * reads as mastered words out of the plan's total words.
     */
    private CircleProgressView mCpWordLearnProcess;
    private TextView mTvLearnedWords;
    private TextView mTvTotalWords;
    private TextView mTvChineseTips;
    private TextView mTvEnglishTips;
    /**
     * Shown in place of the Chinese and English tips only when the plan reports a non-zero
     * incompleteOnTimeDays.
     */
    private TextView mTvIncompleteTips;
    /**
     * Bound to the view whose id onClick routes to TodayWordsActivity with the current goal date.
     */
    private ImageView mIvPlanDetails;

    // 今日计划
    private ConstraintLayout mClTodayPlanInProgress;
    private TextView mTvNewWordsTitle;
    private TextView mTvLearnedNewWordsInfo;
    private TextView mTvReviewWordsTitle;
    private TextView mTvReviewWordsInfo;
    private ProgressBar mPbLearnedNewWordsPercentage;
    private ProgressBar mPbReviewWordsPercentage;
    /**
     * Filled only by updateTodayPlanProgress when today's plan is not complete, with a time
     * estimate for the remaining words.
     */
    private TextView mTvEstimateTime;

    // 今日计划完成
    private ConstraintLayout mClTodayPlanComplete;
    private TextView mTvPlanCompleteMsg;
    private TextView mTvPlanCompleteDetailMsg;
    private ImageView mIvTodayNoPlan;
    /**
     * Only one of mIvTodayNoPlan and mIvTodayPlanComplete is visible at a time in the completed
     * panel; flushTodayPlanData picks which one.
     */
    private ImageView mIvTodayPlanComplete;

    // 今日计划汇总
    private TextView mTvTodayPlanOutlineTitle;
    private TextView mTvTodayPlanOutlineTips;
    private ImageView mIvTodayPlanResult;
    /**
     * Shows the integer part of today's finished percentage, or 0 when no finished count falls
     * within its target.
     */
    private TextView mTvTodayPlanScore;
    private TextView mTvTodayPlanNewLearn;
    private TextView mTvTodayPlanReviewLearn;
    /**
     * Visible only when today is complete and more plan days follow; its text says when the next
     * learning day is, and it has no click listener.
     */
    private TextView mTvTodayPlanComplete;
    private LinearLayout mLlTodayPlanAccuracy;
    /**
     * Ring for today's completion percentage; its listener in initView turns the animated value
     * into text with two decimals.
     */
    private CircleProgressView mCpTodayPlanAccuracy;
    private LinearLayout mLlTodayPlanLearnedNewWordsNum;
    private TextView mTvTodayPlanLearnedNewWordsNum;
    private LinearLayout mLlTodayPlanReviewWordsNum;
    private TextView mTvTodayPlanReviewWordsNum;

    // 浮动菜单
    private FeedbackDialog mFloatMenu;

    // 数据
    private String mFromPage;
    /**
     * Read from the "plan_id" extra; it is the cache key and the path segment for both requests,
     * and it is saved as the last plan on every resume. When it is null or empty, both queries
     * count the latch down without sending a request.
     */
    private String mSelectedPlanId;

    /**
     * Set from the cache in onResume or by the plan callback, and stays null when the cache misses
     * and the request fails or returns something other than a JSON object.
     */
    private WordPlanInfo mPlanInfo;
    /**
     * Replaced on each successful daily-goal response; a failed request leaves the value from an
     * earlier resume in place.
     */
    private DailyGoalInfo mDailyGoalInfo;
    /**
     * Computed after the latch opens and read by onClick to choose between LearnWordsActivity and
     * PreLearnWordSelectActivity. It is not reassigned when a non-type-1 plan has no goals, so the
     * earlier value is flushed again.
     */
    private PlanInfoManager.TodayPlanData mTodayPlanData;

    /**
     * Counted down exactly once per query on every path (early return, success or failure), so its
     * initial count must match the number of queries onResume starts.
     */
    private CountDownLatch mDownLatch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_plan);
        AppUtils.setFullScreen(getWindow());
        // Views must be found before listeners are attached. initData creates mFloatMenu and reads
        // the plan id, and onResume needs both.
        initView();
        initListener();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown on every resume and released in onPause, so the menu's lifetime follows the
        // visible period of the screen.
        mFloatMenu.showView();
        // Records this plan as the last used one on every resume, even before its data has loaded.
        TextbookUtils.setWordVocabularyLastPlan(this, mSelectedPlanId);

        // 请求数据
        mPlanInfo = PlanInfoManager.getPlanById(mSelectedPlanId);
        // A cache miss needs both the plan request and the daily-goal request to finish, so the
        // count is 2. A cache hit needs only the daily goals, so it is 1.
        if (mPlanInfo == null) {
            mDownLatch = new CountDownLatch(2);
            queryWorPlanInfo(mSelectedPlanId);
        } else { // 缓存：从PlanInfoManager拿到的WordPlanInfo，还差一个mDailyGoalInfo
            mDownLatch = new CountDownLatch(1);
        }
        // Daily goals are fetched on every resume, whatever the cache held, because today's
        // progress changes after each learning session.
        queryPlanDailyGoals(mSelectedPlanId);

        // 依赖关系
        final CountDownLatch latch = mDownLatch;
        // Waiting happens on a pool thread so the UI thread never blocks. The latch was copied
        // into a local first, so a later resume that replaces mDownLatch cannot change which latch
        // this worker waits on.
        ThreadPools.getExecutor().submit(() -> {
            try {
                // Blocks with no timeout until both queries have counted down. CountDownLatch also
                // makes the fields written before countDown visible here after await returns.
                latch.await();
                if (mPlanInfo != null) {
                    // Resolves textbook data for the plan's period and press before any view work;
                    // initWordPlanInfo makes the same call again on the UI thread.
                    TextbookUtils.getVersionByGlobalVersion(this, mPlanInfo.period, "english", mPlanInfo.press);
                }
                // Every view change is posted back to the UI thread, since this code runs on the
                // executor.
                runOnUiThread(() -> {
                    // The overlay is hidden before the null check, so a failed load still removes
                    // the spinner.
                    hideProgress();

                    if (mPlanInfo == null) {
                        Log.e(TAG, "Plan data is empty! ");
                        return;
                    }
                    Log.i(TAG, "Plan data details: " + mPlanInfo);
                    initWordPlanInfo(mPlanInfo);
                    // Stores the plan in WordConstants; onDestroy clears WordConstants again.
                    WordConstants.setWordPlan(mPlanInfo);

                    // 计划摘要信息
                    mTvLearnedWords.setText(String.format(getString(R.string.vocabulary_learned_words_num), Math.max(mPlanInfo.wordsMasteryCount, 0)));
                    // Negative mastery counts are clamped to 0 for both the label and the ring, so
                    // a count of -1 shows as 0 learned words.
                    mCpWordLearnProcess.animateProgress(Math.max(mPlanInfo.wordsMasteryCount, 0), 1000);
                    // 今日计划
                    if (mDailyGoalInfo != null && mDailyGoalInfo.data != null && !mDailyGoalInfo.data.isEmpty()) {
                        // WordConstants receives the goal list only when it is non-empty.
                        WordConstants.init(mDailyGoalInfo.data);
                        // Type 1 plans use the overload that also takes the plan info; other types
                        // derive today's data from the goals alone.
                        if (mPlanInfo.type == 1) {
                            mTodayPlanData = PlanInfoManager.calculateTodayPlanData(mPlanInfo, mDailyGoalInfo.data);
                        } else {
                            mTodayPlanData = PlanInfoManager.calculateTodayPlanData(mDailyGoalInfo.data);
                        }
                    } else {
                        // With no goals, only type 1 plans get fresh data (computed with a null
                        // goal list); other types keep mTodayPlanData unchanged.
                        Log.e(TAG, "DailyGoals data is empty! ");
                        if (mPlanInfo.type == 1) {
                            mTodayPlanData = PlanInfoManager.calculateTodayPlanData(mPlanInfo, null);
                        }
                    }
                    // flushTodayPlanData returns at once on null, which leaves the day counters
                    // and panels as they were.
                    flushTodayPlanData(mTodayPlanData);
                });
            } catch (InterruptedException e) {
                // Interruption skips the whole UI update, including hideProgress.
                Log.e(TAG, "onResume: InterruptedException " + e.getLocalizedMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears what onResume put into WordConstants (the plan and the goal list) when the screen
        // is destroyed.
        WordConstants.clearAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guards the case where the menu was never created.
        if (mFloatMenu != null) {
            mFloatMenu.release();
        }
    }

    // 初始化View
    private void initView() {
        mIvBack = findViewById(R.id.activity_today_plan_iv_back);
        mFlProgress = findViewById(R.id.activity_today_plan_fl_progress);
        mIvProgress = findViewById(R.id.activity_today_plan_iv_progress);
        mTvPlanName = findViewById(R.id.activity_today_plan_tv_plan_name);
        mTvPlanType = findViewById(R.id.activity_today_plan_tv_plan_type);
        // Hidden until initWordPlanInfo finds an evaluation id.
        mTvPlanType.setVisibility(View.GONE);
        mLlChangePlan = findViewById(R.id.activity_today_plan_ll_change_plan);
        // Bound to the plan-details id, which onClick routes to PlanDetailsActivity.
        mIvMorePlans = findViewById(R.id.activity_today_plan_iv_plan_details);

        mTvVocabularySources = findViewById(R.id.activity_today_plan_tv_vocabulary_sources);
        mTvPlanTotalDays = findViewById(R.id.activity_today_plan_tv_plan_total_days);
        mTvPlanRemainDays = findViewById(R.id.activity_today_plan_tv_plan_remain_days);
        mTvAntiForgetRemainDays = findViewById(R.id.activity_today_plan_tv_anti_forget_remain_days);
        mCpWordLearnProcess = findViewById(R.id.activity_today_plan_cp_word_learn_process);
        mTvLearnedWords = findViewById(R.id.activity_today_plan_tv_learned_words_num);
        mTvTotalWords = findViewById(R.id.activity_today_plan_tv_total_words_num);
        mTvChineseTips = findViewById(R.id.activity_today_plan_tv_plan_progress_chinese);
        mTvEnglishTips = findViewById(R.id.activity_today_plan_tv_plan_progress_english);
        mTvIncompleteTips = findViewById(R.id.activity_today_plan_tv_plan_progress_incomplete);
        // Bound to the today-words id, which onClick routes to TodayWordsActivity.
        mIvPlanDetails = findViewById(R.id.activity_today_plan_iv_today_words);

        mClTodayPlanInProgress = findViewById(R.id.activity_today_plan_cl_in_progress);
        mTvNewWordsTitle = findViewById(R.id.activity_today_plan_tv_new_word);
        mTvLearnedNewWordsInfo = findViewById(R.id.activity_today_plan_tv_new_word_num);
        mTvReviewWordsTitle = findViewById(R.id.activity_today_plan_tv_review_word);
        mTvReviewWordsInfo = findViewById(R.id.activity_today_plan_tv_review_word_num);
        mPbLearnedNewWordsPercentage = findViewById(R.id.activity_today_plan_pb_new_word);
        mPbReviewWordsPercentage = findViewById(R.id.activity_today_plan_pb_review_word);
        mTvEstimateTime = findViewById(R.id.activity_today_plan_tv_estimate_time);

        mClTodayPlanComplete = findViewById(R.id.activity_today_plan_cl_complete);
        mTvPlanCompleteMsg = findViewById(R.id.activity_today_plan_tv_complete_msg);
        mTvPlanCompleteDetailMsg = findViewById(R.id.activity_today_plan_tv_complete_detail_msg);
        mIvTodayNoPlan = findViewById(R.id.activity_today_plan_iv_today_no_plan);
        mIvTodayPlanComplete = findViewById(R.id.activity_today_plan_iv_today_plan_complete);

        // The completed panel starts hidden; each branch of flushTodayPlanData sets it and the
        // in-progress panel explicitly.
        mClTodayPlanComplete.setVisibility(View.GONE);
        mTvTodayPlanOutlineTitle = findViewById(R.id.activity_today_plan_tv_today_plan_outline_title);
        mTvTodayPlanOutlineTips = findViewById(R.id.activity_today_plan_tv_today_plan_outline_tips);
        mIvTodayPlanResult = findViewById(R.id.activity_today_plan_iv_today_plan_result);
        mTvTodayPlanScore = findViewById(R.id.activity_today_plan_iv_today_plan_score);
        mTvTodayPlanNewLearn = findViewById(R.id.activity_today_plan_tv_new_word_learn);
        mTvTodayPlanReviewLearn = findViewById(R.id.activity_today_plan_tv_review_word_learn);
        mTvTodayPlanComplete = findViewById(R.id.activity_today_plan_tv_learn_complete);
        // Hidden until flushTodayPlanData reaches the branch for a completed day with further plan
        // days.
        mTvTodayPlanComplete.setVisibility(View.GONE);
        mLlTodayPlanAccuracy = findViewById(R.id.activity_today_plan_ll_today_plan_accuracy);
        mCpTodayPlanAccuracy = findViewById(R.id.activity_today_plan_cp_today_plan_accuracy);
        mLlTodayPlanLearnedNewWordsNum = findViewById(R.id.activity_today_plan_ll_today_plan_new_words_num);
        mTvTodayPlanLearnedNewWordsNum = findViewById(R.id.activity_today_plan_cp_today_plan_new_words_num);
        mLlTodayPlanReviewWordsNum = findViewById(R.id.activity_today_plan_ll_today_plan_review_words_num);
        mTvTodayPlanReviewWordsNum = findViewById(R.id.activity_today_plan_cp_today_plan_review_words_num);

        // Pairs the learned-words label with the ring; onResume and initWordPlanInfo also set this
        // label's text directly.
        mCpWordLearnProcess.setTextView(mTvLearnedWords);
        mCpWordLearnProcess.setAssociated(true);

        mCpTodayPlanAccuracy.setTextView(findViewById(R.id.activity_today_plan_tv_today_plan_accuracy));
        mCpTodayPlanAccuracy.setAssociated(true);
        // Starts the accuracy ring at 0 so it shows an empty state before any data arrives.
        mCpTodayPlanAccuracy.animateProgress(0, 1000);
        mCpTodayPlanAccuracy.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public void howTiChangeProgressColor(Paint progressPaint, float smoothValue, float progress, float maxNum) {

            }

            @Override
            public String howToChangeText(float smoothValue, float progress, float maxNum) {
                // Percentage is smoothValue × progress × 100 / maxNum rounded HALF_UP to two
                // places, so it relies on a non-zero maxNum. For example, smoothValue 1, progress
                // 1 and maxNum 3 give 33.333… and then 33.33.
                BigDecimal decimal = new BigDecimal(smoothValue * progress * 100 / maxNum);
                decimal = decimal.setScale(2, RoundingMode.HALF_UP);

                // floatValue drops trailing zeros, so 40.00 is shown as "40.0%" and 33.33 as
                // "33.33%".
                return decimal.floatValue() + "%";
            }
        });
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        // Registered even though the view stays hidden until the plan has an evaluation id.
        mTvPlanType.setOnClickListener(this);
        mLlChangePlan.setOnClickListener(this);
        mIvMorePlans.setOnClickListener(this);
        mIvPlanDetails.setOnClickListener(this);

        // Only the two start buttons of today's outline take taps; mTvTodayPlanComplete is
        // display-only.
        mTvTodayPlanNewLearn.setOnClickListener(this);
        mTvTodayPlanReviewLearn.setOnClickListener(this);
    }

    private void initData() {
        // Created here so onResume can show it and onPause can release it.
        mFloatMenu = new FeedbackDialog(this);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Without extras, both fields stay null; a null plan id then makes both queries
                // count down immediately, and the screen shows no plan.
                mFromPage = bundle.getString("from_page");
                mSelectedPlanId = bundle.getString("plan_id");
                Log.i(TAG, "initData: mSelectedPlanId = " + mSelectedPlanId);
            }
        }
    }

    // 请求单个计划的WordPlanInfo，更新UI使用
    private void queryWorPlanInfo(String planId) {
        // An early return must still count down, or the worker waiting in onResume would never
        // wake.
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(planId)) {
            Log.e(TAG, "queryWorPlanInfo: userId or planId is empty!");
            mDownLatch.countDown();
            return;
        }

        // 无网提示并结束
        if (!NetworkUtils.isNetworkConnected(this)) {
            // Offline: a toast replaces the request, and counting down lets the worker continue
            // with mPlanInfo still null.
            Toast.makeText(this, getString(StringIds.networkError), Toast.LENGTH_SHORT).show();
            mDownLatch.countDown();
            return;
        }
        // showProgress does nothing if the overlay is already visible, so both queries can call
        // it.
        showProgress();
        // Captured so this callback counts down the latch of the resume that issued it, even if
        // mDownLatch is replaced meanwhile.
        final CountDownLatch latch = mDownLatch;
        V3ApiClient.get(this, "/uni/v3/edu/word-learning-plans/" + planId, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.i(TAG, "queryWorPlanInfo_v3_onSuccess");
                // Only a JSON object response is parsed into the plan; any other response leaves
                // mPlanInfo null.
                if (response instanceof JSONObject) {
                    Gson gson = new Gson();
                    // Gson maps the object's fields onto WordPlanInfo by name.
                    mPlanInfo = gson.fromJson(response.toString(), WordPlanInfo.class);
                }else {
                    mPlanInfo = null;
                }
                if(mPlanInfo!=null){
                // Caching the plan lets the next resume skip this request and start a latch of 1.
                PlanInfoManager.addPlanInfo(mPlanInfo);}
                // Counted down after mPlanInfo is assigned, so the worker sees the parsed plan
                // once await returns.
                latch.countDown();
            }

            @Override
            public void onFailure(int code, String errMsg) {
                Log.i(TAG, "queryWorPlanInfo_v3_onFailure code=" + code + " msg=" + errMsg);
                // mPlanInfo stays null here (it came from a cache miss), so the UI thread returns
                // early after hideProgress.
                latch.countDown();
                runOnUiThread(() -> {
                    // Hides the overlay directly and shows a failure toast on the UI thread.
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(TodayPlanActivity.this, "今日计划数据请求失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // 请求一个计划的每日目标进度信息
    private void queryPlanDailyGoals(String planId) {
        // Same rule as the plan query: every exit counts the latch down once.
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(planId)) {
            Log.e(TAG, "queryPlanDailyGoals: userId or planId is empty!");
            mDownLatch.countDown();
            return;
        }

        // 无网提示并结束
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.networkError), Toast.LENGTH_SHORT).show();
            mDownLatch.countDown();
            return;
        }

        // The overlay may already be showing from the plan query; showProgress ignores the second
        // call.
        showProgress();
        final CountDownLatch latch = mDownLatch;
        V3ApiClient.get(this, "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals", new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onSuccess");
                // A fresh holder is made on each success. If the response is not a JSON array,
                // data stays null, and onResume treats that like an empty goal list.
                mDailyGoalInfo = new DailyGoalInfo();
                if (response instanceof JSONArray) {
                    Gson gson = new Gson();
                    // A TypeToken keeps the generic List<GoalInfo> type, which Gson needs to build
                    // goal objects instead of plain maps.
                    mDailyGoalInfo.data = gson.fromJson(response.toString(), new TypeToken<List<DailyGoalInfo.GoalInfo>>() {
                    }.getType());
                }
                latch.countDown();
            }

            @Override
            public void onFailure(int code, String errMsg) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onFailure code=" + code + " msg=" + errMsg);
                // Counting down before the toast lets onResume go on with whatever mDailyGoalInfo
                // held before.
                latch.countDown();
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(TodayPlanActivity.this, "今日计划数据请求失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    // 更新单个计划的UI
    private void initWordPlanInfo(WordPlanInfo planInfo) {
        Log.i(TAG, "initWordPlanInfo: start");
        // For a missing plan, the details, today-words and new-word buttons are disabled after a
        // toast.
        if (planInfo == null) {
            Toast.makeText(this, "获取计划内容失败", Toast.LENGTH_SHORT).show();
            mIvMorePlans.setEnabled(false);
            mIvPlanDetails.setEnabled(false);
            mTvTodayPlanNewLearn.setEnabled(false);
            return;
        }
        if (!TextUtils.isEmpty(planInfo.name)) {
            mTvPlanName.setText(planInfo.name);
        }
        // The plan-type label shows only for a non-empty vocabularyEvaluationId.
        mTvPlanType.setVisibility(planInfo.vocabularyEvaluationId == null || TextUtils.isEmpty(planInfo.vocabularyEvaluationId) ? View.GONE : View.VISIBLE);
        // 初始化项目
        TextbookUtils.getVersionByGlobalVersion(this, planInfo.period, "english", planInfo.press);
        // The source text is built as stage name, then press and grade, then unit names each
        // followed by "/".
        StringBuilder vocabularySources = new StringBuilder();
        vocabularySources.append(Discipline.stageName(planInfo.period));
        TextbookBean selectedPressNode = TextbookUtils.getSelectedPressNode();
        // Press and grade are added only when TextbookUtils reports a selected press node.
        if (selectedPressNode != null) {
            vocabularySources.append(selectedPressNode.press);
            vocabularySources.append(planInfo.grade);
        }
        String unitsInfo = "";
        // For a chapter such as "axskg:english/Unit 1#第一单元", substring(14) removes the
        // 14-character prefix, giving "Unit 1#第一单元". The split at "#" then keeps "Unit 1", and
        // "Unit 1/" is appended.
        if (planInfo.chapters != null && !planInfo.chapters.isEmpty()) {
            for (String ele : planInfo.chapters) {
                if (unitsInfo != null && ele.startsWith("axskg:english/")) {
                    unitsInfo = ele.substring(14);
                }
                // 中文中含有"#",舍去"#"之后的内容
                if (unitsInfo != null && unitsInfo.contains("#")) {
                    String[] temp = unitsInfo.split("#");
                    unitsInfo = temp[0];
                }
                if (unitsInfo != null && !TextUtils.isEmpty(unitsInfo)) {
                    vocabularySources.append(unitsInfo).append("/");
                }
            }
        }
        String s = vocabularySources.toString();
        String sources = vocabularySources.toString();
        // Removes the final "/" from the builder, so "…Unit 1/Unit 2/" becomes "…Unit 1/Unit 2".
        if (sources.endsWith("/")) {
            sources = vocabularySources.delete(s.length() - 1, s.length()).toString();
        }
        mTvVocabularySources.setText(String.format(getString(R.string.vocabulary_source_info), sources));
        mTvTotalWords.setText(String.format(getString(R.string.vocabulary_total_words_num), planInfo.wordsCount));
        // The maximum is set to the total word count so progress is drawn against the whole plan.
        mCpWordLearnProcess.setMaxNum(planInfo.wordsCount);
        mCpWordLearnProcess.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public void howTiChangeProgressColor(Paint progressPaint, float smoothValue, float progress, float maxNum) {

            }

            @Override
            public String howToChangeText(float smoothValue, float progress, float maxNum) {
                // The label shows the progress truncated to an int, so 37.6 is displayed as 37.
                return String.format(getString(R.string.vocabulary_learned_words_num), (int) progress);
            }
        });
    }

    // 刷新今日学习计划的UI
    @SuppressLint("ResourceType")
    private void flushTodayPlanData(PlanInfoManager.TodayPlanData data) {
        // Without today's data, nothing here is updated, including the day counters and the
        // panels.
        if (data == null) {
            return;
        }
        // Negative day counts are shown as 0, for total, learning-remaining and recall-remaining
        // days alike.
        mTvPlanTotalDays.setText(String.format(getString(R.string.plan_days), Math.max(data.planTotalDays, 0)));
        mTvPlanRemainDays.setText(String.format(getString(R.string.plan_days), Math.max(data.learningRemainingDays, 0)));
        mTvAntiForgetRemainDays.setText(String.format(getString(R.string.plan_days), Math.max(data.recallRemainingDays, 0)));

        // 计划摘要信息
        initWordPlanInfo(mPlanInfo);
        // initWordPlanInfo has just redrawn the summary. The ring then animates to the larger of
        // today's learned count and the plan's mastery count, so 120 and 100 give 120.
        mCpWordLearnProcess.animateProgress(Math.max(data.learnedWordsNum, mPlanInfo.wordsMasteryCount), 1000);
        // Zero days behind schedule shows the bilingual encouragement tips; any other value shows
        // the incomplete message instead.
        if (data.incompleteOnTimeDays == 0) {
            mTvChineseTips.setVisibility(View.VISIBLE);
            mTvEnglishTips.setVisibility(View.VISIBLE);
            mTvIncompleteTips.setVisibility(View.GONE);
            mTvChineseTips.setText(getString(R.string.today_plan_process_tips_chinese));
            mTvEnglishTips.setText(getString(R.string.today_plan_process_tips_english));
        } else {
            mTvChineseTips.setVisibility(View.GONE);
            mTvEnglishTips.setVisibility(View.GONE);
            mTvIncompleteTips.setVisibility(View.VISIBLE);
            String content = String.format(getString(R.string.today_plan_process_tips), Math.max(data.incompleteOnTimeDays, 0));
            // Colours four characters ending three before the end of the formatted text; with a
            // 20-character message, characters 13 to 16 are coloured.
            setMultiColorText(this, mTvIncompleteTips, content, content.length() - 7, content.length() - 3, R.color.blue_37f, false);
        }

        // 今日计划状态
        if (data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_UNDEFINED && data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_UNDEFINED) {
            // 今日无计划
            mClTodayPlanComplete.setVisibility(View.VISIBLE);
            // Both statuses UNDEFINED means nothing is planned today. Each branch sets both
            // panels, so a layout from an earlier resume never lingers.
            mClTodayPlanInProgress.setVisibility(View.GONE);
            mIvTodayNoPlan.setVisibility(View.VISIBLE);
            mIvTodayPlanComplete.setVisibility(View.GONE);
            String content = getString(R.string.today_plan_none_msg);
            String detailContent = getString(R.string.today_plan_none_msg_more);
            mTvPlanCompleteMsg.setText(content);
            mTvPlanCompleteDetailMsg.setText(detailContent);

            // Hides the score, accuracy and word-count widgets, which have no meaning without a
            // plan.
            showTodayPlanStatus(0);

            String title = getString(R.string.today_play_not_start_title);
            // A next planned day of 1 uses the fixed button text; any other value, for example 3,
            // is formatted into the review-day message.
            String nextDayTips = data.nextPlannedDay == 1 ? getString(R.string.today_plan_complete_btn) : String.format(getString(R.string.next_day_to_review), data.nextPlannedDay);
            mTvTodayPlanOutlineTitle.setText(title);
            mTvTodayPlanOutlineTips.setText(nextDayTips);

            mTvTodayPlanNewLearn.setVisibility(View.GONE);
            mTvTodayPlanReviewLearn.setVisibility(View.GONE);
            mTvTodayPlanComplete.setVisibility(View.GONE);
        } else if ((data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_UNDEFINED && data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_COMPLETE) ||
                (data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_COMPLETE && data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_UNDEFINED) ||
                (data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_COMPLETE && data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_COMPLETE)) {
            // All three counters at zero means no future day remains, so the finished-plan message
            // is shown instead of the daily one.
            if (data.nextPlannedDay == 0 && data.learningRemainingDays == 0 && data.recallRemainingDays == 0) {
                // 所有计划完成，无后续计划
                mClTodayPlanComplete.setVisibility(View.VISIBLE);
                mClTodayPlanInProgress.setVisibility(View.GONE);
                mIvTodayNoPlan.setVisibility(View.GONE);
                mIvTodayPlanComplete.setVisibility(View.VISIBLE);
                String content = getString(R.string.all_plan_complete_msg);
                // The finished detail quotes the plan's total word count.
                String detailContent = String.format(getString(R.string.all_plan_complete_detail_msg), mPlanInfo.wordsCount);
                mTvPlanCompleteMsg.setText(content);
                mTvPlanCompleteDetailMsg.setText(detailContent);

                showTodayPlanStatus(0);

                String title = getString(R.string.today_play_not_start_title);
                String outlineTips = getString(R.string.all_plan_complete_congratulations);
                mTvTodayPlanOutlineTitle.setText(title);
                mTvTodayPlanOutlineTips.setText(outlineTips);

                mTvTodayPlanNewLearn.setVisibility(View.GONE);
                mTvTodayPlanReviewLearn.setVisibility(View.GONE);
                mTvTodayPlanComplete.setVisibility(View.GONE);
            } else {
                // 今日计划完成，有后续计划
                mClTodayPlanComplete.setVisibility(View.VISIBLE);
                mClTodayPlanInProgress.setVisibility(View.GONE);
                mIvTodayNoPlan.setVisibility(View.GONE);
                mIvTodayPlanComplete.setVisibility(View.VISIBLE);
                String content = getString(R.string.today_plan_complete_msg);
                // 今日计划：数量大于0 已完成/计划数量
                String detailContent;
                // The detail message depends on which targets are positive: both gives both OK
                // counts, new-only gives the new count, and otherwise (including both zero) gives
                // the review count.
                if (data.newWordsNum > 0 && data.reviewWordsNum > 0) {
                    detailContent = String.format(getString(R.string.today_plan_complete_detail_msg),
                            data.newWordsOKNum, data.reviewWordsOKNum);
                } else if (data.newWordsNum > 0) {
                    detailContent = String.format(getString(R.string.today_plan_complete_new_word_msg),
                            data.newWordsOKNum);
                } else {
                    detailContent = String.format(getString(R.string.today_plan_complete_recall_word_msg),
                            data.reviewWordsOKNum);
                }
                mTvPlanCompleteMsg.setText(content);
                mTvPlanCompleteDetailMsg.setText(detailContent);

                // With planComplete true, the bars and the time estimate are skipped and only the
                // score and count widgets refresh.
                updateTodayPlanProgress(true, data);

                mTvTodayPlanNewLearn.setVisibility(View.GONE);
                mTvTodayPlanReviewLearn.setVisibility(View.GONE);
                mTvTodayPlanComplete.setVisibility(View.VISIBLE);
                // Same next-day rule as the no-plan branch, but formatted with the next learning
                // day message.
                String completeBtnTips = data.nextPlannedDay == 1 ? getString(R.string.today_plan_complete_btn) : String.format(getString(R.string.next_day_to_learn), data.nextPlannedDay);
                mTvTodayPlanComplete.setText(completeBtnTips);
            }
        } else if ((data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_UNDEFINED && data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START) ||
                (data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START && data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_UNDEFINED) ||
                (data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START && data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START)) {
            // 今日学习计划未开始
            mClTodayPlanComplete.setVisibility(View.GONE);
            mClTodayPlanInProgress.setVisibility(View.VISIBLE);

            // The bars and the time estimate are drawn before study starts, so the day's target is
            // visible.
            updateTodayPlanProgress(false, data);

            showTodayPlanStatus(0);

            String title = getString(R.string.today_play_not_start_title);
            String outlineTips = getString(R.string.today_plan_not_start_tips);
            mTvTodayPlanOutlineTitle.setText(title);
            mTvTodayPlanOutlineTips.setText(outlineTips);

            // Each start button appears only for the part whose status is START, so a day with
            // only reviews shows just the review button.
            mTvTodayPlanNewLearn.setVisibility(data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START ? View.VISIBLE : View.GONE);
            mTvTodayPlanReviewLearn.setVisibility(data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START ? View.VISIBLE : View.GONE);
            mTvTodayPlanNewLearn.setText(getString(R.string.new_word_learn));
            mTvTodayPlanReviewLearn.setText(getString(R.string.review_word_learn));

            mTvTodayPlanComplete.setVisibility(View.GONE);
        } else {
            // 今日学习计划未完成
            mClTodayPlanComplete.setVisibility(View.GONE);
            // This branch catches every other status pair, for example one part CONTINUE, or START
            // paired with COMPLETE.
            mClTodayPlanInProgress.setVisibility(View.VISIBLE);

            updateTodayPlanProgress(false, data);

            // Mode 1 shows the score, accuracy and word-count widgets for a day already in
            // progress.
            showTodayPlanStatus(1);

            String title = getString(R.string.today_play_not_complete_title);
            String outlineTips;
            // 学习计划：提示重新选择
            if (mPlanInfo.type == 1) {
                if (data.newWordsNum == data.newWordsOKNum) {
                    title = getString(R.string.today_play_continue_learn_title);
                    outlineTips = getString(R.string.today_plan_continue_learn_tips);
                } else {
                    outlineTips = getString(R.string.today_plan_not_complete_tips);
                }
            } else {
                outlineTips = getString(R.string.today_plan_not_complete_tips);
            }
            mTvTodayPlanOutlineTitle.setText(title);
            mTvTodayPlanOutlineTips.setText(outlineTips);

            // START shows the learn text, CONTINUE shows the continue text, and any other status
            // hides the button; review follows the same rule below.
            if (data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START) {
                mTvTodayPlanNewLearn.setVisibility(View.VISIBLE);
                mTvTodayPlanNewLearn.setText(getString(R.string.new_word_learn));
            } else if (data.newWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_CONTINUE) {
                mTvTodayPlanNewLearn.setVisibility(View.VISIBLE);
                mTvTodayPlanNewLearn.setText(getString(R.string.new_word_learn_continue));
            } else {
                mTvTodayPlanNewLearn.setVisibility(View.GONE);
            }
            if (data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_START) {
                mTvTodayPlanReviewLearn.setVisibility(View.VISIBLE);
                mTvTodayPlanReviewLearn.setText(getString(R.string.review_word_learn));
            } else if (data.reviewWordsStatus == PlanInfoManager.TODAY_PLAN_STATUS_CONTINUE) {
                mTvTodayPlanReviewLearn.setVisibility(View.VISIBLE);
                mTvTodayPlanReviewLearn.setText(getString(R.string.review_word_learn_continue));
            } else {
                mTvTodayPlanReviewLearn.setVisibility(View.GONE);
            }
            mTvTodayPlanComplete.setVisibility(View.GONE);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void showTodayPlanStatus(int status) {
        // Mode 0 hides the five result widgets and mode 1 shows them; any other value changes
        // nothing.
        switch (status) {
            case 0:
                mIvTodayPlanResult.setVisibility(View.GONE);
                mTvTodayPlanScore.setVisibility(View.GONE);
                mLlTodayPlanAccuracy.setVisibility(View.GONE);
                mLlTodayPlanLearnedNewWordsNum.setVisibility(View.GONE);
                mLlTodayPlanReviewWordsNum.setVisibility(View.GONE);
                break;
            case 1:
                mIvTodayPlanResult.setVisibility(View.VISIBLE);
                mTvTodayPlanScore.setVisibility(View.VISIBLE);
                mLlTodayPlanAccuracy.setVisibility(View.VISIBLE);
                mLlTodayPlanLearnedNewWordsNum.setVisibility(View.VISIBLE);
                mLlTodayPlanReviewWordsNum.setVisibility(View.VISIBLE);
                break;
        }
    }

    // 更新今日计划的学习进度
    @SuppressLint("ResourceType")
    private void updateTodayPlanProgress(boolean planComplete, PlanInfoManager.TodayPlanData data) {
        // Only callers for an unfinished day draw the bars and the time estimate; the score block
        // below runs in both cases.
        if (!planComplete) {
            int newWordsNum = data.newWordsNum;
            // A type 1 plan with no new-word target today uses its daily learning amount as the
            // target, so the bar and estimate still have a denominator.
            if (mPlanInfo != null && mPlanInfo.type == 1 && newWordsNum == 0) {
                newWordsNum = mPlanInfo.wordsDailyLearning;
            }
            if (newWordsNum > 0) {
                mTvNewWordsTitle.setVisibility(View.VISIBLE);
                mTvLearnedNewWordsInfo.setVisibility(View.VISIBLE);
                mPbLearnedNewWordsPercentage.setVisibility(View.VISIBLE);
                String content = String.format(getString(R.string.plan_master_total_num), data.newWordsOKNum, newWordsNum);
                // Enlarges and colours the leading OK count, whose length sets the span end: 12
                // covers the first two characters.
                setMultiColorText(this, mTvLearnedNewWordsInfo, content, 0, String.valueOf(data.newWordsOKNum).length(), R.color.blue_4bf, true);
                // Integer percentage: 7 of 20 gives 35, and 2 of 3 gives 66 because of truncation.
                mPbLearnedNewWordsPercentage.setProgress(data.newWordsOKNum * 100 / newWordsNum);
            } else {
                mTvNewWordsTitle.setVisibility(View.GONE);
                mTvLearnedNewWordsInfo.setVisibility(View.GONE);
                mPbLearnedNewWordsPercentage.setVisibility(View.GONE);
            }
            if (data.reviewWordsNum > 0) {
                mTvReviewWordsTitle.setVisibility(View.VISIBLE);
                mTvReviewWordsInfo.setVisibility(View.VISIBLE);
                mPbReviewWordsPercentage.setVisibility(View.VISIBLE);
                String content = String.format(getString(R.string.plan_master_total_num), data.reviewWordsOKNum, data.reviewWordsNum);
                setMultiColorText(this, mTvReviewWordsInfo, content, 0, String.valueOf(data.reviewWordsOKNum).length(), R.color.green_7d3, true);
                mPbReviewWordsPercentage.setProgress(data.reviewWordsOKNum * 100 / data.reviewWordsNum);
            } else {
                mTvReviewWordsTitle.setVisibility(View.GONE);
                mTvReviewWordsInfo.setVisibility(View.GONE);
                mPbReviewWordsPercentage.setVisibility(View.GONE);
            }
            // Counts 60 per remaining new word and 15 per remaining review word, then divides by
            // 60 rounding up. For 3 new and 10 review words, 180 + 150 = 330, which becomes 6
            // minutes. For 50 and 80, 4200 becomes 70, which is 1 h 10 min.
            int costMin = (newWordsNum - data.newWordsOKNum) * 60 + (data.reviewWordsNum - data.reviewWordsOKNum) * 15;
            costMin = costMin / 60 + ((costMin % 60) == 0 ? 0 : 1);
            int costHour = costMin / 60;
            costMin = costMin % 60;
            String timeContent;
            // Both parts non-zero uses the hour-and-minute text; whole hours use the hour text;
            // otherwise only minutes are shown, including 0.
            if (costHour > 0 && costMin > 0) {
                timeContent = String.format(getString(R.string.estimate_time_statistics_h_min), costHour, costMin);
            } else if (costHour > 0) {
                timeContent = String.format(getString(R.string.estimate_time_statistics_h), costHour);
            } else {
                timeContent = String.format(getString(R.string.estimate_time_statistics_min), costMin);
            }
            mTvEstimateTime.setText(timeContent);
        }

        // 刷新数据
        if ((data.newWordsOKNum <= 0 || data.newWordsOKNum > data.newWordsNum) &&
                (data.reviewWordsOKNum <= 0 || data.reviewWordsOKNum > data.reviewWordsNum)) {
            // Reached when neither OK count lies between 1 and its target, for example 0 and 0.
            // The ring and score show 0 while the learned counts are still shown.
            mCpTodayPlanAccuracy.animateProgress(0, 1000);
            mTvTodayPlanScore.setText(String.format(getString(R.string.today_plan_score), 0));
            setMultiColorText(TodayPlanActivity.this, mTvTodayPlanLearnedNewWordsNum,
                    String.format(getString(R.string.words_num), data.newWordsLearnedNum),
                    0, String.valueOf(data.newWordsLearnedNum).length(),
                    R.color.black_3, true);
            setMultiColorText(TodayPlanActivity.this, mTvTodayPlanReviewWordsNum,
                    String.format(getString(R.string.words_num), data.reviewWordsLearnedNum),
                    0, String.valueOf(data.reviewWordsLearnedNum).length(),
                    R.color.black_3, true);

            return;
        }
        // Finished share of all today's targets: 15 of 20 new plus 5 of 10 review gives 20 of 30,
        // which is 66.67, shown as a score of 66.
        int totalNum = data.newWordsNum + data.reviewWordsNum;
        int finishNum = data.newWordsOKNum + data.reviewWordsOKNum;
        float percentage = 0;
        // Guards against dividing by a zero total and leaves the percentage at 0.
        if (totalNum > 0 && finishNum > 0) {
            percentage = finishNum * 100f / totalNum;
        }

        mCpTodayPlanAccuracy.animateProgress(percentage, 1000);
        mTvTodayPlanScore.setText(String.format(getString(R.string.today_plan_score), (int) percentage));
        setMultiColorText(TodayPlanActivity.this, mTvTodayPlanLearnedNewWordsNum,
                String.format(getString(R.string.words_num), data.newWordsLearnedNum),
                0, String.valueOf(data.newWordsLearnedNum).length(),
                R.color.black_3, true);
        setMultiColorText(TodayPlanActivity.this, mTvTodayPlanReviewWordsNum,
                String.format(getString(R.string.words_num), data.reviewWordsLearnedNum),
                0, String.valueOf(data.reviewWordsLearnedNum).length(),
                R.color.black_3, true);
    }

    @SuppressLint("ResourceType")
    private void setMultiColorText(Context context, TextView textView, String content, int start, int end, int colorLine, boolean boldFont) {
        // start and end must lie within content, or setSpan throws. colorLine is a colour resource
        // id resolved through the context.
        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new ForegroundColorSpan(context.getColor(colorLine)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // boldFont adds a 1.5x relative size span over the same range; the typeface is not
        // changed.
        if (boldFont) {
            spannableString.setSpan(new RelativeSizeSpan(1.5f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString);
    }

    private void showProgress() {
        // The GIF is loaded only when the overlay turns visible, so repeated calls do not restart
        // it. Glide.with(this) ties the load to this activity's lifecycle.
        if (mFlProgress.getVisibility() != View.VISIBLE) {
            mFlProgress.setVisibility(View.VISIBLE);
            Glide.with(this).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);
        }
    }

    private void hideProgress() {
        // Safe to call when the overlay is already hidden.
        if (mFlProgress.getVisibility() == View.VISIBLE) {
            mFlProgress.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any routing.
        if (AppUtils.isFastClick()) {
            return;
        }
        // 获取当天的日期
        String tagDate = mDailyGoalInfo != null ? PlanInfoManager.getLearnedDate(mPlanInfo, mDailyGoalInfo.data) : "";
        // 如果当前日期没有学习计划,则获取App的当天日期
        if (tagDate == null || TextUtils.isEmpty(tagDate)) {
            // The goal date comes from PlanInfoManager.getLearnedDate when goals exist. A null or
            // empty result falls back to today's date as formatted by AppUtils.
            tagDate = AppUtils.formatDate(System.currentTimeMillis());
        }
        Intent intent;
        Bundle bundle;
        int id = v.getId();
        if (id == R.id.activity_today_plan_iv_back) {
            Log.i(TAG, "onClick: " + mFromPage);
            // When the screen was reached from "create_plan", going back opens the plan list
            // first, so the user lands there rather than on the creation flow.
            if (!TextUtils.isEmpty(mFromPage) && TextUtils.equals("create_plan", mFromPage)) {
                intent = new Intent(this, AllPlansActivity.class);
                startActivity(intent);
            }
            finish();
        } else if (id == R.id.activity_today_plan_ll_change_plan) {
            // Switching plans opens the plan list and closes this screen.
            intent = new Intent(this, AllPlansActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.activity_today_plan_tv_plan_type) {
            intent = new Intent(this, WordTestReportActivity.class);
            bundle = new Bundle();
            // This label is visible only after a plan with an evaluation id has loaded, so
            // mPlanInfo is set when this runs.
            bundle.putString("evaluationId", mPlanInfo.vocabularyEvaluationId);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == R.id.activity_today_plan_iv_plan_details) {
            // 查看计划详情
            intent = new Intent(this, PlanDetailsActivity.class);
            startActivity(intent);
        } else if (id == R.id.activity_today_plan_iv_today_words) {
            // 查看今日计划安排的单词
            intent = new Intent(this, TodayWordsActivity.class);
            bundle = new Bundle();
            // Today's words are listed for the learned date worked out above, not always the
            // device date.
            bundle.putString("goal_date", tagDate);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == R.id.activity_today_plan_tv_new_word_learn) {
            // Without a loaded plan, the new-word button does nothing.
            if (mPlanInfo == null) {
                Log.e(TAG, "onClick newWordLearn: planInfo is null!");
                return;
            }
            bundle = new Bundle();
            // Goes to PreLearnWordSelectActivity only for a type 1 plan with today's data where
            // new words are zero or every planned goal is done. For example, type 1 with 20 new
            // words and 20 of 20 goals done selects words, while 15 of 20 keeps learning.
            if (mPlanInfo.type != 1 || mTodayPlanData == null || (mTodayPlanData.newWordsNum != 0 && (mTodayPlanData.plannedGoalNum <= 0 || mTodayPlanData.plannedGoalOKNum != mTodayPlanData.plannedGoalNum))) {
                intent = new Intent(this, LearnWordsActivity.class);
                bundle.putString("goal_date", tagDate);
                bundle.putInt("goal_type", 0);
                bundle.putString("from_page", "todayPlanActivity");
                // is_again is true only when the button text matches the learn-again string.
                bundle.putBoolean("is_again", TextUtils.equals(getString(R.string.new_word_learn_again), mTvTodayPlanNewLearn.getText().toString()));
            } else {
                intent = new Intent(this, PreLearnWordSelectActivity.class);
                bundle.putSerializable("today_plan", mPlanInfo);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == R.id.activity_today_plan_tv_review_word_learn) {
            intent = new Intent(this, LearnWordsActivity.class);
            bundle = new Bundle();
            // 复习，直接获取当天日期
            bundle.putString("goal_date", AppUtils.formatDate(System.currentTimeMillis()));
            bundle.putInt("goal_type", 1);
            bundle.putString("from_page", "todayPlanActivity");
            // A normal review (not a repeat) also sets WordConstants' match-page flag before the
            // learning screen opens.
            if (TextUtils.equals(getString(R.string.review_word_learn_again), mTvTodayPlanReviewLearn.getText().toString())) {
                bundle.putBoolean("is_again", true);
            } else {
                bundle.putBoolean("is_again", false);
                WordConstants.setIsToMatchPage(true);
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
