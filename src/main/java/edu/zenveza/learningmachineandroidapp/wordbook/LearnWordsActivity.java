/*
 * Shows the words of one daily learning goal as up to eight cards and lets the user hide or show
 * English and Chinese, play each word's pronunciation, browse a detail dialog, change the accent
 * and focus-mode settings, and then start a matching challenge or see a report. initData reads the
 * intent extras and the goal state shared through WordConstants. It takes the goal's words from
 * that cache or fetches them with V3ApiClient, then initWordCardData picks which card slots are
 * visible and initWordCardView binds the words to those slots in order. Card listeners, dialogs
 * and the ExoPlayer listener share the visibility flags, the focus-mode flag and the currently
 * highlighted play button. EventBus is registered in initData and unregistered in onDestroy, and
 * the player is rebuilt in each onResume. Results from the matching screen come back as
 * WordMatchEvent messages, which either close the screen or load the next group of words.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import org.greenrobot.eventbus.EventBus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ImgRelation.CircleProgressView;
import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.GoalRecordInfo;
import com.ralvirix.common.bean.WordInfo;
import com.ralvirix.common.bean.WordPlanInfo;
import com.ralvirix.common.bean.WordRecordInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.cache.FullScreenDialog;
import app.net.ping.NetworkUtils;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;
import app.update.ActivityNavigator;
import app.update.StringIds;
import app.update.bean.WordMatchEvent;
import app.feedback.view.FeedbackDialog;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * 单词学习界面
 */
