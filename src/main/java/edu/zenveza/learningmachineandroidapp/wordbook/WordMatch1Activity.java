/*
 * Runs a two-minute matching round in which the learner pairs each English word of a daily goal
 * with its Chinese meaning, then records the result and moves on. onResume picks the goal and its
 * word list. initWordsData fetches the goal words (only when none are cached) and the extra
 * Chinese options behind a CountDownLatch, and the two-list queryGoalWords overload shuffles both
 * columns, fills the state maps and starts a countdown chronometer. The two adapters draw each
 * item from a shared state map keyed by word text, and their taps drive doWordMatchSuccess, which
 * updates both maps. When every English entry is resolved or time runs out, addLearnRecord posts
 * the round and its callback picks a dialog, whose buttons either load the next goal in place or
 * post a WordMatchEvent and finish.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import org.greenrobot.eventbus.EventBus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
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

import app.cache.FullScreenDialog;
import app.net.ping.NetworkUtils;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;
import app.executor.ThreadPools;
import app.update.StringIds;
import app.update.bean.WordMatchEvent;
import app.feedback.view.FeedbackDialog;

import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the back button and the difficulty toggle, and owns all
 * round state; the adapters keep references to the same lists and maps the activity fills.
 */
public class WordMatch1Activity extends AppCompatActivity implements View.OnClickListener  {
	private static final String TAG = "WordMatch1Activity";
	
	/**
	 * Goal kind from the intent or the next goal: 0 is handled as new learning and 1 as review.
	 * Together with WordConstants.getNowTime() it decides how the board is built and which dialog
	 * follows a round.
	 */
	private int mGoalType;
	/**
	 * Mirrors the current goal's remainingLearningTimes; addLearnRecord lowers the goal's count
	 * after an all-correct upload and copies it here, and goal switches reload it.
	 */
	private int mRemainingLearningTimes;
	
	/**
	 * Created in initData, shown in onResume and released in onPause, so it follows the activity's
	 * foreground life.
	 */
	private FeedbackDialog mFloatMenu;
	
	/**
	 * Recreated on every onResume and released in onDestroy; mediaPlayerStart plays raw sound
	 * resources through it.
	 */
	private MediaPlayer mMediaPlayer;
	
	private ImageView mIvBack;
	private TextView mTvTitle;
	private Chronometer mChronometer;
	private ImageView mIvAudio;
	private LinearLayout mLlDifficulty;
	private TextView mTvDifficultyHigh;
	private TextView mTvDifficultyDefault;
	/**
	 * Overlay with an animated wait image, shown while words load or the day's goals upload.
	 */
	private FrameLayout mFlProgress;
	private ImageView mIvProgress;
	private RecyclerView mRvWordEnglish;
	private RecyclerView mRvWordChinese;
	
	/**
	 * Formatted wall-clock start of the current board, set when the board is built and sent as
	 * startDate.
	 */
	private String mStartTime;
	
	/**
	 * At most one instance of each dialog is kept: every show method dismisses and replaces the
	 * previous one, and onPause drops all three.
	 */
	private FullScreenDialog mResultDialog;
	private FullScreenDialog mReportDialog;
	private FullScreenDialog mLearnCompleteDialog;
	
	/**
	 * Counts the outstanding loads for initWordsData: 2 when goal words must be fetched, 1 when
	 * only the extra Chinese options are. Each callback counts down on failure as well as success,
	 * so the waiting task always wakes.
	 */
	private CountDownLatch mDownLatch;
	/**
	 * Word entries of the current goal; each WordInfo's word and inChinese form the one correct
	 * pair doWordMatchSuccess accepts.
	 */
	private List<WordInfo> mWordList;
	/**
	 * Extra Chinese meanings from the server, mixed in as wrong options when the high difficulty
	 * is selected.
	 */
	private List<String> mExpandChineseWords;
	
	/**
	 * Every word of mWordList in list order; its size is the word count in dialogs, and
	 * addLearnRecord reports only map keys found here.
	 */
	private List<String> mWordEnglishList;
	/**
	 * Shuffled column contents. The adapters index into these lists, so a tapped position maps
	 * back to a word here.
	 */
	private List<String> englishStringList;
	private List<String> chineseStringList;
	/**
	 * State per English word: 0 idle, 1 selected, 2 just matched (animated image), 3 matched, -1
	 * wrong (brief flash), -2 wrong for the rest of the round. The map comes from WordConstants,
	 * so matched states can carry over between boards.
	 */
	private Map<String, Integer> englishMatchMap;
	/**
	 * State per Chinese option with the same codes, except that a wrong pick goes back to 0 and
	 * the option can be chosen again.
	 */
	private Map<String, Integer> chineseMatchMap;
	
	/**
	 * Plan and goal being studied. mSelectedGoalId changes in place when the next goal is loaded,
	 * while mSelectedGoalDate is read only from the intent.
	 */
	private String mSelectedPlanId;
	private String mSelectedGoalId;
	private String mSelectedGoalDate;
	
	/**
	 * Set to null on a goal switch so initRvWordEnglish and initRvWordChinese build new adapters
	 * instead of calling updateData.
	 */
	private WordMatch1Activity.WordEnglishAdapter mEnglishAdapter;
	private WordMatch1Activity.WordChineseAdapter mChineseAdapter;

	/**
	 * Retry counter for failed uploads in addLearnRecord. It allows two retries and is kept for
	 * the life of the activity instance.
	 */
	private int addRecordRepeatTime = 0;
	
