/*
 * Shows the exercise records kept in ExerciseRecordHolder one at a time, with previous and next
 * buttons. onCreate inflates the layout, binds the views and wires the clicks. initData then reads
 * the starting index from the intent, sets up the WebView and calls initPageData, which renders
 * the record at mSelectedIndex and loads its page. Each previous or next click moves
 * mSelectedIndex and runs initPageData again. The holder's records are cleared once the activity
 * is finishing, and the WebView is destroyed and detached in onDestroy.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.word.R;
import edu.zenveza.shared.bean.ExerciseRecordsInfo;

import app.util.AppUtils;

import app.state.ExerciseRecordHolder;
import app.feedback.view.PracticeWebViewClient;

public class ExerciseDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ExerciseDetailsActivity";

    private ImageView mIvBack;
    private ImageView mIvResult;
    private ImageView mIvProgress;
    private ImageView mIvAnswerAnalysis;
    private LinearLayout mLlProcess;

    private TextView mTvPrev;
    private TextView mTvNext;
    private TextView mTvExeIndex;
    private TextView mTvType;
    private TextView mTvNo;
    private TextView mTvAnswerInput;

    private RatingBar mRbDifficult;
    private WebView mWebView;

    private PracticeWebViewClient mWebViewClient;

    private RecyclerView mRvAnswerStep;

    /**
     * Position in exercisesRecordResults of the record on screen; initPageData reads it, and the
     * prev and next clicks move it.
     */
    private int mSelectedIndex = 0;

    private ExerciseRecordsInfo mExerciseRecordsInfo;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Clicks that come too close after the previous one are dropped, so a double tap cannot
        // skip two records.
        if (AppUtils.isFastClick()) return;
        switch (v.getId()) {
            case R.id.activity_exercise_details_iv_back:
                finish();
                break;
            case R.id.activity_exercise_details_tv_prev: {
                // The first record has nothing before it, so the click returns without reloading
                // the page.
                if (mSelectedIndex == 0) {
                    mTvPrev.setEnabled(true);
                    return;
                }
                --mSelectedIndex;
                initPageData();
                break;
            }
            case R.id.activity_exercise_details_tv_next: {
                ++mSelectedIndex;
                initPageData();
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exercise_details);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed, taken out of its parent and its field set to null, so the
        // activity keeps no reference to a destroyed view.
        if (mWebView != null) {
            mWebView.destroy();
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) parent.removeView(mWebView);
            mWebView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The shared records are emptied when the screen finishes, and kept for a resume or a
        // recreation.
        if (isFinishing()) {
            ExerciseRecordHolder.clearExerciseRecords();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // With no intent or no extras, nothing is loaded and the WebView is left unconfigured.
        if (intent == null) return;
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // getInt returns 0 when the key is absent, so the screen then starts at the first record.
        mSelectedIndex = extras.getInt("mSelectedIndex");

        // The records come from the shared holder, not from the intent, so they must be stored
        // there before this screen is started.
        mExerciseRecordsInfo = ExerciseRecordHolder.getExerciseRecords();


        WebSettings settings = mWebView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setBlockNetworkImage(false);
        // Mixed-content settings exist only from API 21, so older devices keep the WebView
        // default.
        if (Build.VERSION.SDK_INT >= 21) settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        // Together with clearCache below, this makes each question page load from the network
        // instead of a stored copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The client gets the progress image to hide, while the snapshot layout, capture and
        // handler are set to null or false.
        mWebViewClient = new PracticeWebViewClient(mIvProgress);
        mWebViewClient.setSnapshotLayout(null);
        mWebViewClient.setCaptureEnabled(false);
        mWebViewClient.setHandler(null);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.clearCache(true);

        initPageData();
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mTvPrev.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
    }

    private void initPageData() {
        // With no records at all, the navigation bar is hidden and the rest of the screen is left
        // empty.
        if (mExerciseRecordsInfo == null || mExerciseRecordsInfo.count == 0
            || mExerciseRecordsInfo.exercisesRecordResults == null
            || mExerciseRecordsInfo.exercisesRecordResults.isEmpty()) {
            mLlProcess.setVisibility(View.GONE);
            return;
        }
        mLlProcess.setVisibility(View.VISIBLE);
        // The buttons keep the index in range. With 3 records and index 2, prev is enabled but 3 >
        // 3 is false, so next is disabled.
        mTvPrev.setEnabled(mSelectedIndex != 0);
        int count = mExerciseRecordsInfo.exercisesRecordResults.size();
        mTvNext.setEnabled(count > mSelectedIndex + 1);
        // Shows the position counted from 1, for example "第1/3道题" for index 0 of 3.
        mTvExeIndex.setText("第" + (mSelectedIndex + 1) + "/" + count + "道题");
        // The starting index from the intent must lie in 0..count-1 for this get to succeed.
        ExerciseRecordsInfo.ExerciseRecordResult exerciseRecordResult = mExerciseRecordsInfo.exercisesRecordResults.get(mSelectedIndex);
        ExerciseRecordsInfo.ExerciseRecordDetail detail = exerciseRecordResult.detail;
        // A record without detail updates only the counter and buttons, so the other fields still
        // show the previous record.
        if (detail == null) return;
        mTvType.setText(detail.type);
        mRbDifficult.setRating(detail.difficulty);
        setMultiColorText(mTvNo, String.valueOf(detail.exerciseId));
        mIvResult.setImageResource(detail.correct ? R.mipmap.ic_correct : R.mipmap.ic_incorrect);
        // A null answer is shown as an empty string after the label.
        mTvAnswerInput.setText("我的作答：" + (detail.answer == null ? "" : detail.answer));
        // The question's page; PracticeWebViewClient hides the loading image when it has loaded.
        mIvProgress.setVisibility(View.VISIBLE);
        mWebView.loadUrl(detail.url);
    }

    private void initView() {
        mIvBack = (ImageView) findViewById(R.id.activity_exercise_details_iv_back);
        mIvProgress = (ImageView) findViewById(R.id.activity_exercise_details_iv_progress);
        mIvResult = (ImageView) findViewById(R.id.activity_exercise_details_iv_result);
        mIvAnswerAnalysis = (ImageView) findViewById(R.id.activity_exercise_details_iv_answer_analysis_details);

        mTvType = (TextView) findViewById(R.id.activity_exercise_details_tv_type);
        mTvNo = (TextView) findViewById(R.id.activity_exercise_details_tv_no);
        mTvAnswerInput = (TextView) findViewById(R.id.activity_exercise_details_tv_input);

        mTvPrev = (TextView) findViewById(R.id.activity_exercise_details_tv_prev);
        mTvExeIndex = (TextView) findViewById(R.id.activity_exercise_details_tv_index);
        mTvNext = (TextView) findViewById(R.id.activity_exercise_details_tv_next);

        mRbDifficult = (RatingBar) findViewById(R.id.activity_exercise_details_rb_difficult);
        mWebView = (WebView) findViewById(R.id.activity_exercise_details_webView);
        mRvAnswerStep = (RecyclerView) findViewById(R.id.activity_exercise_details_rv_answer_steps);

        mLlProcess = (LinearLayout) findViewById(R.id.activity_exercise_details_ll_process);
    }

    private void setMultiColorText(TextView textView, String no) {
        // The prefix before %s is five characters long, so the span starts at 5. With no = "123",
        // characters 5 to 7 are colored and the last index passed is 8.
        SpannableString spannableString = new SpannableString(String.format("题目ID：%s", no));
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(textView.getContext().getColor(R.color.textblue));
        spannableString.setSpan(foregroundSpan, 5, 5 + no.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }
}
