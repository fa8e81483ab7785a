/*
 * Shows a paged list of the user's answered exercises for one day or one week, with a thumbnail
 * for each record. A date or scope change goes through switchoverTime, which sets the millisecond
 * range and resets paging; getAnsweredQuestionsData posts that range and page, and
 * initAnsweredQuestionsView turns the parsed result into the empty view or into ExerciseAdapter
 * rows. Thumbnails are fetched separately, at most two requests started at a time, through
 * getAnsweredQuestionsThumbData. Each decoded image is cached under its procedureNo and pushed to
 * its row as a partial-bind payload. Scrolling to the bottom loads the next page, and
 * mLoadComplete holds back a second request until the current one answers.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvirix.common.CommonData.Discipline;
import com.google.gson.Gson;
import com.loper7.date_time_picker.DateTimePicker;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.shared.bean.ExerciseRecordsInfo;

import app.activity.callback.AnswerQuestionsCallback;
import app.cache.BitmapCache;
import app.cache.FullScreenDialog;
import app.image.bitmap.BitmapUtils;
import app.util.AppUtils;
import app.util.CalendarUtils;
import app.net.V3ApiClient;
import app.state.ExerciseRecordHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestionsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = AnswerQuestionsActivity.class.getSimpleName();

    /**
     * Page size sent with every request; it is also the divisor for the page count and for the
     * loaded-count text.
     */
    private static final int PAGE_NUM_DEFAULT = 10;

    private static final String DAY_SIGN = "day";
    private static final String WEEK_SIGN = "week";

    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView weekly;
    private TextView daily;
    private RelativeLayout timerSelect;
    private TextView selectTime;
    private RecyclerView mRvQuestions;
    private SwipeRefreshLayout mSrlQuestions;
    private ConstraintLayout mRvDataEmpty;
    private ImageView mIvDataEmpty;
    private TextView mTvDataEmpty;
    private TextView mTvDetails;
    private ConstraintLayout mClQuestions;

    private String mUserId;

    /**
     * Maps a procedureNo to the source URL of its thumbnail, or to an empty string when the record
     * has none. Entries are added when a page arrives and removed on the UI thread once their
     * bitmap is cached. The thumbnail callback iterates over the map while those removals happen,
     * and ConcurrentHashMap iterators tolerate removals made during iteration.
     */
    private final Map<String, String> mExeThumbMap = new ConcurrentHashMap<>();

    /**
     * Either DAY_SIGN or WEEK_SIGN; it chooses how switchoverTime derives mStartTime and mEndTime
     * from dayTime.
     */
    private String timeScope = DAY_SIGN;

    /**
     * The selected date, as a string produced by AppUtils.formatDate; both the day range and the
     * week range are computed from it.
     */
    private String dayTime;

    private Dialog dialog;
    private DateTimePicker timePicker;

    private ExerciseRecordsInfo mExerciseRecordsInfo;

    /**
     * One-based page counter. The request sends it minus one, and it is stepped back after a
     * failed load so that the next scroll asks for the same page again.
     */
    private int mPageIndex = 1;
    private long mStartTime = 0;
    private long mEndTime = 0;
    /**
     * True while the pending request is a next-page load. It tells the adapter to append rather
     * than replace, and tells the empty-result paths to show only a toast.
     */
    private boolean mLoadMore = false;
    /**
     * Set false when a next-page request starts and true when any answer or failure arrives; the
     * scroll listener starts no further load until it is true again.
     */
    private boolean mLoadComplete = false;
    private ExerciseAdapter mExerciseAdapter;
    private boolean mIsSlidingUp = false;

    /**
     * 获取已答题列表数据
     */
    private void getAnsweredQuestionsData() {
        // The spinner is cleared on the UI thread in each callback branch that runs on a
        // JSONObject answer or on a failure.
        mSrlQuestions.setRefreshing(true);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("subject", Discipline.getSubject());
            jsonObj.put("startDate", mStartTime);
            jsonObj.put("endDate", mEndTime);
            // mPageIndex starts at 1 while the server page index starts at 0, so page 1 goes out
            // as index 0.
            jsonObj.put("pageIndex", mPageIndex - 1);
            jsonObj.put("pageSize", PAGE_NUM_DEFAULT);

            V3ApiClient.post(this, "/uni/v3/edu/evaluations/correct-user-exercise-records",
                    jsonObj, new V3ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            if (!(data instanceof JSONObject)) {
                                return;
                            }
                            JSONObject jObj = (JSONObject) data;
                            runOnUiThread(() -> {
                                mSrlQuestions.setRefreshing(false);
                                mLoadComplete = true;
                                // A "cause" key marks an error answer. Its text is shown as a
                                // toast, the page counter is stepped back, and the refresh list is
                                // hidden behind the null-content view.
                                if (jObj.has("cause")) {
                                    Toast.makeText(AnswerQuestionsActivity.this,
                                            jObj.optString("cause"), Toast.LENGTH_SHORT).show();
                                    if (mPageIndex > 1) {
                                        mPageIndex--;
                                    }
                                    mRvDataEmpty.setVisibility(View.VISIBLE);
                                    mIvDataEmpty.setVisibility(View.VISIBLE);
                                    mIvDataEmpty.setImageResource(edu.zenveza.learningmachineandroidapp.word.R.mipmap.tishi_nullcontent);
                                    mTvDataEmpty.setVisibility(View.VISIBLE);
                                    mSrlQuestions.setVisibility(View.GONE);
                                } else {
                                    // Anything without "cause" is parsed as ExerciseRecordsInfo,
                                    // and initAnsweredQuestionsView decides what to show from it.
                                    Gson gson = new Gson();
                                    ExerciseRecordsInfo erInfo =
                                            gson.fromJson(jObj.toString(), ExerciseRecordsInfo.class);
                                    initAnsweredQuestionsView(erInfo);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            runOnUiThread(() -> {
                                mSrlQuestions.setRefreshing(false);
                                mLoadComplete = true;
                                if (mPageIndex > 1) {
                                    mPageIndex--;
                                }
                                Toast.makeText(AnswerQuestionsActivity.this, message, Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * Holds the accumulated records for the list. The activity either creates it for the first
     * page or calls updateData for later pages and reloads, and thumbnail arrivals refresh single
     * rows through notifyItemChanged with the procedureNo as payload.
     */
    public static class ExerciseAdapter
            extends RecyclerView.Adapter<ExerciseViewHolder> {
        private final Context mContext;
        private final List<ExerciseRecordsInfo.ExerciseRecordResult> mExercisesRecordResults =
                new ArrayList<>();

        /**
         * Returns the live backing list rather than a copy; the click handler hands this list on
         * to the details screen.
         */
        public List<ExerciseRecordsInfo.ExerciseRecordResult> getExerciseRecordsData() {
            return mExercisesRecordResults;
        }

        private final OnExerciseItemClickListener mListener;

        public ExerciseAdapter(Context context, boolean loadMore, ExerciseRecordsInfo exerciseRecordsInfo,
                               OnExerciseItemClickListener listener) {
            mContext = context;
            mListener = listener;
            // Only a construction with loadMore false copies the records; with loadMore true the
            // adapter starts empty.
            if (!loadMore) {
                mExercisesRecordResults.clear();
                mExercisesRecordResults.addAll(exerciseRecordsInfo.exercisesRecordResults);
            }
        }

        @Override
        public ExerciseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(edu.zenveza.learningmachineandroidapp.word.R.layout.layout_exercise_item, parent, false);
            return new ExerciseViewHolder(itemView);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(ExerciseViewHolder holder, int position) {

            ExerciseRecordsInfo.ExerciseRecordResult recordResult = mExercisesRecordResults.get(position);
            // The number shown is the position plus one, so the first row reads 1.
            holder.mTvNum.setText(String.valueOf(position + 1));

            if (recordResult != null && recordResult.detail != null) {
                ExerciseRecordsInfo.ExerciseRecordDetail detail = recordResult.detail;
                holder.mTvType.setText(detail.type);
                holder.mRbDifficult.setRating(detail.difficulty);
                setMultiColorText(holder.mExerciseId, String.valueOf(detail.exerciseId));
                holder.mTvDetails.setText(String.format("知识点：%s    %s    %s", detail.kgName,
                        detail.correct ? "正确" : "错误", AppUtils.formatDateTime(detail.createTime)));
                // The thumbnail shows once html2png-json has cached it under the procedureNo.
                holder.mIvThumb.setImageBitmap(BitmapCache.getBitmap(detail.procedureNo));
                // The click reports the position that was bound at this time, and the activity
                // uses it as the index into the shared record list.
                holder.itemView.setOnClickListener(v -> mListener.onExerciseItemClick(position));
            }
        }

        @Override
        public void onBindViewHolder(ExerciseViewHolder holder, int position, List<Object> payloads) {
            if (payloads.isEmpty() || mExercisesRecordResults.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
                return;
            }
            ExerciseRecordsInfo.ExerciseRecordResult recordResult = mExercisesRecordResults.get(position);
            if (recordResult == null || recordResult.detail == null) {
                return;
            }
            Iterator<Object> iterator = payloads.iterator();
            if (iterator.hasNext()) {
                // The payload is the procedureNo whose thumbnail has just been cached.
                Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(iterator.next()));
                // A missing cache entry leaves the current image in place rather than clearing it.
                if (bitmap != null) {
                    holder.mIvThumb.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mExercisesRecordResults.size();
        }

        /**
         * Linear search for the first record whose detail carries the given procedureNo; records
         * without detail are skipped. It returns -1 when the list is empty or nothing matches.
         */
        public int getPositionByProcedureNo(String procedureNo) {
            int result = -1;
            if (mExercisesRecordResults.isEmpty()) {
                return result;
            }

            for (int i = 0; i < mExercisesRecordResults.size(); i++) {
                if (mExercisesRecordResults.get(i).detail == null) {
                    continue;
                }
                ExerciseRecordsInfo.ExerciseRecordDetail detail = mExercisesRecordResults.get(i).detail;
                if (TextUtils.equals(procedureNo, detail.procedureNo)) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        /**
         * Colours only the id inside the "题目ID：" prefix. That prefix is five characters long, so
         * for the id "123" the span runs from index 5 to 8.
         */
        private static void setMultiColorText(TextView tvDetails, String text) {
            String content = String.format("题目ID：%s", text);
            SpannableString spannableString = new SpannableString(content);
            int fIndex = 5;
            int nIndex = 5 + text.length();
            spannableString.setSpan(
                    new ForegroundColorSpan(tvDetails.getContext()
                            .getColor(R.color.textblue)), fIndex, nIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvDetails.setText(spannableString);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(boolean loadMore,
                               ExerciseRecordsInfo exerciseRecordsInfo) {
            // newSize is one less than the new length, so the test is true when a load-more grew
            // the list. For example, going from 10 to 20 items inserts 10 at position 10.
            // Replacing the list redraws everything.
            int oldSize = mExercisesRecordResults.size();
            if (loadMore) {
                mExercisesRecordResults.addAll(exerciseRecordsInfo.exercisesRecordResults);
            } else {
                mExercisesRecordResults.clear();
                mExercisesRecordResults.addAll(exerciseRecordsInfo.exercisesRecordResults);
            }
            int newSize = mExercisesRecordResults.size() - 1;
            if (loadMore && newSize >= oldSize) {
                // The count inserted is the number of appended records, for example 20 minus 10 is
                // 10 rows starting at position 10.
                notifyItemRangeInserted(oldSize, mExercisesRecordResults.size() - oldSize);
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public interface OnExerciseItemClickListener {
        void onExerciseItemClick(int position);
    }

    public static class ExerciseViewHolder
            extends RecyclerView.ViewHolder {
        private TextView mTvNum;
        private TextView mTvType;
        private TextView mTvDetails;
        private TextView mExerciseId;
        private RatingBar mRbDifficult;
        private ImageView mIvThumb;

        public ExerciseViewHolder(View itemView) {
            super(itemView);
            mTvNum = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.layout_exercise_item_tv_num);
            mTvType = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.layout_exercise_item_tv_type);
            mTvDetails = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.layout_exercise_item_tv_details);
            mExerciseId = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.layout_exercise_item_tv_id);
            mRbDifficult = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.layout_exercise_item_rb_difficult);
            mIvThumb = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.layout_exercise_item_tv_thumb);
        }
    }

    /**
     * 获取已答题列表题目缩略图
     *
     * @param urls 题目地址
     */
    private void getAnsweredQuestionsThumbData(JSONArray urls) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("urls", urls);
            // The width is the screen width in pixels minus 304 dp converted to pixels, and it is
            // sent as a string.
            jsonObj.put("imgWidth",
                    String.valueOf(AppUtils.getScreenWidth(this) -
                            AppUtils.dpToPx(this, 152f * 2)));
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        V3ApiClient.post(this, "/uni/v3/edu/html2png-json",
                jsonObj, new V3ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        try {
                            if (!(data instanceof JSONArray)) {
                                return;
                            }
                            JSONArray thumbJsonArray = (JSONArray) data;
                            if (thumbJsonArray == null || thumbJsonArray.length() <= 0) {
                                return;
                            }
                            // Only the first element of the answer is used; its url identifies
                            // which pending record the image belongs to.
                            String url = thumbJsonArray.getJSONObject(0).getString("url");
                            for (String procedureNo : mExeThumbMap.keySet()) {
                                String thumbUrl = mExeThumbMap.get(procedureNo);
                                // Entries whose URL does not equal the returned one are skipped;
                                // an empty returned URL matches nothing.
                                if (TextUtils.isEmpty(url) || !TextUtils.equals(url, thumbUrl)) {
                                    continue;
                                }
                                Bitmap bitmap = BitmapUtils.base64ToBitmap(
                                        thumbJsonArray.getJSONObject(0).getString("imgBase64"));
                                if (bitmap != null) {
                                    // The bitmap is compressed before it is cached, and rows read
                                    // it from BitmapCache by procedureNo both in the full and in
                                    // the partial bind.
                                    Bitmap resultBitmap = BitmapUtils.compressBitmap(bitmap);
                                    BitmapCache.putBitmap(procedureNo, resultBitmap);
                                    runOnUiThread(() -> {
                                        mSrlQuestions.setRefreshing(false);
                                        if (mExerciseAdapter != null) {
                                            int position =
                                                    mExerciseAdapter.getPositionByProcedureNo(procedureNo);
                                            // The procedureNo is passed as payload so the adapter
                                            // runs its partial bind and only swaps the thumbnail.
                                            // The map entry is removed on the UI thread, after
                                            // this callback has already gone on.
                                            mExerciseAdapter.notifyItemChanged(position, procedureNo);
                                            mExeThumbMap.remove(procedureNo);
                                        }
                                    });

                                    JSONArray reqJsonArray1 = new JSONArray();
                                    JSONArray reqJsonArray2 = new JSONArray();
                                    // Picks at most two non-empty URLs still in the map, one per
                                    // array, and sends each as its own request.
                                    for (String key : mExeThumbMap.keySet()) {
                                        if (reqJsonArray1.length() == 0 &&
                                                !TextUtils.isEmpty(mExeThumbMap.get(key))) {
                                            reqJsonArray1.put(mExeThumbMap.get(key));
                                        } else if (reqJsonArray2.length() == 0 &&
                                                !TextUtils.isEmpty(mExeThumbMap.get(key))) {
                                            reqJsonArray2.put(mExeThumbMap.get(key));
                                            break;
                                        }
                                    }
                                    if (reqJsonArray1.length() > 0) {
                                        getAnsweredQuestionsThumbData(reqJsonArray1);
                                    }
                                    if (reqJsonArray2.length() > 0) {
                                        getAnsweredQuestionsThumbData(reqJsonArray2);
                                    }
                                } else {
                                    JSONArray reqJsonArray = new JSONArray();
                                    reqJsonArray.put(thumbUrl);
                                    getAnsweredQuestionsThumbData(reqJsonArray);
                                }
                                // At most one map entry is handled per answer, because the answer
                                // carries one image.
                                break;
                            }
                        } catch (JSONException e) {
                            Log.e("AxsEdu", "exception", e);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        runOnUiThread(() -> {
                            mSrlQuestions.setRefreshing(false);
                            Toast.makeText(AnswerQuestionsActivity.this, message, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * Returns a two-element array of start and end milliseconds around millis, six days apart. The
     * remainder of CalendarUtils.getDayOfWeek by 7 sets how far back the start moves: remainder 2
     * starts at millis itself, and remainder 3 starts one day earlier and ends five days later. A
     * remainder outside 0 to 6 would leave both values at 0.
     */
    private long[] getWeek(Long millis) {
        // 时间戳
        long[] ret = new long[2];
        long startTime = 0;
        long endTime = 0;
        // 1:星期日 2:星期一，3:星期二，4:星期三，5:星期四，6:星期五 7:星期六
        switch (CalendarUtils.getDayOfWeek(millis) % 7) {
            case 0:
                startTime = millis - (86400000L * 5);
                endTime = millis + (86400000L * 1);
                break;
            case 1:
                startTime = millis - (86400000L * 6);
                endTime = millis + (86400000L * 0);
                break;
            case 2:
                startTime = millis + (86400000L * 0);
                endTime = millis + (86400000L * 6);
                break;
            case 3:
                startTime = millis - (86400000L * 1);
                endTime = millis + (86400000L * 5);
                break;
            case 4:
                startTime = millis - (86400000L * 2);
                endTime = millis + (86400000L * 4);
                break;
            case 5:
                startTime = millis - (86400000L * 3);
                endTime = millis + (86400000L * 3);
                break;
            case 6:
                startTime = millis - (86400000L * 4);
                endTime = millis + (86400000L * 2);
                break;
        }
        ret[0] = startTime;
        ret[1] = endTime;
        return ret;
    }

    /**
     * Applies one page result to the screen. A null result or an empty list only shows a toast
     * when it answers a next-page load; otherwise the empty view replaces the list. The null case
     * uses the null-content image and keeps the description text, while the empty case uses the
     * empty-data image and hides the description.
     */
    private void initAnsweredQuestionsView(ExerciseRecordsInfo exerciseRecordsInfo) {
        if (exerciseRecordsInfo == null) {
            mSrlQuestions.setRefreshing(false);
            if (mLoadMore) {
                Toast.makeText(this, "加载更多数据失败", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "数据处理结果异常", Toast.LENGTH_SHORT).show();
                mRvDataEmpty.setVisibility(View.VISIBLE);
                mIvDataEmpty.setVisibility(View.VISIBLE);
                mIvDataEmpty.setImageResource(edu.zenveza.learningmachineandroidapp.word.R.mipmap.tishi_nullcontent);
                mTvDataEmpty.setVisibility(View.VISIBLE);
                mClQuestions.setVisibility(View.GONE);
            }
            return;
        }
        if (exerciseRecordsInfo.count == 0 ||
                exerciseRecordsInfo.exercisesRecordResults == null ||
                exerciseRecordsInfo.exercisesRecordResults.isEmpty()) {
            mSrlQuestions.setRefreshing(false);
            if (mLoadMore) {
                Toast.makeText(this, "加载更多数据失败", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "数据为空", Toast.LENGTH_SHORT).show();
                mRvDataEmpty.setVisibility(View.VISIBLE);
                mIvDataEmpty.setVisibility(View.VISIBLE);
                mIvDataEmpty.setImageResource(R.mipmap.img_data_empty);
                mTvDataEmpty.setVisibility(View.GONE);
                mClQuestions.setVisibility(View.GONE);
            }
            return;
        }
        if (!mLoadMore) {
            mRvDataEmpty.setVisibility(View.GONE);
            mClQuestions.setVisibility(View.VISIBLE);
            mSrlQuestions.setVisibility(View.VISIBLE);
        }

        mExerciseRecordsInfo = exerciseRecordsInfo;

        // Number of pages, rounded up: a count of 25 gives 3 pages. On page 3 the text reports
        // everything loaded; on page 2 it reports 2 times 10, which is 20 loaded.
        int totalCount = (int) Math.ceil(mExerciseRecordsInfo.count * 1.0 / PAGE_NUM_DEFAULT);
        if (mPageIndex == totalCount) {
            mTvDetails.setText(String.format("温馨提示：共" + mExerciseRecordsInfo.count +
                    "条数据，已全部加载完毕"));
        } else {
            mTvDetails.setText(String.format("温馨提示：共" + mExerciseRecordsInfo.count +
                    "条数据，已加载" + (mPageIndex * PAGE_NUM_DEFAULT) + "条数据"));
        }

        if (mExerciseRecordsInfo.count == 0 ||
                exerciseRecordsInfo.exercisesRecordResults == null ||
                exerciseRecordsInfo.exercisesRecordResults.isEmpty()) {
            mSrlQuestions.setRefreshing(false);
            return;
        }

        JSONArray reqJsonArray1 = new JSONArray();
        JSONArray reqJsonArray2 = new JSONArray();
        for (int i = 0; i < mExerciseRecordsInfo.exercisesRecordResults.size(); i++) {
            if (mExerciseRecordsInfo.exercisesRecordResults.get(i).detail == null) {
                continue;
            }
            // Every record's thumbnail source goes into the map; the first two are requested now,
            // and each answer queues the next ones.
            ExerciseRecordsInfo.ExerciseRecordDetail detail = mExerciseRecordsInfo.exercisesRecordResults.get(i).detail;
            // Records whose detail is null get no map entry, and a null url is stored as an empty
            // string so the map entry still exists.
            mExeThumbMap.put(detail.procedureNo, detail.url == null ? "" : detail.url);
            if (TextUtils.isEmpty(detail.url)) {
                continue;
            }
            // The first two records with a URL each start a thumbnail request. Later ones stay in
            // the map until an answer queues them.
            if (reqJsonArray1.length() == 0) {
                reqJsonArray1.put(detail.url);
                getAnsweredQuestionsThumbData(reqJsonArray1);
            } else if (reqJsonArray2.length() == 0) {
                reqJsonArray2.put(detail.url);
                getAnsweredQuestionsThumbData(reqJsonArray2);
            }
        }
        if (mExeThumbMap.isEmpty()) {
            mSrlQuestions.setRefreshing(false);
            return;
        }
        // The first successful result, or the first one after a scope change has dropped the
        // adapter, builds a new adapter. Later results go through updateData, which appends or
        // replaces depending on mLoadMore.
        if (mExerciseAdapter == null) {
            mExerciseAdapter = new ExerciseAdapter(this, mLoadMore,
                    mExerciseRecordsInfo, mSelectedIndex -> {
                // Before the details screen opens, the captured info object is given the adapter's
                // full accumulated list, so every loaded page is there. That object goes to
                // ExerciseRecordHolder, and the clicked position goes along as "mSelectedIndex".
                exerciseRecordsInfo.exercisesRecordResults = mExerciseAdapter.getExerciseRecordsData();
                ExerciseRecordHolder.setExerciseRecords(exerciseRecordsInfo);
                Intent intent = new Intent(this, ExerciseDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("mSelectedIndex", mSelectedIndex);
                intent.putExtras(bundle);
                startActivity(intent);
            });
            mRvQuestions.setAdapter(mExerciseAdapter);
        } else {
            mExerciseAdapter.updateData(mLoadMore, mExerciseRecordsInfo);
        }
    }

    private void initData() {

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        mUserId = bundle.getString("userId");
        // Scope and start date come from the launching intent. An empty start date falls back to
        // today, formatted the same way as later date picks.
        timeScope = bundle.getString("searchReportType");
        dayTime = bundle.getString("searchStartTime");

        if (dayTime == null || TextUtils.isEmpty(dayTime)) {
            long currentTime = System.currentTimeMillis();
            dayTime = AppUtils.formatDate(currentTime);
        }

        mTvTitle.setText(Discipline.subjectName(Discipline.getSubject()) + "已完成答题");

        // timeScope was just set to the same value, so switchoverTime sees no scope change. The
        // true flag is what makes it paint the tab backgrounds on first load.
        switchoverTime(true, timeScope);

        getAnsweredQuestionsData();

        // Pull-to-refresh always restarts from page 1 and replaces the list instead of appending.
        mSrlQuestions.setOnRefreshListener(() -> {
            mPageIndex = 1;
            mLoadMore = false;
            getAnsweredQuestionsData();
        });

        // After the normal measure pass, if the child at index 4 is an ImageView, that child is
        // measured and its height becomes the RecyclerView's height. Auto-measure is turned off so
        // this override is what sets the size.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this) {
            @Override
            public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
                                  int widthSpec, int heightSpec) {
                super.onMeasure(recycler, state, widthSpec, heightSpec);

                View imgView =
                        mRvQuestions.getChildAt(4);
                if (!(imgView instanceof ImageView)) {
                    return;
                }
                measureChild(imgView, widthSpec, heightSpec);
                setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), imgView.getMeasuredHeight());
            }
        };
        layoutManager.setAutoMeasureEnabled(false);

        mRvQuestions.setLayoutManager(layoutManager);
        mRvQuestions.setHasFixedSize(false);
        mRvQuestions.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mExerciseRecordsInfo == null || mExerciseRecordsInfo.count == 0) {
                    return;
                }
                int totalCount = (int) Math.ceil(mExerciseRecordsInfo.count * 1.0 / PAGE_NUM_DEFAULT);
                // Loads the next page only when all of these hold: scrolling has stopped, the last
                // item is fully visible, the last scroll moved with positive dy, pages remain, and
                // the previous load has answered. With a count of 25 on page 1, the page count of
                // 3 allows loading page 2.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findLastCompletelyVisibleItemPosition()
                        == layoutManager.getItemCount() - 1 && mIsSlidingUp &&
                        totalCount > mPageIndex && mLoadComplete) {
                    mPageIndex++;
                    mLoadMore = true;
                    // Clearing mLoadComplete here keeps repeated idle events from requesting the
                    // same page twice before the answer arrives.
                    mLoadComplete = false;
                    getAnsweredQuestionsData();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records the direction of the latest scroll step so the idle check only pages
                // forward after a downward scroll.
                mIsSlidingUp = dy > 0;
            }
        });
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        weekly.setOnClickListener(this);
        daily.setOnClickListener(this);
        timerSelect.setOnClickListener(this);
        mIvDataEmpty.setOnClickListener(this);
        mTvDataEmpty.setOnClickListener(this);
    }

    /**
     * All views are bound here, so this has to run before initListener and initData, which use
     * them.
     */
    private void initView() {
        mIvBack = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_iv_back);
        mTvTitle = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_tv_title);
        weekly = findViewById(R.id.weekly);
        daily = findViewById(R.id.daily);
        timerSelect = findViewById(R.id.timerSelect);
        selectTime = findViewById(R.id.select_time);
        mRvQuestions = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_rv_questions);
        mSrlQuestions = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_srl_questions);
        mRvDataEmpty = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_data_empty);
        mIvDataEmpty = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_iv_empty);
        mTvDataEmpty = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_tv_description);
        mTvDetails = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_tv_details);
        mClQuestions = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_cl_questions);

        mRvDataEmpty.setVisibility(View.GONE);
    }

    private void switchoverTime(boolean isRefresh, String newTimeScope) {
        // Every call returns to page 1, and a scope change also drops the adapter, so the next
        // result builds a fresh list instead of appending to the old one.
        boolean changed = !TextUtils.equals(timeScope, newTimeScope);
        if (changed) {
            timeScope = newTimeScope;
            mExerciseAdapter = null;
        }
        mPageIndex = 1;
        mLoadMore = false;
        if (DAY_SIGN.equals(newTimeScope)) {
            selectTime.setText(AppUtils.formatChineseDate(AppUtils.parseDateMillis(dayTime)));
            mStartTime = AppUtils.parseDateMillis(dayTime);
            // The day range runs from the parsed date to 86,399,999 ms later, which is the last
            // millisecond before the next day starts.
            mEndTime = AppUtils.parseDateMillis(dayTime) + 24 * 60 * 60 * 1000 - 1;
            // Tab backgrounds are repainted only on the first setup or when the scope actually
            // changed; a date pick within the same scope leaves them as they are.
            if (isRefresh || changed) {
                weekly.setBackgroundResource(R.color.transparent);
                daily.setBackgroundResource(R.drawable.corner_30_white);
            }
        } else {
            long[] weekTime = getWeek(AppUtils.parseDateMillis(dayTime));
            mStartTime = weekTime[0];
            mEndTime = weekTime[1];
            // Both ends of the week are turned back into date strings and parsed again. This moves
            // them to the start of their day, and the end is then pushed to that day's last
            // millisecond, the same way as for the day range.
            mStartTime = AppUtils.parseDateMillis(AppUtils.formatDate(mStartTime));
            mEndTime = AppUtils.parseDateMillis(AppUtils.formatDate(mEndTime)) + 24 * 60 * 60 * 1000 - 1;
            selectTime.setText(AppUtils.formatChineseDate(mStartTime) + " — "
                    + AppUtils.formatChineseDate(mEndTime));
            if (isRefresh || changed) {
                daily.setBackgroundResource(R.color.transparent);
                weekly.setBackgroundResource(R.drawable.corner_30_white);
            }
        }
    }

    /**
     * Opens the date picker as a dialog placed 5 px to the right of timerSelect's left edge and 5
     * px below its bottom edge. Picks reach onDateTimeChanged through AnswerQuestionsCallback,
     * which only moves the range, and the reload from page 1 runs when the dialog is cancelled.
     */
    private void timeDialogShow() {
        dialog = new FullScreenDialog(this);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_time_select);

        timePicker = dialog.findViewById(R.id.time_select);

        if (timeScope.equals(DAY_SIGN)) {
            timePicker.setDisplayType(new int[]{0, 1, 2});
        } else if (timeScope.equals(WEEK_SIGN)) {
            timePicker.setDisplayType(new int[]{0, 1, 2});
        }

        timePicker.setOnDateTimeChangedListener(new AnswerQuestionsCallback(this));
        dialog.setOnCancelListener(dialog -> {
            mPageIndex = 1;
            mLoadMore = false;
            getAnsweredQuestionsData();
        });
        int[] location = {0, 0};
        timerSelect.getLocationInWindow(location);
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = location[0] + 5;
        params.y = location[1] + timerSelect.getHeight() + 5;
        window.setAttributes(params);
        dialog.show();
    }

    /**
     * Stores the picked date and recomputes the range for the current scope. No request is sent
     * here; the dialog's cancel listener fetches the data.
     */
    public void onDateTimeChanged(Long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        dayTime = AppUtils.formatDate(time);
        switchoverTime(false, timeScope);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // AppUtils.isFastClick drops taps that come too soon after the last one, so rapid taps do
        // not start overlapping loads.
        if (AppUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_iv_back:
                finish();
                break;
            case R.id.weekly:
                // switchoverTime only sets the range and resets paging, so each tab change needs
                // this explicit fetch.
                switchoverTime(false, WEEK_SIGN);
                getAnsweredQuestionsData();
                break;
            case R.id.daily:
                switchoverTime(false, DAY_SIGN);
                getAnsweredQuestionsData();
                break;
            case R.id.timerSelect:
                timeDialogShow();
                break;
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_iv_empty:
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_question_tv_description:
                // Tapping the empty image or its text retries from page 1 with a full replace.
                mPageIndex = 1;
                mLoadMore = false;
                getAnsweredQuestionsData();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(edu.zenveza.learningmachineandroidapp.word.R.layout.activity_answer_questions);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The date dialog is dismissed when the activity pauses, if it is showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs when the activity is destroyed. The bitmap cache and the shared record list
        // are emptied then.
        BitmapCache.clearBitmaps();
        ExerciseRecordHolder.clearExerciseRecords();
    }
}
