/*
 * Runs a timed multiple-choice vocabulary test. onCreate finds the views and wires every click to
 * onClick, then initData builds a request from the intent extras. The request creates an
 * evaluation, then fetches its chapters, which are handed to WordSelectUtil to pick the first
 * chapter. Each word is shown with its correct Chinese meaning shuffled among the option meanings,
 * and each answer appends a WordRecordInfo to mCurWordRecordList. After a chapter's last word,
 * WordSelectUtil picks the next chapter from those records; when it returns none, the timer stops
 * and the results are uploaded. A successful upload opens WordTestReportActivity, and a failed one
 * offers a retry dialog. Network callbacks switch to the UI thread through runOnUiThread, and one
 * main-looper Handler runs the 1 s delays between steps.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvirix.common.bean.EnglishWord;
import com.ralvirix.common.bean.VocabularyEvaluationChapter;
import com.ralvirix.common.bean.VocabularyEvaluationWord;
import com.ralvirix.common.bean.WordRecordInfo;
import com.ralvirix.common.bean.WordTestEvaluation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.util.AppUtils;
import app.net.V3ApiClient;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import app.feedback.view.FeedbackDialog;
import app.cache.FullScreenDialog;
import app.prefs.UserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test progress lives only in fields: onCreate passes savedInstanceState to super and nothing
 * else, so a recreated activity runs initData again and asks the server for a new evaluation.
 */