	/**
	 * Builds the round's record from englishMatchMap, posts it to the goal's records endpoint, and
	 * on success updates the cached goal in WordConstants and shows the next dialog. Without a
	 * user or plan id it returns silently; when offline it only shows a toast.
	 */
	private void addLearnRecord(final String planId, final String goalId, final int seconds) {
		final String userId = UserSession.getUserId(this);
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		
		if (TextUtils.isEmpty(planId)) {
			return;
		}
		
		if (!NetworkUtils.isNetworkConnected(this)) {
			// Posted to the UI thread because this method is also reached again from the network
			// failure callback.
			runOnUiThread(() -> Toast.makeText(this, getString(StringIds.NO_NETWORK), Toast.LENGTH_SHORT).show());
			return;
		}
		
		final JSONArray arrayAdd = new JSONArray();
		final JSONObject objectAdd = new JSONObject();
		// Looked up before the try because the success callback updates this same cached goal
		// object.
		final DailyGoalInfo.GoalInfo goalInfo = WordConstants.getGoalInfoByGoalId(goalId);
		GoalRecordInfo recordInfo = null;
		try {
			List<WordRecordInfo> wordRecords = new ArrayList<>();
			int correctCount = 0;
			for (Map.Entry<String, Integer> entry : englishMatchMap.entrySet()) {
				String key = entry.getKey();
				Integer value = entry.getValue();
				
				WordRecordInfo info;
				Log.i(TAG, "addLearnRecord: key = " + key + " ,value = " + value);
				// Keys not in mWordEnglishList are skipped, so they appear neither in wordRecords
				// nor in correctCount.
				if (mWordEnglishList.contains(key)) {
					JSONObject object = new JSONObject();
					
					object.put("word", key);
					// Both 2 and 3 count as correct, since 2 becomes 3 after only a 200 ms
					// animation delay. Every other state, including 0 for a word never tried, is
					// scored 0.
					if (value == 2 || value == 3) {
						correctCount++;
						object.put("scoreDegree", 1);
						info = new WordRecordInfo(key, 1.0);
					} else {
						object.put("scoreDegree", 0);
						info = new WordRecordInfo(key, 0.0);
					}
					
					arrayAdd.put(object);
					
					wordRecords.add(info);
				}
			}
			
			BigDecimal totalBD = new BigDecimal(correctCount);
			// The divisor is the whole map size, not the number of reported words, and the result
			// is rounded half-up to two places: 7 correct of 9 entries gives 0.777..., sent as
			// 0.78.
			BigDecimal resultBD = totalBD.divide(new BigDecimal(englishMatchMap.entrySet().size()), 2, RoundingMode.HALF_UP);
			double correctRate = resultBD.floatValue();
			
			objectAdd.put("planId", planId);
			objectAdd.put("dailyGoalId", goalId);
			objectAdd.put("wordRecords", arrayAdd);
			objectAdd.put("startDate", mStartTime);

			// The server field is in milliseconds: a 75 second round is sent as 75000.
			int elapsedTime = seconds * 1000;
			objectAdd.put("elapsedTime", elapsedTime);
			objectAdd.put("correctRate", correctRate);
			
			// learnPhase is 1 only for a new-learning goal that still has learning passes left;
			// review goals and new goals with no passes left send 0.
			int learnPhase = 0;
			if (mGoalType == 0 && goalInfo.remainingLearningTimes > 0) {
				learnPhase = 1;
			}
			objectAdd.put("learnPhase", learnPhase);
			
			// The same values are kept as a GoalRecordInfo so the success callback can update the
			// local cache without reading the JSON back.
			recordInfo = new GoalRecordInfo(planId, goalId, wordRecords, mStartTime, elapsedTime, correctRate, learnPhase);
		} catch (JSONException e) {
			Log.e("AxsEdu", "exception", e);
		}
		
		// Stays null when building the JSON threw, and then the success callback skips every local
		// update and dialog.
		final GoalRecordInfo finalGoalRecordInfo = recordInfo;
		V3ApiClient.post(this, "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals/" + goalId + "/records", objectAdd, new V3ApiClient.ApiCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				Log.e(TAG, "addLearnRecord_v3_onFailure code=" + statusCode + " msg=" + error_msg);
				
				//上传失败重新尝试
				if (addRecordRepeatTime < 2) {
					// Retries read the current mSelectedPlanId and mSelectedGoalId fields rather
					// than this call's arguments. After two retries the failure is only logged.
					addRecordRepeatTime++;
					addLearnRecord(mSelectedPlanId, mSelectedGoalId, seconds);
				}
			}
			
			@Override
			public void onSuccess(Object result) {
				Log.i(TAG, "addLearnRecord_v3_onSuccess");
				if (finalGoalRecordInfo == null) {
					return;
				}
				
				List<WordRecordInfo> wordRecordInfoList = finalGoalRecordInfo.wordRecords;
				// Recounts correct answers (scoreDegree 1.0) from the stored records, so the
				// dialogs use the same count as the upload.
				int correctCount = (int) wordRecordInfoList.stream().filter(info -> info.scoreDegree == 1.0).count();
				// A new-learning goal with passes left loses one pass only when every reported
				// word is correct. Once no passes remain, and always for review goals, this record
				// becomes the goal's latestRecord and the goal id is registered with
				// WordConstants.
				if (goalInfo.type == 0) { // 新学
					if (goalInfo.remainingLearningTimes > 0) { //新学还有剩余学习次数
						if (correctCount == finalGoalRecordInfo.wordRecords.size()) {
							goalInfo.remainingLearningTimes--;
							mRemainingLearningTimes = goalInfo.remainingLearningTimes;
						}
					} else {
						goalInfo.latestRecord = finalGoalRecordInfo;
						
						WordConstants.addGoalId(goalId, goalInfo.type);
					}
				} else if (goalInfo.type == 1) { //复习
					goalInfo.latestRecord = finalGoalRecordInfo;
					
					WordConstants.addGoalId(goalId, goalInfo.type);
				}
				
				// Dialogs are created on the UI thread. getNextGoal is asked with false here, and
				// with true when the result dialog's continue button looks ahead.
				runOnUiThread(() -> {
					int time = WordConstants.getNowTime();
					DailyGoalInfo.GoalInfo nextGoalInfo = WordConstants.getNextGoal(goalId, mGoalType, time, false);
					//新学当前是第一测试
					if (mGoalType == 0 && time == WordConstants.TIME_STUDY) {
						if (nextGoalInfo == null && goalInfo.remainingLearningTimes == 0) {
							String plannedDate = WordConstants.getGoalInfoByGoalId(mSelectedGoalId).plannedDate;
							showLearnCompleteDialog(WordConstants.getTodayGoalInfoWordNum(plannedDate, mGoalType), WordConstants.getTodayGoalInfoPlanNum(plannedDate));
						} else {
							showResultDialog(true, mWordEnglishList.size(), correctCount, seconds);
						}
						return;
					}
					
					// Other goals remain for the day; the result counts as success only if every
					// word of this round was correct.
					if (nextGoalInfo != null) { //还有其他的当天学习任务
						showResultDialog(correctCount == mWordEnglishList.size(), mWordEnglishList.size(), correctCount, seconds);
					} else { //当天所有的学习任务完成
						// With no goals left, a false getStudyStatus shows nothing. If the count
						// matches the goal's latestRecord size, the round either uploads the day's
						// goals first (plan type 1, new learning) or goes straight to the report;
						// any other count shows a result dialog.
						if (WordConstants.getStudyStatus(mGoalType)) {
							if (correctCount == goalInfo.latestRecord.wordRecords.size()) { //必须全部对才能通过
								if (mPlanInfo != null && mPlanInfo.type == 1 && mGoalType == 0) {
									List<List<DailyGoalInfo.GoalInfo>> allDayGoal = WordConstants.getDailyGoalData(mSelectedGoalDate);
									if (allDayGoal == null || allDayGoal.isEmpty()) {
										return;
									}
									// Only the first goal list for the goal date is uploaded, and
									// the report dialog then comes from the upload's success
									// callback.
									uploadTodayGoals(mPlanInfo.objectId, allDayGoal.get(0));
								} else {
									// The summed time is divided by 1000 before showReportDialog
									// splits it into minutes and seconds.
									showReportDialog(mGoalType, WordConstants.getTodayGoalInfoWordNum(goalInfo.plannedDate, mGoalType), WordConstants.getTodayGoalInfoOKWordNum(goalInfo.plannedDate, mGoalType), WordConstants.getTodayGoalInfoSeconds(goalInfo.plannedDate, mGoalType) / 1000L);
								}
							} else {
								showResultDialog(correctCount == mWordEnglishList.size(), mWordEnglishList.size(), correctCount, seconds);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * Judges the currently selected English and Chinese items (state 1 in each map) as a pair,
	 * marks both right or wrong, and ends the round once every English entry is resolved. pos1 and
	 * pos2 are adapter positions of the item just tapped; -1 means the position is found by
	 * searching the shuffled list.
	 */
	private void doWordMatchSuccess(int pos1, int pos2) {
		String key1 = null;
		String key2 = null;
		// Each findFirst returns the first state-1 entry met in iteration. The click handlers keep
		// at most one such entry per map, so this is the current selection.
		Optional<Map.Entry<String, Integer>> entry1 = englishMatchMap.entrySet().stream().filter(stringIntegerEntry -> stringIntegerEntry.getValue() == 1).findFirst();
		if (entry1.isPresent()) {
			key1 = entry1.map(Map.Entry::getKey).orElse(null);
		}
		
		Optional<Map.Entry<String, Integer>> entry2 = chineseMatchMap.entrySet().stream().filter(stringIntegerEntry -> stringIntegerEntry.getValue() == 1).findFirst();
		if (entry2.isPresent()) {
			key2 = entry2.map(Map.Entry::getKey).orElse(null);
		}
		
		// Nothing happens until both columns have a selection.
		if (key1 == null || key2 == null) {
			return;
		}
		
		boolean match = false;
		
		int defaultValue1 = englishMatchMap.getOrDefault(key1, 0);
		
		// An English word that is already matched cannot be paired again.
		if (defaultValue1 == 2 || defaultValue1 == 3) {
			return;
		}
		
		// The pair is right only if the first WordInfo with this English word has exactly this
		// Chinese text as its meaning.
		for (WordInfo wordInfo : mWordList) {
			if (wordInfo.word.equals(key1)) {
				if (wordInfo.inChinese.equals(key2)) {
					match = true;
				}
				break;
			}
		}
		
		int i1 = pos1;
		// A Chinese tap passes pos1 = -1, so the English position is found by text in
		// englishStringList, and the same applies to pos2 for an English tap.
		if (i1 == -1) {
			for (int i = 0; i < englishStringList.size(); i++) {
				if (englishStringList.get(i).equals(key1)) {
					i1 = i;
					break;
				}
			}
		}
		
		int i2 = pos2;
		if (i2 == -1) {
			for (int i = 0; i < chineseStringList.size(); i++) {
				if (chineseStringList.get(i).equals(key2)) {
					i2 = i;
					break;
				}
			}
		}
		
		// Effectively final copies for the delayed lambdas below.
		int finalI1 = i1;
		int finalI2 = i2;
		String finalKey2 = key2;
		String finalKey1 = key1;
		
		// A right pair shows state 2 at once (animated image, item disabled), then state 3 after
		// 200 ms (static image).
		if (match) {
			englishMatchMap.put(key1, 2);
			chineseMatchMap.put(key2, 2);
			
			mEnglishAdapter.notifyItemChanged(i1, 0);
			mChineseAdapter.notifyItemChanged(i2, 0);
			
			// Handler() binds to the calling thread's looper; this method runs from item clicks,
			// so the delayed updates also run on the UI thread.
			new Handler().postDelayed(() -> {
				englishMatchMap.put(finalKey1, 3);
				chineseMatchMap.put(finalKey2, 3);
				
				mEnglishAdapter.notifyItemChanged(finalI1, 0);
				mChineseAdapter.notifyItemChanged(finalI2, 0);
			}, 200);
		} else {
			englishMatchMap.put(key1, -1);
			chineseMatchMap.put(key2, -1);
			
			mEnglishAdapter.notifyItemChanged(i1, 0);
			mChineseAdapter.notifyItemChanged(i2, 0);
			
			new Handler().postDelayed(() -> {
				englishMatchMap.put(finalKey1, -2);
				chineseMatchMap.put(finalKey2, 0);
				
				mEnglishAdapter.notifyItemChanged(finalI1, 0);
				mChineseAdapter.notifyItemChanged(finalI2, 0);
			}, 100);
		}
		
		// Counted right after the immediate 2 or -1 writes, so the pair just judged is already
		// included even though its delayed state has not been applied yet.
		int success = 0;
		List<String> failed = new ArrayList<>();
		for (Map.Entry<String, Integer> integerEntry : englishMatchMap.entrySet()) {
			int value = integerEntry.getValue();
			switch (value) {
			case 2:
			case 3:
				success++;
				break;
			case -2:
			case -1:
				failed.add(integerEntry.getKey());
				break;
			}
		}
		
		// The round ends when every English map entry is right or wrong. Entries kept at 2 or 3
		// from an earlier pass in the new-learning test phase count as right.
		if (failed.size() + success == englishMatchMap.keySet().size()) {
			int time = WordConstants.getNowTime();
			
			// The base was set 120 s ahead, so base minus now is the time left. The cast applies
			// before the division: with 45,000 ms left this gives 45, so seconds = 120 - 45 = 75.
			int seconds = 120 - (int)(mChronometer.getBase() - SystemClock.elapsedRealtime()) / 1000;
			mChronometer.stop();
			//新学并在测试的时候
			if (mGoalType == 0 && time == WordConstants.TIME_STUDY) {
				if (!failed.isEmpty()) {
					showResultDialog(false, mWordEnglishList.size(), success, seconds);
				} else {
					addLearnRecord(mSelectedPlanId, mSelectedGoalId, seconds);
				}
			} else {
				addLearnRecord(mSelectedPlanId, mSelectedGoalId, seconds);
			}
		}
	}
	
	/**
	 * Fetches extra Chinese meanings for the goal into mExpandChineseWords and counts down
	 * mDownLatch however the request ends. The list is replaced only when the result is a
	 * non-empty JSONArray; any other result keeps the previous list and shows a toast.
	 */
	private void getExpandChineseWords(String userId, String planId, String goalId) {
		V3ApiClient.get(this, "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals/" + goalId + "/select-chinese-words/2", new V3ApiClient.ApiCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				Log.d("AxsEdu", "getExpandChineseWords complete time: " + System.currentTimeMillis());
				Log.i(TAG, "getExpandChineseWords_v3_onFailure code=" + statusCode + " msg=" + error_msg);

				mDownLatch.countDown();

				runOnUiThread(() -> Toast.makeText(WordMatch1Activity.this, "单词数据获取失败！", Toast.LENGTH_SHORT).show());
			}
			
			@Override
			public void onSuccess(Object result) {
				Log.d("AxsEdu", "getExpandChineseWords complete time: " + System.currentTimeMillis());
				Log.i(TAG, "getExpandChineseWords_v3_onSuccess");
				// The UI runnable that fills the list is posted before the count-down, so it runs
				// ahead of the runnable initWordsData posts once await returns.
				runOnUiThread(() -> {
					try {
						if (result instanceof JSONArray) {
							JSONArray array = ((JSONArray) result);
							if (array.length() > 0) {
								mExpandChineseWords = new ArrayList<>();
								for (int i = 0; i < array.length(); i++) {
									mExpandChineseWords.add(array.getString(i));
								}
							} else {
								Toast.makeText(WordMatch1Activity.this, "单词数据获取失败！", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(WordMatch1Activity.this, "单词数据获取失败！", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Log.e("AxsEdu", "exception", e);
					}
				});

				mDownLatch.countDown();
			}
		}
		);
	}
	
	private void initData() {
		mFloatMenu = new FeedbackDialog(this);

		// Each column is a two-wide grid. This needs initView to have found the RecyclerViews
		// first.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
		mRvWordEnglish.setLayoutManager(gridLayoutManager);
		
		GridLayoutManager gridLayoutManager2 = new GridLayoutManager(this, 2);
		mRvWordChinese.setLayoutManager(gridLayoutManager2);
	}
	
	/**
	 * Wires the back and difficulty views to onClick and turns the chronometer into a two-minute
	 * countdown that ends the round.
	 */
	private void initListener() {
		mIvBack.setOnClickListener(this);
		mLlDifficulty.setOnClickListener(this);
		
		mChronometer.setOnChronometerTickListener(chronometer -> {
			String hms = mChronometer.getText().toString();
			// While the base lies in the future the chronometer shows a negative time; dropping
			// the first character shows the remaining time without its sign.
			mChronometer.setText(hms.substring(1));
			long times = (SystemClock.elapsedRealtime() - mChronometer.getBase());
			// times reaches 0 once the 120 s set ahead in the base have passed. The round is then
			// recorded with the full 120 seconds, and a result dialog is shown from the count of
			// entries at 2 or 3.
			if (times >= 0) {
				mChronometer.stop();
				
				int success = 0;
				for (Map.Entry<String, Integer> integerEntry : englishMatchMap.entrySet()) {
					int value = integerEntry.getValue();
					switch (value) {
					case 2:
					case 3:
						success++;
						break;
					case -2:
					case -1:
					default:
						break;
					}
				}
				
				addLearnRecord(mSelectedPlanId, mSelectedGoalId, 120);
				showResultDialog(success == mWordEnglishList.size(), mWordEnglishList.size(), success, 120);
			}
		});
	}
	
	private void initMediaPlayer() {
		mMediaPlayer.setOnCompletionListener(mp -> {
		});
		
		// Playback starts as soon as preparation completes, so prepare() in mediaPlayerStart is
		// enough to start a sound.
		mMediaPlayer.setOnPreparedListener(mp -> mMediaPlayer.start());
		
		mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
			Log.e(TAG, "initMediaPlayer: what = "+what+" , extra = "+extra);
			// Errors are only logged; returning false lets MediaPlayer go on to call the
			// completion listener.
			return false;
		});
	}
	
	/**
	 * Creates the Chinese adapter on first use, or pushes the new list and map into the existing
	 * one. A tap makes the option the only selected Chinese item, then either redraws the changed
	 * items or, when an English word is already selected, judges the pair in doWordMatchSuccess.
	 */
	private void initRvWordChinese() {
		if (chineseStringList == null || chineseStringList.isEmpty()) {
			return;
		}
		
		if (mChineseAdapter == null) {
			mChineseAdapter = new WordChineseAdapter(this, chineseStringList, chineseMatchMap, position -> {
				String chinese = chineseStringList.get(position);
				boolean hasSelected = false;
				
				List<String> list = new ArrayList<>();
				// Writing to chineseMatchMap while iterating over it works because it is a
				// ConcurrentHashMap, whose iterators tolerate concurrent updates.
				Iterator<Map.Entry<String, Integer>> iterator = chineseMatchMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Integer> entry = iterator.next();
					String key = entry.getKey();
					Integer value = entry.getValue();
					// The tapped option becomes 1. Any other option at 1 is cleared to 0 and
					// remembered so its row can be redrawn. Tapping the selected option again
					// leaves it at 1.
					if (key.equals(chinese)) {
						chineseMatchMap.put(key, 1);
					} else if (value.equals(1)){
						list.add(key);
						chineseMatchMap.put(key, 0);
					}
				}
				
				Iterator<Map.Entry<String, Integer>> iterator2 = englishMatchMap.entrySet().iterator();
				while (iterator2.hasNext()) {
					Map.Entry<String, Integer> entry = iterator2.next();
					Integer value = entry.getValue();
					if (value == 1) {
						hasSelected = true;
						break;
					}
				}
				
				if (!hasSelected) {
					// Without an English selection only the tapped row and the cleared rows are
					// redrawn; each cleared word is found at its first position in the shuffled
					// list.
					mChineseAdapter.notifyItemChanged(position, 0);
					
					for (String s : list) {
						for (int i = 0; i < chineseStringList.size(); i++) {
							if (s.equals(chineseStringList.get(i))) {
								mChineseAdapter.notifyItemChanged(i, 0);
								break;
							}
						}
					}
				} else {
					doWordMatchSuccess(-1, position);
				}
			});
			
			mRvWordChinese.setAdapter(mChineseAdapter);
			Log.i(TAG, "initRvWordAdapter: chineseMatchMap.size = " + chineseMatchMap.size());
		} else {
			mChineseAdapter.updateData(chineseStringList, chineseMatchMap);
			Log.i(TAG, "updateRvWordAdapter: chineseMatchMap.size = " + chineseMatchMap.size());
		}
	}
	
	/**
	 * Same as initRvWordChinese for the English column, with the two maps swapped. A tap selects
	 * one English word, and a selected Chinese option leads to doWordMatchSuccess(position, -1).
	 */
	private void initRvWordEnglish() {
		if (englishStringList == null || englishStringList.isEmpty()) {
			return;
		}
		
		if (mEnglishAdapter == null) {
			mEnglishAdapter = new WordEnglishAdapter(this, englishStringList, englishMatchMap, position -> {
				String english = englishStringList.get(position);
				boolean hasSelected = false;
				
				List<String> list = new ArrayList<>();
				// The loop only replaces values of keys that already exist, which does not change
				// the map's structure while it is being iterated.
				Iterator<Map.Entry<String, Integer>> iterator = englishMatchMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Integer> entry = iterator.next();
					String key = entry.getKey();
					Integer value = entry.getValue();
					if (key.equals(english)) {
						englishMatchMap.put(key, 1);
					} else if (value.equals(1)){
						list.add(key);
						englishMatchMap.put(key, 0);
					}
				}
				
				Iterator<Map.Entry<String, Integer>> iterator2 = chineseMatchMap.entrySet().iterator();
				while (iterator2.hasNext()) {
					Map.Entry<String, Integer> entry = iterator2.next();
					Integer value = entry.getValue();
					if (value == 1) {
						hasSelected = true;
						break;
					}
				}
				
				if (!hasSelected) {
					mEnglishAdapter.notifyItemChanged(position, 0);
					
					for (String s : list) {
						for (int i = 0; i < englishStringList.size(); i++) {
							if (s.equals(englishStringList.get(i))) {
								mEnglishAdapter.notifyItemChanged(i, 0);
								break;
							}
						}
					}
				}else {
					doWordMatchSuccess(position, -1);
				}
			});
			
			mRvWordEnglish.setAdapter(mEnglishAdapter);
			Log.i(TAG, "initRvWordAdapter: englishMatchMap.size = " + englishMatchMap.size());
		} else {
			mEnglishAdapter.updateData(englishStringList, englishMatchMap);
			Log.i(TAG, "updateRvWordAdapter: englishMatchMap.size = " + englishMatchMap.size());
		}
	}
	
	/**
	 * Finds every view and starts with the high difficulty selected, so the first board includes
	 * the extra Chinese options; the audio view stays hidden.
	 */
	private void initView() {
		mIvBack = findViewById(R.id.activity_word_match_iv_back);
		mTvTitle = findViewById(R.id.activity_word_match_tv_title);
		mChronometer = findViewById(R.id.activity_word_match_chronometer);
		mIvAudio = findViewById(R.id.activity_word_match_iv_audio);
		mLlDifficulty = findViewById(R.id.activity_word_match_ll_difficulty);
		mTvDifficultyHigh = findViewById(R.id.activity_word_match_tv_difficulty_high);
		mTvDifficultyDefault = findViewById(R.id.activity_word_match_tv_difficulty_default);
		mFlProgress = findViewById(R.id.activity_word_match_fl_progress);
		mIvProgress = findViewById(R.id.activity_word_match_iv_progress);
		mRvWordEnglish = findViewById(R.id.activity_word_match_rv_word_english);
		mRvWordChinese = findViewById(R.id.activity_word_match_rv_word_chinese);
		
		mTvDifficultyHigh.setSelected(true);
		mTvDifficultyDefault.setSelected(false);

		mIvAudio.setVisibility(View.GONE);
	}
	
	/**
	 * Loads what the board needs and then builds it. It shows the wait overlay, fetches goal words
	 * only when mWordList is empty, always fetches the extra Chinese options, and waits on a pool
	 * thread so the UI thread is not blocked. A missing user, plan or goal id stops it before any
	 * request.
	 */
	private void initWordsData() {
		String userId = UserSession.getUserId(this);
		if (TextUtils.isEmpty(userId)) {
			Log.e(TAG, "onResume: userId is null ");
			return;
		}
		
		if (mSelectedPlanId == null || TextUtils.isEmpty(mSelectedPlanId)  ||
				mSelectedGoalId == null || TextUtils.isEmpty(mSelectedGoalId)) {
			Log.e(TAG, "onResume: planId or goalId is null ");
			return;
		}
		
		mFlProgress.setVisibility(View.VISIBLE);
		Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);
		
		Log.d("AxsEdu", "start time: " + System.currentTimeMillis());
		if (mWordList == null || mWordList.isEmpty()) {
			// The latch count must equal the number of requests started below, or await would
			// return early or never return.
			mDownLatch = new CountDownLatch(2);
			queryGoalWords(userId, mSelectedPlanId, mSelectedGoalId);
		} else {
			mDownLatch = new CountDownLatch(1);
		}
		
		getExpandChineseWords(userId, mSelectedPlanId, mSelectedGoalId);
		
		ThreadPools.getExecutor().submit(() -> {
			try {
				// The CountDownLatch makes everything written before countDown in the callbacks,
				// such as mWordList, visible to this thread once await returns.
				mDownLatch.await();
				
				runOnUiThread(() -> {
					mFlProgress.setVisibility(View.GONE);
					
					// After a failed word fetch mWordList is still empty, so only the overlay is
					// hidden and no board is built.
					if (mWordList == null || mWordList.isEmpty()) {
						Log.e(TAG, "mWordList or mExpandChineseWords data is empty! ");
						return;
					}
					
					// Rebuilt from the final word list before the board is built, since
					// addLearnRecord and the dialogs use its contents and size.
					mWordEnglishList = new ArrayList<>();
					for (WordInfo wordInfo : mWordList) {
						mWordEnglishList.add(wordInfo.word);
					}
					
					queryGoalWords(mWordList, mExpandChineseWords);
				});
			} catch (InterruptedException e) {
				Log.e(TAG, "onResume: InterruptedException "+e.getLocalizedMessage());
			}
		});
	}
	
	/**
	 * Shows the non-cancelable day-complete dialog with the group and word counts highlighted. Its
	 * button asks WordConstants.getCurShowGoal for another goal on the same date. If one is found
	 * it resets the adapters and the phase to TIME_FIRST_PRACTICE and reloads; otherwise it only
	 * closes the dialog.
	 */
	@SuppressLint("ResourceType")
	private void showLearnCompleteDialog(int successNum, int goupNum) {
		if (mLearnCompleteDialog != null) {
			if (mLearnCompleteDialog.isShowing()) {
				mLearnCompleteDialog.dismiss();
			}
			mLearnCompleteDialog = null;
		}
		
		mLearnCompleteDialog = new FullScreenDialog(this, R.style.mydialog);
		View learnCompleteView = getLayoutInflater().inflate(R.layout.dialog_word_learn_complete, null);
		
		TextView tvGroupNum = learnCompleteView.findViewById(R.id.dialog_word_learn_complete_tv_words_group);
		String groupNum = String.format(getString(R.string.words_group), goupNum);
		// Only the leading digits are colored and enlarged, so this lines up only if the formatted
		// text starts with the number.
		setMultiColorSizeText(this, tvGroupNum, groupNum, goupNum, R.color.blue_32de);
		
		TextView tvWordNum = learnCompleteView.findViewById(R.id.dialog_word_learn_complete_tv_words_num);
		String wordNum = String.format(getString(R.string.words_num), successNum);
		setMultiColorSizeText(this, tvWordNum, wordNum, successNum, R.color.green_7d4);
		
		TextView tvSubmit = learnCompleteView.findViewById(R.id.dialog_word_learn_complete_tv_submit);
		tvSubmit.setOnClickListener(v -> {
			DailyGoalInfo.GoalInfo goalInfo = WordConstants.getGoalInfoByGoalId(mSelectedGoalId);
			DailyGoalInfo.GoalInfo nextGoalInfo = WordConstants.getCurShowGoal(goalInfo.plannedDate, mGoalType);
			if (nextGoalInfo == null) {
				WordConstants.getStudyStatus(mGoalType);
				mLearnCompleteDialog.dismiss();
			} else {
				mTvTitle.setText(WordConstants.getLearningWordsTitle());
				mLearnCompleteDialog.dismiss();
				
				mSelectedGoalId = nextGoalInfo.id;
				mGoalType = nextGoalInfo.type;
				mRemainingLearningTimes = nextGoalInfo.remainingLearningTimes;
				mEnglishAdapter = null;
				mChineseAdapter = null;
				mWordList = WordConstants.getWordListByGoalId(mSelectedGoalId);
				// The phase is set before initWordsData because queryGoalWords reads it to choose
				// which English words go on the board.
				WordConstants.setNowTime(WordConstants.TIME_FIRST_PRACTICE);
				
				initWordsData();
			}
		});
		
		mLearnCompleteDialog.setContentView(learnCompleteView);
		mLearnCompleteDialog.setCancelable(false);
		mLearnCompleteDialog.show();
	}
	
	/**
	 * Shows the non-cancelable daily report with accuracy from okNum of wordNum, a title and count
	 * for new learning (type 0) or review (type 1), and the time from minus, a count of seconds.
	 * For any other type those two views keep their layout text.
	 */
	private void showReportDialog(int type, int wordNum, int okNum, long minus) {
		if (mReportDialog != null) {
			if (mReportDialog.isShowing()) {
				mReportDialog.dismiss();
			}
			mReportDialog = null;
		}
		
		mReportDialog = new FullScreenDialog(this, R.style.mydialog);
		View reportView = getLayoutInflater().inflate(R.layout.dialog_word_match_report, null);
		
		TextView tvReportTitle = reportView.findViewById(R.id.dialog_word_match_report_tv_title);
		TextView tvAccuracyCount = reportView.findViewById(R.id.dialog_word_match_report_tv_score);
		CircleProgressView circleRateProgressView = reportView.findViewById(R.id.dialog_word_match_report_cp_accuracy);
		TextView tvRate = reportView.findViewById(R.id.dialog_word_match_report_tv_accuracy);
		circleRateProgressView.setTextView(tvRate);
		circleRateProgressView.setMaxNum(100F);
		circleRateProgressView.setAssociated(true);
		circleRateProgressView.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
			@Override
			public void howTiChangeProgressColor(Paint paint, float progressNum, float maxNum, float totalProgress) {
			
			}
			
			@Override
			public String howToChangeText(float progressNum, float maxNum, float totalProgress) {
				// Formats progressNum * maxNum * 100 / totalProgress with two decimals, rounded
				// half-up, followed by a percent sign.
				BigDecimal bd = new BigDecimal(progressNum * maxNum * 100F / totalProgress);
				BigDecimal newBD = bd.setScale(2, RoundingMode.HALF_UP);
				return newBD.floatValue() + "%";
			}
		});
		
		// Whole-number percentage: 17 of 20 gives 85. The float division does not throw when
		// wordNum is 0; 0 of 0 gives NaN, which Math.round turns into 0.
		float fAccuracyCount = Math.round(okNum * 100F / wordNum);
		
		circleRateProgressView.setProgressNum(fAccuracyCount, 1000);
		
		tvAccuracyCount.setText(String.valueOf((int) fAccuracyCount));
		
		TextView tvNewCount = reportView.findViewById(R.id.dialog_word_match_report_tv_total_words_num);
		TextView tvCorrectCount = reportView.findViewById(R.id.dialog_word_match_report_tv_correct_words_num);
		String correctCount = String.format(getString(R.string.today_goals_correct_words_num), okNum);
		tvCorrectCount.setText(correctCount);
		if (type == 0) {
			String newCount = String.format(getString(R.string.today_goals_new_words_num), wordNum);
			tvNewCount.setText(newCount);
			tvReportTitle.setText(getString(R.string.complete_today_study_goals));
		} else if (type == 1) {
			String newCount = String.format(getString(R.string.today_goals_review_words_num), wordNum);
			tvNewCount.setText(newCount);
			tvReportTitle.setText(getString(R.string.complete_today_review_goals));
		}
		
		TextView tvTime = reportView.findViewById(R.id.dialog_word_match_report_tv_time);
		
		// minus is in seconds: 125 becomes 2 minutes and 5 seconds.
		long seconds = (minus % 60);
		long minutes = (minus / 60);
		
		String timeCount = String.format(getString(R.string.today_goals_time), minutes, seconds);
		tvTime.setText(timeCount);
		
		TextView tvQuit = reportView.findViewById(R.id.dialog_word_match_report_tv_quit);
		// Quit posts the goal id and type, while the report button posts the word count and
		// accuracy with no goal id; both then finish the activity.
		tvQuit.setOnClickListener(v -> {
			EventBus.getDefault().post(new WordMatchEvent(true, mSelectedGoalId, true, mGoalType));
			finish();
		});
		
		TextView tvReport = reportView.findViewById(R.id.dialog_word_match_report_tv_report);
		tvReport.setOnClickListener(v -> {
			EventBus.getDefault().post(new WordMatchEvent(true, null, -1, wordNum, fAccuracyCount));
			finish();
		});
		
		mReportDialog.setContentView(reportView);
		mReportDialog.setCancelable(false);
		mReportDialog.show();
	}
	
	/**
	 * Shows the round result in the success or failed layout with accuracy, correct count and time
	 * in seconds. Cancel returns to the caller as given up. Submit returns the outcome to the
	 * caller in the study phase, loads the next goal in place after a passed test, or asks the
	 * caller for the next group after a failed one.
	 */
	private void showResultDialog(boolean success, int wordCount, int correctCount, int correctTime) {
		if (mResultDialog != null) {
			if (mResultDialog.isShowing()) {
				mResultDialog.dismiss();
			}
			mResultDialog = null;
		}
		
		mResultDialog = new FullScreenDialog(this, R.style.mydialog);
		
		View everyDayView = getLayoutInflater().inflate(R.layout.dialog_word_match_result_success, null);
		if (!success) {
			everyDayView = getLayoutInflater().inflate(R.layout.dialog_word_match_result_failed, null);
		}
		
		CircleProgressView circleEveryDayProgressView = everyDayView.findViewById(R.id.dialog_word_match_result_cp_accuracy);
		TextView tvEveryDayRate = everyDayView.findViewById(R.id.dialog_word_match_result_tv_accuracy);
		circleEveryDayProgressView.setTextView(tvEveryDayRate);
		circleEveryDayProgressView.setMaxNum(100F);
		circleEveryDayProgressView.setAssociated(true);
		circleEveryDayProgressView.setOnAnimationListener(new CircleProgressView.OnAnimationListener() {
			@Override
			public void howTiChangeProgressColor(Paint paint, float progressNum, float maxNum, float totalProgress) {
			
			}
			@Override
			public String howToChangeText(float progressNum, float maxNum, float totalProgress) {
				BigDecimal bd = new BigDecimal(progressNum * maxNum * 100F / totalProgress);
				BigDecimal newBD = bd.setScale(2, RoundingMode.HALF_UP);
				return newBD.floatValue() + "%";
			}
		});
		// For example, 5 correct of 8 gives 62.5, which Math.round turns into 63.
		float correctRate = Math.round(correctCount * 100F / wordCount);
		circleEveryDayProgressView.setProgressNum(correctRate, 1000);
		
		TextView tvOverview = everyDayView.findViewById(R.id.dialog_word_match_result_tv_word_overview);
		TextView tvTime = everyDayView.findViewById(R.id.dialog_word_match_result_tv_time);
		
		String overviewString = String.format(getString(R.string.match_result_words_count), correctCount, wordCount);
		tvOverview.setText(overviewString);
		
		String timeString = String.format(getString(R.string.match_result_time_count), correctTime);
		tvTime.setText(timeString);
		
		TextView tvSuccess = everyDayView.findViewById(R.id.dialog_word_match_result_tv_submit);
		TextView tvFailed = everyDayView.findViewById(R.id.dialog_word_match_result_tv_cancel);
		tvFailed.setOnClickListener(v -> {
			Log.i(TAG, "showResultDialog: give_up");
			mResultDialog.dismiss();
			EventBus.getDefault().post(new WordMatchEvent(true, mSelectedGoalId, true, mGoalType));
			finish();
		});
		
		tvSuccess.setOnClickListener(v -> {
			Log.i(TAG, "showResultDialog: continue_learn");
			mResultDialog.dismiss();
			int time = WordConstants.getNowTime();
			if (time == WordConstants.TIME_STUDY) {
				Log.i(TAG, "showResultDialog: 学习返回学习单词界面");
				if (success) {
					EventBus.getDefault().post(new WordMatchEvent(false, mSelectedGoalId, true, mGoalType));
				} else {
					EventBus.getDefault().post(new WordMatchEvent(false, mSelectedGoalId, false, mGoalType));
				}
				finish();
			} else {
				Log.i(TAG, "showResultDialog: 测试返回单词学习界面");
				if (success) {
					//查询是否还有下一组数据
					DailyGoalInfo.GoalInfo nextGoalInfo = WordConstants.getNextGoal(mSelectedGoalId, mGoalType, WordConstants.getNowTime(),true);
					if (nextGoalInfo != null) {
						mTvTitle.setText(WordConstants.getLearningWordsTitle());
						if (mLearnCompleteDialog != null && mLearnCompleteDialog.isShowing()) {
							mLearnCompleteDialog.dismiss();
						}
						mSelectedGoalId = nextGoalInfo.id;
						mGoalType = nextGoalInfo.type;
						mRemainingLearningTimes = nextGoalInfo.remainingLearningTimes;
						mEnglishAdapter = null;
						mChineseAdapter = null;
						mWordList = WordConstants.getWordListByGoalId(mSelectedGoalId);
						// Sets the phase before reloading for the same reason as the completion
						// dialog: the board builder reads it.
						WordConstants.setNowTime(WordConstants.TIME_FIRST_PRACTICE);
						initWordsData();
					}
				} else {
					Log.i(TAG, "showResultDialog: 需要下一组");
					EventBus.getDefault().post(new WordMatchEvent(false, mSelectedGoalId, false, mGoalType, true));
					finish();
				}
			}
		});
		
		mResultDialog.setContentView(everyDayView);
		mResultDialog.setCancelable(false);
		mResultDialog.show();
	}
	
	/**
	 * Toggles playback of a raw sound. When idle it resets the player, sets the resource and
	 * prepares synchronously, so the prepared listener starts it; when playing it pauses instead.
	 * I/O failures are only logged.
	 */
	@SuppressLint("ResourceType")
	private void mediaPlayerStart(int resource) {
		try {
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
				// 重设播放器 其他清理操作
				mMediaPlayer.reset();
				
				// 设置需要播放的音频文件对象(FileDescriptor对象)
				AssetFileDescriptor file = getResources().openRawResourceFd(resource);
				
				mMediaPlayer.setDataSource(file);
				mMediaPlayer.prepare();
			} else if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
			}
		} catch (IOException e) {
			Log.e("AxsEdu", "exception", e);
		}
	}
	
