/*
 * Shows one word-learning plan's daily goals as a list and opens the learning or report screen
 * when a day's cell is tapped. Each resume reads the selected plan id and the cached goal
 * summaries from WordConstants. If that cache is empty, it fetches the plan's daily goals, shows a
 * GIF spinner meanwhile, passes the parsed goals to WordConstants.init and rebuilds the list from
 * WordConstants.getGoalSummaryList. The nested adapter colours each row's new-word and review
 * cells by status and planned date, and wires taps only for days that are not in the future. The
 * feedback dialog is shown on resume and released on pause.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.ping.NetworkUtils;
import app.net.config.TokenStore;
import app.util.AppUtils;
import app.net.V3ApiClient;
import com.ralvirix.common.bean.DailyGoalInfo;
import com.ralvirix.common.bean.GoalSummaryInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.update.StringIds;
import app.feedback.view.FeedbackDialog;

import java.util.List;

import org.json.JSONArray;

public class PlanDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Log tag shared by the request callbacks and the item click handlers below.
     */
    private static final String TAG = "PlanDetailsActivity";

    private ImageView mIvBack;
    private FrameLayout mFlProgress;
    private ImageView mIvProgress;
    private RecyclerView mRvPlanDetails;
    /**
     * Created the first time non-empty data arrives; later data goes through updateData, so the
     * RecyclerView keeps a single adapter instance.
     */
    private DayTaskAdapter mDayTaskAdapter;
    /**
     * Stays null until onResume finds a word plan in WordConstants; with a null or empty id,
     * queryPlanDailyGoals returns early and the list is never filled.
     */
    private String mSelectedPlanId = null;
    /**
     * Built in initData during onCreate, so onResume can call it without a null check.
     */
    private FeedbackDialog mFloatMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);

        // Applied right after setContentView so the window flags are set before any view is found
        // or bound.
        AppUtils.setFullScreen(getWindow());

        // Order matters: initListener needs mIvBack from initView, and initData sets the layout
        // manager before onResume can attach an adapter.
        initView();
        initListener();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.showView();

        // The id is refreshed on every resume; if no plan is set, the id from an earlier resume is
        // kept.
        if (WordConstants.getWordPlan() != null) {
            mSelectedPlanId = WordConstants.getWordPlan().id;
        }
        // Cached summaries are reused on later resumes, so the network is hit only while
        // WordConstants holds no summary list.
        List<GoalSummaryInfo> data = WordConstants.getGoalSummaryList();
        if (data == null || data.isEmpty()) { //每日任务数据没有获取过
            queryPlanDailyGoals(mSelectedPlanId);
        } else {
            initRvPlanDetails(data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null) {
            // Paired with showView in onResume, so the dialog is only active while the activity is
            // in the foreground.
            mFloatMenu.release();
        }
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_plan_details_iv_back);
        mFlProgress = findViewById(R.id.activity_plan_details_fl_progress);
        mIvProgress = findViewById(R.id.activity_plan_details_iv_progress);
        // The ids must exist in activity_plan_details, otherwise the later setOnClickListener and
        // setLayoutManager calls hit null views.
        mRvPlanDetails = findViewById(R.id.activity_plan_details_rv_details);
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
    }

    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        mRvPlanDetails.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        // Drops the tap whenever AppUtils.isFastClick() reports true, so a rapid double tap on
        // back does not act twice.
        if (AppUtils.isFastClick()) {
            return;
        }

        if (v.getId() == R.id.activity_plan_details_iv_back) {
            finish();
        }
    }

    /**
     * Three guards return before the spinner appears: no stored JWT, an empty plan id, or no
     * network; only the last one shows a toast. Otherwise the spinner is shown and a GET request
     * is made whose callbacks hide it again.
     */
    private void queryPlanDailyGoals(String planId) {
        if (TextUtils.isEmpty(TokenStore.getJwt(this))) {
            return;
        }
        if (TextUtils.isEmpty(planId)) {
            return;
        }
        if (!NetworkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.NETWORK_UNAVAILABLE), Toast.LENGTH_SHORT).show();
            return;
        }
        mFlProgress.setVisibility(View.VISIBLE);
        // Glide decodes R.drawable.wait as an animated GIF, sized to 300x300 and center-cropped
        // into mIvProgress, which sits inside mFlProgress.
        RequestBuilder<?> request = Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop();
        request.into(mIvProgress);

        // For plan id "p7" the path is "/uni/v3/edu/word-learning-plans/p7/daily-goals";
        // V3ApiClient receives only this path.
        String url = "/uni/v3/edu/word-learning-plans/" + planId + "/daily-goals";
        V3ApiClient.get(this, url, new V3ApiClient.ApiCallback() {

            @Override
            public void onSuccess(Object bean) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onSuccess");

                // Only a JSONArray payload is parsed; any other bean leaves info.data as
                // constructed, and the null-or-empty check below then ends the callback.
                DailyGoalInfo info = new DailyGoalInfo();
                if (bean instanceof JSONArray) {
                    JSONArray array = (JSONArray) bean;
                    Gson gson = new Gson();
                    // The array is turned back into JSON text and read by Gson; the anonymous
                    // TypeToken keeps the generic List<DailyGoalInfo.GoalInfo> type that a plain
                    // class literal would lose.
                    info.data = gson.fromJson(array.toString(), new TypeToken<List<DailyGoalInfo.GoalInfo>>() {
                    }.getType());
                }
                // Hidden before the empty check so the spinner also disappears when the response
                // holds no goals.
                runOnUiThread(() -> mFlProgress.setVisibility(View.GONE));
                if (info.data == null || info.data.isEmpty()) {
                    return;
                }

                // Runs on the callback thread; the list is then read back from WordConstants on
                // the UI thread, so the adapter shows whatever summaries init derived rather than
                // the raw goals.
                WordConstants.init(info.data);

                runOnUiThread(() -> initRvPlanDetails(WordConstants.getGoalSummaryList()));
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.i(TAG, "queryPlanDailyGoals_v3_onFailure code=" + code + " msg=" + msg);
                // Both the spinner and the toast touch views, hence the single runOnUiThread
                // block.
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    Toast.makeText(PlanDetailsActivity.this, "计划每天目标数据请求失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Null or empty input leaves the current adapter and its rows untouched.
     */
    private void initRvPlanDetails(List<GoalSummaryInfo> data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        if (mDayTaskAdapter == null) {
            // The listener turns taps into activity launches: the learn screen receives only date
            // and type, while the report screen also receives the word count and accuracy of that
            // cell.
            mDayTaskAdapter = new DayTaskAdapter(this, data, new OnDayTaskItemClickListener() {
                @Override
                public void onItemLearnClick(int type, String date, int wordsNum, float accuracy) {
                    Log.i(TAG, "onItemNewWordClick: type = " + type + " accuracy = " + accuracy);
                    Intent intent = new Intent(PlanDetailsActivity.this, LearnWordsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("goal_date", date);
                    bundle.putInt("goal_type", type);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override
                public void onItemReportClick(int type, String date, int wordsNum, float accuracy) {
                    Log.i(TAG, "onItemReviewWordClick: type = " + type + " accuracy = " + accuracy);
                    Intent intent = new Intent(PlanDetailsActivity.this, WordLearnReportActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("goal_words_num", wordsNum);
                    bundle.putFloat("goal_accuracy", accuracy);
                    bundle.putString("goal_date", date);
                    bundle.putInt("goal_type", type);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mRvPlanDetails.setAdapter(mDayTaskAdapter);
        } else {
            // A later fetch or resume swaps the whole list and triggers a full rebind instead of
            // creating a new adapter.
            mDayTaskAdapter.updateData(data);
        }
    }

    /**
     * type is 0 for the new-word cells and 1 for the review cells, as the adapter passes it;
     * wordsNum and accuracy come from the same half of the row.
     */
    public interface OnDayTaskItemClickListener {
        void onItemLearnClick(int type, String date, int wordsNum, float accuracy);

        void onItemReportClick(int type, String date, int wordsNum, float accuracy);
    }

    /**
     * Caches one row's views: each RelativeLayout is a tap target, its TextView shows a count or
     * status, and its ImageView is an icon that onBindViewHolder shows or hides by status.
     */
    public static class DayTaskViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvDate;
        public TextView mTvDateIndex;
        public RelativeLayout mRlNewWordNum;
        public TextView mTvNewWordNum;
        public ImageView mIvNewWordNum;
        public RelativeLayout mRlNewWordAccuracy;
        public TextView mTvNewWordAccuracy;
        public ImageView mIvNewWordAccuracy;
        public RelativeLayout mRlReviewWordNum;
        public TextView mTvReviewWordNum;
        public ImageView mIvReviewWordNum;
        public RelativeLayout mRlReviewWordAccuracy;
        public TextView mTvReviewWordAccuracy;
        public ImageView mIvReviewWordAccuracy;

        public DayTaskViewHolder(View itemView) {
            super(itemView);
            // The ids must exist in layout_daily_goals_item, which onCreateViewHolder inflates for
            // every row.
            mTvDate = itemView.findViewById(R.id.layout_daily_goals_item_tv_date);
            mTvDateIndex = itemView.findViewById(R.id.layout_daily_goals_item_tv_date_index);
            mRlNewWordNum = itemView.findViewById(R.id.layout_daily_goals_item_rl_new_word_num);
            mTvNewWordNum = itemView.findViewById(R.id.layout_daily_goals_item_tv_new_word_num);
            mIvNewWordNum = itemView.findViewById(R.id.layout_daily_goals_item_iv_new_word_num);
            mRlNewWordAccuracy = itemView.findViewById(R.id.layout_daily_goals_item_rl_new_accuracy);
            mTvNewWordAccuracy = itemView.findViewById(R.id.layout_daily_goals_item_tv_new_accuracy);
            mIvNewWordAccuracy = itemView.findViewById(R.id.layout_daily_goals_item_iv_new_accuracy);
            mRlReviewWordNum = itemView.findViewById(R.id.layout_daily_goals_item_rl_review_word_num);
            mTvReviewWordNum = itemView.findViewById(R.id.layout_daily_goals_item_tv_review_word_num);
            mIvReviewWordNum = itemView.findViewById(R.id.layout_daily_goals_item_iv_review_word_num);
            mRlReviewWordAccuracy = itemView.findViewById(R.id.layout_daily_goals_item_rl_review_accuracy);
            mTvReviewWordAccuracy = itemView.findViewById(R.id.layout_daily_goals_item_tv_review_accuracy);
            mIvReviewWordAccuracy = itemView.findViewById(R.id.layout_daily_goals_item_iv_review_accuracy);
        }
    }

    /**
     * Renders one GoalSummaryInfo per row and forwards cell taps to the listener; it keeps the
     * list reference it is given rather than copying it.
     */
    public static class DayTaskAdapter extends RecyclerView.Adapter<DayTaskViewHolder> {
        private final Context mContext;
        private List<GoalSummaryInfo> mData;

        private final OnDayTaskItemClickListener mListener;

        @SuppressLint("UseCompatLoadingForDrawables")
        public DayTaskAdapter(Context context, List<GoalSummaryInfo> data, OnDayTaskItemClickListener listener) {
            mContext = context;
            mData = data;
            mListener = listener;
        }

        @Override
        public DayTaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_daily_goals_item, parent, false);
            return new DayTaskViewHolder(view);
        }

        @SuppressLint({"NotifyDataSetChanged", "ResourceType", "SetTextI18n"})
        @Override
        public void onBindViewHolder(DayTaskViewHolder holder, int position) {
            // Declared final so the click lambdas below capture this row's item rather than
            // reading the list again at tap time.
            final GoalSummaryInfo item = mData.get(position);
            holder.mTvDate.setText(String.valueOf(item.plannedDate));
            holder.mTvDateIndex.setText(String.valueOf(item.index));
            holder.mTvNewWordNum.setText(String.valueOf(item.newWordsNum));
            holder.mTvReviewWordNum.setText(String.valueOf(item.reviewWordsNum));

            // Stripes rows: position 1, 3, 5 get white, 0, 2, 4 get no background; both branches
            // set it because a recycled view keeps the background of its previous row.
            if (position % 2 == 1) {
                holder.itemView.setBackgroundColor(mContext.getColor(R.color.white));
            } else {
                holder.itemView.setBackground(null);
            }

            // Status 0 shows "--" in grey with no icons; 1 and 2 pick their text colour by date
            // (today green, future grey, past red) and show the count icon unless the day is in
            // the future; 3 shows the accuracy with a colour by score. Values outside 0 to 3 leave
            // these views unchanged.
            switch (item.newStatus) {
                case 0: //默认状态
                    holder.mTvNewWordAccuracy.setText("--");
                    holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.black_888));
                    holder.mIvNewWordNum.setVisibility(View.GONE);
                    holder.mIvNewWordAccuracy.setVisibility(View.GONE);
                    break;
                case 1: //待测试
                    // isToday is checked before isFutureDate, so a day that is today takes the
                    // green branch.
                    if (AppUtils.isToday(item.plannedDate)) {
                        holder.mTvNewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_to_test));
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.green_fa8));
                    } else if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mTvNewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_to_test));
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.black_888));
                    } else {
                        // Status 1 is the only case whose text changes with the date: a past day
                        // that was never tested gets the untested string instead of the to-test
                        // one.
                        holder.mTvNewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_untested));
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.red_f42));
                    }
                    if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mIvNewWordNum.setVisibility(View.GONE);
                        holder.mIvNewWordAccuracy.setVisibility(View.GONE);
                    } else {
                        holder.mIvNewWordNum.setVisibility(View.VISIBLE);
                        holder.mIvNewWordAccuracy.setVisibility(View.GONE);
                    }
                    break;
                case 2: //未完成
                    if (AppUtils.isToday(item.plannedDate)) {
                        holder.mTvNewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_incomplete));
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.green_fa8));
                    } else if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mTvNewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_incomplete));
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.black_888));
                    } else {
                        holder.mTvNewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_incomplete));
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.red_f42));
                    }
                    if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mIvNewWordNum.setVisibility(View.GONE);
                        holder.mIvNewWordAccuracy.setVisibility(View.GONE);
                    } else {
                        holder.mIvNewWordNum.setVisibility(View.VISIBLE);
                        holder.mIvNewWordAccuracy.setVisibility(View.GONE);
                    }
                    break;
                case 3: //已完成
                    // Thresholds: 80 and above green, 60 up to 80 yellow, below 60 red; an
                    // accuracy of 75 is shown in yellow, 59 in red.
                    holder.mTvNewWordAccuracy.setText(item.newWordsAccuracy + "%");
                    if (item.newWordsAccuracy >= 80) {
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.green_fa8));
                    } else if (item.newWordsAccuracy >= 60) {
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.yellow_f71));
                    } else {
                        holder.mTvNewWordAccuracy.setTextColor(mContext.getColor(R.color.red_f42));
                    }
                    // On a completed cell the count icon is hidden and the accuracy icon is shown,
                    // the reverse of statuses 1 and 2.
                    holder.mIvNewWordNum.setVisibility(View.GONE);
                    holder.mIvNewWordAccuracy.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Same rules as the new-word switch above, applied to the review cells with
            // reviewStatus and reviewWordsAccuracy.
            switch (item.reviewStatus) {
                case 0: //默认状态
                    holder.mTvReviewWordAccuracy.setText("--");
                    holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.black_888));
                    holder.mIvReviewWordNum.setVisibility(View.GONE);
                    holder.mIvReviewWordAccuracy.setVisibility(View.GONE);
                    break;
                case 1: //待测试
                    if (AppUtils.isToday(item.plannedDate)) {
                        holder.mTvReviewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_to_test));
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.green_fa8));
                    } else if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mTvReviewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_to_test));
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.black_888));
                    } else {
                        holder.mTvReviewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_untested));
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.red_f42));
                    }
                    if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mIvReviewWordNum.setVisibility(View.GONE);
                        holder.mIvReviewWordAccuracy.setVisibility(View.GONE);
                    } else {
                        holder.mIvReviewWordNum.setVisibility(View.VISIBLE);
                        holder.mIvReviewWordAccuracy.setVisibility(View.GONE);
                    }
                    break;
                case 2: //未完成
                    if (AppUtils.isToday(item.plannedDate)) {
                        holder.mTvReviewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_incomplete));
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.green_fa8));
                    } else if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mTvReviewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_incomplete));
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.black_888));
                    } else {
                        holder.mTvReviewWordAccuracy.setText(mContext.getString(R.string.goal_complete_status_incomplete));
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.red_f42));
                    }
                    if (AppUtils.isFutureDate(item.plannedDate)) {
                        holder.mIvReviewWordNum.setVisibility(View.GONE);
                        holder.mIvReviewWordAccuracy.setVisibility(View.GONE);
                    } else {
                        holder.mIvReviewWordNum.setVisibility(View.VISIBLE);
                        holder.mIvReviewWordAccuracy.setVisibility(View.GONE);
                    }
                    break;
                case 3: //已完成
                    holder.mTvReviewWordAccuracy.setText(item.reviewWordsAccuracy + "%");
                    if (item.reviewWordsAccuracy >= 80) {
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.green_fa8));
                    } else if (item.reviewWordsAccuracy >= 60) {
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.yellow_f71));
                    } else {
                        holder.mTvReviewWordAccuracy.setTextColor(mContext.getColor(R.color.red_f42));
                    }
                    holder.mIvReviewWordNum.setVisibility(View.GONE);
                    holder.mIvReviewWordAccuracy.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Recycled holders must not keep the click listeners of a previous item
            holder.mRlNewWordNum.setOnClickListener(null);
            holder.mRlNewWordAccuracy.setOnClickListener(null);
            holder.mRlReviewWordNum.setOnClickListener(null);
            holder.mRlReviewWordAccuracy.setOnClickListener(null);

            // Only days that are today or earlier get tap handlers. A cell needs at least one
            // word; the learn cell needs fewer finished words than planned (20 planned and 15 done
            // enables it, 20 of 20 does not) and the report cell needs no untested words left.
            if (!AppUtils.isFutureDate(item.plannedDate)) {
                if (item.newWordsNum > 0) {
                    if (item.newOKNum < item.newWordsNum) {
                        holder.mRlNewWordNum.setOnClickListener(v ->  {
                            if (mListener != null) {
                                // Type 0 marks the new-word half of the row for the target screen.
                                mListener.onItemLearnClick(0, item.plannedDate, item.newWordsNum, item.newWordsAccuracy);
                            }
                        });
                    }
                    if (item.newUnTestNum == 0) {
                        holder.mRlNewWordAccuracy.setOnClickListener(v -> {
                            if (mListener != null) {
                                mListener.onItemReportClick(0, item.plannedDate, item.newWordsNum, item.newWordsAccuracy);
                            }
                        });
                    }
                }
                if (item.reviewWordsNum > 0) {
                    if (item.reviewOKNum < item.reviewWordsNum) {
                        holder.mRlReviewWordNum.setOnClickListener(v ->  {
                            if (mListener != null) {
                                // Type 1 marks the review half of the row, with the review count
                                // and accuracy.
                                mListener.onItemLearnClick(1, item.plannedDate, item.reviewWordsNum, item.reviewWordsAccuracy);
                            }
                        });
                    }
                    if (item.reviewUnTestNum == 0) {
                        holder.mRlReviewWordAccuracy.setOnClickListener(v -> {
                            if (mListener != null) {
                                mListener.onItemReportClick(1, item.plannedDate, item.reviewWordsNum, item.reviewWordsAccuracy);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // mData is never null here because initRvPlanDetails passes only non-empty lists to
            // the constructor and to updateData.
            return mData.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<GoalSummaryInfo> data) {
            // Replaces the reference, so later edits to the passed list are seen on the next bind
            // without another call.
            mData = data;
            notifyDataSetChanged();
        }
    }
}