public class LearnWordsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LearnWordsActivity";

    private ImageView mIvBack;              //返回
    private TextView mTvTitle;              //标题
    private FrameLayout mFlProgress;        //加载动画
    private ImageView mIvProgress;          //加载动画图
    private LinearLayout mLlSettings;       //设置
    private TextView mTvStartChallenge;     //开始挑战
    private LinearLayout mLlEnglishVisible; //英文开关
    private ImageView mIvEnglishVisible;    //英文开关
    private TextView mTvEnglishVisible;     //英文开关
    private LinearLayout mLlChineseVisible; //中文开关
    private ImageView mIvChineseVisible;    //中文开关
    private TextView mTvChineseVisible;     //中文开关
    private TextView mTvPractice;           //练习
    //单词卡片1
    private FrameLayout mFlWrapper1;
    /**
     * For each of the eight cards, the PercentFrameLayout is what getWordCardShowMap shows or
     * hides and what receives the click and long-click listeners. The FrameLayout wrapper receives
     * the card background, the ConstraintLayout is collected but only used to check that a slot
     * exists, and the match-correct ImageView marks a word as already matched.
     */
    private PercentFrameLayout mFlWordCard1;
    private ConstraintLayout mClWordCard1;
    private TextView mTvWordEnglish1;
    private TextView mTvWordChinese1;
    private ImageView mIvChineseVisible1;
    private ImageView mIVMediaPlay1;
    private ImageView mIvMatchCorrect1;
    //单词卡片2
    private FrameLayout mFlWrapper2;
    private PercentFrameLayout mFlWordCard2;
    private ConstraintLayout mClWordCard2;
    private TextView mTvWordEnglish2;
    private TextView mTvWordChinese2;
    private ImageView mIvChineseVisible2;
    private ImageView mIVMediaPlay2;
    private ImageView mIvMatchCorrect2;
    //单词卡片3
    private FrameLayout mFlWrapper3;
    private PercentFrameLayout mFlWordCard3;
    private ConstraintLayout mClWordCard3;
    private TextView mTvWordEnglish3;
    private TextView mTvWordChinese3;
    private ImageView mIvChineseVisible3;
    private ImageView mIVMediaPlay3;
    private ImageView mIvMatchCorrect3;
    //单词卡片4
    private FrameLayout mFlWrapper4;
    private PercentFrameLayout mFlWordCard4;
    private ConstraintLayout mClWordCard4;
    private TextView mTvWordEnglish4;
    private TextView mTvWordChinese4;
    private ImageView mIvChineseVisible4;
    private ImageView mIVMediaPlay4;
    private ImageView mIvMatchCorrect4;
    //单词卡片5
    private FrameLayout mFlWrapper5;
    private PercentFrameLayout mFlWordCard5;
    private ConstraintLayout mClWordCard5;
    private TextView mTvWordEnglish5;
    private TextView mTvWordChinese5;
    private ImageView mIvChineseVisible5;
    private ImageView mIVMediaPlay5;
    private ImageView mIvMatchCorrect5;
    //单词卡片6
    private FrameLayout mFlWrapper6;
    private PercentFrameLayout mFlWordCard6;
    private ConstraintLayout mClWordCard6;
    private TextView mTvWordEnglish6;
    private TextView mTvWordChinese6;
    private ImageView mIvChineseVisible6;
    private ImageView mIVMediaPlay6;
    private ImageView mIvMatchCorrect6;
    //单词卡片7
    private FrameLayout mFlWrapper7;
    private PercentFrameLayout mFlWordCard7;
    private ConstraintLayout mClWordCard7;
    private TextView mTvWordEnglish7;
    private TextView mTvWordChinese7;
    private ImageView mIvChineseVisible7;
    private ImageView mIVMediaPlay7;
    private ImageView mIvMatchCorrect7;
    //单词卡片8
    private FrameLayout mFlWrapper8;
    private PercentFrameLayout mFlWordCard8;
    private ConstraintLayout mClWordCard8;
    private TextView mTvWordEnglish8;
    private TextView mTvWordChinese8;
    private ImageView mIvChineseVisible8;
    private ImageView mIVMediaPlay8;
    private ImageView mIvMatchCorrect8;

    /**
     * These four lists are rebuilt by initWordCardView with one entry per visible card, in slot
     * order, so index i in each list belongs to word i of mWordList. They stay null until the
     * first non-empty word list is bound, which is why the header toggles and the settings dialog
     * check them for null.
     */
    private List<TextView> mTvWordEnglishList;                      //单词卡片 英文
    private List<TextView> mTvWordChineseList;                      //单词卡片 中文
    private List<ImageView> mIvChineseVisibleList;                  //单词卡片 中文开关
    private List<ImageView> mIvMediaPlayList;                       //单词卡片 发声
    /**
     * Created in initData, shown in every onResume and released in every onPause.
     */
    private FeedbackDialog mFloatMenu;                              //开启悬浮按钮
    private FullScreenDialog mWordStudyDialog;                      //单词介绍Dialog
    private FullScreenDialog mPhoneticSymbolsDialog;                //音标选择的Dialog
    private FullScreenDialog mReportDialog;                         //生成的报告的弹框
    private ImageView mIvBtnPrev;                                   //Dialog 上一个单词
    private ImageView mIvBtnNext;                                   //Dialog 下一个单词
    private TextView mTvWordEnglish;                                //Dialog 英文
    private TextView mTvPhoneticSymbolsBritish;                     //Dialog 英音音标
    private TextView mTvPhoneticSymbolsAmerican;                    //Dialog 美音音标
    private TextView mTvWordChinese;                                //Dialog 中文
    private RecyclerView mRvExampleSentence;                        //Dialog 例句

    /**
     * A new player is built in every onResume and released before the next one is built. It is
     * null before the first onResume and after onDestroy, and mediaPlayerStart does nothing while
     * it is null.
     */
    private ExoPlayer mMediaPlayer;                                        //媒体播放
    /**
     * Assigned only by initWordCardData and only with a non-empty list. The detail dialog indexes
     * into this list, so it must match the cards currently bound.
     */
    private List<WordInfo> mWordList;                               //当前显示的单词列表
    /**
     * Holds one of femaleAmericanAccent, maleAmericanAccent, femaleBritishAccent or
     * maleBritishAccent. It is read from and saved to preferences through TextbookUtils, and
     * femaleAmericanAccent is used whenever the stored value is null or empty.
     */
    private String mPhoneticSymbolsType;                            //音标类型
    /**
     * Holds the accent picked in the settings dialog until Submit copies it into
     * mPhoneticSymbolsType. Submit and Cancel both reset it to an empty string.
     */
    private String mPhoneticSymbolsTempType;                        //修改的音标类型
    /**
     * Focus-mode value being edited in the settings dialog; mFocusModeOpen takes this value only
     * on Submit, so Cancel discards it.
     */
    private boolean mFocusModeOpenTemp;                             //专注模式开关
    private boolean mShowEnglish = true;                            //控制所有的英文开关
    private boolean mShowChinese = false;                           //控制所有的中文开关
    /**
     * Always kept between 0 and mWordList.size() - 1 by the dialog's prev and next handlers.
     */
    private int mStudyWordIndex = 0;                                //Dialog中展示的当前单词的索引
    private String mSelectedPlanId;                                 //当前选择的Id
    private String mSelectedGoalDate;                               //当前选择的Date
    /**
     * Read with bundle.getInt, so it is 0 when the extra is absent. Together with
     * mSelectedGoalDate it is the key passed to WordConstants.getCurShowGoal.
     */
    private int mSelectedGoalType;                                  //当前选择的类型
    private String mFromPage;                                       //来源界面
    private DailyGoalInfo.GoalInfo mSelectedGoalInfo;               //当前选择的学习目标
    /**
     * Takes the value -1 when nothing is selected, 0 after a card play button starts audio and 1
     * after a dialog accent button does. The restore code puts back ic_media_play when the value
     * is 0 and the ic_media mipmap otherwise.
     */
    private int mMediaPlayViewType = -1;                            //播放的音频类型 发音切换开关
    /**
     * Used only by mediaPlayerStart to tell whether something has been played before; it is
     * cleared when an empty URL is passed.
     */
    private String mPlayingMediaUrl = null;                         //正在播放的音频链接
    /**
     * Target of the animated "playing" GIF in the player listener, and the view whose idle icon is
     * restored when playback stops or another button is pressed.
     */
    private ImageView mSelectedMediaPlayView = null;                //播放音频的View
    /**
     * Comes from the intent extras. When true, Start Challenge always opens the matching screen,
     * and the first non-valid WordMatchEvent clears it.
     */
    private boolean isAgain = false;                                //是否为再来一组
    /**
     * Copied from WordMatchEvent.enabled and forwarded to WordMatch1Activity. It also picks the
     * Start Challenge label, learn_next_group or start_challenge.
     */
    private boolean needNext = false;                               //是否需要下一题
    /**
     * Loaded from preferences in initData. While it is on and the global Chinese switch is off,
     * the card handlers let the Chinese of at most one card show at a time.
     */
    private boolean mFocusModeOpen = false;                         //专注模式

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must be found before listeners are attached, and initData runs last because it may
        // bind words to the cards at once, from the cache.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_words);
        AppUtils.setFullScreen(this.getWindow());
        initView();
        initListener();
        initData();
    }

    /**
     * view初始化
     */
    private void initView() {
        mIvBack = findViewById(R.id.activity_learn_words_iv_back);
        mTvTitle = findViewById(R.id.activity_learn_words_tv_title);
        mFlProgress = findViewById(R.id.activity_learn_words_fl_progress);
        mIvProgress = findViewById(R.id.activity_learn_words_iv_progress);
        mLlSettings = findViewById(R.id.activity_learn_words_ll_settings);
        mTvStartChallenge = findViewById(R.id.activity_learn_words_tv_start_challenge);
        mLlEnglishVisible = findViewById(R.id.activity_learn_words_ll_english_visible);
        mIvEnglishVisible = findViewById(R.id.activity_learn_words_iv_english_visible);
        mTvEnglishVisible = findViewById(R.id.activity_learn_words_tv_english_visible_tips);
        mLlChineseVisible = findViewById(R.id.activity_learn_words_ll_chinese_visible);
        mIvChineseVisible = findViewById(R.id.activity_learn_words_iv_chinese_visible);
        mTvChineseVisible = findViewById(R.id.activity_learn_words_tv_chinese_visible_tips);
        mFlWrapper1 = findViewById(R.id.activity_learn_words_fl_wrapper_1);
        mFlWrapper2 = findViewById(R.id.activity_learn_words_fl_wrapper_2);
        mFlWrapper3 = findViewById(R.id.activity_learn_words_fl_wrapper_3);
        mFlWrapper4 = findViewById(R.id.activity_learn_words_fl_wrapper_4);
        mFlWrapper5 = findViewById(R.id.activity_learn_words_fl_wrapper_5);
        mFlWrapper6 = findViewById(R.id.activity_learn_words_fl_wrapper_6);
        mFlWrapper7 = findViewById(R.id.activity_learn_words_fl_wrapper_7);
        mFlWrapper8 = findViewById(R.id.activity_learn_words_fl_wrapper_8);
        mFlWordCard1 = findViewById(R.id.activity_learn_words_fl_word_card_1);
        mClWordCard1 = findViewById(R.id.activity_learn_words_cl_word_card_1);
        mTvWordEnglish1 = findViewById(R.id.activity_learn_words_tv_word_english_1);
        mTvWordChinese1 = findViewById(R.id.activity_learn_words_tv_word_chinese_1);
        mIvChineseVisible1 = findViewById(R.id.activity_learn_words_iv_chinese_visible_1);
        mIVMediaPlay1 = findViewById(R.id.activity_learn_words_iv_media_play_1);
        mIvMatchCorrect1 = findViewById(R.id.activity_learn_words_iv_match_correct_1);
        mFlWordCard2 = findViewById(R.id.activity_learn_words_fl_word_card_2);
        mClWordCard2 = findViewById(R.id.activity_learn_words_cl_word_card_2);
        mTvWordEnglish2 = findViewById(R.id.activity_learn_words_tv_word_english_2);
        mTvWordChinese2 = findViewById(R.id.activity_learn_words_tv_word_chinese_2);
        mIvChineseVisible2 = findViewById(R.id.activity_learn_words_iv_chinese_visible_2);
        mIVMediaPlay2 = findViewById(R.id.activity_learn_words_iv_media_play_2);
        mIvMatchCorrect2 = findViewById(R.id.activity_learn_words_iv_match_correct_2);
        mFlWordCard3 = findViewById(R.id.activity_learn_words_fl_word_card_3);
        mClWordCard3 = findViewById(R.id.activity_learn_words_cl_word_card_3);
        mTvWordEnglish3 = findViewById(R.id.activity_learn_words_tv_word_english_3);
        mTvWordChinese3 = findViewById(R.id.activity_learn_words_tv_word_chinese_3);
        mIvChineseVisible3 = findViewById(R.id.activity_learn_words_iv_chinese_visible_3);
        mIVMediaPlay3 = findViewById(R.id.activity_learn_words_iv_media_play_3);
        mIvMatchCorrect3 = findViewById(R.id.activity_learn_words_iv_match_correct_3);
        mFlWordCard4 = findViewById(R.id.activity_learn_words_fl_word_card_4);
        mClWordCard4 = findViewById(R.id.activity_learn_words_cl_word_card_4);
        mTvWordEnglish4 = findViewById(R.id.activity_learn_words_tv_word_english_4);
        mTvWordChinese4 = findViewById(R.id.activity_learn_words_tv_word_chinese_4);
        mIvChineseVisible4 = findViewById(R.id.activity_learn_words_iv_chinese_visible_4);
        mIVMediaPlay4 = findViewById(R.id.activity_learn_words_iv_media_play_4);
        mIvMatchCorrect4 = findViewById(R.id.activity_learn_words_iv_match_correct_4);
        mFlWordCard5 = findViewById(R.id.activity_learn_words_fl_word_card_5);
        mClWordCard5 = findViewById(R.id.activity_learn_words_cl_word_card_5);
        mTvWordEnglish5 = findViewById(R.id.activity_learn_words_tv_word_english_5);
        mTvWordChinese5 = findViewById(R.id.activity_learn_words_tv_word_chinese_5);
        mIvChineseVisible5 = findViewById(R.id.activity_learn_words_iv_chinese_visible_5);
        mIVMediaPlay5 = findViewById(R.id.activity_learn_words_iv_media_play_5);
        mIvMatchCorrect5 = findViewById(R.id.activity_learn_words_iv_match_correct_5);
        mFlWordCard6 = findViewById(R.id.activity_learn_words_fl_word_card_6);
        mClWordCard6 = findViewById(R.id.activity_learn_words_cl_word_card_6);
        mTvWordEnglish6 = findViewById(R.id.activity_learn_words_tv_word_english_6);
        mTvWordChinese6 = findViewById(R.id.activity_learn_words_tv_word_chinese_6);
        mIvChineseVisible6 = findViewById(R.id.activity_learn_words_iv_chinese_visible_6);
        mIVMediaPlay6 = findViewById(R.id.activity_learn_words_iv_media_play_6);
        mIvMatchCorrect6 = findViewById(R.id.activity_learn_words_iv_match_correct_6);
        mFlWordCard7 = findViewById(R.id.activity_learn_words_fl_word_card_7);
        mClWordCard7 = findViewById(R.id.activity_learn_words_cl_word_card_7);
        mTvWordEnglish7 = findViewById(R.id.activity_learn_words_tv_word_english_7);
        mTvWordChinese7 = findViewById(R.id.activity_learn_words_tv_word_chinese_7);
        mIvChineseVisible7 = findViewById(R.id.activity_learn_words_iv_chinese_visible_7);
        mIVMediaPlay7 = findViewById(R.id.activity_learn_words_iv_media_play_7);
        mIvMatchCorrect7 = findViewById(R.id.activity_learn_words_iv_match_correct_7);
        mFlWordCard8 = findViewById(R.id.activity_learn_words_fl_word_card_8);
        mClWordCard8 = findViewById(R.id.activity_learn_words_cl_word_card_8);
        mTvWordEnglish8 = findViewById(R.id.activity_learn_words_tv_word_english_8);
        mTvWordChinese8 = findViewById(R.id.activity_learn_words_tv_word_chinese_8);
        mIvChineseVisible8 = findViewById(R.id.activity_learn_words_iv_chinese_visible_8);
        mIVMediaPlay8 = findViewById(R.id.activity_learn_words_iv_media_play_8);
        mIvMatchCorrect8 = findViewById(R.id.activity_learn_words_iv_match_correct_8);
        mTvPractice = findViewById(R.id.activity_learn_words_tv_practice);

        // Make the header toggle icons match the field defaults, English shown and Chinese hidden,
        // before any words are bound.
        mIvEnglishVisible.setSelected(mShowEnglish);
        mIvChineseVisible.setSelected(mShowChinese);
    }

    /**
     * 初始化点击事件
     */
    private void initListener() {
        // Every header control goes through onClick. Per-card listeners are attached later, in
        // initWordCardView, because the cards exist only after the words are known.
        mIvBack.setOnClickListener(this);
        mLlSettings.setOnClickListener(this);
        mTvStartChallenge.setOnClickListener(this);
        mLlEnglishVisible.setOnClickListener(this);
        mLlChineseVisible.setOnClickListener(this);
        mTvPractice.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // onResume calls showView on this dialog, so it has to exist before the first onResume;
        // onCreate, and so initData, always runs before onResume.
        mFloatMenu = new FeedbackDialog(this);
        //注册eventBus
        EventBus.getDefault().register(this);
        // The extras are optional. Without a bundle the goal date and source page stay null, the
        // goal type stays 0 and isAgain stays false.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mSelectedGoalDate = bundle.getString("goal_date");
                mSelectedGoalType = bundle.getInt("goal_type");
                mFromPage = bundle.getString("from_page");
                isAgain = bundle.getBoolean("is_again");
            }
        }
        // Same fallback as in the card play handler and the settings dialog: an unset accent
        // preference becomes femaleAmericanAccent.
        mPhoneticSymbolsType = TextbookUtils.getWordPhoneticSymbols(this);
        if (mPhoneticSymbolsType == null || TextUtils.isEmpty(mPhoneticSymbolsType)) {
            mPhoneticSymbolsType = "femaleAmericanAccent";
        }
        mIvChineseVisible.setSelected(mShowChinese);
        // Focus mode is kept across sessions through TextbookUtils and saved again on Submit in
        // the settings dialog.
        mFocusModeOpen = TextbookUtils.getWordFocusModeState(this);
        //得到当前的 plan id
        if (WordConstants.getWordPlan() != null) {
            // Without a plan the id stays null, and both network queries return early on an empty
            // plan id, so the cards stay empty.
            mSelectedPlanId = WordConstants.getWordPlan().id;
        }

        //获取当前时间段的单词List
        mSelectedGoalInfo = WordConstants.getCurShowGoal(mSelectedGoalDate, mSelectedGoalType);
        // With a cached goal, its words are loaded now, from the cache or the network. Otherwise
        // the plan's daily goals are fetched first, and that callback looks the goal up again and
        // loads its words itself.
        if (mSelectedGoalInfo != null) {
            Log.i(TAG, "initData: mSelectedGoalInfo exist");
            getCurGoalWords(mSelectedPlanId, mSelectedGoalInfo);
        } else {
            Log.i(TAG, "initData: mSelectedGoalInfo is null");
            queryPlanDailyGoals(mSelectedPlanId);
        }
        // Opens the matching screen at once when WordConstants asks for it, with the same extras
        // as the Start Challenge button. When the goal had to be fetched from the network,
        // mSelectedGoalInfo is still null here, so no jump happens.
        if (WordConstants.getIsToMatchPage() && mSelectedGoalInfo != null) {
            //跳转
            Intent intent2 = new Intent(LearnWordsActivity.this, WordMatch1Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString("goal_id", mSelectedGoalInfo.id);
            bundle.putString("goal_date", mSelectedGoalDate);
            bundle.putInt("goal_type", mSelectedGoalInfo.type);
            bundle.putInt("goal_remainingLearningTimes", mSelectedGoalInfo.remainingLearningTimes);
            // needNext is still false here, because only a WordMatchEvent changes it.
            bundle.putBoolean("need_next", needNext);
            intent2.putExtras(bundle);
            startActivity(intent2);
        }
    }

    /**
     * 根据学习的goalId获取单词
     */
    private void getCurGoalWords(String planId, DailyGoalInfo.GoalInfo goal) {
        // Words are cached in WordConstants per goal id. queryGoalWords stores its result under
        // the same id, so a later call for that goal takes this cached branch.
        List<WordInfo> dataList = WordConstants.getWordListByGoalId(goal.id);
        if (dataList != null && !dataList.isEmpty()) {
            Log.i(TAG, "getCurGoalWords: getWordListByGoalId data size = " + dataList.size());
            //设置 WordConstants 中的words
            WordConstants.setWords(dataList);
            initWordCardData(dataList);
        } else {
            Log.i(TAG, "getCurGoalWords: getWordListByGoalId data is empty ");
            // On a cache miss the cards are filled later, from the network callback, and not from
            // this call.
            queryGoalWords(planId, goal.id);
        }
    }

    /**
     * 初始化单词List
     */
    private void initWordCardData(List<WordInfo> data) {
        // A null or empty list returns before anything changes, so the previous cards and
        // mWordList stay as they were.
        if (data == null || data.isEmpty()) {
            Log.i(TAG, "initWordCardData: data is empty");
            return;
        }
        mWordList = data;
        Log.i(TAG, "initWordCardData: data size = " + data.size());
        //单词卡片View数量控制
        Map<PercentFrameLayout, Boolean> map = getWordCardShowMap(data);
        if (map == null || map.isEmpty()) {
            return;
        }
        // Visibility has to be applied before initWordCardView runs, because that method picks the
        // slots to fill by checking which cards are VISIBLE.
        for (PercentFrameLayout view : map.keySet()) {
            view.setVisibility(map.get(view) ? View.VISIBLE : View.GONE);
        }
        //初始化数据
        initWordCardView(data);
    }

    /**
     * 单词卡片View显示控制
     */
    private Map<PercentFrameLayout, Boolean> getWordCardShowMap(List<WordInfo> data) {
        // Lays the eight slots out so that the number of visible cards equals the number of words
        // for every count from 1 to 8. For 1 word only card 1 shows. For 3 words cards 1, 2 and 3
        // show. For 4 words cards 1, 2, 5 and 6 show. For 5 words cards 1, 2, 3, 5 and 6 show. For
        // 6 words card 7 is added, for 7 words card 4 is added, and for 8 words all eight show.
        if (data == null || data.isEmpty()) {
            return null;
        }
        int wordsNum = data.size();
        Map<PercentFrameLayout, Boolean> map = new HashMap<>();
        map.put(mFlWordCard1, true);
        map.put(mFlWordCard2, wordsNum >= 2);
        map.put(mFlWordCard3, wordsNum == 3 || wordsNum >= 5);
        map.put(mFlWordCard4, wordsNum >= 7);
        map.put(mFlWordCard5, wordsNum >= 4);
        map.put(mFlWordCard6, wordsNum >= 4);
        map.put(mFlWordCard7, wordsNum >= 6);
        map.put(mFlWordCard8, wordsNum == 8);
        return map;
    }

    /**
     * 初始化单词卡片数据
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initWordCardView(List<WordInfo> wordList) {
        // The title is set even when the list is empty.
        mTvTitle.setText(WordConstants.getLearningWordsTitle());
        if (wordList == null || wordList.isEmpty()) {
            return;
        }
        // These lists are recreated on every call, so the indexes always follow the visible cards
        // of the current word list.
        mIvMediaPlayList = new ArrayList<>();
        mTvWordEnglishList = new ArrayList<>();
        mTvWordChineseList = new ArrayList<>();
        mIvChineseVisibleList = new ArrayList<>();
        List<ConstraintLayout> clList = new ArrayList<>();
        List<ImageView> matchCorrectList = new ArrayList<>();
        List<PercentFrameLayout> flList = new ArrayList<>();
        List<FrameLayout> wrapperList = new ArrayList<>();

        // Slots are collected in numeric order, skipping hidden ones. With 4 words, words 0 to 3
        // therefore go to cards 1, 2, 5 and 6.
        if (mFlWordCard1.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard1);
            clList.add(mClWordCard1);
            mTvWordEnglishList.add(mTvWordEnglish1);
            mTvWordChineseList.add(mTvWordChinese1);
            mIvChineseVisibleList.add(mIvChineseVisible1);
            mIvMediaPlayList.add(mIVMediaPlay1);
            matchCorrectList.add(mIvMatchCorrect1);
            wrapperList.add(mFlWrapper1);
        }
        if (mFlWordCard2.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard2);
            clList.add(mClWordCard2);
            mTvWordEnglishList.add(mTvWordEnglish2);
            mTvWordChineseList.add(mTvWordChinese2);
            mIvChineseVisibleList.add(mIvChineseVisible2);
            mIvMediaPlayList.add(mIVMediaPlay2);
            matchCorrectList.add(mIvMatchCorrect2);
            wrapperList.add(mFlWrapper2);
        }
        if (mFlWordCard3.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard3);
            clList.add(mClWordCard3);
            mTvWordEnglishList.add(mTvWordEnglish3);
            mTvWordChineseList.add(mTvWordChinese3);
            mIvChineseVisibleList.add(mIvChineseVisible3);
            mIvMediaPlayList.add(mIVMediaPlay3);
            matchCorrectList.add(mIvMatchCorrect3);
            wrapperList.add(mFlWrapper3);
        }
        if (mFlWordCard4.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard4);
            clList.add(mClWordCard4);
            mTvWordEnglishList.add(mTvWordEnglish4);
            mTvWordChineseList.add(mTvWordChinese4);
            mIvChineseVisibleList.add(mIvChineseVisible4);
            mIvMediaPlayList.add(mIVMediaPlay4);
            matchCorrectList.add(mIvMatchCorrect4);
            wrapperList.add(mFlWrapper4);
        }
        if (mFlWordCard5.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard5);
            clList.add(mClWordCard5);
            mTvWordEnglishList.add(mTvWordEnglish5);
            mTvWordChineseList.add(mTvWordChinese5);
            mIvChineseVisibleList.add(mIvChineseVisible5);
            mIvMediaPlayList.add(mIVMediaPlay5);
            matchCorrectList.add(mIvMatchCorrect5);
            wrapperList.add(mFlWrapper5);
        }
        if (mFlWordCard6.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard6);
            clList.add(mClWordCard6);
            mTvWordEnglishList.add(mTvWordEnglish6);
            mTvWordChineseList.add(mTvWordChinese6);
            mIvChineseVisibleList.add(mIvChineseVisible6);
            mIvMediaPlayList.add(mIVMediaPlay6);
            matchCorrectList.add(mIvMatchCorrect6);
            wrapperList.add(mFlWrapper6);
        }
        if (mFlWordCard7.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard7);
            clList.add(mClWordCard7);
            mTvWordEnglishList.add(mTvWordEnglish7);
            mTvWordChineseList.add(mTvWordChinese7);
            mIvChineseVisibleList.add(mIvChineseVisible7);
            mIvMediaPlayList.add(mIVMediaPlay7);
            matchCorrectList.add(mIvMatchCorrect7);
            wrapperList.add(mFlWrapper7);
        }
        if (mFlWordCard8.getVisibility() == View.VISIBLE) {
            flList.add(mFlWordCard8);
            clList.add(mClWordCard8);
            mTvWordEnglishList.add(mTvWordEnglish8);
            mTvWordChineseList.add(mTvWordChinese8);
            mIvChineseVisibleList.add(mIvChineseVisible8);
            mIvMediaPlayList.add(mIVMediaPlay8);
            matchCorrectList.add(mIvMatchCorrect8);
            wrapperList.add(mFlWrapper8);
        }
        if (clList.isEmpty() || flList.isEmpty()) {
            return;
        }
        Log.i(TAG, "initWordCardView: words_size = " + wordList.size()
                + " , view_size = " + flList.size());
        // Indexes each per-card list with the word index, which relies on getWordCardShowMap
        // having made exactly wordList.size() cards visible.
        for (int i = 0; i < wordList.size(); i++) {
            // Every branch, for indexes 0 to 7, sets the same word_card_bg background on the
            // wrapper.
            if (i == 0) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            } else if (i == 1) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            } else if (i == 2) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            } else if (i == 3) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            } else if (i == 4) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            } else if (i == 5) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            } else if (i == 6) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            } else if (i == 7) {
                wrapperList.get(i).setBackground(getDrawable(R.drawable.word_card_bg));
            }
            WordInfo data = wordList.get(i);
            mTvWordEnglishList.get(i).setText(data.word);
            mTvWordChineseList.get(i).setText(data.inChinese);

            // A fresh bind resets every card to the global English and Chinese switches, dropping
            // any per-card Chinese toggles left from the previous word list.
            mIvChineseVisibleList.get(i).setSelected(mShowChinese);
            mTvWordEnglishList.get(i).setVisibility(mShowEnglish ? View.VISIBLE : View.INVISIBLE);
            mTvWordChineseList.get(i).setVisibility(mShowChinese ? View.VISIBLE : View.INVISIBLE);
            //发音
            int index = i;
            // index is an effectively final copy of i, so each listener keeps its own card
            // position. In focus mode with global Chinese off, playing one card hides the Chinese
            // of every other card and leaves this card's Chinese as it is.
            mIvMediaPlayList.get(index).setOnClickListener(view -> {
                if (!mShowChinese && mFocusModeOpen) {
                    for (int j = 0; j < mTvWordChineseList.size(); j++) {
                        if (j != index) {
                            mIvChineseVisibleList.get(j).setSelected(false);
                            mTvWordChineseList.get(j).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Puts the idle icon back on the previously playing button before another one
                // takes over.
                if (mSelectedMediaPlayView != null) {
                    mSelectedMediaPlayView.setImageResource(R.drawable.ic_media_play);
                }
                String url = null;
                // The preference is read again on every tap, so an accent saved in the settings
                // dialog applies at once. maleBritishAccent falls back to femaleBritishAccent, and
                // any voice still empty falls back to femaleAmericanAccent. For example, with type
                // maleBritishAccent and only femaleAmericanAccent set, the URL becomes
                // femaleAmericanAccent. If that is empty too, nothing plays.
                mPhoneticSymbolsType = TextbookUtils.getWordPhoneticSymbols(this);
                if (mPhoneticSymbolsType == null || TextUtils.isEmpty(mPhoneticSymbolsType)) {
                    mPhoneticSymbolsType = "femaleAmericanAccent";
                    url = data.femaleAmericanAccent;
                } else {
                    switch (mPhoneticSymbolsType) {
                        case "femaleAmericanAccent":
                            url = data.femaleAmericanAccent;
                            break;
                        case "maleAmericanAccent":
                            url = data.maleAmericanAccent;
                            break;
                        case "femaleBritishAccent":
                            url = data.femaleBritishAccent;
                            break;
                        case "maleBritishAccent":
                            url = data.maleBritishAccent;
                            if (TextUtils.isEmpty(url)) {
                                url = data.femaleBritishAccent;
                            }
                            break;
                    }
                }
                if (TextUtils.isEmpty(url)) {
                    url = data.femaleAmericanAccent;
                }
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Log.i(TAG, "initWordCardView: type = " + mPhoneticSymbolsType + ", url = " + url);
                // Type 0 marks a card button, so when playback stops the ic_media_play icon is
                // restored on it.
                mMediaPlayViewType = 0;
                mSelectedMediaPlayView = mIvMediaPlayList.get(index);
                mediaPlayerStart(url);
            });
            //中文切换
            mIvChineseVisibleList.get(index).setOnClickListener(view -> {
                // In focus mode with global Chinese off, the toggles work like radio buttons:
                // tapping the card that shows its Chinese hides it, and tapping another card shows
                // only that one. Otherwise each card toggles on its own, and the header switch is
                // worked out again from all the cards.
                if (!mShowChinese && mFocusModeOpen) {
                    for (int j = 0; j < mTvWordChineseList.size(); j++) {
                        boolean select = (index == j) && !mIvChineseVisibleList.get(j).isSelected();
                        mIvChineseVisibleList.get(j).setSelected(select);
                        mTvWordChineseList.get(j).setVisibility(select ? View.VISIBLE : View.INVISIBLE);
                    }
                } else {
                    ImageView iv = mIvChineseVisibleList.get(index);
                    iv.setSelected(!iv.isSelected());
                    mTvWordChineseList.get(index).setVisibility(iv.isSelected() ? View.VISIBLE : View.INVISIBLE);
                    setChineseVisibleByWords();
                }
            });
            //单词匹配结果控制
            int word_matchResult = WordConstants.getSingleWordMatchResult(data.word);
            // The result is overridden only when the screen was opened from todayPlanActivity, the
            // word has result 0, and the goal's latest record is in learnPhase 0. In that case a
            // matching word record with scoreDegree exactly 1.0 turns the result into 3.
            if (word_matchResult == 0 && "todayPlanActivity".equals(mFromPage)) {
                if (
                        mSelectedGoalInfo.latestRecord != null &&
                                mSelectedGoalInfo.latestRecord.learnPhase == 0
                ) {
                    GoalRecordInfo recordInfo = mSelectedGoalInfo.latestRecord;
                    // The first record whose word equals this card's word decides, and the search
                    // stops there whether or not the score matched.
                    for (WordRecordInfo wordRecord : recordInfo.wordRecords) {
                        if (Objects.equals(wordRecord.word, data.word)) {
                            if (wordRecord.scoreDegree == 1.0) {
                                word_matchResult = 3;
                            }
                            break;
                        }
                    }
                }
            }
            Log.i(TAG, "initWordCardView: word = " + data.word + " word_matchResult = " + word_matchResult);
            // Only results 2 and 3 show the match-correct mark; every other value hides it with
            // GONE.
            matchCorrectList.get(i).setVisibility(
                    (word_matchResult == 2 || word_matchResult == 3) ? View.VISIBLE : View.GONE
            );

            // Tapping the card body in focus mode hides the Chinese of every card, and the global
            // header switch is left unchanged.
            flList.get(i).setOnClickListener(view -> {
                if (!mShowChinese && mFocusModeOpen) {
                    //隐藏所有中文
                    for (int j = 0; j < mTvWordChineseList.size(); j++) {
                        mIvChineseVisibleList.get(j).setSelected(false);
                        mTvWordChineseList.get(j).setVisibility(View.INVISIBLE);
                    }
                }
            });
            // Opens the detail dialog at this word. Returning false leaves the long press
            // unconsumed, so releasing the finger can also fire the card's click listener above.
            flList.get(i).setOnLongClickListener(view -> {
                showLearnWordsDialog(index);
                return false;
            });
        }
    }

    /**
     * 根据单词中文状态设置 ImageView 状态
     */
    private void setChineseVisibleByWords() {
        // Counts 1 for each selected toggle and 2 for each unselected one. The sum equals the size
        // only when all are selected, and twice the size only when none are. With 4 cards and 3
        // selected the sum is 3 + 2 = 5, which matches neither 4 nor 8, so mShowChinese keeps its
        // previous value.
        int selectedNum = 0;
        for (ImageView iv : mIvChineseVisibleList) {
            if (iv.isSelected()) {
                selectedNum++;
            } else {
                selectedNum += 2;
            }
        }
        if (selectedNum == mIvChineseVisibleList.size()) {
            mShowChinese = true;
        } else if (selectedNum == 2 * mIvChineseVisibleList.size()) {
            mShowChinese = false;
        }
        // The header icon always ends up showing mShowChinese, whether or not the flag changed.
        mIvChineseVisible.setSelected(mShowChinese);
    }

    /**
     * 根据goalId，请求当前时间段需要学习的单词List
     */
    private void queryGoalWords(String planId, String goalId) {
        // Returns silently, with no toast or loading overlay, when there is no logged-in user id
        // or plan id.
        if (TextUtils.isEmpty(UserSession.getUserId(this)) || TextUtils.isEmpty(planId)) {
            return;
        }
        // Offline, the user only gets a network-error toast and the cards stay empty.
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading GIF overlay is hidden again in both the failure and the success callback.
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(this.getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);

        String url_v3 = "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals/" + goalId + "/words";
        // All UI work in both callbacks is posted with runOnUiThread.
        V3ApiClient.get(this, url_v3, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG, "queryGoalWords_v3_onFailure code="+code+" msg="+msg);
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(LearnWordsActivity.this, "目标单词数据请求失败", Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onSuccess(Object result) {
                Log.i(TAG, "queryGoalWords_v3_onSuccess");
                WordInfo.WordCollectionInfo wordCollectionInfo = new WordInfo.WordCollectionInfo();
                // Any result that is not a JSONArray leaves data null. initWordCardData then
                // returns early, and null is still stored in WordConstants.
                if (result instanceof JSONArray) {
                    wordCollectionInfo.data = new Gson().fromJson(
                            result.toString(),
                            new TypeToken<List<WordInfo>>() {}.getType()
                    );
                }
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Log.i(TAG, "queryGoalWords: WordConstants setWords and GoalId2WordList");
                    // The list becomes the current words and is cached under this goal id, so
                    // getCurGoalWords finds it later without another request.
                    WordConstants.setWords(wordCollectionInfo.data);
                    WordConstants.setGoalId2WordList(goalId, wordCollectionInfo.data);
                    initWordCardData(wordCollectionInfo.data);
                });
            }
        });
    }

    /**
     * 根据 planId 请求每天的目标List
     */
    private void queryPlanDailyGoals(String planId) {
        // Same guards as queryGoalWords: it needs both a user id and a plan id, and it needs a
        // network connection.
        if (TextUtils.isEmpty(UserSession.getUserId(this)) || TextUtils.isEmpty(planId)) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(this.getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);

        String url_v3 = "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals";
        V3ApiClient.get(this, url_v3, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onFailure code="+code+" msg="+msg);
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(LearnWordsActivity.this, "计划每天目标数据请求失败", Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onSuccess(Object result) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onSuccess");
                // A result that is not a JSONArray leaves data null. WordConstants.init then
                // receives null, and the fallback search below is skipped.
                DailyGoalInfo dailyGoalInfo = new DailyGoalInfo();
                if (result instanceof JSONArray) {
                    dailyGoalInfo.data = new Gson().fromJson(
                            result.toString(),
                            new TypeToken<List<DailyGoalInfo.GoalInfo>>() {}.getType()
                    );
                }
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Log.i(TAG, "queryPlanDailyGoals init WordConstants ");
                    //放到 WordConstants
                    WordConstants.init(dailyGoalInfo.data);
                    // The goal is looked up again by date and type once WordConstants holds the
                    // fetched goals.
                    mSelectedGoalInfo = WordConstants.getCurShowGoal(mSelectedGoalDate, mSelectedGoalType);
                    if (mSelectedGoalInfo == null) {
                        Log.i(TAG, "queryPlanDailyGoals mSelectedGoalInfo is null ");
                        if (dailyGoalInfo.data == null || dailyGoalInfo.data.isEmpty()) {
                            Log.i(TAG, "queryPlanDailyGoals dailyGoalInfo data is empty ");
                        } else {
                            // The fallback takes the first goal whose plannedDate equals the
                            // selected date, without checking its type. If no date matches,
                            // nothing is loaded.
                            for (DailyGoalInfo.GoalInfo recordInfo : dailyGoalInfo.data) {
                                if (TextUtils.equals(mSelectedGoalDate, recordInfo.plannedDate)) {
                                    mSelectedGoalInfo = recordInfo;
                                    //根据 goalId 获取学习的单词List
                                    getCurGoalWords(mSelectedPlanId, recordInfo);
                                    break;
                                }
                            }
                        }
                    } else {
                        //根据 goalId 获取学习的单词List
                        getCurGoalWords(mSelectedPlanId, mSelectedGoalInfo);
                    }
                });
            }
        });
    }

    /**
     * 媒体播放
     */
    private void mediaPlayerStart(String url) {
        // An empty URL clears the whole playback selection, so no button stays marked as playing.
        if (url == null || TextUtils.isEmpty(url)) {
            mMediaPlayViewType = -1;
            mPlayingMediaUrl = null;
            mSelectedMediaPlayView = null;
            Log.e(TAG, "media source url is empty! ");
            return;
        }
        // Before the first onResume and after onDestroy there is no player, and the request is
        // dropped without a message.
        if (mMediaPlayer == null) {
            return;
        }
        // After an earlier playback, the player is paused and its items are cleared first. Both
        // branches then load the new URL, prepare it and start playing it, and the URL is
        // remembered.
        if (mPlayingMediaUrl != null && !TextUtils.isEmpty(mPlayingMediaUrl)) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
            if (mMediaPlayer.getMediaItemCount() > 0) {
                mMediaPlayer.clearMediaItems();
            }
            mMediaPlayer.setMediaItem(MediaItem.fromUri(url));
            mMediaPlayer.prepare();
            mMediaPlayer.play();
            mPlayingMediaUrl = url;
        } else {
            mMediaPlayer.setMediaItem(MediaItem.fromUri(url));
            mMediaPlayer.prepare();
            mMediaPlayer.play();
            mPlayingMediaUrl = url;
        }
    }

    /**
     * 显示Dialog
     */
    private void showLearnWordsDialog(int index) {
        // The index is stored before the word list is checked. Any open detail dialog is dismissed
        // and dropped, so only one exists at a time.
        mStudyWordIndex = index;
        if (mWordStudyDialog != null) {
            if (mWordStudyDialog.isShowing()) {
                mWordStudyDialog.dismiss();
            }
            mWordStudyDialog = null;
        }
        if (mWordList == null || mWordList.isEmpty()) {
            return;
        }
        // A new dialog is built on every long press. It is not cancelable, so it closes only
        // through its close button or in onPause.
        mWordStudyDialog = new FullScreenDialog(this, R.style.mydialog);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_learn_words, null);
        mIvBtnPrev = v.findViewById(R.id.dialog_learn_words_iv_prev);
        mIvBtnNext = v.findViewById(R.id.dialog_learn_words_iv_next);
        ImageView ivPhoneticSymbolsBritish = v.findViewById(R.id.dialog_learn_words_iv_phonetic_symbols_british);
        ImageView ivPhoneticSymbolsAmerican = v.findViewById(R.id.dialog_learn_words_iv_phonetic_symbols_american);
        mTvWordEnglish = v.findViewById(R.id.dialog_learn_words_tv_word);
        mTvPhoneticSymbolsBritish = v.findViewById(R.id.dialog_learn_words_tv_phonetic_symbols_british);
        mTvPhoneticSymbolsAmerican = v.findViewById(R.id.dialog_learn_words_tv_phonetic_symbols_american);
        mTvWordChinese = v.findViewById(R.id.dialog_learn_words_tv_chinese);
        mRvExampleSentence = v.findViewById(R.id.dialog_learn_words_rv_example_sentence);

        // The RecyclerView needs a layout manager before initDialogView sets the sentence adapter.
        mRvExampleSentence.setLayoutManager(new LinearLayoutManager(this));

        initDialogView(mWordList.get(mStudyWordIndex));
        // One listener serves all five dialog buttons and tells them apart by view id. Prev and
        // Next do nothing at the first and last word, so mStudyWordIndex stays within the list.
        View.OnClickListener listener = view -> {
            int id = view.getId();
            if (id == R.id.dialog_learn_words_iv_close) {
                mWordStudyDialog.dismiss();
            } else if (id == R.id.dialog_learn_words_iv_prev) {
                if (mStudyWordIndex == 0) {
                    return;
                }
                mStudyWordIndex--;
                initDialogView(mWordList.get(mStudyWordIndex));
            } else if (id == R.id.dialog_learn_words_iv_next) {
                if (mStudyWordIndex == mWordList.size() - 1) {
                    return;
                }
                mStudyWordIndex++;
                initDialogView(mWordList.get(mStudyWordIndex));
            } else if (id == R.id.dialog_learn_words_iv_phonetic_symbols_british) {
                // Restores the idle icon of whichever button played last, whether a card button
                // (type 0) or a dialog button (type 1).
                if (mSelectedMediaPlayView != null) {
                    mSelectedMediaPlayView.setImageResource(mMediaPlayViewType == 0 ? R.drawable.ic_media_play : R.mipmap.ic_media);
                }
                mMediaPlayViewType = 1;
                mSelectedMediaPlayView = ivPhoneticSymbolsBritish;
                // Uses the accent held in mPhoneticSymbolsType. A type starting with "male" plays
                // the male British voice, falling back to the female one when it is empty. Any
                // other type plays the female British voice directly.
                if (!TextUtils.isEmpty(mPhoneticSymbolsType) && mPhoneticSymbolsType.startsWith("male")) {
                    //播放male
                    if (!TextUtils.isEmpty(mWordList.get(mStudyWordIndex).maleBritishAccent)) {
                        mediaPlayerStart(mWordList.get(mStudyWordIndex).maleBritishAccent);
                    } else {
                        mediaPlayerStart(mWordList.get(mStudyWordIndex).femaleBritishAccent);
                    }
                } else {
                    mediaPlayerStart(mWordList.get(mStudyWordIndex).femaleBritishAccent);
                }
            } else if (id == R.id.dialog_learn_words_iv_phonetic_symbols_american) {
                if (mSelectedMediaPlayView != null) {
                    mSelectedMediaPlayView.setImageResource(mMediaPlayViewType == 0 ? R.drawable.ic_media_play : R.mipmap.ic_media);
                }
                mMediaPlayViewType = 1;
                mSelectedMediaPlayView = ivPhoneticSymbolsAmerican;
                // Same rule as the British button, using the American voice URLs.
                if (!TextUtils.isEmpty(mPhoneticSymbolsType) && mPhoneticSymbolsType.startsWith("male")) {
                    //播放male
                    if (!TextUtils.isEmpty(mWordList.get(mStudyWordIndex).maleAmericanAccent)) {
                        mediaPlayerStart(mWordList.get(mStudyWordIndex).maleAmericanAccent);
                    } else {
                        mediaPlayerStart(mWordList.get(mStudyWordIndex).femaleAmericanAccent);
                    }
                } else {
                    mediaPlayerStart(mWordList.get(mStudyWordIndex).femaleAmericanAccent);
                }
            }
        };
        mIvBtnPrev.setOnClickListener(listener);
        mIvBtnNext.setOnClickListener(listener);
        v.findViewById(R.id.dialog_learn_words_iv_close).setOnClickListener(listener);
        ivPhoneticSymbolsBritish.setOnClickListener(listener);
        ivPhoneticSymbolsAmerican.setOnClickListener(listener);

        mWordStudyDialog.setContentView(v);
        // Back and outside taps are ignored, so the dialog must be closed with its close button or
        // is dismissed by onPause.
        mWordStudyDialog.setCancelable(false);
        mWordStudyDialog.show();
    }

    /**
     * Dialog 中view设置
     */
    private void initDialogView(WordInfo data) {
        // Prev is hidden at index 0 and Next at the last index, matching the bounds checks in the
        // click listener.
        mIvBtnPrev.setVisibility(mStudyWordIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        mIvBtnNext.setVisibility(mStudyWordIndex < (mWordList.size() - 1) ? View.VISIBLE : View.INVISIBLE);
        mTvWordEnglish.setText(data.word);
        mTvWordChinese.setText(data.inChinese);
        String mPhoneticSymbolsBritish = data.phoneticSymbolsBritish;
        String mPhoneticSymbolsAmerican = data.phoneticSymbolsAmerican;
        // The phonetic text is wrapped in slashes without doubling them: "abc" becomes "/abc/",
        // "/abc" becomes "/abc/", and "/abc/" stays as it is. Null or empty clears the text.
        if (mPhoneticSymbolsBritish != null && !TextUtils.isEmpty(mPhoneticSymbolsBritish)) {
            if (!mPhoneticSymbolsBritish.startsWith("/")) {
                mPhoneticSymbolsBritish = "/" + mPhoneticSymbolsBritish;
            }
            if (!mPhoneticSymbolsBritish.endsWith("/")) {
                mPhoneticSymbolsBritish = mPhoneticSymbolsBritish + "/";
            }
            mTvPhoneticSymbolsBritish.setText(mPhoneticSymbolsBritish);
        } else {
            mTvPhoneticSymbolsBritish.setText("");
        }
        if (mPhoneticSymbolsAmerican != null && !TextUtils.isEmpty(mPhoneticSymbolsAmerican)) {
            if (!mPhoneticSymbolsAmerican.startsWith("/")) {
                mPhoneticSymbolsAmerican = "/" + mPhoneticSymbolsAmerican;
            }
            if (!mPhoneticSymbolsAmerican.endsWith("/")) {
                mPhoneticSymbolsAmerican = mPhoneticSymbolsAmerican + "/";
            }
            mTvPhoneticSymbolsAmerican.setText(mPhoneticSymbolsAmerican);
        } else {
            mTvPhoneticSymbolsAmerican.setText("");
        }

        // A word without sentences sets a null adapter, which clears the sentences of the previous
        // word.
        if (data.sentences != null && !data.sentences.isEmpty()) {
            ExampleSentenceAdapter adapter = new ExampleSentenceAdapter(data.sentences);
            mRvExampleSentence.setAdapter(adapter);
        } else {
            mRvExampleSentence.setAdapter(null);
        }
    }

    /**
     * 音标选择的Dialog
     */
    private void showPhoneticSymbolsDialog() {
        // Any earlier settings dialog is dismissed and dropped, and the saved accent is read again
        // so the dialog opens on the stored choice.
        if (mPhoneticSymbolsDialog != null) {
            if (mPhoneticSymbolsDialog.isShowing()) {
                mPhoneticSymbolsDialog.dismiss();
            }
            mPhoneticSymbolsDialog = null;
        }
        mPhoneticSymbolsType = TextbookUtils.getWordPhoneticSymbols(this);
        if (mPhoneticSymbolsType == null || TextUtils.isEmpty(mPhoneticSymbolsType)) {
            mPhoneticSymbolsType = "femaleAmericanAccent";
        }
        // Maps the accent to rows 0 to 3. An unknown stored value leaves -1, and then no row is
        // highlighted.
        int showType = -1;
        switch (mPhoneticSymbolsType) {
            case "femaleAmericanAccent":
                showType = 0;
                break;
            case "maleAmericanAccent":
                showType = 1;
                break;
            case "femaleBritishAccent":
                showType = 2;
                break;
            case "maleBritishAccent":
                showType = 3;
                break;
        }
        mPhoneticSymbolsDialog = new FullScreenDialog(this, R.style.mydialog);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_learn_words_phonetic_symbols, null);
        LinearLayout llFocusMode = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_ll_focus_mode);
        ImageView ivFocusMode = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_iv_focus_mode);
        ivFocusMode.setSelected(mFocusModeOpen);
        TextView tvType1 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_area_1);
        TextView tvType2 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_area_2);
        TextView tvType3 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_area_3);
        TextView tvType4 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_area_4);
        TextView tvSex1 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_sex_1);
        TextView tvSex2 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_sex_2);
        TextView tvSex3 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_sex_3);
        TextView tvSex4 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_sex_4);
        ImageView ivP1 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_iv_selected_1);
        ImageView ivP2 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_iv_selected_2);
        ImageView ivP3 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_iv_selected_3);
        ImageView ivP4 = v.findViewById(R.id.dialog_learn_words_phonetic_symbols_iv_selected_4);
        List<TextView> tvAreas = new ArrayList<>();
        tvAreas.add(tvType1);
        tvAreas.add(tvType2);
        tvAreas.add(tvType3);
        tvAreas.add(tvType4);
        List<TextView> tvSexs = new ArrayList<>();
        tvSexs.add(tvSex1);
        tvSexs.add(tvSex2);
        tvSexs.add(tvSex3);
        tvSexs.add(tvSex4);
        List<ImageView> ivs = new ArrayList<>();
        ivs.add(ivP1);
        ivs.add(ivP2);
        ivs.add(ivP3);
        ivs.add(ivP4);
        if (showType > -1) {
            for (int i = 0; i < tvAreas.size(); i++) {
                tvAreas.get(i).setSelected(i == showType);
                tvSexs.get(i).setSelected(i == showType);
                ivs.get(i).setVisibility(i == showType ? View.VISIBLE : View.GONE);
            }
        }
        // The dialog edits copies, so Cancel or closing the dialog leaves the active focus mode
        // and accent unchanged.
        mFocusModeOpenTemp = mFocusModeOpen;
        mPhoneticSymbolsTempType = mPhoneticSymbolsType;
        View.OnClickListener listener = view -> {
            // sign stays -1 for the focus switch, Submit and Cancel, so the row highlight below
            // refreshes only when an accent row is tapped.
            int sign = -1;
            int id = view.getId();
            if (id == R.id.dialog_learn_words_phonetic_symbols_ll_focus_mode) {
                //专注模式
                mFocusModeOpenTemp = !mFocusModeOpenTemp;
                // Only the dialog's icon changes here; the cards do not react until Submit.
                ivFocusMode.setSelected(mFocusModeOpenTemp);
            } else if (id == R.id.dialog_learn_words_phonetic_symbols_cl_type_1) {
                sign = 0;
                mPhoneticSymbolsTempType = "femaleAmericanAccent";
            } else if (id == R.id.dialog_learn_words_phonetic_symbols_cl_type_2) {
                sign = 1;
                mPhoneticSymbolsTempType = "maleAmericanAccent";
            } else if (id == R.id.dialog_learn_words_phonetic_symbols_cl_type_3) {
                sign = 2;
                mPhoneticSymbolsTempType = "femaleBritishAccent";
            } else if (id == R.id.dialog_learn_words_phonetic_symbols_cl_type_4) {
                sign = 3;
                mPhoneticSymbolsTempType = "maleBritishAccent";
            } else if (id == R.id.dialog_learn_words_phonetic_symbols_tv_submit) {
                //提交
                mFocusModeOpen = mFocusModeOpenTemp;
                // Submit saves focus mode first. If focus mode is now on while global Chinese is
                // off, every card's Chinese is hidden at once to match focus mode.
                TextbookUtils.setWordFocusModeState(this, mFocusModeOpen);
                if (!mShowChinese && mFocusModeOpen && mIvChineseVisibleList != null) {
                    //专注模式下--隐藏所有中文
                    for (int j = 0; j < mIvChineseVisibleList.size(); j++) {
                        mIvChineseVisibleList.get(j).setSelected(false);
                        mTvWordChineseList.get(j).setVisibility(View.INVISIBLE);
                    }
                }
                // The chosen accent is saved and used from the next play tap onward.
                mPhoneticSymbolsType = mPhoneticSymbolsTempType;
                TextbookUtils.setWordPhoneticSymbols(this, mPhoneticSymbolsType);
                mPhoneticSymbolsTempType = "";
                mPhoneticSymbolsDialog.dismiss();
            } else if (id == R.id.dialog_learn_words_phonetic_symbols_tv_cancel) {
                //取消
                mPhoneticSymbolsTempType = "";
                // Cancel discards the copies by dismissing the dialog; mFocusModeOpenTemp is
                // overwritten the next time the dialog opens.
                mPhoneticSymbolsDialog.dismiss();
            }
            if (sign > -1) {
                for (int i = 0; i < tvAreas.size(); i++) {
                    tvAreas.get(i).setSelected(i == sign);
                    tvSexs.get(i).setSelected(i == sign);
                    ivs.get(i).setVisibility(i == sign ? View.VISIBLE : View.GONE);
                }
            }
        };
        //专注模式
        llFocusMode.setOnClickListener(listener);
        v.findViewById(R.id.dialog_learn_words_phonetic_symbols_cl_type_1).setOnClickListener(listener);
        v.findViewById(R.id.dialog_learn_words_phonetic_symbols_cl_type_2).setOnClickListener(listener);
        v.findViewById(R.id.dialog_learn_words_phonetic_symbols_cl_type_3).setOnClickListener(listener);
        v.findViewById(R.id.dialog_learn_words_phonetic_symbols_cl_type_4).setOnClickListener(listener);
        v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_submit).setOnClickListener(listener);
        v.findViewById(R.id.dialog_learn_words_phonetic_symbols_tv_cancel).setOnClickListener(listener);

        mPhoneticSymbolsDialog.setContentView(v);
        // Back or outside taps close the dialog like Cancel, and the temp values are overwritten
        // when it next opens.
        mPhoneticSymbolsDialog.setCancelable(true);
        mPhoneticSymbolsDialog.show();
    }

    /**
     * 显示报告Dialog
     */
    private void showReportDialog(int goalsType, int totalNum, int correctNum, long costTime) {
        // Any earlier report dialog is dismissed and dropped before a new one is built.
        if (mReportDialog != null) {
            if (mReportDialog.isShowing()) {
                mReportDialog.dismiss();
            }
            mReportDialog = null;
        }
        mReportDialog = new FullScreenDialog(this, R.style.mydialog);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_word_match_report, null);
        TextView tvTitle = v.findViewById(R.id.dialog_word_match_report_tv_title);
        TextView tvScore = v.findViewById(R.id.dialog_word_match_report_tv_score);
        CircleProgressView cpAccuracy = v.findViewById(R.id.dialog_word_match_report_cp_accuracy);
        TextView tvAccuracy = v.findViewById(R.id.dialog_word_match_report_tv_accuracy);
        cpAccuracy.setTextView(tvAccuracy);
        cpAccuracy.setMaxNum(100f);
        cpAccuracy.setAssociated(true);
        cpAccuracy.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            //changeText 把文字变为“数字%”
            @Override
            public String howToChangeText(float interpolatedTime, float updateBy, float progress) {
                // Formats the animated label as a percentage rounded HALF_UP to two decimals. For
                // example, interpolatedTime 0.5, updateBy 80 and progress 100 give 0.5 × 80 × 100
                // / 100 = 40, shown as "40.0%".
                BigDecimal bigDecimal = new BigDecimal((interpolatedTime * updateBy * 100) / progress).setScale(2, RoundingMode.HALF_UP);
                float value = bigDecimal.floatValue();
                return value + "%";
            }

            @Override
            public void howTiChangeProgressColor(Paint paint, float interpolatedTime, float updateBy, float progress) {
            }
        });
        // Accuracy is a whole percentage: 7 correct out of 9 gives 77.78, which rounds to 78. A
        // total of 0 with 0 correct gives NaN, and Math.round turns that into 0.
        float accuracyF = Math.round(100f * correctNum / totalNum);
        int accuracy = (int) accuracyF;
        // The same integer accuracy drives both the ring animation and the score text.
        cpAccuracy.setProgressNum(accuracy, 1000);
        tvScore.setText(String.valueOf(accuracy));
        TextView tvTotalWordsNum = v.findViewById(R.id.dialog_word_match_report_tv_total_words_num);
        TextView tvCorrectWordsNum = v.findViewById(R.id.dialog_word_match_report_tv_correct_words_num);
        tvCorrectWordsNum.setText(String.format(getString(R.string.today_goals_correct_words_num), correctNum));
        // Type 0 uses the new-words texts and type 1 the review texts. Any other type leaves the
        // title and total-count views with their layout text.
        if (goalsType == 0) {
            //新词
            tvTotalWordsNum.setText(String.format(getString(R.string.today_goals_new_words_num), totalNum));
            tvTitle.setText(getString(R.string.complete_today_study_goals));
        } else if (goalsType == 1) {
            tvTotalWordsNum.setText(String.format(getString(R.string.today_goals_review_words_num), totalNum));
            tvTitle.setText(getString(R.string.complete_today_review_goals));
        }
        TextView tvTime = v.findViewById(R.id.dialog_word_match_report_tv_time);
        // costTime is in seconds; 125 seconds is shown as 2 minutes and 5 seconds.
        long s = costTime % 60;
        long m = costTime / 60;
        tvTime.setText(String.format(getString(R.string.today_goals_time), m, s));
        //按钮
        v.findViewById(R.id.dialog_word_match_report_tv_quit).setOnClickListener(view -> {
            // This activity is subscribed to this event too. With valid true and a non-null goal
            // id, its onMessageEvent only calls finish and does not open a report.
            EventBus.getDefault().post(new WordMatchEvent(true, mSelectedGoalInfo.id, true, mSelectedGoalInfo.type));
            finish();
        });
        v.findViewById(R.id.dialog_word_match_report_tv_report).setOnClickListener(view -> {
            // For a plan of type 1 with a new-words goal, the first goal group for the date is
            // uploaded, and the report opens only after the upload succeeds. Every other case
            // opens the report and closes this screen at once.
            WordPlanInfo wordPlanInfo = WordConstants.getWordPlan();
            if (wordPlanInfo != null &&
                    wordPlanInfo.type == 1 &&
                    goalsType == 0
            ) {
                //新词
                //生成报告
                List<List<DailyGoalInfo.GoalInfo>> goalsList = WordConstants.getDailyGoalData(mSelectedGoalDate);
                if (goalsList != null && !goalsList.isEmpty()) {
                    // When there is no goal data for the date, nothing happens and the report
                    // dialog stays open.
                    uploadTodayGoals(wordPlanInfo.objectId, goalsList.get(0), totalNum, accuracy);
                }
            } else {
                gotoWordLearnReportPage(totalNum, accuracy);
                finish();
            }
        });
        mReportDialog.setContentView(v);
        mReportDialog.setCancelable(false);
        mReportDialog.show();
    }

    /**
     * 例句适配器
     */
    public static class ExampleSentenceAdapter extends RecyclerView.Adapter<ExampleSentenceViewHolder> {

        /**
         * The list passed in is used directly, not copied. The adapter is only created for
         * non-empty lists, and getItemCount reads the list's size.
         */
        private List<WordInfo.SentenceInfo> mSentenceList;

        public ExampleSentenceAdapter(List<WordInfo.SentenceInfo> list) {
            this.mSentenceList = list;
        }

        @Override
        public int getItemCount() {
            return mSentenceList.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<WordInfo.SentenceInfo> list) {
            mSentenceList = list;
            notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(ExampleSentenceViewHolder holder, int position) {
            WordInfo.SentenceInfo data = mSentenceList.get(position);
            holder.mTvContent.setText(data.sentence);
            // The first three characters of the Chinese translation are cut off before display. A
            // null translation, or one of three characters or fewer, leaves the view's text as it
            // was.
            if (data.inChinese != null && data.inChinese.length() > 3) {
                holder.mTvContentChinese.setText(data.inChinese.substring(3));
            }
        }

        @Override
        public ExampleSentenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_example_sentence_item, parent, false);
            return new ExampleSentenceViewHolder(view);
        }
    }

    /**
     * 例句ViewHolder
     */
    public static class ExampleSentenceViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvContent;
        public TextView mTvContentChinese;

        /**
         * The row's two TextViews are found once here, so binding does not look them up again.
         */
        public ExampleSentenceViewHolder(View itemView) {
            super(itemView);
            mTvContent = itemView.findViewById(R.id.layout_example_sentence_item_tv_sentence);
            mTvContentChinese = itemView.findViewById(R.id.layout_example_sentence_item_tv_sentence_chinese);
        }
    }

    /**
     * 跳转到单词学习报告界面
     */
    private void gotoWordLearnReportPage(int totalNum, float accuracy) {
        // accuracy goes into the bundle as a float, even when the caller passes an int percentage.
        // Date and type come from the current goal, so mSelectedGoalInfo must be set.
        Intent intent = new Intent(LearnWordsActivity.this, WordLearnReportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("goal_words_num", totalNum);
        bundle.putFloat("goal_accuracy", accuracy);
        bundle.putString("goal_date", mSelectedGoalInfo.plannedDate);
        bundle.putInt("goal_type", mSelectedGoalInfo.type);
        bundle.putString("from_page", "learn_words");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //上传今日的目标
    private void uploadTodayGoals(String planId, List<DailyGoalInfo.GoalInfo> goalList, int totalNum, float score) {
        // Invalid input, a missing user id or an empty JSON array only logs an error. Nothing is
        // uploaded and the report dialog stays open.
        if (planId == null || TextUtils.isEmpty(planId) || goalList == null || goalList.isEmpty()) {
            Log.e(TAG, "uploadTodayGoals: planId or goalList is null ");
            return;
        }
        if (TextUtils.isEmpty(UserSession.getUserId(this))) {
            Log.e(TAG, "uploadTodayGoals: userId is null ");
            return;
        }

        // PlanInfoManager builds the request body from the plan id and the goal group.
        JSONArray goalArray = PlanInfoManager.createRecallGoalsJson(planId, goalList);
        if (goalArray == null || goalArray.length() == 0) {
            Log.e(TAG, "uploadTodayGoals: JSONArray is null ");
            return;
        }

        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(this.getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);

        String url_v3 = "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals";
        // PATCH to the same daily-goals path that queryPlanDailyGoals reads with GET.
        V3ApiClient.send(this, "PATCH", url_v3, goalArray, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG, "uploadTodayGoals_v3_onFailure code="+code+" msg="+msg);
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(LearnWordsActivity.this, "今日计划数据上传失败！", Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onSuccess(Object result) {
                Log.i(TAG, "uploadTodayGoals_v3_onSuccess");
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    // Only a successful upload moves on to the report screen and closes this one;
                    // after a failure the user stays on the report dialog.
                    gotoWordLearnReportPage(totalNum, score);
                    finish();
                });
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Taps that AppUtils.isFastClick reports as too quick are dropped, so one tap cannot open
        // two dialogs or start two activities.
        if (AppUtils.isFastClick()) {
            return;
        }
        int id = view.getId();

        if (id == R.id.activity_learn_words_iv_back) {
            finish();
        } else if (id == R.id.activity_learn_words_ll_settings) {
            showPhoneticSymbolsDialog();
        } else if (id == R.id.activity_learn_words_tv_start_challenge) {
            // Start Challenge does nothing until a goal is known.
            if (mSelectedGoalInfo == null) {
                return;
            }
            // Looks for a following goal with the final flag false. onMessageEvent makes the same
            // call with true.
            DailyGoalInfo.GoalInfo nextGoalTemp = WordConstants.getNextGoal(mSelectedGoalInfo.id, mSelectedGoalInfo.type, WordConstants.getNowTime(), false);
            // The matching screen opens if any of these holds: this is a repeat group, the goal
            // has no latest record, its learnPhase is not 0, a next goal exists, or the study
            // status for this type is false. Only when none holds is the report shown.
            if (isAgain || mSelectedGoalInfo.latestRecord == null || mSelectedGoalInfo.latestRecord.learnPhase != 0 || nextGoalTemp != null || !WordConstants.getStudyStatus(mSelectedGoalInfo.type)) {
                //跳转
                Intent intent = new Intent(LearnWordsActivity.this, WordMatch1Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("goal_id", mSelectedGoalInfo.id);
                bundle.putString("goal_date", mSelectedGoalDate);
                bundle.putInt("goal_type", mSelectedGoalInfo.type);
                bundle.putInt("goal_remainingLearningTimes", mSelectedGoalInfo.remainingLearningTimes);
                bundle.putBoolean("need_next", needNext);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                int late_type = mSelectedGoalInfo.type;
                int total = WordConstants.getTodayGoalInfoWordNum(mSelectedGoalInfo.plannedDate, mSelectedGoalInfo.type);
                int ok = WordConstants.getTodayGoalInfoOKWordNum(mSelectedGoalInfo.plannedDate, mSelectedGoalInfo.type);
                // The stored time is in milliseconds and becomes whole seconds: 125400 becomes
                // 125.
                long seconds = WordConstants.getTodayGoalInfoSeconds(mSelectedGoalInfo.plannedDate, mSelectedGoalInfo.type) / 1000L;
                showReportDialog(late_type, total, ok, seconds);
            }
        } else if (id == R.id.activity_learn_words_ll_english_visible) {
            // Applies to every bound card. The lists are null before the first bind, and then only
            // the header icon changes.
            mShowEnglish = !mShowEnglish;
            mIvEnglishVisible.setSelected(mShowEnglish);
            if (mTvWordEnglishList != null) {
                for (int i = 0; i < mTvWordEnglishList.size(); i++) {
                    mTvWordEnglishList.get(i).setVisibility(mShowEnglish ? View.VISIBLE : View.INVISIBLE);
                }
            }
        } else if (id == R.id.activity_learn_words_ll_chinese_visible) {
            // The header switch overrides every per-card Chinese toggle, including any single card
            // shown in focus mode.
            mShowChinese = !mShowChinese;
            mIvChineseVisible.setSelected(mShowChinese);
            if (mIvChineseVisibleList != null && mTvWordChineseList != null) {
                for (int i = 0; i < mIvChineseVisibleList.size(); i++) {
                    mIvChineseVisibleList.get(i).setSelected(mShowChinese);
                    mTvWordChineseList.get(i).setVisibility(mShowChinese ? View.VISIBLE : View.INVISIBLE);
                }
            }
        } else if (id == R.id.activity_learn_words_tv_practice) {
            // 发起集中练习
            ActivityNavigator.dispatchToHandler(this, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every dialog is dismissed and dropped so that none outlives the pause; they are built
        // again when next needed. The player is only paused here, because onResume builds a new
        // one.
        if (mFloatMenu != null) {
            mFloatMenu.release();
        }
        if (mWordStudyDialog != null) {
            if (mWordStudyDialog.isShowing()) {
                mWordStudyDialog.dismiss();
            }
            mWordStudyDialog = null;
        }
        if (mPhoneticSymbolsDialog != null) {
            if (mPhoneticSymbolsDialog.isShowing()) {
                mPhoneticSymbolsDialog.dismiss();
            }
            mPhoneticSymbolsDialog = null;
        }
        if (mReportDialog != null) {
            if (mReportDialog.isShowing()) {
                mReportDialog.dismiss();
            }
            mReportDialog = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the floating feedback view again, after onPause released it.
        mFloatMenu.showView();
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        // The old player is released before a new one replaces it, because onResume runs on every
        // return to this screen.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new ExoPlayer.Builder(this).build();
        // Mode 0 is Player.REPEAT_MODE_OFF, so each pronunciation plays once.
        mMediaPlayer.setRepeatMode(0);
        mMediaPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Player.Listener.super.onIsLoadingChanged(isLoading);
                Log.i(TAG, "onIsLoadingChanged: isLoading =" + isLoading);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                Log.i(TAG, "onIsPlayingChanged: isPlaying = " + isPlaying);
                // While audio plays, the selected button shows the media_playing GIF, 50 dp
                // square. If the GIF fails to load, the idle icon for the current play type is put
                // back.
                if (isPlaying) {
                    Glide.with(LearnWordsActivity.this)
                            .asGif()
                            .override(AppUtils.dpToPx(LearnWordsActivity.this, 50f), AppUtils.dpToPx(LearnWordsActivity.this, 50f))
                            .load(R.drawable.media_playing)
                            .listener(new RequestListener<GifDrawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                    mSelectedMediaPlayView.setImageResource(mMediaPlayViewType == 0 ? R.drawable.ic_media_play : R.mipmap.ic_media);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (resource != null) {
                                        // A loop count of -1 is GifDrawable.LOOP_FOREVER, so the
                                        // GIF keeps animating until playback stops and the icon is
                                        // replaced.
                                        resource.setLoopCount(-1);
                                    }
                                    return false;
                                }
                            })
                            .centerInside()
                            .into(mSelectedMediaPlayView);
                } else if (mSelectedMediaPlayView != null) {
                    //停止播放
                    mSelectedMediaPlayView.setImageResource(mMediaPlayViewType == 0 ? R.drawable.ic_media_play : R.mipmap.ic_media);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                Log.e(TAG, "onPlayerError: " + error.getMessage());
                // Playback errors are logged and shown to the user as a toast.
                AppUtils.showToast(LearnWordsActivity.this, error.getMessage());
            }
        });
    }

    //回调的消息 WordMatchEvent
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WordMatchEvent event) {
        Log.i(TAG, "接收单词匹配结果的消息：" + event.toString());
        // A valid event always closes this screen. The report opens first only when the event
        // carries no goal id and type -1, using event.score as the word count and event.ratio as
        // the accuracy.
        if (event.valid) {
            if (event.goalId == null && event.type == -1) {
                //生成报告
                gotoWordLearnReportPage(event.score, event.ratio);
            }
            finish();
        } else {
            // A non-valid event means the user came back for more. It ends the repeat state and
            // updates the Start Challenge label from event.enabled.
            if (isAgain) {
                isAgain = false;
            }
            needNext = event.enabled;
            if (needNext) {
                mTvStartChallenge.setText(R.string.learn_next_group);
            } else {
                mTvStartChallenge.setText(R.string.start_challenge);
            }
            //获取对应的GoalId的单词
            if (event.isNext) {
                // With isNext set, the next goal is looked up and its words are loaded into the
                // cards. When there is none, the screen closes whatever the study status is.
                DailyGoalInfo.GoalInfo nextGoal = WordConstants.getNextGoal(event.goalId, event.type, WordConstants.getNowTime(), true);
                if (nextGoal == null) {
                    //当前没有需要学习的单词了
                    if (WordConstants.getStudyStatus(event.type)) {
                        finish();
                    } else {
                        Log.i(TAG, "onMessageEvent: Error!");
                        finish();
                    }
                } else {
                    // The title is refreshed because the goal changed, and the words come from the
                    // cache or the network as usual.
                    mSelectedGoalInfo = nextGoal;
                    mTvTitle.setText(WordConstants.getLearningWordsTitle());
                    getCurGoalWords(WordConstants.getWordPlan().id, nextGoal);
                }
            } else {
                // Without isNext, the same goal is reloaded from the cache only. An empty cache
                // just logs, and the cards stay as they were.
                mSelectedGoalInfo = WordConstants.getGoalInfoByGoalId(event.goalId);
                List<WordInfo> wordListByGoalId = WordConstants.getWordListByGoalId(event.goalId);
                if (wordListByGoalId != null && !wordListByGoalId.isEmpty()) {
                    initWordCardData(wordListByGoalId);
                } else {
                    Log.e(TAG, "onMessageEvent: get words by " + event.goalId + " is empty!");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering events to a destroyed activity. The player
        // is stopped and released, and the field is set to null so mediaPlayerStart does nothing.
        // WordConstants.clearSome then drops part of the shared word state.
        EventBus.getDefault().unregister(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        WordConstants.clearSome();
    }

}
