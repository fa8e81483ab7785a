/*
 * Shows the signed-in user's past vocabulary evaluations and reloads them from the server each
 * time the screen resumes. onCreate binds the views, click listeners and feedback dialog. onResume
 * shows the dialog and calls getVocabularyHistoryData, which shows a GIF spinner, requests the
 * evaluation list, parses a JSON array reply with Gson and then either shows the empty-state
 * layout or passes the list to initVocabularyData. That method builds the nested adapter on the
 * first load and only swaps its list on later loads. Each row's report button opens
 * WordTestReportActivity with that row's evaluation.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.bean.GradeVocabulary;
import com.ralvirix.common.bean.VocabularyEvaluation;
import com.ralvirix.common.bean.VocabularyEvaluationRecord;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import app.feedback.view.FeedbackDialog;
import app.net.V3ApiClient;
import app.prefs.UserSession;
import app.util.AppUtils;

import java.util.List;

public class WordTestHistoryActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "WordTestHistoryActivity";
    private ImageView mIvBack;
    private ImageView mIvProgress;
    private LinearLayout mLlVocabularyTest;
    private ConstraintLayout mClDataEmpty;
    private FrameLayout mFlVocabularyData;
    private RecyclerView mRvVocabularyData;
    private FeedbackDialog mFloatMenu;

    /**
     * Null until the first non-empty load, so initVocabularyData can tell whether to create the
     * adapter or refresh it.
     */
    private VocabularyEvaluationAdapter mAdapter;

    /**
     * 获取词汇量评测记录列表数据
     */
    private void getVocabularyHistoryData() {
        // With no user id, no request is sent and no spinner is shown, so the list and empty views
        // keep the state set by initView or by an earlier load.
        if (TextUtils.isEmpty(UserSession.getUserId(this))) {
            return;
        }

        // The spinner stays visible and the container stays unclickable until onFailure or
        // onSuccess restores both.
        mIvProgress.setVisibility(View.VISIBLE);
        mFlVocabularyData.setClickable(false);
        Glide.with(getBaseContext()).asGif()
                .override(300, 300)
                .load(R.drawable.wait)
                .centerCrop()
                .into(mIvProgress);

        V3ApiClient.get(this, "/uni/v3/edu/vocab-evaluations", new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG, "getVocabularyHistoryData_v3_onFailure code=" + code + " msg=" + msg);
                runOnUiThread(() -> {
                    mIvProgress.setVisibility(View.GONE);
                    mFlVocabularyData.setClickable(true);
                    Toast.makeText(WordTestHistoryActivity.this, "获取词汇量评测记录列表数据失败！", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onSuccess(Object responseBody) {
                Log.i(TAG, "getVocabularyHistoryData_v3_onSuccess");
                // The spinner is hidden before parsing, so it also goes away when the list turns
                // out to be empty.
                runOnUiThread(() -> {
                    mIvProgress.setVisibility(View.GONE);
                    mFlVocabularyData.setClickable(true);
                });
                VocabularyEvaluation.VocabularyEvaluationCollection vocabularyEvaluation =
                        new VocabularyEvaluation.VocabularyEvaluationCollection();
                // Only a JSONArray body is parsed; any other body type leaves data null and takes
                // the empty-state branch below.
                if (responseBody instanceof org.json.JSONArray) {
                    Gson gson = new Gson();
                    vocabularyEvaluation.data = gson.fromJson(responseBody.toString(),
                            new com.google.gson.reflect.TypeToken<List<VocabularyEvaluation>>(){}.getType());
                }

                // A null or empty list shows the empty layout and hides the list container. The
                // adapter, if it exists, keeps its old rows.
                if (null == vocabularyEvaluation.data || vocabularyEvaluation.data.isEmpty()) {
                    runOnUiThread(() -> {
                        Toast.makeText(WordTestHistoryActivity.this, "获取词汇量评测记录列表数据为空！", Toast.LENGTH_SHORT).show();
                        mClDataEmpty.setVisibility(View.VISIBLE);
                        mFlVocabularyData.setVisibility(View.GONE);
                    });
                } else {
                    runOnUiThread(() -> initVocabularyData(vocabularyEvaluation.data));
                }
            }
        });
    }

    private void initData() {
        // onResume calls showView on this dialog without a null check, so it relies on onCreate
        // running initData first.
        mFloatMenu = new FeedbackDialog(this);
        mRvVocabularyData.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mLlVocabularyTest.setOnClickListener(this);
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_word_test_history_iv_back);
        mIvProgress = findViewById(R.id.activity_word_test_history_iv_progress);
        mLlVocabularyTest = findViewById(R.id.activity_word_test_history_ll_vocabulary_test);

        mClDataEmpty = findViewById(R.id.activity_word_test_history_cl_vocabulary_empty);
        mFlVocabularyData = findViewById(R.id.activity_word_test_history_fl_vocabulary_history_data);
        mRvVocabularyData = findViewById(R.id.activity_word_test_history_rv_vocabulary_history_data);
        // Starting state: the list container is visible and the empty layout is hidden until a
        // load changes them.
        mClDataEmpty.setVisibility(View.GONE);
        mFlVocabularyData.setVisibility(View.VISIBLE);
    }

    private void initVocabularyData(List<VocabularyEvaluation> data) {
        if (null == data || data.isEmpty()) {
            mClDataEmpty.setVisibility(View.GONE);
            mFlVocabularyData.setVisibility(View.VISIBLE);
            return;
        }

        mClDataEmpty.setVisibility(View.GONE);
        mFlVocabularyData.setVisibility(View.VISIBLE);
        // The adapter is created once and attached to the RecyclerView; each later resume reuses
        // it through updateData.
        if (null == mAdapter) {
            mAdapter = new VocabularyEvaluationAdapter(this, data);
            mRvVocabularyData.setAdapter(mAdapter);
        } else {
            mAdapter.updateData(data);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Taps that AppUtils.isFastClick reports as too quick are ignored, so one tap cannot start
        // two activities.
        if (AppUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.activity_word_test_history_iv_back) {
            finish();
        } else if (id == R.id.activity_word_test_history_ll_vocabulary_test) {
            startActivity(new Intent(WordTestHistoryActivity.this, WordTestConditionActivity.class));
            // Closing this screen after starting a new test means Back from the test does not
            // return to this list.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_test_history);
        AppUtils.setFullScreen(this.getWindow());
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
            // release here pairs with showView in onResume, so the dialog is shown again each time
            // the screen comes back.
            mFloatMenu.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.showView();
        // The list is requested on every resume, so it refreshes after the user returns from a
        // test or a report.
        getVocabularyHistoryData();
    }

    /**
     * Looks up the five row text views once for each inflated row, so binding does not repeat
     * findViewById.
     */
    public static class VocabularyEvaluationViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvCreateTime;
        public TextView mTvVocabularyNum;
        public TextView mTvEvaluationReport;
        public TextView mTvStartTime;
        public TextView mElapsedTime;

        public VocabularyEvaluationViewHolder(View itemView) {
            super(itemView);
            mTvCreateTime = itemView.findViewById(R.id.layout_vocabulary_evaluation_history_tv_date_time);
            mTvVocabularyNum = itemView.findViewById(R.id.layout_vocabulary_evaluation_history_tv_num);
            mTvEvaluationReport = itemView.findViewById(R.id.layout_vocabulary_evaluation_history_tv_report);
            mTvStartTime = itemView.findViewById(R.id.layout_vocabulary_evaluation_history_tv_start_date);
            mElapsedTime = itemView.findViewById(R.id.layout_vocabulary_evaluation_history_tv_elapsed_time);
        }
    }

    /**
     * The three grade fields are shared by all rows and are overwritten whenever a row with grade
     * data is bound.
     */
    public static class VocabularyEvaluationAdapter extends RecyclerView.Adapter<VocabularyEvaluationViewHolder>{
        private final Context mContext;
        private List<VocabularyEvaluation> mData;
        /*** 复习年级 */
        private String mReviewGrade;
        /*** 巩固年级 */
        private String mConsolidateGrade;
        /*** 提高年级 */
        private String mPromoteGrade;

        public VocabularyEvaluationAdapter(Context context, List<VocabularyEvaluation> data) {
            mContext = context;
            mData = data;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<VocabularyEvaluation> data) {
            // Replaces the list reference instead of copying it, then redraws every row.
            mData = data;
            notifyDataSetChanged();
        }

        /**
         * For each grade, the ratio is evaluated over standard. A ratio of 0.85 or more sets the
         * review grade, and the last match wins. A ratio from 0.6 up to 0.85 sets the consolidate
         * grade, and the first match wins. A ratio from 0.33 up to 0.6 sets the promote grade,
         * also first match. Example: 90/100, 70/100, 65/100 and 40/100 give review = grade 1,
         * consolidate = grade 2 (grade 3 is skipped) and promote = grade 4. A zero standard gives
         * Infinity (counted as review) or, for 0/0, NaN, which matches no branch.
         */
        private void calculateVocabularyLevel(VocabularyEvaluationRecord evaluationRecord) {
            if (null == evaluationRecord
                || null == evaluationRecord.gradeVocabularies
                || evaluationRecord.gradeVocabularies.isEmpty()) {
                return;
            }
            // The reset happens only after the guard, so a record with no grade list leaves the
            // previous row's values in place.
            mReviewGrade = null;
            mConsolidateGrade = null;
            mPromoteGrade = null;
            for (int i = 0; i < evaluationRecord.gradeVocabularies.size(); i++) {
                GradeVocabulary gradeVocabulary = evaluationRecord.gradeVocabularies.get(i);
                // The cast makes this floating-point division; without it, integer division would
                // make every ratio below 1 equal to 0.
                double percent = (float)gradeVocabulary.getEvaluated() / gradeVocabulary.getStandard();
                if (percent >= 0.85) {
                    mReviewGrade = gradeVocabulary.getGrade();
                } else if (percent >= 0.6 && mConsolidateGrade == null) {
                    mConsolidateGrade = gradeVocabulary.getGrade();
                } else if (percent >= 0.33 && mPromoteGrade == null) {
                    mPromoteGrade = gradeVocabulary.getGrade();
                }
            }
        }

        @SuppressLint("ResourceType")
        private void setMultiColorSizeText(Context context, TextView textView, String fullText, int start, int end, int colorRes) {
            // Colors the characters from start up to end and draws them at twice the normal size.
            // start and end must lie within fullText, or setSpan throws IndexOutOfBoundsException.
            SpannableString spannableString = new SpannableString(fullText);
            // 改变文本颜色
            spannableString.setSpan(
                    new ForegroundColorSpan(context.getColor(colorRes)),
                    start,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );
            // 改变字体大小
            spannableString.setSpan(
                    new RelativeSizeSpan(2.0f), // 2.0f 是缩放倍数
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            textView.setText(spannableString);
        }

        @SuppressLint("ResourceType")
        @Override
        public void onBindViewHolder(@NonNull VocabularyEvaluationViewHolder holder, int position) {
            VocabularyEvaluation vocabularyEvaluation = mData.get(position);
            holder.mTvCreateTime.setText(vocabularyEvaluation.createDate);
            // 词汇量评测记录
            VocabularyEvaluationRecord evaluationRecord = vocabularyEvaluation.latestRecord;
            // Without a latest record, only the date and the report click are set for this row.
            if (null != evaluationRecord) {
                holder.mTvVocabularyNum.setText(String.format(mContext.getString(R.string.vocabulary_evaluation_num), evaluationRecord.vocabulary));
                // The span covers the first N characters, where N is the digit count of the
                // number. For 1234 the first 4 characters turn orange and double in size. This
                // matches the number only if the format string begins with it.
                setMultiColorSizeText(mContext, holder.mTvVocabularyNum,
                        String.format(mContext.getString(R.string.vocabulary_evaluation_num), evaluationRecord.vocabulary),
                        0, String.valueOf(evaluationRecord.vocabulary).length(), R.color.orange_f93);
                holder.mTvStartTime.setText(evaluationRecord.startDate);
                // formatDuration receives elapsedTime divided by 1000 using integer division, so
                // 125999 becomes 125.
                holder.mElapsedTime.setText(AppUtils.formatDuration(evaluationRecord.elapsedTime / 1000L));
                calculateVocabularyLevel(evaluationRecord);
            }

            // The listener is set again on every bind so that a recycled view opens the evaluation
            // for its current position. Both the id and the whole Serializable evaluation are
            // passed.
            holder.mTvEvaluationReport.setOnClickListener((view) -> {
                Intent intent = new Intent(mContext, WordTestReportActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("evaluationId", vocabularyEvaluation.id);
                bundle.putSerializable("evaluation", vocabularyEvaluation);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            });
        }

        @NonNull
        @Override
        public VocabularyEvaluationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself; the parent is still
            // passed so the row's layout params are resolved.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_vocabulary_evaluation_history_item, parent, false);
            return new VocabularyEvaluationViewHolder(view);
        }
    }
}
