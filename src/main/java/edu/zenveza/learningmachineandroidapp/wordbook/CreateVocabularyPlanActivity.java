/*
 * Screen where a user builds a word-learning plan from textbook chapters chosen earlier, which
 * arrive as intent extras. On start it shows the chosen chapters and posts their URIs to fetch the
 * chapter words. The word list then feeds a list of daily-quantity options, and each selected
 * option drives an Ebbinghaus schedule that fixes the learning-end and review-end dates.
 * Submitting posts the plan with those dates and opens TodayPlanActivity. A second path turns the
 * same schedule into per-day goal groups of about five words and PUTs them for an existing plan.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import com.bumptech.glide.Glide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.BookChapterCollection;
import com.ralvirix.common.bean.WordInfo;
import com.ralvirix.common.bean.WordPlanInfo;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.net.V3ApiClient;
import app.net.ping.NetworkUtils;
import app.prefs.UserSession;
import app.feedback.view.FeedbackDialog;

import app.update.StringIds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back button, both tab titles and the submit button itself, dispatching on
 * view id in onClick.
 */
public class CreateVocabularyPlanActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "CreateVocabularyPlanActivity";

    /**
     * Tab identifiers held in mVocabularyTag; they decide whether a finished word fetch updates
     * the word list or only the plan options.
     */
    private static final int VOCABULARY_TAG_SOURCE = 1;
    private static final int VOCABULARY_TAG_NUM = 2;

    private int mVocabularyTag = VOCABULARY_TAG_SOURCE;
    /**
     * Words per day of the currently selected plan option, taken from element 0 of that option's
     * int pair; it is sent as wordsDailyLearning.
     */
    private int mWordsDailyLearning = 0;

    private LinearLayout mLlVocabularyTitle;
    private TextView mTvVocabularySources;
    private TextView mTvTotalVocabulary;
    private LinearLayout mLlVocabularySources;
    private RecyclerView mRvChapters;
    private ConstraintLayout mClTotalVocabulary;
    private TextView mTvVocabularyNum;
    private RecyclerView mRvVocabulary;
    private TextInputEditText mEtPlanName;
    private RecyclerView mRvPlans;
    private LinearLayout mLlCompleteDate;
    private TextView mTvCompleteDate;
    private TextView mTvAntiForgetDate;
    private TextView mTvSubmitPlan;

    private TextView mTvChaptersCondition;

    private ImageView mIvVocabularyProgress;

    private ImageView mIvPlanProgress;

    private ImageView mIvBack;

    /**
     * Chapter URIs from the intent extras; both network calls iterate this list, so the extra must
     * be present.
     */
    private List<String> mChapterUriList;
    /**
     * Words returned by getVocabularySources; replaced by an empty list when the response is not a
     * JSON array, and null until the first successful fetch.
     */
    private List<WordInfo> mWordInfoList;
    private List<String> mChapterNameList;
    private Discipline.PeriodInfo mSelectedPeriod;
    private String mSelectedGlobalVersion;
    private BookChapterCollection.BookChapterNode mSelectedBookNode;
    private String mSelectedPress;
    private FeedbackDialog mFloatMenu;

    /**
     * Schedule built by showSelectPlanUI for the selected option; putDailyGoals refuses to run
     * until it and its row list exist.
     */
    private Ebbinghaus mEbbinghaus;

    private List<Ebbinghaus.LearnRow> mLearnRowList;

    private UnitAdapter mUnitAdapter;

    private WordAdapter mWordAdapter;

    private PlanAdapter mPlanAdapter;
    /**
     * Date strings computed by showSelectPlanUI and read on submit, so they always reflect the
     * last selected option (null if none was ever selected).
     */
    private String mStartDate;
    private String mEndDate;
    private String mRecallEndDate;

    /**
     * Fills the plan-option list for the given words and selects the first option, which also
     * computes its dates; an empty option list disables submitting instead.
     */
    private void initCreatePlanList(List<WordInfo> wordInfoList) {
        // Each entry is an int pair shown as words per day (index 0) and number of days (index 1).
        List<int[]> dayNumList = WordGroupUtils.getWordDayNum(wordInfoList.size());
        if (dayNumList.isEmpty()) {
            showPlanEmptyUI();
        } else {
            if (mPlanAdapter == null) {
                // The click listener is created only once and keeps the dayNumList of that first
                // call; it marks the clicked row selected and recomputes the schedule for that
                // option.
                mPlanAdapter = new PlanAdapter(CreateVocabularyPlanActivity.this, 0, dayNumList, index -> {
                    mPlanAdapter.updateData(index, dayNumList);
                    mWordsDailyLearning = dayNumList.get(index)[0];
                    showSelectPlanUI(mWordsDailyLearning, wordInfoList.size());
                });
                mRvPlans.setAdapter(mPlanAdapter);
            } else {
                // A repeat call keeps the existing adapter but resets the highlighted row to the
                // first option.
                mPlanAdapter.updateData(0, dayNumList);
            }
            mLlCompleteDate.setVisibility(View.VISIBLE);
            mTvSubmitPlan.setEnabled(true);
            // The first option is the default selection, so the dates are ready even if the user
            // never taps an option.
            mWordsDailyLearning = dayNumList.get(0)[0];
            showSelectPlanUI(mWordsDailyLearning, wordInfoList.size());
        }
    }

    /**
     * Builds the daily-goal array: every learning day's words become type 0 entries, and every
     * scheduled review of an earlier day's words becomes a type 1 entry, each entry holding at
     * most about five words. Returns null for missing or empty input, or when any day's word group
     * comes out empty.
     */
    private JSONArray createDailyGoalsJson(WordPlanInfo wordPlanInfo, List<Ebbinghaus.LearnRow> learnRowList, List<WordInfo> wordInfoList) throws JSONException {
        if (wordPlanInfo == null || learnRowList == null || learnRowList.isEmpty() || wordInfoList == null ||
                wordInfoList.isEmpty()) {
            return null;
        }
        // The largest toLearnIndex across the rows is used as the number of learning days that the
        // words are divided over.
        int maxLearnDayIndex = 0;
        for (Ebbinghaus.LearnRow learnRow : learnRowList) {
            int days = learnRow.getToLearnIndex();
            if (maxLearnDayIndex < learnRow.getToLearnIndex()) {
                maxLearnDayIndex = days;
            }
        }
        if (maxLearnDayIndex == 0) {
            Log.e(TAG, "createDailyGoalsJson error: get max learnDayIndex failed");
            return null;
        }

        // Words are cut into maxLearnDayIndex consecutive chunks whose sizes differ by at most
        // one, with the larger chunks first. Example: 23 words over 5 days gives divide 4 and mod
        // 3, so the chunks hold 5, 5, 5, 4 and 4 words.
        int divide = wordInfoList.size() / maxLearnDayIndex;
        int mod = wordInfoList.size() % maxLearnDayIndex;
        int count = 0;
        List<List<String>> wordList = new ArrayList<>();
        List<String> tmpWordList = new ArrayList<>();
        int maxDayWordNum = mod > 0 ? divide + 1 : divide;
        for (WordInfo wordInfo: wordInfoList) {
            tmpWordList.add(wordInfo.word);
            count++;
            if (count == maxDayWordNum) {
                wordList.add(tmpWordList);
                tmpWordList = new ArrayList<>();
                count = 0;
                // The next chunk's size is chosen once a chunk closes: while fewer than mod chunks
                // exist it is divide + 1, afterwards divide. In the example, chunks 1 to 3 get 5
                // words, and from the fourth on the size drops to 4.
                maxDayWordNum = wordList.size() < mod ? divide + 1 : divide;
            }
        }
        // 所有的当前进度的JSONObject list
        JSONArray dailyGoalsJson = new JSONArray();
        // The calendar is reset to now before each add, so offset i always means today plus i days
        // rather than piling up.
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < maxLearnDayIndex; i++) {
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, i);
            String plannedDate = dateFormat.format(calendar.getTime());
            // 每天的单词分组
            List<List<String>> tempList = splitListByNum1(wordList.get(i), 5);
            // 分组结果为空，直接返回空
            if (tempList.isEmpty()) {
                return null;
            }
            // Each group of at most five words from the day's chunk becomes its own goal object
            // sharing that day's date.
            for (int j = 0; j < tempList.size(); j++) {
                // 一组单词的JSONObject
                JSONObject object = new JSONObject();
                object.put("planId", wordPlanInfo.id);
                object.put("type", 0);
                object.put("plannedDate", plannedDate);
                // New-learning entries start with 4 remaining learning times; review entries below
                // use 0.
                object.put("remainingLearningTimes", 4);
                object.put("words", new JSONArray(tempList.get(j)));
                dailyGoalsJson.put(object);
            }
        }
        // The row index is used as the day offset from today, so row i's reviews are dated today
        // plus i days.
        for (int i = 0; i < learnRowList.size(); i++) {
            List<Integer> toReviewList = learnRowList.get(i).getToReviewList();
            if (toReviewList == null || toReviewList.isEmpty()) {
                continue;
            }
            for (Integer toReviewDay: toReviewList) {
                calendar.setTime(new Date());
                calendar.add(Calendar.DATE, i);
                String plannedDate = dateFormat.format(calendar.getTime());
                // toReviewDay is treated as a 1-based day number; day 1 maps to the first chunk in
                // wordList.
                List<List<String>> tempList = splitListByNum1(wordList.get(toReviewDay - 1), 5);
                // 分组结果为空，直接返回空
                if (tempList.isEmpty()) {
                    return null;
                }
                for (int j = 0; j < tempList.size(); j++) {
                    // 一组单词的JSONObject
                    JSONObject object = new JSONObject();
                    object.put("planId", wordPlanInfo.id);
                    object.put("type", 1);
                    object.put("plannedDate", plannedDate);
                    object.put("remainingLearningTimes", 0);
                    object.put("words", new JSONArray(tempList.get(j)));
                    dailyGoalsJson.put(object);
                }
            }
        }
        return dailyGoalsJson;
    }

    /**
     * Lists the daily-quantity options; the selected row is marked selected and fully opaque, the
     * others are drawn at 70% opacity.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static class PlanAdapter extends RecyclerView.Adapter<PlanViewHolder> {

        private List<int[]> mPlanList;

        /**
         * Position of the highlighted option; the activity changes it only through updateData.
         */
        private int mSelectedIndex;

        private final Context mContext;

        private final OnPlanItemClickListener mListener;

        public PlanAdapter(Context context, int selectedIndex, List<int[]> planList,
                           OnPlanItemClickListener listener) {
            mContext = context;
            mSelectedIndex = selectedIndex;
            mPlanList = planList;
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mPlanList.size();
        }

        @NonNull
        @Override
        public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_create_plan_item, parent, false);
            return new PlanViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
            int[] wordDayNum = mPlanList.get(position);
            holder.mTvWordNum.setText(String.format(mContext.getString(R.string.plan_word_num), wordDayNum[0]));
            holder.mTvDayNum.setText(String.format(mContext.getString(R.string.plan_day_num), wordDayNum[1]));
            // Selection is re-applied on every bind, so after updateData the full rebind moves the
            // highlight to the new row.
            holder.itemView.setSelected(mSelectedIndex == position);
            holder.itemView.setAlpha(mSelectedIndex == position ? 1f : 0.7f);
            // The position captured here is the bound one; this is valid because updateData
            // refreshes the whole list, which rebinds every row.
            holder.itemView.setOnClickListener(view -> {
                if (mListener == null) {
                    return;
                }
                mListener.onPlanItemClick(position);
            });
        }

        /**
         * Replaces both the selection and the options, then redraws every row rather than only the
         * changed ones.
         */
        public void updateData(int selectedIndex, List<int[]> planList) {
            mSelectedIndex = selectedIndex;
            mPlanList = planList;
            notifyDataSetChanged();
        }
    }

    public interface OnPlanItemClickListener {
        void onPlanItemClick(int position);
    }

    public static class PlanViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvWordNum;

        public TextView mTvDayNum;

        public PlanViewHolder(@NonNull View view) {
            super(view);
            mTvWordNum = view.findViewById(R.id.layout_create_plan_item_tv_word_num);
            mTvDayNum = view.findViewById(R.id.layout_create_plan_item_tv_day_num);
        }
    }

    /**
     * Shows the fetched words one per row, displaying only each WordInfo's word field.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static class WordAdapter extends RecyclerView.Adapter<WordViewHolder> {

        private List<WordInfo> mData;

        public WordAdapter(List<WordInfo> data) {
            mData = data;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public WordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_vocabulary_word_item, parent, false);
            return new WordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WordViewHolder holder, int position) {
            holder.mTvContent.setText(mData.get(position).word);
        }

        public void updateData(List<WordInfo> data) {
            mData = data;
            notifyDataSetChanged();
        }
    }

    public static class WordViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvContent;

        public WordViewHolder(@NonNull View view) {
            super(view);
            mTvContent = view.findViewById(R.id.layout_vocabulary_word_item_tv_content);
        }
    }

    /**
     * Shows the chosen chapter names on the sources tab.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static class UnitAdapter extends RecyclerView.Adapter<UnitViewHolder> {

        private List<String> mUnitNameList;

        public UnitAdapter(List<String> unitName) {
            mUnitNameList = unitName;
        }

        @Override
        public int getItemCount() {
            return mUnitNameList.size();
        }

        @NonNull
        @Override
        public UnitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_selected_unit_item, parent, false);
            return new UnitViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull UnitViewHolder holder, int position) {
            holder.mTvContent.setText(mUnitNameList.get(position));
        }

        public void updateData(List<String> unitName) {
            mUnitNameList = unitName;
            notifyDataSetChanged();
        }
    }

    public static class UnitViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvContent;

        public UnitViewHolder(@NonNull View view) {
            super(view);
            mTvContent = view.findViewById(R.id.layout_selected_unit_item_tv_content);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_vocabulary_plan);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_create_vocabulary_plan_iv_back);
        mLlVocabularyTitle = findViewById(R.id.activity_create_vocabulary_plan_ll_vocabulary_title);
        mTvVocabularySources = findViewById(R.id.activity_create_vocabulary_plan_tv_vocabulary_sources);
        mTvTotalVocabulary = findViewById(R.id.activity_create_vocabulary_plan_tv_total_vocabulary);
        mLlVocabularySources = findViewById(R.id.activity_create_vocabulary_plan_ll_vocabulary_sources);
        mTvChaptersCondition = findViewById(R.id.activity_create_vocabulary_plan_tv_chapters_condition);
        mRvChapters = findViewById(R.id.activity_create_vocabulary_plan_rv_chapters);
        mClTotalVocabulary = findViewById(R.id.activity_create_vocabulary_plan_cl_total_vocabulary);
        mIvVocabularyProgress = findViewById(R.id.activity_create_vocabulary_plan_iv_vocabulary_progress);
        mIvPlanProgress = findViewById(R.id.activity_create_vocabulary_plan_iv_plan_progress);
        mTvVocabularyNum = findViewById(R.id.activity_create_vocabulary_plan_tv_total_num);
        mRvVocabulary = findViewById(R.id.activity_create_vocabulary_plan_rv_vocabulary);
        mEtPlanName = findViewById(R.id.activity_create_vocabulary_plan_et_name);
        mRvPlans = findViewById(R.id.activity_create_vocabulary_plan_rv_plans);
        mLlCompleteDate = findViewById(R.id.activity_create_vocabulary_plan_ll_complete_date);
        mTvCompleteDate = findViewById(R.id.activity_create_vocabulary_plan_tv_complete_date);
        mTvAntiForgetDate = findViewById(R.id.activity_create_vocabulary_plan_tv_anti_forget_date);
        mTvSubmitPlan = findViewById(R.id.activity_create_vocabulary_plan_tv_submit);
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mTvVocabularySources.setOnClickListener(this);
        mTvTotalVocabulary.setOnClickListener(this);
        mTvSubmitPlan.setOnClickListener(this);
        // Caps the plan name at 15 characters.
        mEtPlanName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this change, so a paste of 15 or
                // more drops focus from the field.
                if (count >= 15) {
                    mEtPlanName.clearFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() < 15) {
                    return;
                }
                // Anything past the fifteenth character is removed, so the stored name never
                // exceeds 15 characters.
                s.delete(15, s.length());
            }
        });
    }

    /**
     * Reads the chapter selection from the intent, prepares the three lists, shows the sources tab
     * and starts fetching the chapter words.
     */
    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mChapterUriList = bundle.getStringArrayList("condition_chapter_uri");
                mChapterNameList = bundle.getStringArrayList("condition_chapter_name");
                mSelectedPress = bundle.getString("condition_global_press");
                mSelectedGlobalVersion = bundle.getString("condition_global_version");
                // On API 33 and later the typed getSerializable overload is used; older releases
                // use the untyped call with a cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mSelectedPeriod = bundle.getSerializable("condition_global_period",
                            Discipline.PeriodInfo.class);
                    mSelectedBookNode = bundle.getSerializable("condition_book_node",
                            BookChapterCollection.BookChapterNode.class);
                } else {
                    mSelectedPeriod = (Discipline.PeriodInfo)
                            bundle.getSerializable("condition_global_period");
                    mSelectedBookNode = (BookChapterCollection.BookChapterNode)
                            bundle.getSerializable("condition_book_node");
                }
            }
        }
        // Layout managers are attached before any adapter, since the adapters are only set once
        // data arrives.
        mRvChapters.setLayoutManager(new LinearLayoutManager(this));
        mRvVocabulary.setLayoutManager(new LinearLayoutManager(this));
        mRvPlans.setLayoutManager(new LinearLayoutManager(this));
        // Both the period and book node extras must be present here, because showVocabularySources
        // dereferences them to build the condition text.
        showVocabularySources();
        getVocabularySources();
        // The default plan name comes from a string resource; on submit the literal "(可修改)" is
        // stripped from the trimmed name.
        mEtPlanName.setText(getString(R.string.new_plan_name));
    }

    /**
     * Switches the header to the sources tab: it swaps the background and title colours, shows the
     * chapter panel, fills the condition line and shows the chapter names.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void showVocabularySources() {
        mLlVocabularyTitle.setBackground(getDrawable(R.drawable.img_vocabulary_sources));
        mTvVocabularySources.setTextColor(getColor(R.color.blue_37f));
        mTvTotalVocabulary.setTextColor(getColor(R.color.black_111));
        mLlVocabularySources.setVisibility(View.VISIBLE);
        mClTotalVocabulary.setVisibility(View.GONE);
        mTvChaptersCondition.setText(String.format(getString(
                        R.string.activity_unit_select_chapters_condition),
                mSelectedPeriod.cName,
                mSelectedPress,
                mSelectedBookNode.kgName
        ));
        // A null or empty name list leaves the chapter list unchanged.
        if (mChapterNameList != null && !mChapterNameList.isEmpty()) {
            if (mUnitAdapter == null) {
                mUnitAdapter = new UnitAdapter(mChapterNameList);
                mRvChapters.setAdapter(mUnitAdapter);
            } else {
                mUnitAdapter.updateData(mChapterNameList);
            }
        }
    }

    /**
     * Switches to the total-vocabulary tab; cached words are shown directly, otherwise the words
     * are fetched again and the result is routed here because the tab flag is now NUM.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void showTotalVocabulary() {
        mLlVocabularyTitle.setBackground(getDrawable(R.drawable.img_total_vocabulary));
        mTvVocabularySources.setTextColor(getColor(R.color.black_111));
        mTvTotalVocabulary.setTextColor(getColor(R.color.blue_37f));
        mLlVocabularySources.setVisibility(View.GONE);
        mClTotalVocabulary.setVisibility(View.VISIBLE);
        if (mWordInfoList != null && !mWordInfoList.isEmpty()) {
            initWordVocabulary(mWordInfoList);
        } else {
            getVocabularySources();
        }
    }

    /**
     * Shows the word count and list, then rebuilds the plan options from the same words; null or
     * empty input shows a count of 0 and disables submitting.
     */
    private void initWordVocabulary(List<WordInfo> wordInfoList) {
        // Hides the loading GIF that getVocabularySources made visible.
        mIvVocabularyProgress.setVisibility(View.GONE);
        mTvVocabularyNum.setVisibility(View.VISIBLE);
        if (wordInfoList == null || wordInfoList.isEmpty()) {
            mTvVocabularyNum.setText(String.format(getString(R.string.vocabulary_num), 0));
            mRvVocabulary.setVisibility(View.GONE);
            showPlanEmptyUI();
            return;
        }
        mTvVocabularyNum.setText(String.format(getString(R.string.vocabulary_num), wordInfoList.size()));
        mRvVocabulary.setVisibility(View.VISIBLE);
        if (mWordAdapter == null) {
            mWordAdapter = new WordAdapter(wordInfoList);
            mRvVocabulary.setAdapter(mWordAdapter);
        } else {
            mWordAdapter.updateData(wordInfoList);
        }
        // Rebuilding the options resets the selection to the first option and recomputes the
        // dates.
        initCreatePlanList(wordInfoList);
    }

    /**
     * Builds an Ebbinghaus schedule for the total word count and the chosen words per day, then
     * derives the start, learning-end and review-end dates shown on screen and stored for
     * submission.
     */
    private void showSelectPlanUI(int dailyWordNum, int totalWordNum) {
        Log.i(TAG, "showSelectPlanUI: dailyWordNum = " + dailyWordNum + " , totalNum = " +totalWordNum );
        // A new schedule replaces the old one on every selection, and the row table is kept for
        // putDailyGoals.
        mEbbinghaus = new Ebbinghaus(totalWordNum);
        mEbbinghaus.pushLearnRecord(dailyWordNum);
        mLearnRowList = mEbbinghaus.getSchemeTable();
        // Counts rows whose toLearnIndex is 0; these are excluded when working out the learning
        // end date.
        int doubleNum = 0;
        for (int i = 0; i < mLearnRowList.size(); i++) {
           if (mLearnRowList.get(i).getToLearnIndex() == 0) {
                doubleNum ++;
           }
        }
        long startDay = System.currentTimeMillis();
        long endDay;
        // The learning end lies (rows minus zero-index rows minus 1) days after now. Example: 20
        // rows with 15 of them at index 0 give 5 learning rows, so the end is now plus 4 days.
        // With one or no learning row the end is today.
        if (mLearnRowList.size() - doubleNum > 1 && mLearnRowList.size() > 1) {
            endDay = (mLearnRowList.size() - doubleNum - 1) * 24L * 60L * 60L * 1000L + System.currentTimeMillis();
        } else {
            endDay = System.currentTimeMillis();
        }
        // The review end lies (rows minus 1) days after the start; in the example above that is
        // now plus 19 days.
        long recallEnd = (mLearnRowList.size() - 1) * 24L * 60L * 60L * 1000L + startDay;
        mStartDate = AppUtils.formatDate(startDay);
        mEndDate = AppUtils.formatDate(endDay);
        mRecallEndDate = AppUtils.formatDate(recallEnd);

        mTvCompleteDate.setText(String.format(getString(R.string.vocabulary_plan_complete_date), AppUtils.formatChineseDate(endDay)));
        mTvAntiForgetDate.setText(String.format(getString(R.string.anti_forget_complete_date), AppUtils.formatChineseDate
                (recallEnd)));
    }

    /**
     * Shared empty state: it shows a toast, hides the completion dates and disables submit, so a
     * plan cannot be sent without words.
     */
    private void showPlanEmptyUI() {
        Toast.makeText(CreateVocabularyPlanActivity.this ,getString(R.string.create_plan_non_words_tips), Toast.LENGTH_SHORT).show();
        mLlCompleteDate.setVisibility(View.GONE);
        mTvSubmitPlan.setEnabled(false);
    }

    /**
     * Posts the new plan and, on success, opens today's plan with the returned id and closes this
     * screen. It returns silently when there is no user id and shows a toast when offline.
     */
    public void createNewPlan(String name, String startDate, String endDate, String recallEndDate) {
        String userId = UserSession.getUserId(CreateVocabularyPlanActivity.this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(CreateVocabularyPlanActivity.this)) {
            Toast.makeText(CreateVocabularyPlanActivity.this, getString(StringIds.network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONArray chapters = new JSONArray();
            // The same chapter URIs that were used to fetch the words are stored in the plan.
            for (String uri: mChapterUriList) {
                chapters.put(uri);
            }
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("owner", userId);
            object.put("chapters", chapters);
            object.put("startDate", startDate);
            object.put("endDate", endDate);
            object.put("recallEndDate", recallEndDate);
            object.put("period", mSelectedPeriod.eName);
            // The press field is filled from the global-version extra, while the condition text on
            // screen uses mSelectedPress.
            object.put("press", mSelectedGlobalVersion);
            object.put("grade", mSelectedBookNode.kgName);
            object.put("wordsCount", mWordInfoList.size());
            object.put("sortBy", "predefined");
            object.put("active", true);
            object.put("wordsDailyLearning", mWordsDailyLearning);
            object.put("type", 1);

            // Submit stays disabled and the spinner shows until a callback runs; both callbacks
            // re-enable the button.
            mTvSubmitPlan.setEnabled(false);
            mIvPlanProgress.setVisibility(View.VISIBLE);
            Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop()
                    .into(mIvPlanProgress);
            // UI work in both callbacks is posted with runOnUiThread, so it runs on the main
            // thread whichever thread the callback arrives on.
            V3ApiClient.post(this, "/uni/v3/edu/word-learning-plans", object, new V3ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String error) {
                    Log.e(TAG, "createNewPlan_v3_onFailure code=" + code + " msg=" + error);
                    runOnUiThread(() -> {
                        mTvSubmitPlan.setEnabled(true);
                        mIvPlanProgress.setVisibility(View.GONE);
                        Toast.makeText(CreateVocabularyPlanActivity.this, "创建背单词计划失败！", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onSuccess(Object result) {
                    Log.i(TAG, "createNewPlan_v3_onSuccess");
                    WordPlanInfo wordPlanInfo = null;
                    // Only a JSONObject response is parsed; any other shape leaves the plan null,
                    // and an empty plan id is passed on.
                    if (result instanceof JSONObject) {
                        wordPlanInfo = new Gson().fromJson(result.toString(), WordPlanInfo.class);
                    }
                    // Copied into a final local so the lambda below can capture it.
                    WordPlanInfo finalPlan = wordPlanInfo;
                    runOnUiThread(() -> {
                        mTvSubmitPlan.setEnabled(true);
                        mIvPlanProgress.setVisibility(View.GONE);
                        Toast.makeText(CreateVocabularyPlanActivity.this, "创建背单词计划成功！", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(CreateVocabularyPlanActivity.this, TodayPlanActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("from_page", "create_plan");
                        bundle.putString("plan_id", finalPlan != null ? finalPlan.id : "");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // The activity finishes after starting TodayPlanActivity, so going back
                        // does not return to this form.
                        finish();
                    });
                }
            });
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Uploads the goal array from createDailyGoalsJson for an existing plan with a PUT, then opens
     * today's plan and finishes. Any failed check shows a failure or network toast and sends
     * nothing.
     */
    private void putDailyGoals(WordPlanInfo wordPlanInfo) {
        if (TextUtils.isEmpty(UserSession.getUserId(this))) {
            Toast.makeText(CreateVocabularyPlanActivity.this, "创建背单词计划失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mEbbinghaus == null || mLearnRowList == null || mLearnRowList.isEmpty()) {
            Toast.makeText(CreateVocabularyPlanActivity.this, "创建背单词计划失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isNetworkConnected(CreateVocabularyPlanActivity.this)) {
            Toast.makeText(CreateVocabularyPlanActivity.this, getString(StringIds.network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Uses the schedule from the last showSelectPlanUI call together with the fetched
            // words; a null or empty result stops the upload.
            JSONArray object = createDailyGoalsJson(wordPlanInfo, mLearnRowList, mWordInfoList);
            if (object == null || object.length() == 0) {
                Toast.makeText(CreateVocabularyPlanActivity.this, "创建背单词计划失败！", Toast.LENGTH_SHORT).show();
                return;
            }
            mTvSubmitPlan.setEnabled(false);
            mIvPlanProgress.setVisibility(View.VISIBLE);
            Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop()
                    .into(mIvPlanProgress);
            // The plan id is part of the path, so wordPlanInfo must carry an id.
            V3ApiClient.send(this, "PUT", "/uni/v3/edu/word-learning-plans/" + wordPlanInfo.id + "/daily-goals",
                    object, new V3ApiClient.ApiCallback() {
                        @Override
                        public void onFailure(int code, String error) {
                            Log.e(TAG, "putDailyGoals_v3_onFailure code=" + code + " msg=" + error);
                            // A failure starts a new attempt with the same plan. The guards above
                            // run again, so going offline or losing the user ends the retries.
                            putDailyGoals(wordPlanInfo);
                        }

                        @Override
                        public void onSuccess(Object result) {
                            Log.i(TAG, "putDailyGoals_v3_onSuccess");
                            // Submit is not re-enabled on success because the activity finishes
                            // right after.
                            runOnUiThread(() -> {
                                mIvPlanProgress.setVisibility(View.GONE);
                                Toast.makeText(CreateVocabularyPlanActivity.this, "创建背单词计划成功！", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(CreateVocabularyPlanActivity.this, TodayPlanActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("from_page", "create_plan");
                                bundle.putString("plan_id", wordPlanInfo.id);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            });
                        }
                    });
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Posts the chapter URIs to get their words, stores the result in mWordInfoList and sends it
     * to the view matching the current tab; offline it only shows a toast.
     */
    public void getVocabularySources() {
        if (!NetworkUtils.isNetworkConnected(CreateVocabularyPlanActivity.this)) {
            Toast.makeText(CreateVocabularyPlanActivity.this, getString(StringIds.network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONArray chapters = new JSONArray();
            for (String uri: mChapterUriList) {
                chapters.put(uri);
            }
            JSONObject object = new JSONObject();
            object.put("chapters", chapters);
            // The GIF spinner replaces the count and list until initWordVocabulary hides it again.
            mIvVocabularyProgress.setVisibility(View.VISIBLE);
            mTvVocabularyNum.setVisibility(View.GONE);
            mRvVocabulary.setVisibility(View.GONE);
            Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop()
                    .into(mIvVocabularyProgress);
            V3ApiClient.post(this, "/uni/v3/edu/chapters/words", object, new V3ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String error) {
                    Log.e(TAG, "getVocabularySources_v3_onFailure: " + error);
                    runOnUiThread(() -> {
                        // On failure the total tab shows the empty word state (which also disables
                        // submit), and the sources tab only shows the empty-plan state.
                        if (mVocabularyTag == VOCABULARY_TAG_NUM) {
                            initWordVocabulary(null);
                        } else {
                            showPlanEmptyUI();
                        }
                    });
                }

                @Override
                public void onSuccess(Object result) {
                    try {
                        List<WordInfo> data2;
                        // Only a JSON array is parsed into WordInfo objects, using a TypeToken for
                        // the generic list type.
                        if (result instanceof JSONArray) {
                            data2 = new Gson().fromJson(result.toString(), new TypeToken<List<WordInfo>>(){}.getType());
                        } else {
                            data2 = null;
                        }
                        // The field is assigned on the callback's thread before the UI update is
                        // posted, and it is never null after a successful call.
                        mWordInfoList = data2 == null ? new ArrayList<>() : data2;
                        Log.i(TAG, "onResponse_v3: data2 size = " + mWordInfoList.size());
                        // The tab is read when the posted block runs, so switching tabs during the
                        // request changes which view receives the words.
                        runOnUiThread(() -> {
                            if (mVocabularyTag == VOCABULARY_TAG_NUM) {
                                initWordVocabulary(mWordInfoList);
                            } else {
                                initCreatePlanList(mWordInfoList);
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "onResponse_v3 error: " + e.getLocalizedMessage());
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Dispatches clicks by view id after a fast-click check, which drops rapid repeat taps.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.activity_create_vocabulary_plan_iv_back:
                finish();
                break;
            case R.id.activity_create_vocabulary_plan_tv_vocabulary_sources:
                // Re-tapping the active sources tab does nothing.
                if (mVocabularyTag == VOCABULARY_TAG_SOURCE) {
                    break;
                }
                mVocabularyTag = VOCABULARY_TAG_SOURCE;
                showVocabularySources();
                break;
            case R.id.activity_create_vocabulary_plan_tv_total_vocabulary:
                // Unlike the sources tab, re-tapping this tab always re-runs showTotalVocabulary,
                // which refetches when no words are cached.
                if (mVocabularyTag != VOCABULARY_TAG_NUM) {
                    mVocabularyTag = VOCABULARY_TAG_NUM;
                }
                showTotalVocabulary();
                break;
            case R.id.activity_create_vocabulary_plan_tv_submit:
                if (mEtPlanName.getText() == null || TextUtils.isEmpty(mEtPlanName.getText().toString().trim())) {
                    Toast.makeText(CreateVocabularyPlanActivity.this, "请先输入计划名称！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // At least 3 words are required; the size check alone also covers null-free empty
                // lists.
                if (this.mWordInfoList == null || this.mWordInfoList.isEmpty() || this.mWordInfoList.size() < 3) {
                    Toast.makeText(CreateVocabularyPlanActivity.this, "单词量太少，无法创建计划！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dates are those of the last selected option, computed in showSelectPlanUI.
                createNewPlan(mEtPlanName.getText().toString().trim().replace("(可修改)", ""),mStartDate, mEndDate, mRecallEndDate);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // mFloatMenu is released on pause and shown again on resume; initData creates it in
        // onCreate, before the first onResume.
        if (mFloatMenu != null) {
            mFloatMenu.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.showView();
    }

    /**
     * 查找按 small 和 large 两种大小分组时，大小为 small 的分组数量
     * @param small 分组大小
     * @param large 另一种分组大小，须比 small 小 1
     * @param dealNum 分组总数
     * @param allWord 元素总数
     * @return  大小为 small 的分组数量 没找到就会返回-1
     */
    private int getSuitableDayNm(int small,int large,int dealNum,int allWord){
        // m counts size-large groups and num size-small groups, with m + num = dealNum. The loop
        // stops before num reaches 0, so a split made only of large groups is never returned.
        // Example: small 5, large 4, 3 groups and 13 items: m=0 gives 15, m=1 gives 14, m=2 gives
        // 13, so it returns 1.
        for(int m = 0; m<=dealNum; m++){
            int num = dealNum - m;
            // small 分组数量为0时结束
            if (num == 0) {
                break;
            }
            int a = (small*num + large*m);
            // The size check sits inside the loop, so any pair of sizes not differing by exactly 1
            // always gives -1.
            if(a == allWord && small - large == 1){
                return num;
            }

        }

        return -1;
    }

    /**
     * Splits the list into ceil(size / targetSize) groups whose sizes differ by at most one. If it
     * cannot find such a split, it returns the whole list as one group, the same list object.
     */
    private List<List<String>> splitListByNum(List<String> list, int targetSize) {
        List<List<String>> result = new ArrayList<>();
        if (list.isEmpty()) {
            return result;
        }
        int size = list.size();
        int quotient = size / targetSize;
        int remainder = size % targetSize;
        int index = 0;
        // 需要的分组数
        int groupNum = quotient + (remainder == 0 ? 0 : 1);
        // A single needed group returns the original list itself, not a copy.
        if (groupNum == 1) {
            result.add(list);
            return result;
        }
        int largeGroupNum = -1;
        // 从 targetSize 开始逐个减小，找到可以用两种相差1的大小分完的方案
        for (; targetSize > 0; targetSize--) {
            // Tries sizes from targetSize downward. Example: 13 items with target 5 need 3 groups,
            // and getSuitableDayNm(5, 4, 3, 13) returns 1, giving one group of 5 and two of 4.
            largeGroupNum = getSuitableDayNm(targetSize, targetSize - 1, groupNum, size);
            if (largeGroupNum != -1) {
                break;
            }
        }
        if (targetSize != 0 && largeGroupNum != -1) {
            List<String> sublist = new ArrayList<>();
            // The first largeGroupNum groups are filled to targetSize and every later group to
            // targetSize - 1. A new group opens only when the current one is full, so the 13-item
            // example comes out as 5, 4, 4.
            for (; index < list.size(); index++) {
                if (index == 0) {
                    result.add(sublist);
                }
                List<String> lastList = result.get(result.size() - 1);
                if (result.size() > largeGroupNum) {
                    if (lastList.size() >= targetSize - 1) {
                        sublist = new ArrayList<>();
                        result.add(sublist);
                    }
                } else if (lastList.size() >= targetSize) {
                    sublist = new ArrayList<>();
                    result.add(sublist);
                }
                sublist.add(list.get(index));
            }
            return result;
        }
        result.add(list);
        return result;
    }

    /**
     * Splits the list into groups of targetSize, but a remainder of 1 or 2 is merged with one full
     * group and split again into two near-equal groups, so no tiny group is left. The map k_v
     * holds group size to group count and drives the filling loop below.
     */
    public static List<List<String>> splitListByNum1(List<String> list, int targetSize) {
        List<List<String>> result = new ArrayList<>();

        if (list.isEmpty()){
            return result;
        }

        // 完整的分组数
        int quotient = list.size() / targetSize;

        // 剩余数
        int remainder = list.size() % targetSize;
        Map<Integer, Integer> k_v = new HashMap<>();
        // A remainder of 3 or more, or a list shorter than targetSize, becomes one extra group of
        // that size. Example: 8 items with target 5 give {5:1, 3:1}, and 3 items give {5:0, 3:1}.
        if (remainder != 0) {
            //剩余数小于3 并且 quotient大于0
            if(remainder < 3 && quotient > 0) {
                //余数加上最大单日指标
                remainder = remainder + targetSize;
                //余数除2 中位数
                int median = remainder / 2;
                //奇数的情况 中位数加上1
                if (remainder % 2 == 1){
                    // Odd merged total: one group of median + 1 and one of median. Example: 12
                    // items with target 5 give remainder 2, total 7, median 3, so {4:1, 3:1, 5:1}.
                    k_v.put(median + 1, 1);
                    k_v.put(median, 1);
                } else {
                    // Even merged total: two equal groups. Example: 11 items with target 5 give
                    // remainder 1, total 6, so {3:2, 5:1}.
                    k_v.put(median, 2);
                }
                k_v.put(targetSize, quotient - 1);
            } else {
                k_v.put(remainder,1);
                k_v.put(targetSize,quotient);
            }
        } else {
            //全部按照targetSize的规则分
            k_v.put(targetSize,quotient);
        }

        List<String> sublist = new ArrayList<>();
        //获取map存在的Key列表
        List<Integer> keyList = new ArrayList<>(k_v.keySet());
        // Keys are sorted largest first, so the first entry is the largest group size.
        keyList.sort((k1, k2) -> k2 - k1);
        //获取当前需要填充数据到指定list的最大值
        int maxSize = keyList.get(0);
        //k_v是每组大小到组数的map 依次把list中的元素放入分组
        for (int i = 0; i < list.size(); i++) {
            // 第一次循环 将sublist添加到result
            if (i == 0) {
                // The first group is added before any element is placed, so result is never empty
                // inside the loop.
                result.add(sublist);
            }
            sublist = result.get(result.size() - 1);
            //当result列表大小大于最高指标的天数
            if (result.size() > k_v.get(maxSize)) {
                //获取最大标签在keyList的索引 因为已经排过序了 本质上也就是获取次一级的标签 获取这个标签的size 也就是sublist的要达到的标准
                if (sublist.size() >= keyList.get(keyList.indexOf(maxSize) + 1)) {
                    // Once more groups exist than the count of the largest size, groups close at
                    // the second-largest key. With {5:1, 4:1, 3:1} and 12 items, the groups become
                    // 5, then 4, and the last group takes the remaining 3.
                    sublist = new ArrayList<>();
                    result.add(sublist);
                }
            } else {
                // While the largest-size groups are not all used up, a group closes only when it
                // reaches maxSize. With {5:2} and 10 items this yields exactly 5 and 5, and the
                // second-key lookup is never reached.
                if (sublist.size() >= maxSize) {
                    sublist = new ArrayList<>();
                    result.add(sublist);
                }
            }
            // Each element goes into the current last group, so the input order is kept across the
            // groups.
            sublist.add(list.get(i));
        }
        return result;

    }

}
