/*
 * Shows the words planned for today as chips in a flex layout, with a new-word tab and a
 * review-word tab, and enables the article and exercise actions only while the shown list is
 * non-empty. Words may arrive in the launching intent, but each onResume reloads them. It first
 * tries the goals WordConstants holds for the selected goal date and otherwise requests the plan's
 * daily goals from the server. The response is filtered to goals dated today and split into a
 * two-entry list kept in mDailyGoalData, which tab switches re-read without another request. The
 * words field is what the chips, the button state, the article handler and the practice launch all
 * read.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.common.bean.DailyGoalInfo;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import app.feedback.view.FeedbackDialog;
import app.net.V3ApiClient;
import app.net.ping.NetworkUtils;
import app.prefs.UserSession;
import app.update.ActivityNavigator;
import app.update.StringIds;
import app.util.AppUtils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class TodayWordsActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "TodayWordsActivity";

    private ImageView mIvBack;
    private FlexboxLayout mFlWords;
    private RelativeLayout mRlTips;
    private TextView mTvTips, mTvNewWords, mTvReviewWords, mTvArticle, mTvExercise;
    private LinearLayout mLlBtnNewWords, mLlBtnReviewWords;
    private FrameLayout mFlNewWords, mFlReviewWords, mFlProgress;
    private ImageView mIvProgress;

    private FeedbackDialog mFloatMenu;
    /**
     * Words currently shown as chips and passed on by the article and exercise actions; load paths
     * that find nothing set it to an empty list rather than leaving the previous words.
     */
    private ArrayList<String> words;
    private ArrayList<String> chapters;
    /**
     * Read only from the launching bundle and forwarded to the article handler; stays 0 when no
     * bundle is passed.
     */
    private int grade;
    private static final int WORD_TYPE_NEW = 1;    // 新词
    private static final int WORD_TYPE_REVIEW = 2; // 复习词
    /**
     * Starts on the new-word tab; only WORD_TYPE_NEW and WORD_TYPE_REVIEW are ever assigned.
     */
    private int mWordType = WORD_TYPE_NEW;
    /**
     * Index 0 holds today's new-word goals and index 1 today's review goals, the order initRvWords
     * relies on when it picks a tab.
     */
    private List<List<DailyGoalInfo.GoalInfo>> mDailyGoalData;
    private String mSelectedPlanId;
    /**
     * Key for the cached daily goals looked up in onResume; stays null when neither the extra nor
     * the bundle provides it.
     */
    private String mSelectedGoalDate;

    /**
     * Turns off both enabled and clickable and dims the view to 40% opacity so a disabled action
     * neither reacts nor looks active; a null view is ignored.
     */
    private void applyActionEnabled(TextView actionView, boolean enabled) {
        if (actionView == null) {
            return;
        }
        actionView.setEnabled(enabled);
        actionView.setClickable(enabled);
        actionView.setAlpha(enabled ? 1.0f : 0.4f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_words);
        AppUtils.setFullScreen(getWindow());

        // Order matters: listeners need the views found by initView, and initData styles those
        // views and fills them from the intent.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_today_words_iv_back);
        mFlWords = findViewById(R.id.activity_today_words_fl_words);
        mRlTips = findViewById(R.id.activity_today_words_rl_tips);
        mTvTips = findViewById(R.id.activity_today_words_tv_tips);
        mLlBtnNewWords = findViewById(R.id.activity_today_words_ll_new_words);
        mFlNewWords = findViewById(R.id.activity_today_words_fl_new_words);
        mTvNewWords = findViewById(R.id.activity_today_words_tv_new_words);
        mLlBtnReviewWords = findViewById(R.id.activity_today_words_ll_review_words);
        mFlReviewWords = findViewById(R.id.activity_today_words_fl_review_words);
        mTvReviewWords = findViewById(R.id.activity_today_words_tv_review_words);
        mFlProgress = findViewById(R.id.activity_today_words_fl_progress);
        mIvProgress = findViewById(R.id.activity_today_words_iv_progress);
        mTvArticle = findViewById(R.id.activity_today_words_tv_article);
        mTvExercise = findViewById(R.id.activity_today_words_tv_exercise);
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mLlBtnNewWords.setOnClickListener(this);
        mLlBtnReviewWords.setOnClickListener(this);
        mTvArticle.setOnClickListener(this);
        mTvExercise.setOnClickListener(this);
    }

    private void initData() {
        initBtnNewWords(mWordType == WORD_TYPE_NEW);
        initBtnReviewWords(mWordType == WORD_TYPE_REVIEW);

        // Created here so that onResume, which runs after onCreate, can show it and onPause can
        // release it.
        mFloatMenu = new FeedbackDialog(this);

        if (WordConstants.getWordPlan() != null) {
            mSelectedPlanId = WordConstants.getWordPlan().id;
        }

        Intent intent = getIntent();
        if (intent != null) {
            mSelectedGoalDate = intent.getStringExtra("goal_date"); // TodayPlanActivity passes the date as a plain extra
            Bundle bundle = intent.getBundleExtra("words");
            if (bundle != null) {
                words = bundle.getStringArrayList("words");
                grade = bundle.getInt("grade");
                chapters = bundle.getStringArrayList("chapters");
                // When the bundle is present, its goal_date replaces the plain extra read above,
                // even if the bundle holds none, which leaves the date null.
                mSelectedGoalDate = bundle.getString("goal_date");

                // 单词列表
                mRlTips.setVisibility(View.GONE);
                mFlWords.setVisibility(View.VISIBLE);
                // Words supplied by the caller come without a review list, so the review tab is
                // hidden for this launch.
                mLlBtnReviewWords.setVisibility(View.GONE);
                mFlWords.removeAllViews();
                // One LayoutParams instance is set on every chip, and each chip gets 16dp right
                // and bottom margins so the flexbox wraps them with even gaps.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                for (int i = 0; i < words.size(); i++) {
                    View wordItemView = LayoutInflater.from(this).inflate(R.layout.layout_today_words_item, null, false);
                    TextView tv = wordItemView.findViewById(R.id.layout_word_match_item_tv_word);
                    tv.setText(words.get(i));
                    layoutParams.rightMargin = AppUtils.dpToPx(this, 16.0f);
                    layoutParams.bottomMargin = AppUtils.dpToPx(this, 16.0f);
                    wordItemView.setLayoutParams(layoutParams);
                    mFlWords.addView(wordItemView);
                }
            }
        }
        // Runs on both branches, so the actions start disabled when no words were passed.
        updateActionButtonsState();
    }

    /**
     * Re-renders from the mDailyGoalData already in memory; if nothing was loaded yet, initRvWords
     * shows the empty-tab tip.
     */
    private void doChangeWordType(int wordType) {
        mWordType = wordType;
        initBtnNewWords(mWordType == WORD_TYPE_NEW);
        initBtnReviewWords(mWordType == WORD_TYPE_REVIEW);

        initRvWords(mWordType, mDailyGoalData);
    }

    /**
     * Builds the knowledge-graph URIs the practice screen takes by prefixing each word, then
     * starts that screen by class name through ActivityNavigator.
     */
    private void go2PracticeActivity() {
        if (words != null && !words.isEmpty()) {
            ArrayList<String> mKgUri = new ArrayList<>();
            Iterator<String> iterator = words.iterator();
            while (iterator.hasNext()) {
                mKgUri.add("axskg:english/course/concepts/" + iterator.next());
            }
            Bundle mKgUriBundle = new Bundle();
            mKgUriBundle.putStringArrayList("mKgUri", mKgUri);
            mKgUriBundle.putStringArrayList("chapters", chapters);

            // For example, 7 words ask for 10 questions, 12 words for 20 and 25 words for 30.
            if (!words.isEmpty()) {
                //当练习的单词数不超过10时，mExerciseLength设为10
                //当练习的单词数处于10~20时，mExerciseLength设为20
                //当练习的单词数大于20时，mExerciseLength设为30
                if (words.size() <= 10) {
                    mKgUriBundle.putInt("mExerciseLength", 10);
                } else if (words.size() <= 20) {
                    mKgUriBundle.putInt("mExerciseLength", 20);
                } else {
                    mKgUriBundle.putInt("mExerciseLength", 30);
                }
            }

            // URIs, chapters and length travel nested under the mKgUri key of the outer bundle.
            Bundle bundle = new Bundle();
            bundle.putBundle("mKgUri", mKgUriBundle);

            ActivityNavigator.startActivity(this, "edu.zenveza.knowledgegraph.StudyPracticeActivity", bundle);
        } else {
            Toast.makeText(this, "暂无单词数据", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The selected tab gets the white rounded background, a visible indicator frame and blue
     * 18-size text; the unselected tab loses the background, hides the frame and uses black_557
     * 14-size text.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initBtnNewWords(boolean isSelected) {
        if (isSelected) {
            mLlBtnNewWords.setBackground(getDrawable(R.drawable.shape_corner_16_white));
            mFlNewWords.setVisibility(View.VISIBLE);
            mTvNewWords.setTextColor(getColor(R.color.blue_08f));
            mTvNewWords.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_18));
        } else {
            mLlBtnNewWords.setBackground(null);
            mFlNewWords.setVisibility(View.GONE);
            mTvNewWords.setTextColor(getColor(R.color.black_557));
            mTvNewWords.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_14));
        }
    }

    /**
     * Same styling as initBtnNewWords, for the review tab; both are called together with mWordType
     * compared to each constant, so exactly one tab is highlighted.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initBtnReviewWords(boolean isSelected) {
        if (isSelected) {
            mLlBtnReviewWords.setBackground(getDrawable(R.drawable.shape_corner_16_white));
            mFlReviewWords.setVisibility(View.VISIBLE);
            mTvReviewWords.setTextColor(getColor(R.color.blue_08f));
            mTvReviewWords.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_18));
        } else {
            mLlBtnReviewWords.setBackground(null);
            mFlReviewWords.setVisibility(View.GONE);
            mTvReviewWords.setTextColor(getColor(R.color.black_557));
            mTvReviewWords.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_14));
        }
    }

    /**
     * Without a signed-in user or a plan id, no request is made, and the empty tip appears only
     * when no caller-supplied words are displayed.
     */
    private void queryPlanDailyGoals(String modelId) {
        if (TextUtils.isEmpty(UserSession.getUserId(this)) || TextUtils.isEmpty(modelId)) {
            if (!(words != null && !words.isEmpty())) {
                mRlTips.setVisibility(View.VISIBLE);
                mFlWords.setVisibility(View.GONE);
                if (mWordType == WORD_TYPE_NEW) {
                    mTvTips.setText(getString(R.string.today_word_no_new));
                } else {
                    mTvTips.setText(getString(R.string.today_word_no_review));
                }
            }
            return;
        }

        // When offline, it shows the empty tip and clears words so the actions disable, without
        // attempting the request.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.NETWORK_ERROR), Toast.LENGTH_SHORT).show();
            mRlTips.setVisibility(View.VISIBLE);
            mFlWords.setVisibility(View.GONE);
            if (mWordType == WORD_TYPE_NEW) {
                mTvTips.setText(getString(R.string.today_word_no_new));
            } else {
                mTvTips.setText(getString(R.string.today_word_no_review));
            }
            words = new ArrayList<>();
            updateActionButtonsState();
            return;
        }

        // An animated 300×300 wait GIF stays visible until the callback hides it on success or
        // failure.
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        // The callbacks touch views only through runOnUiThread, so they work on whichever thread
        // V3ApiClient calls them.
        V3ApiClient.get(this, "/uni/v3/edu/word-learning-plans/" + modelId + "/daily-goals", new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onSuccess");
                DailyGoalInfo dailyGoalData = new DailyGoalInfo();
                // Only a JSON array is parsed; any other result leaves data null, which
                // initRvDailyGoals treats like an empty response.
                if (result instanceof JSONArray) {
                    dailyGoalData.data = new Gson().fromJson(result.toString(), new TypeToken<List<DailyGoalInfo.GoalInfo>>() {
                    }.getType());
                }
                runOnUiThread(() -> mFlProgress.setVisibility(View.GONE));
                // Not wrapped in runOnUiThread: the splitting runs on the callback's thread and
                // initRvDailyGoals posts its own view updates.
                initRvDailyGoals(dailyGoalData);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onFailure code=" + errorCode + " msg=" + message);
                // On failure, the current chips, tip and words are left as they were; only the
                // spinner is removed and a toast is shown.
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(TodayWordsActivity.this, "计划每天目标数据请求失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 把今天的计划目标分成新词和复习词两组
     */
    private void initRvDailyGoals(DailyGoalInfo data) {
        // A null or empty response shows the tip for the active tab and empties words, all inside
        // one UI-thread block.
        if (data == null || data.data == null || data.data.isEmpty()) {
            runOnUiThread(() -> {
                mRlTips.setVisibility(View.VISIBLE);
                mFlWords.setVisibility(View.GONE);
                if (mWordType == WORD_TYPE_NEW) {
                    mTvTips.setText(getString(R.string.today_word_no_new));
                } else {
                    mTvTips.setText(getString(R.string.today_word_no_review));
                }
                words = new ArrayList<>();
                updateActionButtonsState();
            });
        } else {
            List<DailyGoalInfo.GoalInfo> dailyGoals = data.data;
            //建立每日信息
            mDailyGoalData = new ArrayList<>();
            List<DailyGoalInfo.GoalInfo> dailyNewGoalsInfoList = new ArrayList<>();
            List<DailyGoalInfo.GoalInfo> dailyReviewGoalsInfoList = new ArrayList<>();

            for (DailyGoalInfo.GoalInfo goal : dailyGoals) {
                // Only goals whose plannedDate AppUtils.isToday accepts are kept; type 0 goes to
                // new words, type 1 to review, and any other type is dropped.
                if (!AppUtils.isToday(goal.plannedDate)) {
                    continue;
                }
                if (goal.type == 0) {
                    //新词
                    dailyNewGoalsInfoList.add(goal);
                } else if (goal.type == 1) {
                    //复习词
                    dailyReviewGoalsInfoList.add(goal);
                }
            }
            // New words are added before review words to fix the index order, and both lists are
            // added even when empty so index 1 always exists.
            mDailyGoalData.add(dailyNewGoalsInfoList);
            mDailyGoalData.add(dailyReviewGoalsInfoList);
            runOnUiThread(() -> initRvWords(mWordType, mDailyGoalData));
        }
    }

    /**
     * Flattens the word lists of every goal in the chosen tab into words and redraws the chips;
     * for example, two new-word goals with 3 and 4 words give 7 chips in goal order.
     */
    private void initRvWords(int wordType, List<List<DailyGoalInfo.GoalInfo>> dailyGoalData) {
        List<DailyGoalInfo.GoalInfo> dailyGoalInfoList = null;
        if (dailyGoalData != null && !dailyGoalData.isEmpty()) {
            // Picks index 0 for the new-word tab and index 1 for anything else.
            dailyGoalInfoList = (wordType == WORD_TYPE_NEW) ? dailyGoalData.get(0) : dailyGoalData.get(1);
        }
        // An empty tab also clears words, so the actions disable instead of acting on the other
        // tab's words.
        if (dailyGoalInfoList == null || dailyGoalInfoList.isEmpty()) {
            mRlTips.setVisibility(View.VISIBLE);
            mFlWords.setVisibility(View.GONE);
            if (mWordType == WORD_TYPE_NEW) {
                mTvTips.setText(getString(R.string.today_word_no_new));
            } else {
                mTvTips.setText(getString(R.string.today_word_no_review));
            }
            words = new ArrayList<>();
            updateActionButtonsState();
            return;
        }
        words = new ArrayList<>();
        for (DailyGoalInfo.GoalInfo info : dailyGoalInfoList) {
            // Goals with a null or empty word list are skipped; words repeated across goals are
            // kept and shown once per occurrence.
            if (info.words != null && !info.words.isEmpty()) {
                words.addAll(info.words);
            }
        }

        // 设置单词列表
        mRlTips.setVisibility(View.GONE);
        mFlWords.setVisibility(View.VISIBLE);
        // Old chips are removed first so switching tabs replaces the list instead of appending to
        // it.
        mFlWords.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < words.size(); i++) {
            View wordItemView = LayoutInflater.from(this).inflate(R.layout.layout_today_words_item, null, false);
            TextView tv = wordItemView.findViewById(R.id.layout_word_match_item_tv_word);
            tv.setText(words.get(i));
            layoutParams.rightMargin = AppUtils.dpToPx(this, 16.0f);
            layoutParams.bottomMargin = AppUtils.dpToPx(this, 16.0f);
            wordItemView.setLayoutParams(layoutParams);
            mFlWords.addView(wordItemView);
        }
        updateActionButtonsState();
    }

    /**
     * Both actions share one rule: enabled only when words is non-null and non-empty; it is called
     * after each path that reassigns words.
     */
    private void updateActionButtonsState() {
        boolean enabled = words != null && !words.isEmpty();
        applyActionEnabled(mTvArticle, enabled);
        applyActionEnabled(mTvExercise, enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.showView();

        // Checked on every resume, so returning from practice or reading redraws from the
        // WordConstants goals for the date and falls back to a network request only when none are
        // held.
        mDailyGoalData = WordConstants.getDailyGoalData(mSelectedGoalDate);
        if (mDailyGoalData != null && !mDailyGoalData.isEmpty()) {
            initRvWords(mWordType, mDailyGoalData);
        } else {
            queryPlanDailyGoals(mSelectedPlanId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mFloatMenu != null) {
            // Paired with showView in onResume so the menu is released whenever the screen leaves
            // the foreground.
            mFloatMenu.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that AppUtils.isFastClick flags are ignored for every control, including back.
        if (AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.activity_today_words_iv_back) {
            this.finish();
        } else if (v.getId() == R.id.activity_today_words_ll_new_words) {
            doChangeWordType(WORD_TYPE_NEW);
        } else if (v.getId() == R.id.activity_today_words_ll_review_words) {
            doChangeWordType(WORD_TYPE_REVIEW);
        } else if (v.getId() == R.id.activity_today_words_tv_article) {
            // Repeats the empty check even though the action is disabled while words is empty.
            if (words == null || words.isEmpty()) {
                Toast.makeText(this, "暂无单词数据", Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("words", words);
            // These key names, tittle included, are what ActivityNavigator.dispatchToHandler
            // passes on, so any rename must match the receiving side.
            bundle.putString("tittle", "文章阅读");
            bundle.putInt("grade", grade);
            ActivityNavigator.dispatchToHandler(this, bundle);
        } else if (v.getId() == R.id.activity_today_words_tv_exercise) {
            go2PracticeActivity();
        }
    }
}