	/**
	 * Fetches the goal's words and parses the JSONArray with Gson. A non-empty result is stored in
	 * mWordList and in WordConstants, both as the current words and under the goal id. The latch
	 * is counted down on failure and on success, after the assignment, so the waiting thread sees
	 * the new list.
	 */
	private void queryGoalWords(String userId, String plainId, String goalId) {
		V3ApiClient.get(this, "/uni/v3/edu/word-learning-plans/" + plainId + "/daily-goals/" + goalId + "/words", new V3ApiClient.ApiCallback() {
			@Override
			public void onFailure(int statusCode, String error_msg) {
				Log.d("AxsEdu", "queryGoalWords complete time: " + System.currentTimeMillis());
				Log.i(TAG, "queryGoalWords_v3_onFailure code=" + statusCode + " msg=" + error_msg);

				mDownLatch.countDown();
				
				runOnUiThread(() -> Toast.makeText(WordMatch1Activity.this, "目标单词数据请求失败", Toast.LENGTH_SHORT).show());
			}
			
			@Override
			public void onSuccess(Object result) {
				Log.d("AxsEdu", "queryGoalWords complete time: " + System.currentTimeMillis());
				Log.i(TAG, "queryGoalWords_v3_onSuccess");
				WordInfo.WordCollectionInfo wordCollectionInfo = new WordInfo.WordCollectionInfo();
				
				if (result instanceof JSONArray) {
					List<WordInfo> wordList = new Gson().fromJson(result.toString(), new TypeToken<List<WordInfo>>() {
					}.getType());
					wordCollectionInfo.data = wordList;
				}
				
				if (wordCollectionInfo.data != null && !wordCollectionInfo.data.isEmpty()) {
					mWordList = wordCollectionInfo.data;
					//记录当前学习单词列表
					WordConstants.setWords(mWordList);
					WordConstants.setGoalId2WordList(goalId, mWordList);
				}

				mDownLatch.countDown();
			}
		});
	}
	