public class WordTestActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "WordTestActivity";

    /**
     * 返回按钮
     */
    private ImageView mIvBack;
    /**
     * 下一题按钮
     */
    private TextView mTvNext;
    /**
     * 计时器
     */
    private Chronometer mChronometer;
    /**
     * 单词英文
     */
    private TextView mTvWordEnglish;
    /**
     * 单词发音
     */
    private TextView mTvWordPronunciation;
    /**
     * 单词音频
     */
    private FrameLayout mFlWordMedia;
    /**
     * Shows a static horn icon while idle and an animated gif while audio plays; the player
     * listener in initMediaPlayer swaps between the two.
     */
    private ImageView mIvWordMediaPlay;
    /**
     * 单词中文和是否正确标识区
     */
    private LinearLayout mLlChineseWrapper1;
    /**
     * Slots 2 to 4 follow the same pattern as slot 1; initData puts them in order into the lists,
     * so list index 0 is slot 1.
     */
    private LinearLayout mLlChineseWrapper2;
    private LinearLayout mLlChineseWrapper3;
    private LinearLayout mLlChineseWrapper4;
    private TextView mTvWordChinese1;
    private TextView mTvWordChinese2;
    private TextView mTvWordChinese3;
    private TextView mTvWordChinese4;
    private ImageView mIvMatchResult1;
    private ImageView mIvMatchResult2;
    private ImageView mIvMatchResult3;
    private ImageView mIvMatchResult4;
    /**
     * 四个中文翻译
     */
    private List<TextView> mTvChineseList;
    /**
     * 四个匹配结果标识
     */
    private List<ImageView> mIvMatchResultList;
    /**
     * 四个中文翻译所在布局的容器
     */
    private List<LinearLayout> mLlChineseWrapperList;
    /**
     * 不认识按钮
     */
    private TextView mTvInCognizance;
    /**
     * 进度条
     */
    private FrameLayout mFlProgress;
    /**
     * Each network step loads the looping wait gif into this view before showing mFlProgress, and
     * each callback hides mFlProgress again.
     */
    private ImageView mIvProgress;
    /**
     * 本轮测试单词的当前位置
     */
    private int mWordIndex = 0;
    /**
     * 本轮测试单词的记录集合
     */
    private List<WordRecordInfo> mCurWordRecordList;
    /**
     * 反馈悬浮框
     */
    private FeedbackDialog mFloatMenu;
    /**
     * Created on the main looper in initData; it runs the delayed advance, upload and
     * failure-dialog steps, and onDestroy and the leave button clear its queue.
     */
    private Handler mHandler;
    /**
     * word test evaluation
     */
    private WordTestEvaluation mWordTestEvaluation;
    /**
     * Null until the chapters load, and set to null again when WordSelectUtil returns no further
     * chapter; onClick uses this to choose between the leave dialog and an immediate finish.
     */
    private VocabularyEvaluationChapter mVocabularyEvaluationChapter;
    /**
     * The words of the current chapter, indexed by mWordIndex; it is replaced each time
     * updateNextWord moves to a new chapter.
     */
    private List<VocabularyEvaluationWord> mVocabularyEvaluationWordList;
    /**
     * 提示弹窗
     */
    private FullScreenDialog mAlertDialog;
    /**
     * Wall-clock start of the test, set when the first word appears and sent as startDate by
     * uploadEvaluationRecord.
     */
    private String mStartTime;
    /**
     * -1 means not measured yet; endTest stores the duration so that every later upload attempt
     * sends the same value.
     */
    private long mElapsedTime = -1;
    /**
     * Kept so that onPause and a new failure can dismiss the retry dialog before another one is
     * built.
     */
    private FullScreenDialog mResultUploadFailedDialog;
    /**
     * MediaPlayer
     */
    private ExoPlayer mMediaPlayer;
    /**
     * The last URL handed to the player; when it is set, mediaPlayerStart pauses and clears the
     * old item before loading the new one.
     */
    private String mPlayingMediaUrl;
    /**
     * Accent key read from TextbookUtils on every onResume; if it is empty when a word is played,
     * onClick stores femaleAmericanAccent here.
     */
    private String mPhoneticSymbolsType;
    /**
     * 是否正在上传测试结果
     */
    private boolean mIsUploadingResult = false;

    /**
     * initView must run before initListener and initData, because both use the views it finds; for
     * example, createWordTest shows mFlProgress at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_test);

        // Applied after setContentView so the window already holds the layout when it is switched
        // to full screen.
        AppUtils.setFullScreen(getWindow());

        //init ui
        initView();
        //init listener
        initListener();
        //init data
        initData();
    }

    /**
     * Dialogs are dismissed and their references dropped, so showAlertDialog and the
     * upload-failure path build fresh ones next time instead of reusing a stale instance.
     */
    @Override
    public void onPause() {
        super.onPause();

        //dismiss float menu
        if (mFloatMenu != null) {
            mFloatMenu.release();
        }

        //dismiss alert dialog
        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }

        //stop the player
        if (mMediaPlayer != null) {
            // The player is only paused here; it stays allocated, so the initMediaPlayer call in
            // onResume finds it and returns early.
            mMediaPlayer.pause();
        }

        //dismiss dialog, failed to upload record
        if (mResultUploadFailedDialog != null) {
            if (mResultUploadFailedDialog.isShowing()) {
                mResultUploadFailedDialog.dismiss();
            }
            mResultUploadFailedDialog = null;
        }
    }

    /**
     * mFloatMenu is created in initData during onCreate, so it exists here; showView pairs with
     * the release call in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        //show float menu
        mFloatMenu.showView();

        //init the media player
        initMediaPlayer();

        // Read again on every resume, so a change of accent made on another screen takes effect
        // the next time a word is played.
        mPhoneticSymbolsType = TextbookUtils.getWordPhoneticSymbols(this);
    }

    /**
     * Clearing the Handler queue stops a pending word advance, upload or retry dialog from running
     * after the activity is gone; the player is then stopped, released and set to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        //release the player
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * init views
     */
    private void initView() {
        // All view lookups happen here once; the later code indexes the four meaning rows through
        // the lists built in initData, not through these fields.
        mIvBack = findViewById(R.id.activity_word_test_iv_back);
        mTvNext = findViewById(R.id.activity_word_test_tv_next);
        mChronometer = findViewById(R.id.activity_word_test_chronometer);

        mTvWordEnglish = findViewById(R.id.activity_word_test_tv_word_english);
        mTvWordPronunciation = findViewById(R.id.activity_word_test_tv_word_pronunciation);
        mFlWordMedia = findViewById(R.id.activity_word_test_fl_word_media);
        mIvWordMediaPlay = findViewById(R.id.activity_word_test_iv_word_media_play);
        mLlChineseWrapper1 = findViewById(R.id.activity_word_test_ll_chinese_wrapper_1);
        mLlChineseWrapper2 = findViewById(R.id.activity_word_test_ll_chinese_wrapper_2);
        mLlChineseWrapper3 = findViewById(R.id.activity_word_test_ll_chinese_wrapper_3);
        mLlChineseWrapper4 = findViewById(R.id.activity_word_test_ll_chinese_wrapper_4);
        mTvWordChinese1 = findViewById(R.id.activity_word_test_tv_word_chinese_1);
        mTvWordChinese2 = findViewById(R.id.activity_word_test_tv_word_chinese_2);
        mTvWordChinese3 = findViewById(R.id.activity_word_test_tv_word_chinese_3);
        mTvWordChinese4 = findViewById(R.id.activity_word_test_tv_word_chinese_4);
        mIvMatchResult1 = findViewById(R.id.activity_word_test_iv_match_result_1);
        mIvMatchResult2 = findViewById(R.id.activity_word_test_iv_match_result_2);
        mIvMatchResult3 = findViewById(R.id.activity_word_test_iv_match_result_3);
        mIvMatchResult4 = findViewById(R.id.activity_word_test_iv_match_result_4);
        mTvInCognizance = findViewById(R.id.activity_word_test_tv_incognizance);

        mFlProgress = findViewById(R.id.activity_word_test_fl_progress);
        mIvProgress = findViewById(R.id.activity_word_test_iv_progress);

        // Next starts hidden, because answerAndAdvance moves on automatically one second after an
        // answer.
        mTvNext.setVisibility(View.GONE);
    }

    /**
     * onclick listener
     */
    private void initListener() {
        // Every view routes to this activity's onClick, which tells them apart by view id.
        mIvBack.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mFlWordMedia.setOnClickListener(this);
        mLlChineseWrapper1.setOnClickListener(this);
        mLlChineseWrapper2.setOnClickListener(this);
        mLlChineseWrapper3.setOnClickListener(this);
        mLlChineseWrapper4.setOnClickListener(this);
        mTvInCognizance.setOnClickListener(this);
    }

    /**
     * init data
     */
    private void initData() {
        //init float menu
        mFloatMenu = new FeedbackDialog(this);

        // Bound to the main looper, so the runnables it posts later can touch views directly.
        mHandler = new Handler(getMainLooper());

        //请求数据
        Intent intent = getIntent();
        // Without an intent or extras, no request is sent and no word appears, but the view lists
        // below are still built.
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                String global_version = bundle.getString("global_version");
                //教材出版社名字
                String pressName = bundle.getString("pressName");
                //年级
                String gradeUri = bundle.getString("gradeUri");
                String unitUri = bundle.getString("unitUri");
                String global_version_low = bundle.getString("global_version_low");
                float last_score = bundle.getFloat("last_score", 0);
                float full_score = bundle.getFloat("full_score", 0);

                // The array holds the lower version first and then the version, skipping either
                // when it is missing or empty; for example, only global_version set gives a
                // one-element array.
                JSONArray previousTypeNamesArr = new JSONArray();
                if (null != global_version_low && !TextUtils.isEmpty(global_version_low)) {
                    previousTypeNamesArr.put(global_version_low);
                }
                if (null != global_version && !TextUtils.isEmpty(global_version)) {
                    previousTypeNamesArr.put(global_version);
                }

                // The chapters array holds at most the single unitUri.
                JSONArray chaptersArr = new JSONArray();
                if (null != unitUri && !TextUtils.isEmpty(unitUri)) {
                    chaptersArr.put(unitUri);
                }

                // The same user id is written as both creator and owner, and it is passed on so
                // the next step can use it after the evaluation is created.
                try {
                    String userId = UserSession.getUserId(this);

                    JSONObject requestObject = new JSONObject();
                    requestObject.put("name", "");
                    requestObject.put("creator", userId);
                    requestObject.put("owner", userId);
                    requestObject.put("pressName", pressName);
                    requestObject.put("grade", gradeUri);
                    requestObject.put("previousTypeNames", previousTypeNamesArr);
                    requestObject.put("chapters", chaptersArr);
                    // Missing scores read as 0 and are left out; for example, last_score 80 and
                    // full_score 100 send both fields, while absent extras send neither.
                    if (last_score > 0) {
                        requestObject.put("lastEnglishTestScore", last_score);
                    }
                    if (full_score > 0) {
                        requestObject.put("lastEnglishTestTotal", full_score);
                    }

                    createWordTest(requestObject, userId);
                } catch (JSONException e) {
                    // A JSONException here is rethrown unchecked, so it surfaces as a crash during
                    // onCreate.
                    throw new RuntimeException(e);
                }
            }
        }

        //add chinese tvs
        mTvChineseList = new ArrayList<>();
        // The insertion order of the three lists must match, so one index addresses the meaning
        // text, the match icon and the clickable row of the same slot.
        mTvChineseList.add(mTvWordChinese1);
        mTvChineseList.add(mTvWordChinese2);
        mTvChineseList.add(mTvWordChinese3);
        mTvChineseList.add(mTvWordChinese4);

        //add match result ivs
        mIvMatchResultList = new ArrayList<>();
        mIvMatchResultList.add(mIvMatchResult1);
        mIvMatchResultList.add(mIvMatchResult2);
        mIvMatchResultList.add(mIvMatchResult3);
        mIvMatchResultList.add(mIvMatchResult4);

        //add chinese wrapper layout
        mLlChineseWrapperList = new ArrayList<>();
        mLlChineseWrapperList.add(mLlChineseWrapper1);
        mLlChineseWrapperList.add(mLlChineseWrapper2);
        mLlChineseWrapperList.add(mLlChineseWrapper3);
        mLlChineseWrapperList.add(mLlChineseWrapper4);
    }

    /**
     * create word test evaluation
     */
    private void createWordTest(JSONObject object, String userId) {
        // Sends the create request. Only a JSONObject response is parsed, with Gson, into
        // WordTestEvaluation; any other response leaves the field null and shows a data error. On
        // success, the evaluation id drives the chapter fetch.
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext()).asGif().override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        V3ApiClient.post(this, "/uni/v3/edu/vocab-evaluations", object, new V3ApiClient.ApiCallback(){
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "createWordTest_v3_onFailure code=" + code + " msg=" + msg);
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);

                    Toast.makeText(WordTestActivity.this, "code: " + code + " , msg: " + msg, Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onSuccess(Object obj) {
                Log.i(TAG, "createWordTest_v3_onSuccess");
                // Assigned inside the callback before the UI-thread hop; the evaluation stays here
                // for uploadEvaluationRecord, which needs its id and owner.
                mWordTestEvaluation = obj instanceof JSONObject
                        ? new Gson().fromJson(obj.toString(), WordTestEvaluation.class)
                        : null;

                if (null == mWordTestEvaluation) {
                    runOnUiThread(() -> {
                        mFlProgress.setVisibility(View.GONE);

                        Toast.makeText(WordTestActivity.this, "数据异常！", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    runOnUiThread(() -> {
                        mFlProgress.setVisibility(View.GONE);

                        // The chapter fetch starts only after the progress view is hidden, and it
                        // shows the progress view again itself.
                        getTestWordData(userId, mWordTestEvaluation.id);
                    });
                }
            }
        });
    }

    /**
     * get test word data
     */
    private void getTestWordData(String userId, String testId) {
        // Fetches the evaluation's chapters, gives them to WordSelectUtil, shows the first word of
        // the chapter it selects, and starts the chronometer and mStartTime at that moment.
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext()).asGif().override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        V3ApiClient.get(this, "/uni/v3/edu/vocab-evaluations/" + testId + "/chapters", new V3ApiClient.ApiCallback(){
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "getTestWordData_v3_onFailure code=" + code + " msg=" + msg);
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);

                    Toast.makeText(WordTestActivity.this, "code: " + code + " , msg: " + msg, Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onSuccess(Object obj) {
                Log.i(TAG, "getTestWordData_v3_onSuccess");
                // If the response is not a JSONArray, data keeps the collection's initial value,
                // and the check below treats null and empty alike.
                VocabularyEvaluationChapter.VocabularyEvaluationChapterCollection collection = new VocabularyEvaluationChapter.VocabularyEvaluationChapterCollection();
                if (obj instanceof JSONArray) {
                    collection.data = new Gson().fromJson(obj.toString(), new TypeToken<List<VocabularyEvaluationChapter>>(){}.getType());
                }

                if (null == collection.data || collection.data.isEmpty()) {
                    runOnUiThread(() -> {
                        mFlProgress.setVisibility(View.GONE);

                        Toast.makeText(WordTestActivity.this, "数据为空！", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);

                    // init must run before the other WordSelectUtil calls in this file, which take
                    // no chapter list of their own.
                    WordSelectUtil.init(collection.data);
                    mVocabularyEvaluationChapter = WordSelectUtil.getCurChapterWordsList();
                    // This early return leaves the chapter null with no toast, so the back button
                    // then finishes the activity without a dialog.
                    if (null == mVocabularyEvaluationChapter) {
                        Log.e(TAG, "initUI: data is empty!");
                        return;
                    }
                    mVocabularyEvaluationWordList = mVocabularyEvaluationChapter.getWords();

                    if (null == mVocabularyEvaluationWordList || mVocabularyEvaluationWordList.isEmpty()) {
                        Log.e(TAG, "getTestWordData_v3: word list is empty");
                        Toast.makeText(WordTestActivity.this, "数据为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Records are collected per chapter: updateNextWord passes this list to
                    // WordSelectUtil and then starts a new one for the next chapter.
                    mCurWordRecordList = new ArrayList<>();
                    initUI(mVocabularyEvaluationWordList.get(mWordIndex));

                    //计时开始
                    mChronometer.setBase(SystemClock.elapsedRealtime());// 重置开始时间
                    // The base is reset before start, so the display counts from 00:00 at the
                    // moment the first word appears.
                    mChronometer.setFormat("%s");
                    mChronometer.start();

                    mStartTime = AppUtils.formatDateTime(System.currentTimeMillis());
                });

            }
        });
    }


    /**
     * The fast-click guard drops taps that come too close together for any view, which also keeps
     * a double tap from answering twice.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        if (AppUtils.isFastClick()) {
            return;
        }

        int viewId = v.getId();
        // Once a chapter is loaded, back asks for confirmation; otherwise, including after the
        // last chapter when the field is null again, it finishes at once unless an upload is in
        // progress.
        if (viewId == R.id.activity_word_test_iv_back) {
            if (null != mVocabularyEvaluationChapter) {
                showAlertDialog(false);
            } else {
                if (!mIsUploadingResult) {
                    finish();
                }
            }

        } else if (viewId == R.id.activity_word_test_tv_next) {
            // The current word counts as answered when it has a record: for example, mWordIndex 2
            // needs at least 3 records in this chapter's list.
            if (null == mCurWordRecordList || mWordIndex >= mCurWordRecordList.size()) {
                Toast.makeText(this, "请先完成当前题目", Toast.LENGTH_SHORT).show();
                return;
            }

            updateNextWord();
        } else if (viewId == R.id.activity_word_test_fl_word_media) {
            if (null == mVocabularyEvaluationWordList || mWordIndex >= mVocabularyEvaluationWordList.size()) {
                return;
            }

            EnglishWord englishWord = mVocabularyEvaluationWordList.get(mWordIndex).getWord();
            if (null == englishWord) {
                return;
            }

            // Accent choice: maleBritishAccent falls back to femaleBritishAccent, an unknown key
            // leaves the URL null, and any empty result falls back to femaleAmericanAccent; if
            // that is also empty, nothing plays.
            String mediaUrl = null;
            if (null != mPhoneticSymbolsType && !TextUtils.isEmpty(mPhoneticSymbolsType)) {
                switch (mPhoneticSymbolsType) {
                    case "femaleAmericanAccent":
                        mediaUrl = englishWord.femaleAmericanAccent;
                        break;
                    case "maleBritishAccent":
                        mediaUrl = englishWord.maleBritishAccent;
                        if (TextUtils.isEmpty(mediaUrl)) {
                            mediaUrl = englishWord.femaleBritishAccent;
                        }
                        break;
                    case "maleAmericanAccent":
                        mediaUrl = englishWord.maleAmericanAccent;
                        break;
                    case "femaleBritishAccent":
                        mediaUrl = englishWord.femaleBritishAccent;
                        break;
                }
            } else {
                mPhoneticSymbolsType = "femaleAmericanAccent";
                mediaUrl = englishWord.femaleAmericanAccent;
            }

            // For example, the key maleAmericanAccent with an empty male URL plays the female
            // American recording instead.
            if (TextUtils.isEmpty(mediaUrl)) {
                mediaUrl = englishWord.femaleAmericanAccent;
            }

            if (TextUtils.isEmpty(mediaUrl)) {
                return;
            }

            //play word media
            mediaPlayerStart(mediaUrl);
        } else if (viewId == R.id.activity_word_test_ll_chinese_wrapper_1) {
            // Positions 0 to 3 are meaning rows and 4 is the "don't know" button; doChineseClick
            // treats any position at or beyond the shown meaning count as "don't know".
            answerAndAdvance(0);
        } else if (viewId == R.id.activity_word_test_ll_chinese_wrapper_2) {
            answerAndAdvance(1);
        } else if (viewId == R.id.activity_word_test_ll_chinese_wrapper_3) {
            answerAndAdvance(2);
        } else if (viewId == R.id.activity_word_test_ll_chinese_wrapper_4) {
            answerAndAdvance(3);
        } else if (viewId == R.id.activity_word_test_tv_incognizance) {
            answerAndAdvance(4);
        }
    }

    /**
     * record the answer and move on only when a record was added
     */
    private void answerAndAdvance(int pos) {
        // doChineseClick can return without recording when the data is not ready, so the record
        // count before and after decides whether to advance; the 1 s delay leaves the tick and
        // cross visible before the next word replaces them.
        int recordCount = null == mCurWordRecordList ? 0 : mCurWordRecordList.size();
        doChineseClick(pos);
        if (null != mCurWordRecordList && mCurWordRecordList.size() > recordCount) {
            mHandler.postDelayed(this::updateNextWord, 1000);
        }
    }

    /**
     * update the next testing word
     */
    public void updateNextWord() {
        if (null != mVocabularyEvaluationWordList && !mVocabularyEvaluationWordList.isEmpty()) {
            if (mWordIndex < mVocabularyEvaluationWordList.size() - 1) {
                mWordIndex++;

                //初始化UI
                initUI(mVocabularyEvaluationWordList.get(mWordIndex));
            } else {
                if (null != mVocabularyEvaluationChapter) {
                    // At the end of a chapter, WordSelectUtil picks the next chapter from this
                    // chapter's records. A null result ends the test.
                    mVocabularyEvaluationChapter = WordSelectUtil.getNextChapterWordsList(mVocabularyEvaluationChapter, mCurWordRecordList);

                    if (null == mVocabularyEvaluationChapter) {
                        endTest();
                    } else {
                        // The index is reset before the word list is read, so the first word of
                        // the new chapter is shown.
                        mWordIndex = 0;

                        mVocabularyEvaluationWordList = mVocabularyEvaluationChapter.getWords();

                        // When the next chapter has no words, the test ends as after the last
                        // chapter and the results are uploaded.
                        if (null == mVocabularyEvaluationWordList || mVocabularyEvaluationWordList.isEmpty()) {
                            Log.e(TAG, "updateNextWord: next chapter words is empty");
                            mVocabularyEvaluationChapter = null;
                            endTest();
                        } else {
                            mCurWordRecordList = new ArrayList<>();
                            //初始化UI
                            initUI(mVocabularyEvaluationWordList.get(mWordIndex));
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the test: the timer stops and the upload runs 1 s later, after the last answer has been
     * shown.
     */
    private void endTest() {
        // The chronometer base was set when the first word appeared, so base subtracted from the
        // current elapsed realtime is the test duration in milliseconds.
        mChronometer.stop();
        mElapsedTime = SystemClock.elapsedRealtime() - mChronometer.getBase();
        // Disables Next so that no further advance can be asked for while the upload is pending.
        mTvNext.setEnabled(false);

        WordSelectUtil.getLastMessage();
        // Runs on the main-looper Handler, so it is dropped if onDestroy or the leave button
        // clears the queue first.
        mHandler.postDelayed(this::uploadEvaluationRecord, 1000);
    }

    /**
     * 加载单词、发音，以及中文释义
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void initUI(VocabularyEvaluationWord wordInfo) {
        // Returning here leaves the previous word's text and disabled rows on screen.
        if (null == wordInfo || null == wordInfo.getWord()) {
            Log.e(TAG, "initUI: word is null");
            return;
        }
        //set english
        mTvWordEnglish.setText(wordInfo.getWord().word);

        //set pronunciation
        String pronunciation = wordInfo.getWord().phoneticSymbolsBritish;
        // Wraps the British phonetic spelling in slashes without doubling them: "kæt" becomes
        // "/kæt/", and "/kæt/" stays the same.
        if (null != pronunciation && !TextUtils.isEmpty(pronunciation)) {
            if (!pronunciation.startsWith("/")) {
                pronunciation = "/" + pronunciation;
            }
            if (!pronunciation.endsWith("/")) {
                pronunciation = pronunciation + "/";
            }
            mTvWordPronunciation.setText(pronunciation);
        } else {
            mTvWordPronunciation.setText("");
        }

        //获取中文释义，正确的和各选项的
        List<String> tempList = new ArrayList<>();
        // The correct meaning is listed first and the option meanings after it, then the whole
        // list is shuffled, so the correct row's slot changes from word to word.
        tempList.add(wordInfo.getWord().inChinese);

        List<EnglishWord> tempOptions = wordInfo.getOptionWords();
        if (null == tempOptions) {
            tempOptions = new ArrayList<>();
        }
        for (EnglishWord optionWord : tempOptions) {
            tempList.add(optionWord.inChinese);
        }

        //打乱排序tempList，给中文释义
        Collections.shuffle(tempList);
        // Only as many rows as there are meanings are shown, at most four: with 2 options there
        // are 3 meanings, and slot 4 is hidden. Each shown row is re-enabled and recoloured and
        // its icon hidden, undoing the marks of the previous answer.
        for (int i = 0; i < mTvChineseList.size(); i++) {
            if (i < tempList.size()) {
                mLlChineseWrapperList.get(i).setVisibility(View.VISIBLE);
                mLlChineseWrapperList.get(i).setEnabled(true);
                mLlChineseWrapperList.get(i).setBackground(getDrawable(R.drawable.shape_round_corner_blue_eff));
                mTvChineseList.get(i).setText(tempList.get(i));
                mIvMatchResultList.get(i).setVisibility(View.INVISIBLE);
            } else {
                mLlChineseWrapperList.get(i).setVisibility(View.INVISIBLE);
            }
        }
        //不认识
        mTvInCognizance.setEnabled(true);
        mTvInCognizance.setBackground(getDrawable(R.drawable.shape_round_corner_blue_eff));
    }

    /**
     * 点击事件处理
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void doChineseClick(int pos) {
        if (null == mVocabularyEvaluationWordList || mWordIndex >= mVocabularyEvaluationWordList.size()) {
            Log.e(TAG, "doChineseClick: list not ready or index is error");
            return;
        }

        VocabularyEvaluationWord wordInfo = mVocabularyEvaluationWordList.get(mWordIndex);
        if (null == wordInfo || null == wordInfo.getWord() || null == wordInfo.getWord().inChinese || TextUtils.isEmpty(wordInfo.getWord().inChinese)) {
            Log.e(TAG, "doChineseClick: word data is empty");
            return;
        }

        //获取选项单词
        List<EnglishWord> tempOptions = wordInfo.getOptionWords();
        if (null == tempOptions) {
            // initUI shows only the meaning row then; it is answered like any other
            tempOptions = new ArrayList<>();
        }

        //位置不小于选项数时为点击了不认识
        int checkedIndex = tempOptions.size() + 1;
        if (pos < checkedIndex) {
            //不认识禁用
            mTvInCognizance.setEnabled(false);
            // Disabled rows no longer deliver clicks, which keeps a second answer for the same
            // word from being recorded; the correct row is always marked, and a different chosen
            // row is coloured red.
            for (int i = 0; i < tempOptions.size() + 1; i++) {
                //禁用
                mLlChineseWrapperList.get(i).setEnabled(false);

                if (TextUtils.equals(wordInfo.getWord().inChinese, mTvChineseList.get(i).getText().toString())) {
                    mIvMatchResultList.get(i).setVisibility(View.VISIBLE);
                    mIvMatchResultList.get(i).setImageDrawable(getDrawable(R.drawable.img_correct));
                    mLlChineseWrapperList.get(i).setBackground(getDrawable(R.drawable.shape_round_corner_blue_7d6));
                    if (pos != i) {
                        mIvMatchResultList.get(pos).setImageDrawable(getDrawable(R.drawable.img_incorrect));
                        mLlChineseWrapperList.get(pos).setBackground(getDrawable(R.drawable.shape_round_corner_red_f75));
                    }
                } else if (pos == i) {
                    mIvMatchResultList.get(pos).setImageDrawable(getDrawable(R.drawable.img_incorrect));
                    mLlChineseWrapperList.get(pos).setBackground(getDrawable(R.drawable.shape_round_corner_red_f75));
                }
            }

            //记录
            WordRecordInfo wordRecordInfo = new WordRecordInfo(wordInfo.getWord().word,
                    TextUtils.equals(wordInfo.getWord().inChinese, mTvChineseList.get(pos).getText().toString()) ? 1.0 : 0.0);
            mCurWordRecordList.add(wordRecordInfo);
        } else {
            // "Don't know" reveals the correct row, colours the button red and always records 0.0.
            for (int i = 0; i < tempOptions.size() + 1; i++) {
                //禁用
                mLlChineseWrapperList.get(i).setEnabled(false);

                if (TextUtils.equals(wordInfo.getWord().inChinese, mTvChineseList.get(i).getText().toString())) {
                    mIvMatchResultList.get(i).setVisibility(View.VISIBLE);
                    mIvMatchResultList.get(i).setImageDrawable(getDrawable(R.drawable.img_correct));
                    mLlChineseWrapperList.get(i).setBackground(getDrawable(R.drawable.shape_round_corner_blue_7d6));
                }
            }
            //不认识标红
            mTvInCognizance.setEnabled(false);
            mTvInCognizance.setBackground(getDrawable(R.drawable.shape_round_corner_red_f75));

            WordRecordInfo wordRecordInfo = new WordRecordInfo(wordInfo.getWord().word, 0.0);
            mCurWordRecordList.add(wordRecordInfo);
        }

    }

    /**
     * init media player
     */
    private void initMediaPlayer() {
        // onResume calls this every time, so the early return keeps one player for the activity's
        // life until onDestroy releases it.
        if (null != mMediaPlayer) {
            return;
        }
        //init
        mMediaPlayer = new ExoPlayer.Builder(this).build();

        // 0 is Player.REPEAT_MODE_OFF, so each recording plays once.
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

                // While audio plays, the animated gif replaces the horn icon; when playback stops,
                // the static icon comes back.
                if (isPlaying) {
                    //loading gif
                    Glide.with(WordTestActivity.this).asGif()
                            .override(AppUtils.dpToPx(WordTestActivity.this, 50.0F), AppUtils.dpToPx(WordTestActivity.this, 50.0F))
                            .load(R.drawable.media_playing)
                            .listener(new RequestListener<GifDrawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                    mIvWordMediaPlay.setImageResource(R.mipmap.ic_horn_white);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (resource != null) {
                                        // A loop count of -1 makes the gif repeat until the player
                                        // reports that it has stopped.
                                        resource.setLoopCount(-1);
                                    }
                                    return false;
                                }
                            })
                            .centerInside()
                            .into(mIvWordMediaPlay);

                } else {
                    mIvWordMediaPlay.setImageResource(R.mipmap.ic_horn_white);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);

                Log.e(TAG, "onPlayerError: " + error.getMessage());
            }
        });
    }

    /**
     * 开始播放音频资源
     */
    private void mediaPlayerStart(String url) {
        // An empty URL also forgets the previous URL, so the next play takes the second branch.
        if (null == url || TextUtils.isEmpty(url)) {
            mPlayingMediaUrl = null;

            Log.e(TAG, "media source url is empty! ");
            return;
        }

        //已有播放资源时，先暂停并清除旧资源再播放新资源
        if (null != mMediaPlayer && null != mPlayingMediaUrl && !TextUtils.isEmpty(mPlayingMediaUrl)) {
            // The first branch pauses and removes the old item before loading the new URL; the
            // second is used when nothing has been played yet. Both prepare and play at once and
            // record the URL. With no player, nothing happens.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }

            int count = mMediaPlayer.getMediaItemCount();
            if (count > 0) {
                mMediaPlayer.clearMediaItems();
            }

            MediaItem mediaUri = MediaItem.fromUri(url);
            mMediaPlayer.setMediaItem(mediaUri);

            //开始播放
            mMediaPlayer.prepare();
            mMediaPlayer.play();

            mPlayingMediaUrl = url;
        } else if (null != mMediaPlayer) {
            MediaItem mediaUri = MediaItem.fromUri(url);
            mMediaPlayer.setMediaItem(mediaUri);

            //开始播放
            mMediaPlayer.prepare();
            mMediaPlayer.play();

            mPlayingMediaUrl = url;
        }
    }

    /**
     * 显示提示弹窗
     */
    private void showAlertDialog(boolean hasAnswered) {
        // The dialog is rebuilt on every call, so its texts and the captured hasAnswered value
        // always match this call.
        if (null != mAlertDialog) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;
        }

        mAlertDialog = new FullScreenDialog(this, R.style.mydialog);
        //设置当屏幕被触摸时，Dialog是否也可取消
        mAlertDialog.setCancelable(false);
        mAlertDialog.setContentView(R.layout.dialog_word_test_tips);

        TextView tvTitle = mAlertDialog.findViewById(R.id.dialog_word_test_tips_tv_title);
        TextView tvCancel = mAlertDialog.findViewById(R.id.dialog_word_test_tips_tv_cancel);
        TextView tvSubmit = mAlertDialog.findViewById(R.id.dialog_word_test_tips_tv_submit);

        if (hasAnswered) {
            tvTitle.setText("已作答完题目，是否提交？");
            tvCancel.setText("取消");
            tvSubmit.setText("提交");
        } else {
            tvTitle.setText("题目尚未答完，确认是否离开？");
            tvCancel.setText("取消");
            tvSubmit.setText("确认");
        }

        View.OnClickListener onClickListener = view -> {
            if (view.getId() == R.id.dialog_word_test_tips_tv_cancel) {
                mAlertDialog.dismiss();
            } else if (view.getId() == R.id.dialog_word_test_tips_tv_submit) {
                mAlertDialog.dismiss();
                // Leaving empties the Handler queue first, so a pending advance or upload cannot
                // run after finish; WordSelectUtil.clearAll then discards the test state.
                if (hasAnswered) {
                    uploadEvaluationRecord();
                } else {
                    mHandler.removeCallbacksAndMessages(null);
                    WordSelectUtil.clearAll();
                    finish();
                }
            }
        };
        //设置监听
        tvCancel.setOnClickListener(onClickListener);
        tvSubmit.setOnClickListener(onClickListener);

        mAlertDialog.show();
    }

    /**
     * upload the evaluation record
     */
    private void uploadEvaluationRecord() {
        // Returns silently with no evaluation or no user id, leaving the spinner hidden and no
        // dialog shown.
        if (null == mWordTestEvaluation) {
            return;
        }

        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        JSONObject requestObj = new JSONObject();
        try {
            requestObj.put("evaluationId", mWordTestEvaluation.id);
            requestObj.put("owner", mWordTestEvaluation.owner);
            // All result fields except evaluationId, owner, startDate and elapsedTime come from
            // WordSelectUtil, built from the chapter records it received.
            requestObj.put("lowerChapter", WordSelectUtil.getLowerChapter());
            requestObj.put("upperChapter", WordSelectUtil.getUpperChapter());
            requestObj.put("wordRecords", WordSelectUtil.getWordRecords());
            requestObj.put("gradeVocabularies", WordSelectUtil.getWordVocabulary());
            requestObj.put("startDate", mStartTime);
            // Elapsed time is milliseconds since the chronometer base, measured when the test ends
            // and reused by every upload. Example: ending 95 s after the start sends 95000.
            if (mElapsedTime < 0) {
                mElapsedTime = SystemClock.elapsedRealtime() - mChronometer.getBase();
            }
            requestObj.put("elapsedTime", mElapsedTime);
            requestObj.put("vocabulary", WordSelectUtil.getVocabulary());
            requestObj.put("correctRate", WordSelectUtil.getCorrectRate());
        } catch (JSONException e) {
            // A JSONException is only logged, and the request is still sent with the fields put
            // before it.
            Log.e("StudyHub", "exception", e);
        }

        // Set before the request so that the back button does not finish the activity while the
        // upload runs; both callbacks clear it.
        mIsUploadingResult = true;
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext()).asGif().override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        V3ApiClient.post(this, "/uni/v3/edu/vocab-evaluations/" + mWordTestEvaluation.id + "/records", requestObj, new V3ApiClient.ApiCallback(){
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "uploadEvaluationRecord_v3_onFailure code=" + code + " msg=" + msg);
                mIsUploadingResult = false;
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);

                    Toast.makeText(WordTestActivity.this, "code: " + code + " , msg: " + msg, Toast.LENGTH_SHORT).show();
                });
                // The retry dialog follows the toast after 1 s; it is posted on the main Handler,
                // and showResultUploadFailedDialog also wraps its work in runOnUiThread.
                mHandler.postDelayed(() -> {
                    showResultUploadFailedDialog();
                }, 1000);
            }
            @Override
            public void onSuccess(Object obj) {
                Log.i(TAG, "uploadEvaluationRecord_v3_onSuccess");
                mIsUploadingResult = false;
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);

                    // A response that is not a JSONObject is treated as an empty object, so
                    // optString gives "" and the activity stays open with the spinner hidden.
                    JSONObject data = new JSONObject();
                    if (obj instanceof JSONObject) {
                        data = (JSONObject) obj;
                    }

                    String evaluationId = data.optString("evaluationId");
                    if (!TextUtils.isEmpty(evaluationId)) {
                        // The report screen receives only the evaluationId from the response, and
                        // this activity finishes so that back does not return to the test.
                        Intent intent = new Intent(WordTestActivity.this, WordTestReportActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("evaluationId", evaluationId);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        finish();
                    }
                });
            }
        });
    }

    /**
     * show the dialog for a failed result upload, offering to upload again
     */
    private void showResultUploadFailedDialog() {
        // Any earlier retry dialog is dismissed and replaced; choosing retry calls
        // uploadEvaluationRecord again, and another failure brings this dialog back.
        runOnUiThread(() -> {
            if (null != mResultUploadFailedDialog) {
                if (mResultUploadFailedDialog.isShowing()) {
                    mResultUploadFailedDialog.dismiss();
                }
                mResultUploadFailedDialog = null;
            }

            mResultUploadFailedDialog = new FullScreenDialog(this, R.style.mydialog);
            //设置当屏幕被触摸时，Dialog是否也可取消
            mResultUploadFailedDialog.setCancelable(false);
            mResultUploadFailedDialog.setContentView(R.layout.practice_fragment_dialog_answer_failed);

            View.OnClickListener listener = dialogClickListener -> {
                if (dialogClickListener.getId() == R.id.lastBtn_one) {
                    mResultUploadFailedDialog.dismiss();
                } else if (dialogClickListener.getId() == R.id.lastBtn_two) {
                    //重新上传
                    mResultUploadFailedDialog.dismiss();

                    uploadEvaluationRecord();
                }
            };

            mResultUploadFailedDialog.findViewById(R.id.lastBtn_one).setOnClickListener(listener);
            mResultUploadFailedDialog.findViewById(R.id.lastBtn_two).setOnClickListener(listener);

            // The dialog is shown only while the activity is alive, since showing it on a
            // finishing or destroyed activity's window would fail.
            if (!isFinishing() && !isDestroyed()) {
                mResultUploadFailedDialog.show();
            }
        });
    }
}
