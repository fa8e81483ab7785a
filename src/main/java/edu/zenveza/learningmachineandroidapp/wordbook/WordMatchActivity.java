/*
 * Runs a two-minute word-matching round. It fetches the day's goal words, lays the English words
 * and their Chinese meanings out in two grids of three columns, each shuffled on its own, and lets
 * the user pair one tile from each grid. Taps go from each adapter's click listener to the
 * activity, which stores the two selected indexes. Once both are set, it calls doWordMatchSuccess
 * to judge the pair, update the two status maps and the words' matchResult, and redraw tiles
 * through each adapter's updateData. Both adapters read lists and maps the activity owns, so those
 * must be replaced together with the adapters. A round closes when every English key is marked
 * right or wrong, or when the countdown reaches zero; the result is then posted to the records
 * endpoint, and a result dialog either finishes the activity or starts a new round with the same
 * words.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.ImgRelation.CircleProgressView;
import com.ralvirix.common.bean.WordInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.FullScreenDialog;
import app.net.ping.NetworkUtils;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;
import app.update.StringIds;
import app.feedback.view.FeedbackDialog;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 单词匹配 学习
public class WordMatchActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "WordMatchActivity";
    private ImageView mIvBack;              // 返回 点击事件
    private TextView mTvSteps;              // 标题
    private Chronometer mChronometer;       // 计时器
    private ImageView mIvAudio;             // 音频
    private FrameLayout mFlProgress;        // 加载进度
    private ImageView mIvProgress;
    private RecyclerView mRvWordEnglish;
    private RecyclerView mRvWordChinese;

    private FeedbackDialog mFloatMenu;      // 悬浮按钮
    private FullScreenDialog mResultDialog;  // 结果弹框
    private FullScreenDialog mReportDialog;  // 结果学习报告

    private MediaPlayer mMediaPlayer;       // 音效播放器

    private WordInfo.WordCollectionInfo mWordCollection;
    private List<WordInfo> mWordList;           // 当前目标的单词
    private List<WordInfo> mEWordList;          // 英文单词列表
    private List<WordInfo> mCWordList;          // 中文单词列表
    private Map<String, Integer> englishMatchMap;// 英文单词匹配 map  如果为 1 则表示匹配正确，如果为 -1 则表示匹配错误，如果为 0 则表示还未匹配
    private Map<String, Integer> chineseMatchMap;// 中文单词匹配 map
    private WordEnglishAdapter mEnglishAdapter; // 英文 adapter
    private WordChineseAdapter mChineseAdapter; // 中文 adapter
    /**
     * -1 means no English tile is waiting for a partner. Each grid's click handler sets its own
     * index and calls doWordMatchSuccess only when the other grid's index is already set, so a
     * pair can be picked in either order.
     */
    private int mEnglishSelectedIndex = -1;     // 被选中的英文单词的下标
    private int mChineseSelectedIndex = -1;     // 被选中的中文单词的下标

    public static final int defaultMatch = 0;   // 单词匹配默认状态 可点击
    public static final int okMatch = 1;        // 单词匹配正确 成功的图标
    public static final int errorMatch = -1;    // 单词匹配错误 不可点击

    /**
     * Read from the goal_max extra; Bundle.getInt gives 0 when the key is missing.
     */
    private int mGoalMaxNum;                    // 新学单词的目标数量

    /**
     * Set from the plan_id and goal_id extras and used to build both API paths.
     */
    private String mSelectedPlanId;
    private String mSelectedGoalId;
    private int mSelectedGoalIndex;
    private WordInfo.WordCollectionInfo mWordCollectionInfo;

    /**
     * Formatted wall-clock time at which the current round began; it is sent as startDate with the
     * learning record.
     */
    private String mStartTime;
    /**
     * Counts retries after failed record uploads. A failure retries only while this is below 2,
     * and no shown code resets it, so at most two retries happen over the activity's life.
     */
    private int addRecordRepeatTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_match);
        AppUtils.setFullScreen(getWindow());
        // The order matters: initView must find the views before initListener attaches to them,
        // and initData builds the grids and starts the request only after both.
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check is needed because onPause releases the player and clears the field.
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if(mFloatMenu != null) {
            mFloatMenu.release();
        }

        // The player is released on every pause and a new one is built in onResume, so no player
        // is held while the screen is in the background.
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // The result dialog is dismissed on pause and shown again on resume; the report dialog is
        // dropped and built again by its show method when needed.
        if(mResultDialog != null) {
            if(mResultDialog.isShowing()) {
                mResultDialog.dismiss();
            }
        }

        if(mReportDialog != null) {
            if(mReportDialog.isShowing()) {
                mReportDialog.dismiss();
            }
            mReportDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mFloatMenu is created in initData during onCreate, which runs before the first onResume,
        // so it is set here.
        mFloatMenu.showView();

        // A fresh player is needed because onPause released the old one; initMediaPlayer must
        // register its listeners before mediaPlayerStart uses the player.
        mMediaPlayer = new MediaPlayer();
        initMediaPlayer();

        if(mResultDialog != null) {
            mResultDialog.show();
        }
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_word_match_iv_back);
        mTvSteps = findViewById(R.id.activity_word_match_tv_title);
        mChronometer = findViewById(R.id.activity_word_match_chronometer);
        mIvAudio = findViewById(R.id.activity_word_match_iv_audio);
        mFlProgress = findViewById(R.id.activity_word_match_fl_progress);
        mIvProgress = findViewById(R.id.activity_word_match_iv_progress);
        mRvWordEnglish = findViewById(R.id.activity_word_match_rv_word_english);
        mRvWordChinese = findViewById(R.id.activity_word_match_rv_word_chinese);
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The base lies 120 s in the future, so the elapsed time stays negative while the
                // countdown runs. Each tick drops the first character of the shown text and then
                // checks whether the two minutes are up.
                String text = mChronometer.getText().toString();
                mChronometer.setText(text.substring(1,text.length()));
                // Example: with the base at start + 120000 ms, time is -120000 at the start and
                // -1000 with one second left. It reaches 0 when the countdown ends, which stops
                // the timer and closes the round.
                long time = SystemClock.elapsedRealtime() - mChronometer.getBase();
                if (time >= 0) {
                    mChronometer.stop();

                    // Counts English entries whose matchResult is 0, the value doWordMatchSuccess
                    // writes for a correct pair.
                    int matchSuccess = 0;
                    for (WordInfo wordInfo : mEWordList) {
                        if(wordInfo.matchResult == 0) {
                            matchSuccess++;
                        }
                    }
                    // The full 120 s is reported as time used, and the record is posted before the
                    // dialog opens; both read the same mEWordList.
                    addLearnRecord(mSelectedPlanId, mSelectedGoalId, 120);
                    showResultDialog(matchSuccess == mEWordList.size(), mEWordList.size(), matchSuccess, 120);
                }
            }
        });
    }

    private void initData() {
        mFloatMenu = new FeedbackDialog(this);

        // Both grids use three columns and the same 4,4 SpaceItemDecoration.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRvWordEnglish.setLayoutManager(layoutManager);
        mRvWordEnglish.addItemDecoration(new SpaceItemDecoration(this, 4,4));
        GridLayoutManager layoutManager2 = new GridLayoutManager(this, 3);
        mRvWordChinese.setLayoutManager(layoutManager2);
        mRvWordChinese.addItemDecoration(new SpaceItemDecoration(this, 4,4));

        // getIntent
        Intent intent = getIntent();
        // If the extras are missing, planId stays null and queryGoalWords returns without a
        // request, so the grids stay empty and the timer never starts.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mSelectedPlanId = bundle.getString("plan_id");
                mSelectedGoalId = bundle.getString("goal_id");
                mSelectedGoalIndex = bundle.getInt("goal_index");
                mGoalMaxNum = bundle.getInt("goal_max");
            }
        }

        queryGoalWords(mSelectedPlanId, mSelectedGoalId);
    }

    @Override
    public void onClick(View v) {
        // AppUtils.isFastClick gates repeated taps, so a quick second tap on back is ignored.
        if(AppUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.activity_word_match_iv_back) {
            finish();
        }
    }

    /**
     * The completion listener does nothing and errors are only logged. Returning false from
     * onError lets the player go on to call the completion listener.
     */
    private void initMediaPlayer() {
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback begins here once preparation finishes, not in mediaPlayerStart itself.
                mMediaPlayer.start();
            }
        });

        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "initMediaPlayer: what = " + what + " , extra = " + extra);
                return false;
            }
        });
    }

    /**
     * 加载音频资源
     *
     * @param resId 音频文件资源的id
     */
    @SuppressLint("ResourceType")
    private void mediaPlayerStart(int resId) {
        try {
            // Acts as a toggle: an idle player is reset, loaded from the raw resource and prepared
            // synchronously, while a playing one is paused instead of restarted. A null player, as
            // between onPause and onResume, makes the call do nothing.
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.reset();
                AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
                mMediaPlayer.setDataSource(afd);
                mMediaPlayer.prepare();
            } else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } catch (IOException e) {
            Log.e("StudyApp","exception", e);
        }
    }

    private void queryGoalWords(String planId, String goalId) {
        // Without a signed-in user or a plan id nothing is requested and the progress overlay is
        // never shown.
        if (TextUtils.isEmpty(UserSession.getUserId(this)) || TextUtils.isEmpty(planId)) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.networkError), Toast.LENGTH_SHORT).show();
            return;
        }

        // The overlay shows an animated GIF loaded with Glide; both callbacks hide it again.
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext())
                .asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        String apiPath = "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals/" + goalId + "/words";
        V3ApiClient.get(this, apiPath, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                Log.i("WordMatchActivity", "queryGoalWords_v3_onFailure code=" + errorCode + " msg=" + msg);
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(WordMatchActivity.this, "目标单词数据请求失败", Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onSuccess(Object data) {
                Log.i("WordMatchActivity", "queryGoalWords_v3_onSuccess");
                WordInfo.WordCollectionInfo wordCollectionInfo = new WordInfo.WordCollectionInfo();
                // Only a JSONArray payload is parsed, through Gson, into a List of WordInfo. Any
                // other payload leaves data null, and the UI step then only hides the overlay, so
                // no round starts.
                if(data instanceof JSONArray) {
                    wordCollectionInfo.data = new Gson().fromJson(data.toString(), new TypeToken<List<WordInfo>>() {}.getType());
                }
                // View work is posted with runOnUiThread, so it runs on the main thread whatever
                // thread delivers this callback.
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    if(wordCollectionInfo.data != null && !wordCollectionInfo.data.isEmpty()) {
                        mWordList = wordCollectionInfo.data;

                        // 生成 map ,表示该单词是否可点击
                        englishMatchMap = new HashMap<>();
                        // Each map is keyed by text: the English word in one, the Chinese meaning
                        // in the other, all starting at defaultMatch. Entries with the same word
                        // share one key, so a map can hold fewer keys than the list has entries.
                        for (WordInfo wordInfo : mWordList) {
                            englishMatchMap.put(wordInfo.word, defaultMatch);
                        }
                        chineseMatchMap = new HashMap<>();
                        for (WordInfo wordInfo : mWordList) {
                            chineseMatchMap.put(wordInfo.inChinese, defaultMatch);
                        }

                        // 打乱顺序
                        Collections.shuffle(mWordList);
                        // Shuffling again between the two copies gives each grid its own order,
                        // e.g. English [c,a,b] and Chinese [b,c,a]. The copies keep later shuffles
                        // of mWordList from reordering the lists on screen, though both still hold
                        // the same WordInfo objects.
                        mEWordList = new ArrayList<>(mWordList);
                        Collections.shuffle(mWordList);
                        mCWordList = new ArrayList<>(mWordList);

                        initRvWordEnglish();
                        initRvWordChinese();

                        // After the start time, the countdown base is set 120000 ms ahead of now;
                        // the %s format shows only the time text, which the tick handler then
                        // trims.
                        mStartTime = AppUtils.formatDateTime(System.currentTimeMillis());

                        // 启动计时器
                        mChronometer.setBase(SystemClock.elapsedRealtime() + 120000);
                        mChronometer.setFormat("%s");
                        mChronometer.start();
                    }
                });
            }
        });
    }

    /*
    初始化单词矩阵匹配游戏
     */
    private void initRvWordEnglish() {
        // Does nothing for a missing or empty list; otherwise it builds the English adapter once
        // and later only swaps its list.
        if (mEWordList == null || mEWordList.isEmpty()) {
            return;
        }

        if(mEnglishAdapter == null) {
            mEnglishAdapter = new WordEnglishAdapter(this, mEWordList, englishMatchMap, new OnWordMatchItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // A new tap replaces any earlier English selection. With no Chinese tile
                    // chosen yet it is only highlighted (type 0); otherwise the pair is judged at
                    // once.
                    mEnglishSelectedIndex = position;
                    if(mChineseSelectedIndex == -1) {
                        mEnglishAdapter.updateData(position, 0);
                    } else {
                        doWordMatchSuccess();
                    }
                }
            });
            mRvWordEnglish.setAdapter(mEnglishAdapter);
        } else {
            // updateData with a list keeps the adapter's old map reference. That is why
            // endLearnWord clears the adapters, so fresh ones are built around the new maps.
            mEnglishAdapter.updateData(mEWordList);
        }

    }

    /*
    初始化单词矩阵匹配游戏
     */
    private void initRvWordChinese() {
        if (mCWordList == null || mCWordList.isEmpty()) {
            return;
        }
        // Mirrors initRvWordEnglish for the meanings list, with its own adapter, selection index
        // and map.
        if(mChineseAdapter == null) {
            mChineseAdapter = new WordChineseAdapter(this, mCWordList, chineseMatchMap, new OnWordMatchItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Same flow as the English side: highlight alone, or judge the pair when an
                    // English tile is already selected.
                    mChineseSelectedIndex = position;
                    if(mEnglishSelectedIndex == -1) {
                        mChineseAdapter.updateData(position, 0);
                    } else {
                        doWordMatchSuccess();
                    }
                }
            });
            mRvWordChinese.setAdapter(mChineseAdapter);
        } else {
            mChineseAdapter.updateData(mCWordList);
        }
    }

    /*
     *
     * 单词点击事件
     */
    public interface OnWordMatchItemClickListener {
        /**
         * position is the adapter position captured when the tile was last bound.
         */
        void onItemClick(int position);
    }

    /*
    返回给 activity 中的 recyclerview 的 Viewholder
     */
    public static class WordMatchViewHolder extends RecyclerView.ViewHolder {
        /**
         * The word view also carries the tile's state background; it is hidden while the tick
         * image shows a matched tile.
         */
        public TextView mTvWord;    // 单词的 Textview ,以及背景
        public ImageView mIvGood;   // 对勾的 Imageview ,可隐藏

        public WordMatchViewHolder(View view) {
            super(view);
            mTvWord = view.findViewById(R.id.layout_word_match_item_tv_word);
            mIvGood = view.findViewById(R.id.layout_word_match_item_iv_good);
        }
    }

    /**
     * Builds a full-screen report with an animated accuracy ring, the new and review word counts
     * and the time used. Any earlier report dialog is dismissed and dropped first, so only one
     * exists at a time.
     */
    private void showReportDialog(int newWordsNum, int reviewWordsNum, int correctWordsNum, int timeUsed) {
        if (mReportDialog != null) {
            if (mReportDialog.isShowing()) {
                mReportDialog.dismiss();
            }
            mReportDialog = null;
        }
        mReportDialog = new FullScreenDialog(this, R.style.mydialog);
        View contentView = getLayoutInflater().inflate(R.layout.dialog_word_match_report, null);

        TextView scoreTv = contentView.findViewById(R.id.dialog_word_match_report_tv_score);
        CircleProgressView circleProgress = contentView.findViewById(R.id.dialog_word_match_report_cp_accuracy);
        circleProgress.setTextView((TextView) contentView.findViewById(R.id.dialog_word_match_report_tv_accuracy));
        circleProgress.setMaxNum(100);
        circleProgress.setAssociated(true);
        // The colour hook is left empty; only the ring's text is customised.
        circleProgress.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public void howTiChangeProgressColor(Paint paintProgress, float number, float mMaxNum, float sweepAngle) {

            }

            @Override
            public String howToChangeText(float interpolatedTime, float number, float mMaxNum) {
                // Shows the animated share of the target as a percentage to two decimals. Example:
                // target 70 of max 100 at interpolatedTime 0.5 gives 70*0.5*100/100 = 35.0, shown
                // as 35.0%.
                return new BigDecimal((number * interpolatedTime * 100) / mMaxNum).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
            }
        });
        // Accuracy is correct words over new plus review words, rounded to a whole percent.
        // Example: 7 correct out of 6 new and 4 review gives 70, which is also shown as the score
        // "70".
        float percent = Math.round(correctWordsNum * 100f / (newWordsNum + reviewWordsNum));
        circleProgress.animateProgress(percent, 1000);
        scoreTv.setText(String.valueOf((int)percent));

        TextView newWordsNumTv = contentView.findViewById(R.id.dialog_word_match_report_tv_total_words_num);
        newWordsNumTv.setText(String.format(getString(R.string.today_goals_new_words_num), newWordsNum));
        TextView reviewWordsNumTv = contentView.findViewById(R.id.dialog_word_match_report_tv_correct_words_num);
        reviewWordsNumTv.setText(String.format(getString(R.string.today_goals_review_words_num), reviewWordsNum));
        TextView timeUsedTv = contentView.findViewById(R.id.dialog_word_match_report_tv_time);
        // timeUsed is in seconds; e.g. 135 gives min 2 and sec 15 for the format string.
        int sec = timeUsed % 60;
        int min = timeUsed / 60;
        timeUsedTv.setText(String.format(getString(R.string.today_goals_time), min, sec));

        // Quitting finishes the activity without posting anything further.
        contentView.findViewById(R.id.dialog_word_match_report_tv_quit).setOnClickListener(v -> {
            // 跳出任务
            finish();
        });

        contentView.findViewById(R.id.dialog_word_match_report_tv_quit).setOnClickListener(v -> {
            // 跳出任务
            finish();
        });

        // setCancelable(true) lets the back key close the dialog.
        mReportDialog.setContentView(contentView);
        mReportDialog.setCancelable(true);
        mReportDialog.show();
    }

    /**
     * Shows the end-of-round dialog and replaces any earlier one; isAllCorrect picks the success
     * or the failure layout. Both layouts must hold the same view ids, because the code below
     * looks them up without checks.
     */
    private void showResultDialog(boolean isAllCorrect, int total, int correctNum, int successTime) {
        if (mResultDialog != null) {
            if (mResultDialog.isShowing()) {
                mResultDialog.dismiss();
            }
            mResultDialog = null;
        }
        mResultDialog = new FullScreenDialog(this, R.style.mydialog);

        View contentView = getLayoutInflater().inflate(R.layout.dialog_word_match_result_success, null);
        if(!isAllCorrect) {
            contentView = getLayoutInflater().inflate(R.layout.dialog_word_match_result_failed, null);
        }
        CircleProgressView circleProgress = contentView.findViewById(R.id.dialog_word_match_result_cp_accuracy);
        circleProgress.setTextView((TextView) contentView.findViewById(R.id.dialog_word_match_result_tv_accuracy));
        circleProgress.setMaxNum(100);
        circleProgress.setAssociated(true);
        circleProgress.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
            @Override
            public void howTiChangeProgressColor(Paint paintProgress, float number, float mMaxNum, float sweepAngle) {

            }

            @Override
            public String howToChangeText(float interpolatedTime, float number, float mMaxNum) {
                return new BigDecimal((number * interpolatedTime * 100) / mMaxNum).setScale(2, RoundingMode.HALF_UP).floatValue() + "%";
            }
        });
        // Accuracy is rounded to a whole percent; e.g. 5 of 8 correct gives 62.5, rounded to 63.
        circleProgress.animateProgress(Math.round(correctNum * 100f / total), 1000);

        TextView wordOverviewTv = contentView.findViewById(R.id.dialog_word_match_result_tv_word_overview);
        TextView timeOverviewTv = contentView.findViewById(R.id.dialog_word_match_result_tv_time);
        wordOverviewTv.setText(String.format(getString(R.string.match_result_words_count), correctNum, total));
        // successTime is the number of seconds used, passed as the format's only argument.
        timeOverviewTv.setText(String.format(getString(R.string.match_result_time_count),successTime));

        TextView submitTv = contentView.findViewById(R.id.dialog_word_match_result_tv_submit);
        // Both buttons clear mResultDialog before calling endLearnWord, so onResume will not show
        // a dialog that was already answered. Cancel always finishes; submit finishes only when
        // every word matched and otherwise replays.
        contentView.findViewById(R.id.dialog_word_match_result_tv_cancel).setOnClickListener(v -> {
            Log.i(TAG, "showResultDialog: give_up");
            mResultDialog.dismiss();
            mResultDialog = null;
            endLearnWord(true);
        });
        submitTv.setOnClickListener(v -> {
            Log.i(TAG, "showResultDialog: continue_learn");
            mResultDialog.dismiss();
            mResultDialog = null;
            endLearnWord(false);
        });

        // Keeping the dialog in mResultDialog lets onPause dismiss it and onResume show it again.
        mResultDialog.setContentView(contentView);
        mResultDialog.setCancelable(true);
        mResultDialog.show();
    }

    /**
     * Ends the round: counts English entries with matchResult 0, then either closes the activity
     * or starts another round with the same words.
     */
    private void endLearnWord(boolean giveUp) {
        // 统计匹配正确的单词数
        int matchSuccess = 0;
        for (WordInfo wordInfo : mEWordList) {
            if(wordInfo.matchResult == 0) {
                matchSuccess++;
            }
        }
        if(giveUp || (matchSuccess == mEWordList.size())) {
            finish();
        } else {
            // Repeats the setup from the success path of queryGoalWords: fresh maps at
            // defaultMatch, new shuffles and copies, then a restarted countdown.
            if (mWordList != null && !mWordList.isEmpty()) {
                // 生成 map ,表示该单词是否可点击
                englishMatchMap = new HashMap<>();
                for (WordInfo wordInfo : mWordList) {
                    englishMatchMap.put(wordInfo.word, defaultMatch);
                }
                chineseMatchMap = new HashMap<>();
                for (WordInfo wordInfo : mWordList) {
                    chineseMatchMap.put(wordInfo.inChinese, defaultMatch);
                }

                // 打乱顺序
                Collections.shuffle(mWordList);
                mEWordList = new ArrayList<>(mWordList);
                Collections.shuffle(mWordList);
                mCWordList = new ArrayList<>(mWordList);

                // The adapters hold the old lists and maps, so they are dropped and the initRv
                // methods build new ones. Clearing both indexes keeps a stale selection from
                // pairing with the first tap of the new round.
                mEnglishAdapter = null;
                mChineseAdapter = null;
                mEnglishSelectedIndex = -1;
                mChineseSelectedIndex = -1;

                // The WordInfo objects keep last round's matchResult, but their tiles draw as open
                // again, because each finished state in onBindViewHolder also needs the map entry
                // to be okMatch or errorMatch.
                initRvWordEnglish();
                initRvWordChinese();

                // The start time is reset so the next record reports this round's start.
                mStartTime = AppUtils.formatDateTime(System.currentTimeMillis());

                // 启动计时器
                mChronometer.setBase(SystemClock.elapsedRealtime() + 120000);
                mChronometer.setFormat("%s");
                mChronometer.start();
            }
        }
    }

    /**
     * Judges the selected pair. It is called from the click handlers only when both indexes are
     * set, so both get calls below use valid positions.
     */
    private void doWordMatchSuccess() {
        synchronized (mEWordList) {
            // A pair matches only when the two entries agree on both the word and the meaning; two
            // entries with the same meaning but different words do not match.
            if(TextUtils.equals(mEWordList.get(mEnglishSelectedIndex).word, mCWordList.get(mChineseSelectedIndex).word)
                    && TextUtils.equals(mEWordList.get(mEnglishSelectedIndex).inChinese, mCWordList.get(mChineseSelectedIndex).inChinese)) {
                // Both lists are copies of one list, so the two entries are often the same
                // WordInfo object and this writes one field twice.
                mCWordList.get(mChineseSelectedIndex).matchResult = 0;
                mEWordList.get(mEnglishSelectedIndex).matchResult = 0;

                // Type 1 makes each adapter swap the selected tile for the animated tick and
                // disable it.
                mEnglishAdapter.updateData(mEnglishSelectedIndex, 1);
                mChineseAdapter.updateData(mChineseSelectedIndex, 1);

                // Only a key still at defaultMatch becomes okMatch; a key already at errorMatch
                // keeps that value. The Chinese key is read from the English entry's meaning,
                // which equals the Chinese entry's meaning once the pair has matched.
                if(englishMatchMap.get(mEWordList.get(mEnglishSelectedIndex).word) == defaultMatch) {
                    englishMatchMap.put(mEWordList.get(mEnglishSelectedIndex).word, okMatch);
                }
                if(chineseMatchMap.get(mEWordList.get(mEnglishSelectedIndex).inChinese) == defaultMatch) {
                    chineseMatchMap.put(mEWordList.get(mEnglishSelectedIndex).inChinese, okMatch);
                }
                mEnglishSelectedIndex = -1;
                mChineseSelectedIndex = -1;

            } else {
                // A wrong pair penalises only the English side: its key becomes errorMatch and its
                // entry gets matchResult 1. The Chinese key stays at defaultMatch, so that tile
                // can be picked again.
                if(englishMatchMap.get(mEWordList.get(mEnglishSelectedIndex).word) == defaultMatch) {
                    englishMatchMap.put(mEWordList.get(mEnglishSelectedIndex).word, errorMatch);
                }
                mEWordList.get(mEnglishSelectedIndex).matchResult = 1;

                // Type 2 paints both selected tiles red.
                mEnglishAdapter.updateData(mEnglishSelectedIndex, 2);
                mChineseAdapter.updateData(mChineseSelectedIndex, 2);

                // After 500 ms the English pick turns grey (type 3) and the Chinese list drops its
                // selection, unless a newer pick was made meanwhile. The indexes are cleared at
                // once, so the next tap starts a new pair.
                final int englishIndex = mEnglishSelectedIndex;
                mEnglishSelectedIndex = -1;
                mChineseSelectedIndex = -1;
                // A Handler built with no arguments uses the current thread's looper, here the
                // main thread, so the delayed redraw runs on the UI thread. Passing the whole list
                // to the Chinese adapter resets its selection to -1.
                new Handler().postDelayed(() -> {
                    if (mEnglishSelectedIndex == -1) {
                        mEnglishAdapter.updateData(englishIndex, 3);
                    }
                    if (mChineseSelectedIndex == -1) {
                        mChineseAdapter.updateData(mCWordList);
                    }
                }, 500);
            }

            // Round completion is judged on the English map alone: matchSuccess counts okMatch
            // keys and matchError counts errorMatch keys.
            int matchSuccess = 0;
            int matchError = 0;
            for (Map.Entry<String, Integer> entry : englishMatchMap.entrySet()) {
                if(entry.getValue() == okMatch) {
                    matchSuccess++;
                } else if(entry.getValue() == errorMatch) {
                    matchError++;
                }
            }

            // Example: 6 keys with 4 okMatch and 2 errorMatch gives 4 + 2 = 6, so the round ends;
            // 4 is not 6, so the failure layout is shown.
            if(matchSuccess + matchError == englishMatchMap.keySet().size()) {
                // 说明所有单词已经被匹配，此时停掉计时器，展示成功或者失败结果
                mChronometer.stop();
                // 弹出结果框
                int current = 120 - (int)(mChronometer.getBase() - SystemClock.elapsedRealtime()) / 1000;
                // The seconds used come from the time left on the countdown. The cast applies
                // before the division: 45900 ms left gives 45, so current is 120 - 45 = 75. The
                // dialog opens before the record is posted.
                showResultDialog(matchSuccess == mEWordList.size(), mEWordList.size(), matchSuccess, current);
                addLearnRecord(mSelectedPlanId, mSelectedGoalId, current);
            }
        }
    }

    /**
     * Posts the round's per-word results. Without a user id, a plan id or a network connection it
     * returns without posting, and that round's record is not sent.
     */
    private void addLearnRecord(final String planId, final String goalId, int duration) {
        if (TextUtils.isEmpty(UserSession.getUserId(this)) || TextUtils.isEmpty(planId)) {
            return;
        }

        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.networkError), Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Each English entry becomes one word record with scoreDegree 1 when matchResult is 0
            // and 0 otherwise; rightNum counts the same entries.
            int rightNum = 0;
            for(WordInfo wordInfo : mEWordList) {
                if(wordInfo.matchResult == 0) {
                    rightNum++;
                }
                JSONObject wordRecordInfo = new JSONObject();
                wordRecordInfo.put("word", wordInfo.word);
                wordRecordInfo.put("scoreDegree", wordInfo.matchResult == 0 ? 1 : 0);
                jsonArray.put(wordRecordInfo);
            }
            // correctRate is rightNum over the list size, to two decimals with half-up rounding;
            // e.g. 7 of 9 gives 0.78.
            double correctRate = new BigDecimal(rightNum).divide(new BigDecimal(mEWordList.size()), 2, RoundingMode.HALF_UP).floatValue();
            jsonObject.put("planId", planId);
            jsonObject.put("dailyGoalId", goalId);
            jsonObject.put("wordRecords", jsonArray);
            jsonObject.put("startDate", mStartTime);
            // elapsedTime is sent in milliseconds; e.g. 75 s becomes 75000.
            jsonObject.put("elapsedTime", duration * 1000);
            jsonObject.put("correctRate", correctRate);
        } catch (JSONException e) {
            // The exception is only logged; the request below still goes out with whatever fields
            // were set before it.
            Log.e("StudyApp","exception", e);
        }

        String apiPath = "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals/" + goalId + "/records";
        V3ApiClient.post(this, apiPath, jsonObject, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                Log.e(TAG, "addLearnRecord_v3_onFailure code=" + errorCode + " msg=" + msg);
                // A failure retries with the same duration while addRecordRepeatTime is below 2.
                // The retry rebuilds the body from the current mEWordList and passes the same user
                // and network checks again.
                if (addRecordRepeatTime < 2) {
                    addRecordRepeatTime++;
                    // 重试时上报同一次学习的用时
                    addLearnRecord(mSelectedPlanId, mSelectedGoalId, duration);
                }
            }
            @Override
            public void onSuccess(Object data) {
                Log.i(TAG, "addLearnRecord_v3_onSuccess");
            }
        });
    }

    /**
     * Binds the English grid. A tile's look depends first on the entry's matchResult together with
     * its map value; only for open tiles does it depend on the selected index and type set through
     * updateData.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static class WordEnglishAdapter extends RecyclerView.Adapter<WordMatchViewHolder> {

        private final Context mContext;
        private List<WordInfo> mWordList;
        private Map<String, Integer> englishMatchMap;
        /**
         * Index of the tile drawn with mSelectedIndexType; -1 means no tile.
         */
        private int mSelectedIndex = -1;
        /**
         * 0 is selected, 1 matched (animated tick), 2 wrong (red), and 3 wrong after the delay
         * (grey and disabled).
         */
        private int mSelectedIndexType;
        private final OnWordMatchItemClickListener mListener;

        public WordEnglishAdapter(Context context, List<WordInfo> wordList, Map<String, Integer> map, OnWordMatchItemClickListener listener) {
            mContext = context;
            mWordList = wordList;
            englishMatchMap = map;
            mListener = listener;
        }

        /*
         获得单词的个数
         */
        @Override
        public int getItemCount() {
            return mWordList.size();
        }

        /**
         * 在 activity 中调用，负责更新选择的单词的下标以及背景交换
         *
         * @param selectedIndex 选择单词的下标
         */
        public void updateData(int selectedIndex, int selectedIndexType) {
            // notifyDataSetChanged redraws every tile, so a previously highlighted tile falls back
            // to the plain background in the same pass.
            mSelectedIndex = selectedIndex;
            mSelectedIndexType = selectedIndexType;
            notifyDataSetChanged();
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(WordMatchViewHolder holder, int position) {
            // getOrDefault with defaultMatch treats a word missing from the map as open.
            if(mWordList.get(position).matchResult == 0
                    && englishMatchMap.getOrDefault(mWordList.get(position).word, defaultMatch) == okMatch) {
                // 单词匹配已经成功，展示大拇指图标状态，不可再点击
                holder.itemView.setEnabled(false);
                holder.mTvWord.setVisibility(View.GONE);
                holder.mIvGood.setVisibility(View.VISIBLE);
                holder.mIvGood.setImageDrawable(mContext.getDrawable(R.drawable.img_good));
                // Returning early skips setting the click listener for the finished states; the
                // disabled view ignores taps anyway.
                return;
            } else if(mWordList.get(position).matchResult == 1
                    && englishMatchMap.getOrDefault(mWordList.get(position).word, defaultMatch) == errorMatch) {
                // 单词匹配已经错误，展示灰色状态，不可再点击
                holder.itemView.setEnabled(false);
                holder.mTvWord.setText(mWordList.get(position).word);
                holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_match_error_result));
                holder.mTvWord.setTextColor(mContext.getColor(R.color.grey_c));
                return;
            } else {
                // 单词匹配状态：可点击
                holder.itemView.setEnabled(true);
                holder.mTvWord.setVisibility(View.VISIBLE);
                holder.mIvGood.setVisibility(View.GONE);
                holder.mTvWord.setText(mWordList.get(position).word);
                // 如果被选中的下标变了，首选需要改掉原来被选中的背景
                if (mSelectedIndex != position) {
                    // Open tiles other than the selected one get the plain background and dark
                    // text.
                    holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_bg));
                    holder.mTvWord.setTextColor(mContext.getColor(R.color.black_2));
                } else {
                    // 被选中的为当前下标
                    switch (mSelectedIndexType) {
                        case 0:
                            holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_selected_bg));
                            holder.mTvWord.setTextColor(mContext.getColor(R.color.black_2));
                            break;
                        case 1:
                            // 点击的单词匹配正确，背景图反变成对勾
                            holder.itemView.setEnabled(false);
                            holder.mTvWord.setVisibility(View.GONE);
                            holder.mIvGood.setVisibility(View.VISIBLE);
                            // Glide loads the tick GIF at a size derived from 152 by 94 dp. The
                            // listener sets the loop count to 0 and returns false from both
                            // callbacks, so Glide still places or handles the result itself.
                            Glide.with(mContext)
                                    .asGif()
                                    .override(AppUtils.dpToPx(mContext, 152), AppUtils.dpToPx(mContext, 94))
                                    .load(R.drawable.good)
                                    .listener(new RequestListener<GifDrawable>() {
                                        @Override
                                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                            if (resource != null) {
                                                resource.setLoopCount(0);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .centerCrop()
                                    .into(holder.mIvGood);
                            break;
                        case 2:
                            // 点击的单词匹配为错误，显示红色背景
                            holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_match_error));
                            break;
                        case 3:
                            // 展示完红色背景后，展示灰色背景
                            holder.itemView.setEnabled(false);
                            holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_match_error_result));
                            holder.mTvWord.setTextColor(mContext.getColor(R.color.grey_c));
                            break;
                    }
                }
            }

            // The listener captures the bound position; every update calls notifyDataSetChanged,
            // so each tile is rebound and the captured position stays current.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mListener != null) {
                        mListener.onItemClick(position);
                    }
                }
            });

        }

        @Override
        public WordMatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_word_match_item, parent, false);
            return new WordMatchViewHolder(itemView);
        }

        /**
         * Swaps in a list and clears the selection; the map given to the constructor is kept.
         */
        public void updateData(List<WordInfo> wordList) {
            mWordList = wordList;
            mSelectedIndex = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * Binds the Chinese grid. It has no wrong state: a wrong pick shows red only until the delayed
     * full-list update clears the selection, after which the tile is open again.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static class WordChineseAdapter extends RecyclerView.Adapter<WordMatchViewHolder> {

        private final Context mContext;
        private List<WordInfo> mWordList;
        private Map<String, Integer> chineseMatchMap;
        private int mSelectedIndex = -1;
        private int mSelectedIndexType;
        private final OnWordMatchItemClickListener mListener;

        public WordChineseAdapter(Context context, List<WordInfo> wordList, Map<String, Integer> map, OnWordMatchItemClickListener listener) {
            mContext = context;
            mWordList = wordList;
            chineseMatchMap = map;
            mListener = listener;
        }

        /*
        获得中文单词的个数
         */
        @Override
        public int getItemCount() {
            return mWordList.size();
        }

        /**
         * 在 activity 中调用，负责更新选择的单词的下标以及背景交换
         */
        public void updateData(int selectedIndex, int selectedIndexType) {
            mSelectedIndex = selectedIndex;
            mSelectedIndexType = selectedIndexType;
            notifyDataSetChanged();
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(WordMatchViewHolder holder, int position) {
            // Matched tiles show the static tick and are disabled, as in the English grid.
            if(mWordList.get(position).matchResult == 0
                    && chineseMatchMap.getOrDefault(mWordList.get(position).inChinese, defaultMatch) == okMatch) {
                // 单词匹配已经成功，展示大拇指图标状态，不可再点击
                holder.mTvWord.setVisibility(View.GONE);
                holder.mIvGood.setVisibility(View.VISIBLE);
                holder.mIvGood.setImageDrawable(mContext.getDrawable(R.drawable.img_good));
                holder.itemView.setEnabled(false);
                return;
            } else {
                // Only the background changes with selection here; no text colour is set.
                holder.itemView.setEnabled(true);
                holder.mTvWord.setVisibility(View.VISIBLE);
                holder.mIvGood.setVisibility(View.GONE);
                // 单词匹配状态：可点击
                holder.mTvWord.setText(mWordList.get(position).inChinese);
                // 如果被选中的下标变了，首选需要改掉原来被选中的背景
                if (mSelectedIndex != position) {
                    holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_bg));
                } else {
                    // 被选中的为当前下标
                    switch (mSelectedIndexType) {
                        // Types 0 to 2 mean the same as in the English grid; doWordMatchSuccess
                        // never sends type 3 to this adapter, so no case handles it.
                        case 0:
                            holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_selected_bg));
                            break;
                        case 1:
                            // 点击的单词匹配正确，背景图反变成对勾
                            holder.itemView.setEnabled(false);
                            holder.mTvWord.setVisibility(View.GONE);
                            holder.mIvGood.setVisibility(View.VISIBLE);
                            Glide.with(mContext)
                                    .asGif()
                                    .override(AppUtils.dpToPx(mContext, 152), AppUtils.dpToPx(mContext, 94))
                                    .load(R.drawable.good)
                                    .listener(new RequestListener<GifDrawable>() {
                                        @Override
                                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                            if (resource != null) {
                                                resource.setLoopCount(0);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .centerCrop()
                                    .into(holder.mIvGood);
                            break;
                        case 2:
                            // 点击的单词匹配为错误，显示红色背景
                            holder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_match_error));
                            break;
                    }
                }
            }

            // Like the English grid, the listener relies on the full rebind to keep the captured
            // position current.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mListener != null) {
                        mListener.onItemClick(position);
                    }
                }
            });

        }

        @Override
        public WordMatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_word_match_item, parent, false);
            return new WordMatchViewHolder(itemView);
        }

        /**
         * The delayed step in doWordMatchSuccess calls this with the same list, only to clear the
         * selection and redraw.
         */
        public void updateData(List<WordInfo> wordList) {
            mWordList = wordList;
            mSelectedIndex = -1;
            notifyDataSetChanged();
        }
    }

}