	@SuppressLint("ResourceType")
	private void setMultiColorSizeText(Context mContext, @NonNull TextView tv, @NonNull String changeString, int splitData, int colorResId) {
		// 创建一个 SpannableString对象
		SpannableString sp = new SpannableString(changeString);
		// 设置颜色
		sp.setSpan(new ForegroundColorSpan(mContext.getColor(colorResId)), 0, String.valueOf(splitData).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// 设置字体大小
		sp.setSpan(new RelativeSizeSpan(1.5f), 0, String.valueOf(splitData).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 将最终的结果放入TextView
		tv.setText(sp);
	}

	@Override
	public void onClick(View view) {
		// Repeat taps in quick succession are ignored via AppUtils.isFastClick.
		if (AppUtils.isFastClick()) {
			return;
		}
		
		if (view.getId() == R.id.activity_word_match_iv_back) {
			// Back notifies the caller through EventBus only when WordConstants.getIsToMatchPage()
			// is true, and always finishes.
			if (WordConstants.getIsToMatchPage()) {
				EventBus.getDefault().post(new WordMatchEvent(true, mSelectedGoalId, true, mGoalType));
			}
			
			this.finish();
		} else if (view.getId() == R.id.activity_word_match_ll_difficulty) {
			// The toggle swaps which label is selected. When both lists are loaded it rebuilds the
			// board, which reshuffles the columns, resets unresolved states and restarts the
			// two-minute timer.
			boolean selected = mTvDifficultyHigh.isSelected();
			
			mTvDifficultyHigh.setSelected(!selected);
			mTvDifficultyDefault.setSelected(selected);
			
			if (mWordList == null || mWordList.isEmpty() || mExpandChineseWords == null || mExpandChineseWords.isEmpty()) {
				Log.e(TAG, "mWordList or mExpandChineseWords data is empty! ");
				return;
			}
			
			queryGoalWords(mWordList, mExpandChineseWords);
		}
	}

	/**
	 * initView must run first, because initListener and initData configure the views it finds.
	 * Word loading waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word_match);
		AppUtils.setFullScreen(getWindow());
		initView();
		initListener();
		initData();
	}
	
	@Override
	public void onDestroy() {
		// Stops and frees the player created in onResume.
		super.onDestroy();
		
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
 
        if (mFloatMenu != null) {
			mFloatMenu.release();
		}
		
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		
		if (mResultDialog != null) {
			if (mResultDialog.isShowing()) {
				mResultDialog.dismiss();
			}
			mResultDialog = null;
		}
		
		if (mReportDialog != null) {
			if (mReportDialog.isShowing()) {
				mReportDialog.dismiss();
			}
			mReportDialog = null;
		}
		
		if (mLearnCompleteDialog != null) {
			if (mLearnCompleteDialog.isShowing()) {
				mLearnCompleteDialog.dismiss();
			}
			mLearnCompleteDialog = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mFloatMenu.showView();
		
		if (mMediaPlayer != null) {
			// The previous player is released before a new one replaces it, so only one player is
			// held at a time.
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		initMediaPlayer();
		
		Intent intent = getIntent();
		boolean isNext = false;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				mSelectedGoalDate = bundle.getString("goal_date");
				mSelectedGoalId = bundle.getString("goal_id");
				mGoalType = bundle.getInt("goal_type");
				mRemainingLearningTimes = bundle.getInt("goal_remainingLearningTimes");
				isNext = bundle.getBoolean("need_next");
			}
		}

		mTvTitle.setText(WordConstants.getLearningWordsTitle());
		mPlanInfo = WordConstants.getWordPlan();
		
		if (mPlanInfo != null) {
			mSelectedPlanId = mPlanInfo.id;
		}

		// need_next moves to the next goal and takes its cached words. If no next goal is found,
		// the intent's goal is kept and mWordList keeps whatever it held before.
		if (isNext) {
			DailyGoalInfo.GoalInfo nextGoalInfo = WordConstants.getNextGoal(mSelectedGoalId, mGoalType, WordConstants.getNowTime(),true);
			if (nextGoalInfo != null) {
				mSelectedGoalId = nextGoalInfo.id;
				mWordList = WordConstants.getWordListByGoalId(mSelectedGoalId);
				if (mWordList != null) {
					WordConstants.setWords(mWordList);
				}
			}
		} else {
			// Otherwise the words come from WordConstants' current learning collection; if that is
			// empty, initWordsData fetches them.
			mWordList = WordConstants.getLearningWordsCollection();
		}

		initWordsData();
	}
	
	/**
	 * Builds the board: fills both state maps and column lists, shuffles them, binds the adapters
	 * and restarts the countdown. It does nothing if either list is null or empty, so even the
	 * default difficulty needs the extra options to be loaded.
	 */
	private void queryGoalWords(List<WordInfo> mWordList, List<String> mExpandChineseWords) {
		if (mWordList == null || mWordList.isEmpty()) {
			return;
		}
		
		if (mExpandChineseWords == null || mExpandChineseWords.isEmpty()) {
			return;
		}
		
		englishMatchMap = WordConstants.getWordMatchResultMap();
		// Chinese states start fresh on every board, while English states come from WordConstants
		// and can keep matched states.
		chineseMatchMap = new ConcurrentHashMap<>();
		englishStringList = new ArrayList<>();
		chineseStringList = new ArrayList<>();
		
		Log.i(TAG, "queryGoalWords: englishMatchMap.size1 = "+englishMatchMap.size());
		for (WordInfo wordInfo : mWordList) {
			// A null meaning still takes a slot in the column but gets no map entry; the adapter
			// draws it as state 0.
			chineseStringList.add(wordInfo.inChinese);
			if (wordInfo.inChinese != null) {
				chineseMatchMap.put(wordInfo.inChinese, 0);
			}
			
			//新学在测试时
			if (mGoalType == 0 && WordConstants.getNowTime() == WordConstants.TIME_STUDY) {
				Integer value = englishMatchMap.getOrDefault(wordInfo.word, 0);
				if (value != 2 && value != 3) {
					englishStringList.add(wordInfo.word);
					englishMatchMap.put(wordInfo.word, 0);
				}
			} else {
				englishStringList.add(wordInfo.word);
				englishMatchMap.put(wordInfo.word, 0);
			}
		}
		Log.i(TAG, "queryGoalWords: englishMatchMap.size2 = "+englishMatchMap.size());
		
		if (mTvDifficultyHigh.isSelected()) {
			// High difficulty adds every extra meaning as a wrong option. A repeated meaning adds
			// another list slot but shares one map entry, since the map holds one entry per text.
			for (String word : mExpandChineseWords) {
				chineseStringList.add(word);
				chineseMatchMap.put(word, 0);
			}
		}

		// Shuffling happens after all entries are added, so adapter positions do not follow
		// mWordList order.
		Collections.shuffle(englishStringList);
		Collections.shuffle(chineseStringList);

		initRvWordEnglish();
		initRvWordChinese();
		
		if (mChronometer != null) {
			mChronometer.stop();
		}
		
		mStartTime = AppUtils.formatDateTime(System.currentTimeMillis());

		// Base in the future: elapsedRealtime plus 120,000 ms. The tick listener sees a negative
		// elapsed time until two minutes pass.
		mChronometer.setBase(SystemClock.elapsedRealtime() + (120 * 1000L));
		mChronometer.setFormat("%s");
		mChronometer.start();

	}
	
	/**
	 * Current plan from WordConstants, set in onResume. addLearnRecord checks its type to decide
	 * whether finishing the day uploads the goals first.
	 */
	private WordPlanInfo mPlanInfo;
	/**
	 * Sends the day's goals as a PATCH body built by PlanInfoManager.createRecallGoalsJson and, on
	 * success, shows the daily report for the current goal's date. A missing plan id, goals or
	 * user id, or an empty payload, stops it before any request; a failure only hides the overlay
	 * and shows a toast.
	 */
	private void uploadTodayGoals(String planId, List<DailyGoalInfo.GoalInfo> goalList) {
		if (planId == null || TextUtils.isEmpty(planId) ||
				goalList == null || goalList.isEmpty()) {
			Log.e(TAG, "uploadTodayGoals: planId or goalList is null ");
			return;
		}
		
		String userId = UserSession.getUserId(this);
		if (TextUtils.isEmpty(userId)) {
			Log.e(TAG, "uploadTodayGoals: userId is null ");
			return;
		}
	
		JSONArray jsonArray = PlanInfoManager.createRecallGoalsJson(planId, goalList);
		if (jsonArray == null || jsonArray.length() == 0) {
			Log.e(TAG, "uploadTodayGoals: JSONArray is null ");
			return;
		}

		mFlProgress.setVisibility(View.VISIBLE);
		Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);
		V3ApiClient.send(this, "PATCH", "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals", jsonArray, new V3ApiClient.ApiCallback() {
					@Override
					public void onFailure(int statusCode, String error_msg) {
						Log.i(TAG, "uploadTodayGoals_v3_onFailure code=" + statusCode + " msg=" + error_msg);

						runOnUiThread(() -> {
							mFlProgress.setVisibility(View.GONE);
							Toast.makeText(WordMatch1Activity.this, "今日计划数据上传失败！", Toast.LENGTH_SHORT).show();
						});
					}

					@Override
					public void onSuccess(Object result) {
						Log.i(TAG, "uploadTodayGoals_v3_onSuccess");
						runOnUiThread(() -> {
							mFlProgress.setVisibility(View.GONE);
							
							DailyGoalInfo.GoalInfo goalInfo = WordConstants.getGoalInfoByGoalId(mSelectedGoalId);
							if (goalInfo != null) {
								showReportDialog(mGoalType, WordConstants.getTodayGoalInfoWordNum(goalInfo.plannedDate, mGoalType), WordConstants.getTodayGoalInfoOKWordNum(goalInfo.plannedDate, mGoalType), WordConstants.getTodayGoalInfoSeconds(goalInfo.plannedDate, mGoalType)/1000L);
							}
						});
					}
				}
		);
	}
	
	/**
	 * Holds the text and the check-mark image of one English item; the adapter shows one or the
	 * other depending on the state.
	 */
	public static class WordMatchViewHolder extends RecyclerView.ViewHolder {
		
		public TextView mTvWord;
		public ImageView mIvGood;
		
		public WordMatchViewHolder(View itemView) {
			super(itemView);
			mTvWord = itemView.findViewById(R.id.layout_word_match_item_tv_word);
			mIvGood = itemView.findViewById(R.id.layout_word_match_item_iv_good);
		}
		
	}
	
	/**
	 * Same pair of views for the Chinese item layout, which has its own view ids.
	 */
	public static class ChineseWordMatchViewHolder extends RecyclerView.ViewHolder {
		
		public TextView mTvWord;
		public ImageView mIvGood;
		
		public ChineseWordMatchViewHolder(View itemView) {
			super(itemView);
			mTvWord = itemView.findViewById(R.id.layout_word_match_item_tv_word_chinese);
			mIvGood = itemView.findViewById(R.id.layout_word_match_item_iv_good_chinese);
		}
		
	}
	
	/**
	 * Reports an item tap with its adapter position; the activity's lambdas map the position back
	 * to a word in the shuffled list.
	 */
	public interface OnWordMatchItemClickListener {
		void onItemClick(int position);
	}
	
	/**
	 * Draws each English word from its list and its state in the shared map. It never writes to
	 * the map; it only forwards taps to the listener.
	 */
	public static class WordEnglishAdapter extends RecyclerView.Adapter<WordMatchViewHolder> {
		private final Context mContext;
		private final WordMatch1Activity.OnWordMatchItemClickListener mListener;
		private List<String> mWordList;
		private Map<String, Integer> englishMatchMap;
		private final int mItemWidth;
		private final int mItemHeight;
		
		public WordEnglishAdapter(Context context, List<String> wordList, Map<String, Integer> map, WordMatch1Activity.OnWordMatchItemClickListener listener) {
			this.mContext = context;
			this.mWordList = wordList;
			this.englishMatchMap = map;
			this.mListener = listener;
			// Item size follows the screen. Width is half the screen minus 25 dp, times 0.815,
			// halved; height is the screen minus 103 dp, times 0.776, over four rows. At 1080x1920
			// px and density 2 that is (540 - 50) * 0.815 / 2 = 199 px by (1920 - 206) * 0.776 / 4
			// = 332 px.
			mItemWidth = (int) (((AppUtils.getScreenWidth(context) / 2) - AppUtils.dpToPx(context, (15F + 5F + 5F))) * 0.815F / 2F);
			mItemHeight = (int) ((AppUtils.getScreenHeight(context) - AppUtils.dpToPx(context, (35F + 15F + 53F))) * 0.776F / 4F);
		}
		
		@SuppressLint("NotifyDataSetChanged")
		public void updateData(List<String> words, Map<String, Integer> englishMatchMap) {
			this.mWordList = words;
			this.englishMatchMap = englishMatchMap;
			notifyDataSetChanged();
		}
		
		@Override
		public int getItemCount() {
			return mWordList.size();
		}
		
		@SuppressLint({"NotifyDataSetChanged", "UseCompatLoadingForDrawables"})
		@Override
		public void onBindViewHolder(@NonNull final WordMatchViewHolder viewHolder, int position) {
			viewHolder.itemView.setLayoutParams(new ConstraintLayout.LayoutParams(mItemWidth, mItemHeight));
			String word = mWordList.get(position);
			// A word with no map entry is drawn as state 0.
			int state = englishMatchMap.getOrDefault(mWordList.get(position), 0);
			
			// The -2 and -1 branches change only text, background and color (and -2 disables the
			// item). Visibility, and for -1 the enabled state, stay as the previous bind left
			// them.
			switch (state) {
			case 3: //正确状态
				viewHolder.itemView.setEnabled(false);
				viewHolder.mTvWord.setVisibility(View.GONE);
				viewHolder.mIvGood.setVisibility(View.VISIBLE);
				viewHolder.mIvGood.setImageDrawable(mContext.getDrawable(R.drawable.img_good));
				break;
			case 2: //正确状态，等待echo动画
				viewHolder.itemView.setEnabled(false);
				viewHolder.mTvWord.setVisibility(View.GONE);
				viewHolder.mIvGood.setVisibility(View.VISIBLE);
				// Setting the loop count to 0 makes Glide follow the image file's own loop count.
				// Returning false lets Glide still place the image in mIvGood.
				Glide.with(mContext).asGif()
						.override(AppUtils.dpToPx(mContext, 76F + 76F), AppUtils.dpToPx(mContext, 32F + 32F + 30F))
						.load(R.drawable.good).listener(
						new RequestListener<GifDrawable>() {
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
						}
				).centerCrop().into(viewHolder.mIvGood);
				break;
			case 1: //选中状态
				viewHolder.itemView.setEnabled(true);
				viewHolder.mTvWord.setVisibility(View.VISIBLE);
				viewHolder.mIvGood.setVisibility(View.GONE);
				viewHolder.mTvWord.setText(word);
				viewHolder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_selected_bg));
				viewHolder.mTvWord.setTextColor(mContext.getColor(R.color.black_111));
				break;
			case -2: //错误状态
				viewHolder.itemView.setEnabled(false);
				viewHolder.mTvWord.setText(word);
				viewHolder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_match_error_result));
				viewHolder.mTvWord.setTextColor(mContext.getColor(R.color.grey_c));
				break;
			case -1: //错误选项状态
				viewHolder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_match_error));
				viewHolder.mTvWord.setTextColor(mContext.getColor(R.color.black_111));
				viewHolder.mTvWord.setText(word);
				break;
			case 0: //默认状态
				viewHolder.itemView.setEnabled(true);
				viewHolder.mTvWord.setVisibility(View.VISIBLE);
				viewHolder.mIvGood.setVisibility(View.GONE);
				viewHolder.mTvWord.setText(word);
				viewHolder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_bg));
				viewHolder.mTvWord.setTextColor(mContext.getColor(R.color.black_111));
				break;
			}
			
			// The listener captures this bind's position. Items whose state changes are rebound
			// through notifyItemChanged, and a new board goes through updateData's full redraw.
			viewHolder.itemView.setOnClickListener(v -> {
				if (mListener != null) {
					mListener.onItemClick(position);
				}
			});
		}
		
		@Override
		public WordMatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated without attaching to the parent; onBindViewHolder sets the item size.
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.layout_word_match_item, parent, false);
			return new WordMatchViewHolder(itemView);
		}
		
	}
	
	/**
	 * Same drawing for the Chinese column. It has no -2 branch, since a wrong Chinese option goes
	 * back to 0.
	 */
	public static class WordChineseAdapter extends RecyclerView.Adapter<ChineseWordMatchViewHolder> {
		private final Context mContext;
		private final WordMatch1Activity.OnWordMatchItemClickListener mListener;
		private List<String> mWordList;
		private Map<String, Integer> chineseMatchMap;
		private final int mItemWidth;
		private final int mItemHeight;
		
		public WordChineseAdapter(Context context, List<String> wordList, Map<String, Integer> map, WordMatch1Activity.OnWordMatchItemClickListener listener) {
			this.mContext = context;
			this.mWordList = wordList;
			this.chineseMatchMap = map;
			this.mListener = listener;
			mItemWidth = (int) (((AppUtils.getScreenWidth(context) / 2) - AppUtils.dpToPx(context, (15F + 5F + 5F))) * 0.815F / 2F);
			mItemHeight = (int) ((AppUtils.getScreenHeight(context) - AppUtils.dpToPx(context, (35F + 15F + 53F))) * 0.776F / 4F);
		}
		
		@SuppressLint("NotifyDataSetChanged")
		public void updateData(List<String> words, Map<String, Integer> chineseMatchMap) {
			this.mWordList = words;
			this.chineseMatchMap = chineseMatchMap;
			notifyDataSetChanged();
		}
		
		@Override
		public int getItemCount() {
			return mWordList.size();
		}
		
		@SuppressLint({"NotifyDataSetChanged", "UseCompatLoadingForDrawables"})
		@Override
		public void onBindViewHolder(@NonNull final ChineseWordMatchViewHolder viewHolder, int position) {
			viewHolder.itemView.setLayoutParams(new ConstraintLayout.LayoutParams(mItemWidth, mItemHeight));
			String word = mWordList.get(position);
			// A null meaning is drawn as 0 without a lookup, because ConcurrentHashMap throws on a
			// null key.
			int state = word == null ? 0 : chineseMatchMap.getOrDefault(word, 0);
			switch (state) {
			case 3: //正确状态
				viewHolder.itemView.setEnabled(false);
				viewHolder.mTvWord.setVisibility(View.GONE);
				viewHolder.mIvGood.setVisibility(View.VISIBLE);
				viewHolder.mIvGood.setImageDrawable(mContext.getDrawable(R.drawable.img_good));
				break;
			case 2: //正确状态，等待echo动画
				viewHolder.itemView.setEnabled(false);
				viewHolder.mTvWord.setVisibility(View.GONE);
				viewHolder.mIvGood.setVisibility(View.VISIBLE);
				Glide.with(mContext).asGif()
						.override(AppUtils.dpToPx(mContext, 76F + 76F), AppUtils.dpToPx(mContext, 32F + 32F + 30F))
						.load(R.drawable.good).listener(
						new RequestListener<GifDrawable>() {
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
						}
				).centerCrop().into(viewHolder.mIvGood);break;
			case 1: //选中状态
				viewHolder.itemView.setEnabled(true);
				viewHolder.mTvWord.setVisibility(View.VISIBLE);
				viewHolder.mIvGood.setVisibility(View.GONE);
				viewHolder.mTvWord.setText(word);
				viewHolder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_selected_bg));
				viewHolder.mTvWord.setTextColor(mContext.getColor(R.color.black_111));
				break;
			case -1: //错误选项状态
				viewHolder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_match_error));
				viewHolder.mTvWord.setText(word);
				viewHolder.mTvWord.setTextColor(mContext.getColor(R.color.black_111));
				break;
			case 0: //默认状态
				viewHolder.itemView.setEnabled(true);
				viewHolder.mTvWord.setVisibility(View.VISIBLE);
				viewHolder.mIvGood.setVisibility(View.GONE);
				viewHolder.mTvWord.setText(word);
				viewHolder.mTvWord.setBackground(mContext.getDrawable(R.drawable.img_word_bg));
				viewHolder.mTvWord.setTextColor(mContext.getColor(R.color.black_111));
				break;
			}
			
			viewHolder.itemView.setOnClickListener(v -> {
				if (mListener != null) {
					mListener.onItemClick(position);
				}
			});
		}
		
		@Override
		public ChineseWordMatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Uses the Chinese item layout, whose ids match ChineseWordMatchViewHolder.
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.layout_word_match_item_chinese, parent, false);
			return new ChineseWordMatchViewHolder(itemView);
		}
		
	}
}
