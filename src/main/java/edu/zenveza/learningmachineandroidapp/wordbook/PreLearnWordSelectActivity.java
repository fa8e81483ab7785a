/*
 * Shows batches of English words from a word-learning plan, lets the user tag each one as known or
 * unknown, then uploads those choices and opens the learning page. initData reads the plan from
 * the launching intent and calls getUntaggedWords, which appends each returned batch to mWordList
 * and builds or refreshes the adapter that shares that list. Adapter clicks move words between
 * mRecognizeList and mInRecognizeList; once every shown word is tagged, the next batch of 10 is
 * requested, or, when the plan has run out, an expansion dialog is offered. Starting to learn runs
 * uploadTodayPlanData, which sends mastered words and daily goals and waits on a CountDownLatch on
 * a pool thread before opening the learning page. A plan expansion arrives as an EventBus message
 * and is applied by expansionPlanWords with a PATCH of the plan.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;

import app.executor.ThreadPools;
import app.update.PopupHelper;
import app.feedback.view.FeedbackDialog;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.EnglishWord;
import com.ralvirix.common.bean.WordPlanInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back icon, tips icon and start button share this class as their click listener, so onClick
 * routes on the view id.
 */
public class PreLearnWordSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "PreLearnWordSelectActivity";
    private ImageView mIvBack;
    private TextView mTvStartLearn;

    private ImageView mIvTips;
    private TextView mTvRecommendWordsNum;
    private TextView mTvAddedWordsNum;

    private SwipeRefreshLayout mSflWords;
    private RecyclerView mRvWords;

    /**
     * Number of word batches requested, counting from 0 for the first. It is raised before each
     * request and lowered again on failure. getUntaggedWords uses it to estimate how many words
     * the plan should have delivered so far.
     */
    private int mLoadWordIndex ;
    /**
     * True when the last scroll event moved the content up (dy > 0). This is the direction toward
     * the end of the list, and the idle-scroll check uses it to decide whether the user pulled
     * past the bottom.
     */
    private boolean mIsSlidingUp ;
    /**
     * Set only when the daily-goals upload succeeds; it is read after the upload latch opens.
     */
    private boolean mUploadGoals ;
    /**
     * True while no word request is in flight. It is cleared when a request starts and set again
     * in both callbacks. Many branches test it so that no second request or dialog starts while a
     * batch is loading.
     */
    private boolean mLoadUntaggedWords;
    /**
     * True once the server returns an empty batch or the estimate in getUntaggedWords finds the
     * plan exhausted. A successful expansion that adds words clears it.
     */
    private boolean mLoadWordsComplete;

    /**
     * Plan passed in the "today_plan" extra. After a successful expansion that adds words, it is
     * replaced by the plan the server returns.
     */
    private WordPlanInfo mPlanInfo;
    /**
     * Every word shown so far, in display order; null until the first non-empty batch. The adapter
     * holds this same list object, so appends here are what it draws.
     */
    private List<EnglishWord> mWordList;
    private WordSelectAdapter mWordSelectAdapter;

    /**
     * Word strings the user tagged as known and as unknown. The click handlers keep each word in
     * at most one of the two lists. The status field mirrors the tag: 0 means known, 1 unknown and
     * -1 untagged.
     */
    private List<String> mRecognizeList;
    private List<String> mInRecognizeList;

    /**
     * The single dialog on screen. Each show method dismisses and drops any previous one before
     * building its own.
     */
    private FullScreenDialog mDialog;

    /**
     * Recreated for each upload, with a count equal to the number of uploads started. Every exit
     * path of uploadMasteredWords and uploadTodayGoals counts it down once, so the waiting task
     * wakes after both have finished.
     */
    private CountDownLatch mDownLatch;
    private FeedbackDialog mFloatMenu;

    private PopupHelper mPopWindowTips;
    /**
     * Toggled by each tips-icon click; after the toggle, true means hide and false means show. It
     * starts false because the popup is shown automatically on first focus, so the first click
     * hides it.
     */
    private boolean mPopWindowDismiss;
    private boolean mTipsAutoShown;   //自动弹出一次提示框


    /**
     * mLoadWordIndex starts at -1 so that the increment before the first request makes it 0.
     * mLoadUntaggedWords starts true so that the first request is allowed.
     */
    public PreLearnWordSelectActivity() {
        mLoadWordIndex = -1;
        mIsSlidingUp = false;
        mUploadGoals = false;
        mLoadUntaggedWords = true;
        mLoadWordsComplete = false;
        mWordList = null;
        mRecognizeList = null;
        mInRecognizeList = null;
        mPopWindowDismiss = false;
        mTipsAutoShown = false;
    }

    /**
     * Start-learn chooses a dialog or the upload from the counts [shown, known, unknown]. The
     * dialogs appear only when no batch is loading; otherwise the click does nothing.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Clicks that come too quickly after the previous one are dropped, so a double tap cannot
        // open two dialogs or start two uploads.
        if(AppUtils.isFastClick()){
            return;
        }
        int itemId = v.getId();
        if(itemId == R.id.activity_pre_learn_word_select_iv_back){
            finish();
        }
        else if(itemId == R.id.activity_pre_learn_word_select_iv_tips){
            // If focus has not yet built the popup, showTipsDialog builds and shows it, and the
            // toggle below then acts on that instance.
            if(mPopWindowTips == null){
                showTipsDialog(mIvTips);
            }
            mPopWindowDismiss = !mPopWindowDismiss;
            if(mPopWindowDismiss){
                mPopWindowTips.dismiss();
            }
            else{
                mPopWindowTips.showAsDropDown(mIvTips,-16,0);
            }
        }
        else if(itemId == R.id.activity_pre_learn_word_select_tv_start_learn){
            int[] wordArray = getCurrentWordNum();
            // Nothing is tagged. The unselected dialog offers to learn every shown word.
            if(wordArray[1] == 0 && wordArray[2] == 0){
                showUnSelectInrecognizeWordsDialog();
            }
            else if(wordArray[0] > 0 && wordArray[2] < 3){
                if(mLoadWordsComplete && mLoadUntaggedWords
                        && wordArray[1] + wordArray[2] == wordArray[0]){
                    showExpansionInrecognizeWordsDialog();
                }
                else if(mLoadUntaggedWords && wordArray[1] + wordArray[2] <= wordArray[0]){
                    showSelectInrecognizeWordsDialog(0,null);
                }
            }
            else if(wordArray[0] > 0 && wordArray[2] < mPlanInfo.wordsDailyLearning){
                if(mLoadUntaggedWords && mLoadWordsComplete
                        && wordArray[1] + wordArray[2] == wordArray[0]){
                    showExpansionInrecognizeWordsDialog();
                }
                else if(mLoadUntaggedWords && wordArray[1] + wordArray[2] <= wordArray[0]){
                    showSelectInrecognizeWordsDialog(0,null);
                }
            }
            else{
                uploadTodayPlanData();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set and the views found before the listeners and initData use them.
        setContentView(R.layout.activity_pre_learn_word_select);
        AppUtils.setFullScreen(this.getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This undoes the EventBus registration made in initData.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Expansion results are delivered on the main thread, so expansionPlanWords can touch views
     * and dialogs directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TextbookUtils.ExpansionWordsEventMsg eventMsg){
        if(eventMsg != null){
            expansionPlanWords(eventMsg);
        }
    }

    @Override
    public void onPause() {
        // Any open dialog is dismissed and dropped here, and the tips popup is hidden, so none of
        // them stays attached while the screen is in the background.
        super.onPause();
        if(mFloatMenu != null){
            mFloatMenu.release();
        }
        if(mDialog != null){
            if(mDialog.isShowing()){
                mDialog.dismiss();
            }
            mDialog = null;
        }
        if(mPopWindowTips != null && mPopWindowTips.isShowing()){
            mPopWindowTips.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mFloatMenu is created in initData during onCreate, which always runs before the first
        // onResume.
        mFloatMenu.showView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The tips popup is shown once, on the first focus gain, when the anchor icon is already
        // laid out in a window. mTipsAutoShown blocks every later focus change from showing it
        // again.
        if(hasFocus && !mTipsAutoShown){
            mTipsAutoShown = true;
            showTipsDialog(mIvTips);
        }
    }

    /**
     * Sets up the list and its end-of-list detection, then reads the plan and requests the first
     * batch, sized to the daily target.
     */
    private void initData(){
        mFloatMenu = new FeedbackDialog(this);
        EventBus.getDefault().register(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRvWords.setLayoutManager(layoutManager);
        mRvWords.setHasFixedSize(false);
        // Height below which the list does not fill its area, in pixels: screen height minus 85.4%
        // of 132dp minus 24dp. For a 1200px screen at density 2, that is 1200 - 225.456 - 48 =
        // 926.544.
        double rvWrapperMaxHeight = AppUtils.getScreenHeight(this)
                - AppUtils.dpToPx(this, 132.0F) * 0.854 - AppUtils.dpToPx(this, 24.0F);
        mRvWords.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int[] wordArray = getCurrentWordNum();
                // Acts only when the scroll settles with the last item fully visible, at least one
                // word is tagged, and either the user was scrolling toward the end or the list is
                // shorter than its area and so cannot scroll.
                if(wordArray[0] != 0 && (wordArray[1] != 0 || wordArray[2] != 0) && newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1 && (mIsSlidingUp
                        || ((double)layoutManager.getHeight() < rvWrapperMaxHeight))){
                    // With every shown word tagged, an exhausted plan offers expansion; otherwise
                    // 10 more words are requested.
                    if(mLoadWordsComplete && mLoadUntaggedWords
                            && wordArray[0] > 0 && wordArray[0] == wordArray[1] + wordArray[2]){
                        showExpansionInrecognizeWordsDialog();
                    }
                    else if(mPlanInfo != null && mLoadUntaggedWords
                            && wordArray[0] > 0 && wordArray[0] == wordArray[1] + wordArray[2]){
                        getUntaggedWords(mPlanInfo.objectId,10);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mIsSlidingUp = dy > 0;
            }
        });
        Intent intent = getIntent();
        if(intent != null){
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                // From API 33 the typed getSerializable overload is used; older versions need the
                // untyped call and a cast.
                if(Build.VERSION.SDK_INT >= 33){
                    mPlanInfo = bundle.getSerializable("today_plan",WordPlanInfo.class);
                }
                else{
                    mPlanInfo = (WordPlanInfo)bundle.getSerializable("today_plan");
                }
                if(mPlanInfo != null && mLoadUntaggedWords){
                    // The counter labels start at the plan's daily target and at zero added words.
                    mTvRecommendWordsNum.setText(String.format(getString(R.string.recommend_words_num)
                            ,mPlanInfo.wordsDailyLearning));
                    mTvAddedWordsNum.setText(String.format(getString(R.string.added_words_num),0));
                    getUntaggedWords(mPlanInfo.objectId,mPlanInfo.wordsDailyLearning);
                }
            }
        }
    }

    private void initListener(){
        mIvBack.setOnClickListener(this);
        mIvTips.setOnClickListener(this);
        mTvStartLearn.setOnClickListener(this);
        // Pull-to-refresh reloads only when no words are shown yet, for example after the first
        // request failed. Otherwise the spinner is stopped at once.
        mSflWords.setOnRefreshListener(() -> {
            if(mWordList == null || mWordList.isEmpty()){
                if(mPlanInfo != null && mLoadUntaggedWords){
                    getUntaggedWords(mPlanInfo.objectId,mPlanInfo.wordsDailyLearning);
                }
                else{
                    mSflWords.setRefreshing(false);
                }
            }
            else{
                mSflWords.setRefreshing(false);
            }
        });
    }

    private void initView(){
        mIvBack = findViewById(R.id.activity_pre_learn_word_select_iv_back);
        mTvStartLearn = findViewById(R.id.activity_pre_learn_word_select_tv_start_learn);
        mIvTips = findViewById(R.id.activity_pre_learn_word_select_iv_tips);
        mTvRecommendWordsNum = findViewById(R.id.activity_pre_learn_word_select_tv_recommend_words_num);
        mTvAddedWordsNum = findViewById(R.id.activity_pre_learn_word_select_tv_added_words_num);
        mSflWords = findViewById(R.id.activity_pre_learn_word_select_srl_words);
        mRvWords = findViewById(R.id.activity_pre_learn_word_select_rv_words);
    }

    /**
     * number > 0 means the dialog follows a successful expansion and reports how many words were
     * added and from which textbook source. Otherwise its text depends on how many words are
     * tagged unknown.
     */
    private void showSelectInrecognizeWordsDialog(int number, String packageName){
        if(mDialog != null){
            if(mDialog.isShowing()){
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mDialog = new FullScreenDialog(this, R.style.mydialog);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.dialog_pre_learn_word_select);
        TextView tvContent = mDialog.findViewById(R.id.dialog_pre_learn_word_select_tv_content);
        FrameLayout flWrapperLeft = mDialog.findViewById(R.id.dialog_pre_learn_word_select_fl_wrapper_left);
        TextView tvContinueAdd = mDialog.findViewById(R.id.dialog_pre_learn_word_select_tv_continue_add);
        FrameLayout flWrapperRight = mDialog.findViewById(R.id.dialog_pre_learn_word_select_fl_wrapper_right);
        TextView tvStartLearn = mDialog.findViewById(R.id.dialog_pre_learn_word_select_tv_start_learn);
        if(number > 0){
            tvContent.setText(String.format(getString(R.string.pre_learn_word_expansion_complete)
                    ,number,packageName));
            // After an expansion only the right button shows, labelled submit.
            flWrapperLeft.setVisibility(View.GONE);
            flWrapperRight.setVisibility(View.VISIBLE);
            tvStartLearn.setText(getString(R.string.submit));
        }
        else{
            int[] wordArray = getCurrentWordNum();
            // With fewer than 3 unknown words, only the right button shows, labelled continue-add.
            if(wordArray[2] < 3){
                tvContent.setText(getString(R.string.pre_learn_word_select_incomplete));
                flWrapperLeft.setVisibility(View.GONE);
                flWrapperRight.setVisibility(View.VISIBLE);
                tvStartLearn.setText(getString(R.string.continue_add));
            }
            else if(mPlanInfo != null){
                if(wordArray[2] >= mPlanInfo.wordsDailyLearning){
                    tvContent.setText(String.format(getString(R.string.pre_learn_word_select_complete)
                            ,wordArray[2]));
                }
                else{
                    tvContent.setText(String.format(getString(R.string.pre_learn_word_select_complete_ont_enough)
                            ,wordArray[2],mPlanInfo.wordsDailyLearning));
                }
                flWrapperLeft.setVisibility(View.VISIBLE);
                flWrapperRight.setVisibility(View.VISIBLE);
                tvContinueAdd.setText(getString(R.string.continue_add));
                tvStartLearn.setText(getString(R.string.start_learn));
            }
        }

        // The right button's action is chosen by its current label. Submit and continue-add only
        // close the dialog; start-learn also runs handleStartLearn.
        View.OnClickListener listener = v -> {
            if(v.getId() == R.id.dialog_pre_learn_word_select_tv_continue_add){
                mDialog.dismiss();
            }
            else if(v.getId() == R.id.dialog_pre_learn_word_select_tv_start_learn){
                mDialog.dismiss();
                if(TextUtils.equals(getString(R.string.submit),tvStartLearn.getText().toString())){
                }
                else if(TextUtils.equals(getString(R.string.continue_add),tvStartLearn.getText().toString())){
                }
                else if(TextUtils.equals(getString(R.string.start_learn)
                        ,tvStartLearn.getText().toString())){
                    handleStartLearn();
                }
            }
        };

        tvContinueAdd.setOnClickListener(listener);
        tvStartLearn.setOnClickListener(listener);

        // The dialog wraps its content vertically and takes 34% of the screen width; for example,
        // 1920px gives 652px.
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = Objects.requireNonNull(window).getAttributes();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = (int) (AppUtils.getScreenWidth(this) * 0.34f);
        mDialog.getWindow().setAttributes(layoutParams);
        mDialog.show();
    }

    /**
     * Shown when nothing is tagged. Its start button runs uploadTodayPlanData, which, with no
     * tags, sends every shown word as today's goals.
     */
    private void showUnSelectInrecognizeWordsDialog(){
        if(mDialog != null){
            if(mDialog.isShowing()){
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mDialog = new FullScreenDialog(this, R.style.mydialog);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.dialog_pre_learn_word_unselect);
        TextView tvContent = mDialog.findViewById(R.id.dialog_pre_learn_word_unselect_tv_content);
        tvContent.setText(String.format(getString(R.string.pre_learn_word_unselect_tips)
                ,mPlanInfo.wordsDailyLearning));

        View.OnClickListener listener = view -> {
            if(view.getId() == R.id.dialog_pre_learn_word_unselect_tv_continue_add){
                mDialog.dismiss();
            }
            else if(view.getId() == R.id.dialog_pre_learn_word_unselect_tv_start_learn){
                mDialog.dismiss();
                uploadTodayPlanData();
            }
        };

        mDialog.findViewById(R.id.dialog_pre_learn_word_unselect_tv_continue_add).setOnClickListener(listener);
        mDialog.findViewById(R.id.dialog_pre_learn_word_unselect_tv_start_learn).setOnClickListener(listener);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = Objects.requireNonNull(window).getAttributes();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = (int) (AppUtils.getScreenWidth(this) * 0.34f);
        mDialog.getWindow().setAttributes(layoutParams);
        mDialog.show();
    }

    /**
     * Offers to widen the plan once its words have run out. With fewer than 3 unknown words, only
     * the right button shows, labelled expand; otherwise both show, with expand on the left and
     * start-learn on the right.
     */
    private void showExpansionInrecognizeWordsDialog(){
        if(mDialog != null){
            if(mDialog.isShowing()){
                mDialog.dismiss();
            }
            mDialog = null;
        }
        mDialog = new FullScreenDialog(this,R.style.mydialog);
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.dialog_pre_learn_word_expansion);
        TextView tvContent = mDialog.findViewById(R.id.dialog_pre_learn_word_expansion_tv_content);
        FrameLayout flWrapperLeft = mDialog.findViewById(R.id.dialog_pre_learn_word_expansion_fl_edit_plan);
        TextView tvEditPlan = mDialog.findViewById(R.id.dialog_pre_learn_word_expansion_tv_edit_plan);
        FrameLayout flWrapperRight = mDialog.findViewById(R.id.dialog_pre_learn_word_expansion_fl_start_learn);
        TextView tvStartLearn = mDialog.findViewById(R.id.dialog_pre_learn_word_expansion_tv_start_learn);
        int[] wordArray = getCurrentWordNum();
        // If a batch is still loading or the plan is not exhausted, neither branch runs and the
        // layout's own texts stay.
        if(mLoadUntaggedWords && mLoadWordsComplete && wordArray[2] < 3){
            flWrapperLeft.setVisibility(View.GONE);
            flWrapperRight.setVisibility(View.VISIBLE);
            tvStartLearn.setText(getString(R.string.expansion_plan));
            tvContent.setText(String.format(getString(R.string.pre_learn_word_not_enough_expansion_content)
                    ,wordArray[2]));
        }
        else if(mLoadUntaggedWords && mLoadWordsComplete){
            flWrapperLeft.setVisibility(View.VISIBLE);
            flWrapperRight.setVisibility(View.VISIBLE);
            tvEditPlan.setText(getString(R.string.expansion_plan));
            tvStartLearn.setText(getString(R.string.start_learn));
            tvContent.setText(String.format(getString(R.string.pre_learn_word_expansion_content)
                    ,wordArray[2]));
        }

        // Both the edit button and a right button labelled expand open UnitSelectActivity with the
        // current plan under "plan_to_edit". A right button labelled start-learn runs
        // handleStartLearn.
        View.OnClickListener listener = v ->{
            if(v.getId() == R.id.dialog_pre_learn_word_expansion_tv_edit_plan){
                mDialog.dismiss();
                Intent intent = new Intent(PreLearnWordSelectActivity.this,UnitSelectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("plan_to_edit",mPlanInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if(v.getId() == R.id.dialog_pre_learn_word_expansion_tv_start_learn){
                mDialog.dismiss();
                if(TextUtils.equals(getString(R.string.expansion_plan)
                        ,tvStartLearn.getText().toString())){
                    Intent intent = new Intent(PreLearnWordSelectActivity.this,UnitSelectActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("plan_to_edit",mPlanInfo);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else{
                    handleStartLearn();
                }
            }
        };

        tvEditPlan.setOnClickListener(listener);
        tvStartLearn.setOnClickListener(listener);

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = Objects.requireNonNull(window).getAttributes();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // This dialog is wider than the others: 41% of the screen width.
        layoutParams.width = (int) (AppUtils.getScreenWidth(this) * 0.41f);
        mDialog.getWindow().setAttributes(layoutParams);
        mDialog.show();
    }

    /**
     * Does nothing while a batch is loading. With 3 or more unknown words, it uploads. Otherwise
     * it asks for more tags, or offers expansion once the plan is exhausted.
     */
    private void handleStartLearn(){
        if(!mLoadUntaggedWords){
            return;
        }

        int[] wordArray = getCurrentWordNum();
        if(wordArray[2] >= 3){
            uploadTodayPlanData();
        }
        else{
            if(!mLoadWordsComplete){
                showSelectInrecognizeWordsDialog(0,null);
            }
            else{
                showExpansionInrecognizeWordsDialog();
            }
        }
    }

    /**
     * Builds the source text for the expansion dialog. It joins the stage name, then the press and
     * grade if a press node is selected, then the name of each unit of that grade whose ruleUri is
     * among the message's chapters, with "/" between unit names.
     */
    private String getVocabularySource(TextbookUtils.ExpansionWordsEventMsg eventMsg){
        StringBuilder builder = new StringBuilder();
        //period
        builder.append(Discipline.stageName(eventMsg.period));
        //press+grade
        TextbookBean textbook = TextbookUtils.getSelectedPressNode();
        if(textbook != null){
            builder.append(textbook.press);
            builder.append(eventMsg.grade);
        }
        //units
        TextbookNodeBean gradeNodeBean = TextbookUtils.getBookNodeInfo(eventMsg.grade);
        if(gradeNodeBean != null){
            List<TextbookNodeBean> unitList = TextbookUtils.getChapterList(gradeNodeBean.id);
            if(unitList != null && !unitList.isEmpty()){
                for(TextbookNodeBean bean : unitList){
                    // Units are matched by their attribute's ruleUri, not by name; units without
                    // an attribute are skipped.
                    if(!eventMsg.chapters.isEmpty() && bean.attribute != null && eventMsg.chapters.contains(bean.attribute.ruleUri)){
                        builder.append(bean.name);
                        builder.append("/");
                    }
                }
            }
        }
        String source = builder.toString();
        // Only the trailing separator is removed, so units A and B give "...A/B".
        if(builder.toString().endsWith("/")){
            source = builder.delete(source.length() - 1,source.length()).toString();
        }
        return source;
    }

    /**
     * Requests up to wordsDailyLearning more words for the plan and posts the words already shown
     * as the body. Results are appended to mWordList, and completion is judged from the plan's
     * total word count.
     */
    private void getUntaggedWords(String planId, int wordsDailyLearning){
        if(TextUtils.isEmpty(UserSession.getUserId(this))
            || TextUtils.isEmpty(planId)){
            Log.e(TAG,"getUntaggedWords: userId or planId is empty!");
            return;
        }
        int[] wordArray = getCurrentWordNum();
        // A new batch is refused while shown words remain untagged. For example, 20 shown with 18
        // tagged gives the toast.
        if(wordArray[1] + wordArray[2] < wordArray[0]){
            Toast.makeText(this, "请先完成现有单词的标记！",Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        if(mWordList != null && !mWordList.isEmpty()){
            for(EnglishWord wordInfo : mWordList){
                jsonArray.put(wordInfo.word);
            }
        }
        // The batch counter and the busy flag change before the request is sent, and the failure
        // callback restores both.
        mLoadWordIndex++;
        mLoadUntaggedWords = false;
        String url = "/uni/v3/edu/word-learning-plans/"+ planId +"/untagged-words?quantity=" + wordsDailyLearning;
        mSflWords.setRefreshing(true);
        V3ApiClient.send(this, "POST", url, jsonArray, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG,"getUntaggedWords_v3_onFailure code=" + code + " msg=" + msg);
                mLoadUntaggedWords = true;
                mLoadWordIndex--;
                runOnUiThread(()->{
                    mSflWords.setRefreshing(false);
                    Toast.makeText(PreLearnWordSelectActivity.this, "获取单词失败！",Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onSuccess(Object result) {
                mLoadUntaggedWords = true;
                // The callbacks wrap their view work in runOnUiThread, so they may run off the
                // main thread.
                runOnUiThread(()->mSflWords.setRefreshing(false));
                List<EnglishWord> wordInfo = null;
                if(result instanceof JSONArray){
                    // Only a JSONArray reply is parsed; any other reply type counts as empty.
                    wordInfo = new Gson().fromJson(result.toString(),new TypeToken<List<EnglishWord>>(){}.getType());
                }

                // An empty batch means the plan has no more untagged words, so expansion is
                // offered.
                if(wordInfo == null || wordInfo.isEmpty()){
                    mLoadWordsComplete = true;
                    runOnUiThread(()->showExpansionInrecognizeWordsDialog());
                    return;
                }

                Log.i(TAG,"onSuccess: add data to array !");
                if(mWordList == null){
                    mWordList = new ArrayList<>();
                }
                int preSize = mWordList.size();
                for(EnglishWord wordInfoItem : wordInfo){
                    // Words already in the list are skipped; this relies on EnglishWord equality.
                    if(!mWordList.contains(wordInfoItem)){
                        mWordList.add(wordInfoItem);
                    }
                }
                // The completion estimate and the redraw run only when none of the returned words
                // was a duplicate.
                if(mWordList.size() == preSize + wordInfo.size()){
                    int tempNum = mPlanInfo.wordsDailyLearning;
                    if(mLoadWordIndex > 0){
                        // Estimated words delivered: the daily target for batches 0 and 1, then 10
                        // more for each later batch. With a target of 20 and batch 2, the estimate
                        // is 20 + 10 = 30.
                        tempNum = mPlanInfo.wordsDailyLearning + (mLoadWordIndex - 1) * 10;
                    }
                    // The plan is complete when the estimate exceeds the plan's wordsCount or the
                    // list already holds wordsCount words. With a count of 50, an estimate of 30
                    // and 30 words shown, it is not complete.
                    mLoadWordsComplete = !(tempNum <= mPlanInfo.wordsCount
                            && mWordList.size() != mPlanInfo.wordsCount);
                    runOnUiThread(()->{
                        initRvWords();
                    });
                }
            }
        });
    }

    /**
     * The first call creates the adapter over mWordList. Later calls redraw the whole list and
     * scroll to the count read before the update.
     */
    private void initRvWords(){
        if(mWordList == null || mWordList.isEmpty()){
            return;
        }
        Log.i(TAG,"initRvWords: current mWordList size = " + mWordList.size());
        if(mWordSelectAdapter == null){
            mWordSelectAdapter = new WordSelectAdapter(this, mWordList,
                    new OnWordSelectItemClickListener() {
                        @Override
                        public void onWordChineseClick(int position) {
                            // Tapping the Chinese text flips whether its meaning is revealed for
                            // that row only.
                            boolean tempShowChinese = !mWordList.get(position).showChinese;
                            mWordList.get(position).showChinese = tempShowChinese;
                            mWordSelectAdapter.notifyItemChanged(position);
                        }

                        @Override
                        public void onWordInrecognizeClick(int position) {
                            int[] numArray = getCurrentWordNum();
                            if(position >= numArray[0]){
                                Log.e(TAG,"onWordInrecognizeClick: outOfArrayIndex " + position);
                                return;
                            }
                            String item = mWordList.get(position).word;
                            if(item == null || TextUtils.isEmpty(item)){
                                Log.e(TAG,"onWordInrecognizeClick: word is null " + position);
                                return;
                            }

                            // The numArray[2] > 0 test keeps a list that was never created from
                            // being read.
                            if(numArray[2] > 0 && mInRecognizeList.contains(item)){
                                mWordList.get(position).status = -1;
                                mWordSelectAdapter.notifyItemChanged(position);
                                mInRecognizeList.remove(item);
                            }
                            else{
                                mWordList.get(position).status = 1;
                                mWordSelectAdapter.notifyItemChanged(position);
                                if(mInRecognizeList == null){
                                    mInRecognizeList = new ArrayList<>();
                                }
                                mInRecognizeList.add(item);
                                if(numArray[1] > 0 && mRecognizeList.contains(item)){
                                    // removeIf drops every copy of the word from the known list.
                                    mRecognizeList.removeIf(s->TextUtils.equals(item,s));
                                }
                            }
                            // The added-words label always shows the unknown count.
                            int[] newNumArray = getCurrentWordNum();
                            mTvAddedWordsNum.setText(String.format(getString(R.string.added_words_num)
                                    ,newNumArray[2]));

                            Log.i(TAG,"onWordInrecognizeClick: mWordList.size = " + newNumArray[0]);
                            Log.i(TAG,"onWordInrecognizeClick: mRecognizeList.size = " + newNumArray[1]);
                            Log.i(TAG,"onWordInrecognizeClick: mInRecognizeList.size = " + newNumArray[2]);

                            /*若首次单词已经全部完成模式和请求下一批单词，则无需再次执行请求下一批单词等操作*/
                            if(newNumArray[0] > 0 && mLoadUntaggedWords
                                    && newNumArray[1] + newNumArray[2] == newNumArray[0]){
                                // Once every shown word is tagged, an exhausted plan offers
                                // expansion; otherwise the next 10 words are requested.
                                if(mLoadWordsComplete){
                                    showExpansionInrecognizeWordsDialog();
                                }
                                else if(mPlanInfo != null){
                                    getUntaggedWords(mPlanInfo.objectId,10);
                                }
                            }
                        }

                        @Override
                        public void onWordRecognizeClick(int position) {
                            int[] numArray = getCurrentWordNum();
                            if(position >= numArray[0]){
                                Log.e(TAG,"onWordRecognizeClick: outOfArrayIndex " + position);
                                return;
                            }
                            String item = mWordList.get(position).word;
                            if(item == null || TextUtils.isEmpty(item)){
                                Log.e(TAG,"onWordRecognizeClick: word is null " + position);
                                return;
                            }

                            if(numArray[1] > 0 && mRecognizeList.contains(item)){
                                mWordList.get(position).status = -1;
                                mWordSelectAdapter.notifyItemChanged(position);
                                mRecognizeList.remove(item);
                                return;
                            }
                            else{
                                mWordList.get(position).status = 0;
                                mWordSelectAdapter.notifyItemChanged(position);
                                if(mRecognizeList == null){
                                    mRecognizeList = new ArrayList<>();
                                }
                                mRecognizeList.add(item);
                                if(numArray[2] > 0 && mInRecognizeList.contains(item)){
                                    mInRecognizeList.removeIf(s->TextUtils.equals(item,s));
                                }
                            }
                            int[] newNumArray = getCurrentWordNum();
                            mTvAddedWordsNum.setText(String.format(getString(R.string.added_words_num)
                                    ,newNumArray[2]));

                            Log.i(TAG,"onWordInrecognizeClick: mWordList.size = " + newNumArray[0]);
                            Log.i(TAG,"onWordInrecognizeClick: mRecognizeList.size = " + newNumArray[1]);
                            Log.i(TAG,"onWordInrecognizeClick: mInRecognizeList.size = " + newNumArray[2]);

                            /*若首次单词已经全部完成模式和请求下一批单词，则无需再次执行请求下一批单词等操作*/
                            if(newNumArray[0] > 0 && mLoadUntaggedWords
                                    && newNumArray[1] + newNumArray[2] == newNumArray[0]){
                                if(mLoadWordsComplete){
                                    showExpansionInrecognizeWordsDialog();
                                }
                                else if(mPlanInfo != null){
                                    getUntaggedWords(mPlanInfo.objectId,10);
                                }
                            }
                        }
                    });
            mRvWords.setAdapter(mWordSelectAdapter);
        }
        else{
            int preCount = mWordSelectAdapter.getItemCount();
            mWordSelectAdapter.updateData(mWordList);
            mRvWords.scrollToPosition(preCount);
        }
    }

    /**
     * Draws one row per word in the activity's list and reports row clicks to the activity through
     * the listener, which then updates the data and rebinds the row.
     */
    public static class WordSelectAdapter extends RecyclerView.Adapter<WordSelectViewHolder>{
        private List<EnglishWord> mData ;
        private final Context mContext;
        private final OnWordSelectItemClickListener mListener;

        public WordSelectAdapter(Context context, List<EnglishWord> data, OnWordSelectItemClickListener listener){
            mContext = context;
            mData = data;
            mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<EnglishWord> data){
            // mData is the activity's list, which already holds the appended words, so the old
            // count is gone and the whole list is redrawn.
            mData = data;
            notifyDataSetChanged();
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(@NonNull WordSelectViewHolder holder, int position) {
            EnglishWord item = mData.get(position);
            holder.mTvWordEnglish.setText(item.word);
            holder.mTvWordChinese.setText(item.inChinese);
            // A revealed meaning is drawn without a background; a hidden one is drawn on a grey
            // rounded shape.
            if(item.showChinese){
                holder.mTvWordChinese.setTextColor(mContext.getColor(R.color.blue_456));
                holder.mTvWordChinese.setBackground(null);
            }
            else{
                holder.mTvWordChinese.setTextColor(mContext.getColor(R.color.blue_0456));
                holder.mTvWordChinese.setBackground(mContext.getDrawable(R.drawable.shape_round_corner_grey_e6));
            }
            // The listeners capture the position given at bind time; the activity's
            // notifyItemChanged rebinds the row after each change.
            holder.mTvWordChinese.setOnClickListener(v -> {
                if(mListener != null){
                    mListener.onWordChineseClick(position);
                }
            });
            // Status 0 selects the known button, 1 selects the unknown button, and any other
            // value, such as -1, selects neither.
            holder.mTvWordRecognize.setSelected(item.status == 0);
            holder.mTvWordInrecognize.setSelected(item.status == 1);
            holder.mTvWordRecognize.setOnClickListener(v -> {
                if(mListener != null){
                    mListener.onWordRecognizeClick(position);
                }
            });
            holder.mTvWordInrecognize.setOnClickListener(v -> {
                if(mListener != null){
                    mListener.onWordInrecognizeClick(position);
                }
            });
        }

        @NonNull
        @Override
        public WordSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated against the parent for layout parameters but are not attached, as
            // RecyclerView requires.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_pre_learn_word_select_item, parent,false);
            return new WordSelectViewHolder(view);
        }
    }

    /**
     * Returns {shown, known, unknown}; a list that was never created counts as 0.
     */
    private int[] getCurrentWordNum(){
        int mRecognizeNum = (mRecognizeList != null) ? mRecognizeList.size() : 0;
        int mInRecognizeNum = (mInRecognizeList != null) ? mInRecognizeList.size() : 0;
        int mWordNum = (mWordList != null) ? mWordList.size() : 0;
        return new int[]{mWordNum,mRecognizeNum,mInRecognizeNum};
    }

    /**
     * Opens the learning page for today's goals, dated with the device's local date in
     * year-month-day form, then finishes so that back does not return here.
     */
    private void gotoLearnWordPage(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Intent intent = new Intent(this, LearnWordsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("goal_date", format.format(new Date()));
        bundle.putInt("goal_type", 0);
        bundle.putString("from_page","PreLearnWordSelect");
        bundle.putBoolean("is_again", false);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing without a plan or shown words. Without known words, it sends every shown word
     * as goals if none is unknown, or the unknown words if there are at least 3. With known words
     * and at least 3 unknown, it sends both lists. The remaining cases show the incomplete dialog.
     */
    private void uploadTodayPlanData(){
        int[] wordArray = getCurrentWordNum();
        if(mPlanInfo != null && wordArray[0] != 0) {
            Log.i(TAG,"uploadTodayPlanData: start");
            // The button is disabled and the spinner runs until the waiting task below re-enables
            // them.
            mTvStartLearn.setEnabled(false);
            mSflWords.setRefreshing(true);
            if (wordArray[1] == 0) {
                mDownLatch = new CountDownLatch(1);
                List<String> tempList = new ArrayList<>();
                if (wordArray[2] == 0) {
                    for (EnglishWord wordInfo : mWordList) {
                        tempList.add(wordInfo.word);
                    }
                    uploadTodayGoals(mPlanInfo.objectId, tempList);
                } else {
                    if (wordArray[2] >= 3) {
                        uploadTodayGoals(mPlanInfo.objectId, mInRecognizeList);
                    } else {
                        showSelectInrecognizeWordsDialog(0, null);
                    }
                }
            }
            else{
                if(wordArray[2] < 3){
                    showSelectInrecognizeWordsDialog(0,null);
                }
                else{
                    mDownLatch = new CountDownLatch(2);
                    uploadMasteredWords(mPlanInfo.objectId);
                    uploadTodayGoals(mPlanInfo.objectId,mInRecognizeList);
                }
            }

            // The latch is awaited on a pool thread so that the main thread keeps running,
            // including the network callbacks; the result is handled back on the UI thread.
            ThreadPools.getExecutor().submit(() -> {
                try{
                    mDownLatch.await();
                    runOnUiThread(()->{
                        mSflWords.setRefreshing(false);
                        mTvStartLearn.setEnabled(true);
                        Log.i(TAG,"uploadTodayPlanData: complete");
                        // mUploadGoals is set only by a successful goals upload, and then the
                        // learning page opens. After a failure, which the upload has told, the
                        // enabled start button lets the user try again.
                        if(mUploadGoals){
                            gotoLearnWordPage();
                        }
                    });
                }
                catch (InterruptedException e){
                    Log.e(TAG,"uploadTodayPlanData: InterruptedException " + e.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Sends the known words with a PATCH. Each guard and each callback counts the latch down once,
     * so a skipped or failed upload still releases the waiting task.
     */
    private void uploadMasteredWords(String planId){
        if(TextUtils.isEmpty(UserSession.getUserId(this))
                || TextUtils.isEmpty(planId)
        || mRecognizeList == null || mRecognizeList.isEmpty()){
            mDownLatch.countDown();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (String word : mRecognizeList) {
            jsonArray.put(word);
        }
        String url = "/uni/v3/edu/mastered-words";
        V3ApiClient.send(this, "PATCH", url, jsonArray, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG,"uploadMasteredWords_v3_onFailure code=" + code + " msg=" + msg);
                mDownLatch.countDown();
                runOnUiThread(()-> Toast.makeText(PreLearnWordSelectActivity.this, "今日单词数据上传失败！"
                        ,Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onSuccess(Object result) {
                Log.i(TAG,"uploadMasteredWords_v3_onSuccess");
                mDownLatch.countDown();
            }
        });
    }

    /**
     * Sends the chosen words as today's goals with a PATCH. The body comes from
     * PlanInfoManager.createDailyGoalsJson, and an empty body is skipped with a count-down, like
     * the other guards.
     */
    private void uploadTodayGoals(String planId, List<String> wordList){
        if(planId == null || TextUtils.isEmpty(planId)
            || wordList == null || wordList.isEmpty()){
            mDownLatch.countDown();
            return;
        }
        if(TextUtils.isEmpty(UserSession.getUserId(this))){
            mDownLatch.countDown();
            return;
        }

        JSONArray jsonArray = PlanInfoManager.createDailyGoalsJson(planId,wordList);
        if(jsonArray == null || jsonArray.length() == 0){
            mDownLatch.countDown();
            return;
        }
        String url = "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals";
        V3ApiClient.send(this, "PATCH", url, jsonArray, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG, "uploadTodayGoals_v3_onFailure code=" + code + " msg=" + msg);
                mDownLatch.countDown();
                runOnUiThread(() -> Toast.makeText(PreLearnWordSelectActivity.this, "今日计划数据上传失败！", Toast.LENGTH_SHORT).show());
            }
            @Override
            public void onSuccess(Object result) {
                Log.i(TAG, "uploadTodayGoals_v3_onSuccess");
                // This flag decides, after the latch opens, whether the learning page opens, so it
                // is set before the count-down that opens it.
                mUploadGoals = true;
                mDownLatch.countDown();
            }
        });
    }

    /**
     * Builds a new tips popup 17.2% of the screen width wide and shows it below the icon, shifted
     * 16px left. It is not focusable and accepts outside touches, and it replaces any earlier
     * instance.
     */
    private void showTipsDialog(View v){
        View contentView = LayoutInflater.from(PreLearnWordSelectActivity.this)
                .inflate(R.layout.pop_window_learn_words_select_tips, null);
        mPopWindowTips = new PopupHelper.Builder(PreLearnWordSelectActivity.this)
                .setContentView(contentView)
                .setSize((int) (AppUtils.getScreenWidth(PreLearnWordSelectActivity.this) * 0.172f), WindowManager.LayoutParams.WRAP_CONTENT)
                .setOutsideTouchable(true)
                .setFocusable(false).build()
                .showAsDropDown(v, -16, 0);
    }

    /**
     * Sends only the period, grade and press that differ from the plan, plus the chapter list when
     * the message brings chapters. On success, it compares the plan's word count before and after.
     */
    private void expansionPlanWords(TextbookUtils.ExpansionWordsEventMsg eventMsg){
        if(mPlanInfo == null || eventMsg == null){
            return;
        }

        if(TextUtils.isEmpty(UserSession.getUserId(this))){
            return;
        }

        JSONObject params = new JSONObject();
        List<String> chapterList ;
        try{

            if(!TextUtils.isEmpty(eventMsg.period)
                    && !TextUtils.equals(eventMsg.period,mPlanInfo.period)){
                params.put("period",eventMsg.period);
            }

            if(!TextUtils.isEmpty(eventMsg.grade)
                    && !TextUtils.equals(eventMsg.grade,mPlanInfo.grade)){
                params.put("grade",eventMsg.grade);
            }

            if(!TextUtils.isEmpty(eventMsg.press)
                    && !TextUtils.equals(eventMsg.press,mPlanInfo.press)){
                params.put("press",eventMsg.press);
            }

            // chapterList is the plan's own list object, so the message's chapters are appended to
            // mPlanInfo.chapters itself before the whole list is sent.
            chapterList = mPlanInfo.chapters;
            if(eventMsg.chapters != null && !eventMsg.chapters.isEmpty()){
                chapterList.addAll(eventMsg.chapters);
                params.put("chapters",new JSONArray(chapterList));
            }
        }
        catch (JSONException e){
            // If building the request fails, the expansion is dropped without a request or a
            // message.
            return;
        }

        String url = "/uni/v3/edu/word-learning-plans/"+ mPlanInfo.objectId;
        V3ApiClient.patch(PreLearnWordSelectActivity.this, url, params, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG,"expansionPlanWords_v3_onFailure code=" + code + " msg=" + msg);
                runOnUiThread(()-> Toast.makeText(PreLearnWordSelectActivity.this, "扩充计划词汇数失败！", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onSuccess(Object result) {
                Log.i(TAG,"expansionPlanWords_v3_onSuccess");
                runOnUiThread(()->{
                    WordPlanInfo planInfo = null;
                    if(result instanceof JSONObject){
                        planInfo = new Gson().fromJson(result.toString(),WordPlanInfo.class);
                    }
                    if(planInfo == null){
                        Toast.makeText(PreLearnWordSelectActivity.this, "扩充计划词汇数失败！", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Words added = new count - old count; for example, 50 to 80 gives 30. The
                        // dialog receives that number before mPlanInfo is replaced.
                        int expandNum = planInfo.wordsCount - mPlanInfo.wordsCount;
                        if(expandNum > 0){
                            // Clearing the flag lets the next fully tagged batch request more
                            // words instead of offering expansion again.
                            mLoadWordsComplete = false;
                            showSelectInrecognizeWordsDialog(expandNum,getVocabularySource(eventMsg));
                            mPlanInfo = planInfo;
                        }
                        else{
                            // No growth leaves the plan exhausted, so the expansion dialog is
                            // shown again.
                            mLoadWordsComplete = true;
                            showExpansionInrecognizeWordsDialog();
                        }
                    }
                });
            }
        });
    }

    /**
     * Holds the four text views of one word row so that binding does not look them up again.
     */
    public static class WordSelectViewHolder extends RecyclerView.ViewHolder{
        public TextView mTvWordEnglish;
        public TextView mTvWordChinese;
        public TextView mTvWordRecognize;
        public TextView mTvWordInrecognize;

        public WordSelectViewHolder(View view){
            super(view);
            mTvWordEnglish = view.findViewById(R.id.layout_pre_learn_word_select_tv_word_english);
            mTvWordChinese = view.findViewById(R.id.layout_pre_learn_word_select_tv_word_chinese);
            mTvWordRecognize = view.findViewById(R.id.layout_pre_learn_word_select_tv_word_recognize);
            mTvWordInrecognize = view.findViewById(R.id.layout_pre_learn_word_select_tv_word_inrecognize);
        }
    }

    /**
     * Callbacks from the adapter; each receives the row position captured when the row was bound.
     */
    public interface OnWordSelectItemClickListener{
        void onWordChineseClick(int position);
        void onWordInrecognizeClick(int position);
        void onWordRecognizeClick(int position);
    }
}
