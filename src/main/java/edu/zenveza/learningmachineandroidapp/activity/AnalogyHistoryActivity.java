/*
 * Displays a paged, three-column grid of a user's print records for one subject and one date
 * range, and loads a thumbnail image for each record. The flow runs from onCreate through
 * initData, which reads the subject and period extras and sets the range to today, into
 * initRecordData and requestRecordData, which post the filters and the page number to the server.
 * A successful response feeds updateRecordData, which fills the RecordAdapter, and then
 * getExerciseThumbData. That method sends the HTML of records that have no cached bitmap, stores
 * each returned image URL in BitmapCache under its procedureNo, and calls notifyItemChanged with
 * that procedureNo as the payload. The payload bind loads the URL and writes PNG bytes back into
 * BitmapCache, and later full binds use those bytes first. The date popup and the subject popup
 * both reset mPageIndex to 0 before they refetch.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import com.bumptech.glide.request.RequestListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.SubjectBean;
import com.makeramen.roundedimageview.RoundedImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.executor.ThreadPools;
import app.edu.main.R;
import app.image.BitmapIo;
import app.update.PopupHelper;
import app.feedback.view.FeedbackDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import app.cache.BitmapCache;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener. onClick tells the views apart by id, so any view added
 * to initListener also needs a branch there.
 */
public class AnalogyHistoryActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "AnalogyHistoryActivity";
    private ImageView mIvBack;
    private TextView mTvTitle;
    private LinearLayout mLlSubject;
    private TextView mTvSelectSubject;
    private LinearLayout mLlDate;
    private TextView mTvSelectDate;
    private LinearLayout mLlFlip;
    private TextView mTvBtnPrePage;
    private TextView mTvPageContent;
    private TextView mTvBtnNextPage;
    private ImageView mIvProgress;
    private TextView mTvDescription;
    private RecyclerView mRvRecord;
    private ImageView mIvDataEmpty;

    /**
     * Filter values sent with every record request. mSelectedSubject holds a subject's eName, not
     * its display name.
     */
    private String mSelectedPeriod, mSelectedSubject;
    /**
     * The current page of records from the last successful response, or null after an empty or
     * mismatched response. The item-click listener reads this field at click time, so it always
     * sees the current page.
     */
    private JSONArray mRecordData;
    private RecordAdapter mRecordAdapter;
    private PopupHelper mPopWindow;
    private FeedbackDialog mFloatMenu;
    /**
     * The temp date fields hold the picker edits while the date popup is open. They are copied
     * into the committed fields below only when the range is confirmed.
     */
    private int mStartTempYear, mStartTempMonth, mStartTempDay;
    private int mEndTempYear, mEndTempMonth, mEndTempDay;
    /**
     * The committed range, using Calendar's zero-based months, so the display and request strings
     * add 1.
     */
    private int mStartYear, mStartMonth, mStartDay;
    private int mEndYear, mEndMonth, mEndDay;
    private int mSelectedSubjectIndex = 0;
    /**
     * Zero-based page number, sent unchanged as pageNo.
     */
    private int mPageIndex = 0;
    /**
     * The total number of records across all pages, as reported by the server's "count" field. It
     * drives the page bounds in onClick and updateBottomPageBtn.
     */
    private int mTotalNum = 0;
    /**
     * The same page size is sent as pageSize and used in the page arithmetic. updateBottomPageBtn
     * repeats it as the literal 6.0.
     */
    private static final int PAGE_SIZE_DEFAULT = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: initView must bind the views before initListener attaches to them and
        // before initData writes the title and labels.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analogy_history);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mFloatMenu is created in initData during onCreate, which always runs before onResume.
        mFloatMenu.showView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup is dismissed on pause so it does not stay attached to a window that is no
        // longer in front.
        if (mFloatMenu != null) {
            mFloatMenu.hideView();
        }
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cached URL strings and PNG bytes keyed by procedureNo, so the next visit
        // fetches thumbnails again.
        BitmapCache.clearStringsAndBytes();
    }

    private void initView() {
        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mLlSubject = (LinearLayout) findViewById(R.id.ll_subject);
        mTvSelectSubject = (TextView) findViewById(R.id.tv_select_subject);
        mLlDate = (LinearLayout) findViewById(R.id.ll_date);
        mTvSelectDate = (TextView) findViewById(R.id.tv_select_date);
        mLlFlip = (LinearLayout) findViewById(R.id.ll_flip);
        mTvBtnPrePage = findViewById(R.id.tv_btn_pre_page);
        // The pager button labels are set in code here rather than taken from the layout.
        mTvBtnPrePage.setText("上一页");
        mTvPageContent = (TextView) findViewById(R.id.tv_page_content);
        mTvBtnNextPage = findViewById(R.id.tv_btn_next_page);
        mTvBtnNextPage.setText("下一页");
        mIvProgress = (ImageView) findViewById(R.id.iv_progress);
        mTvDescription = (TextView) findViewById(R.id.tv_description);
        mRvRecord = (RecyclerView) findViewById(R.id.rv_record);
        mIvDataEmpty = (ImageView) findViewById(R.id.iv_data_empty);
        // The pager stays hidden until updateBottomPageBtn sees more than one page of records.
        mLlFlip.setVisibility(View.GONE);
    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mLlSubject.setOnClickListener(this);
        mLlDate.setOnClickListener(this);
        mTvDescription.setOnClickListener(this);
        mTvBtnPrePage.setOnClickListener(this);
        mTvBtnNextPage.setOnClickListener(this);
    }

    /**
     * Without extras, nothing below runs: no date label is set and no request is sent.
     */
    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mSelectedSubject = bundle.getString("subject");
                mSelectedPeriod = bundle.getString("period");
                if (!TextUtils.isEmpty(mSelectedPeriod)) {
                    // Only "primary" and "middle" change the title. Any other period keeps the
                    // title from the layout.
                    if ("primary".equals(mSelectedPeriod)) {
                        mTvTitle.setText("小学错题本举一反三打印记录");
                    } else if ("middle".equals(mSelectedPeriod)) {
                        mTvTitle.setText("初中错题本举一反三打印记录");
                    }
                }
                if (!TextUtils.isEmpty(mSelectedSubject)) {
                    // This list is looked up by Discipline.getStage(), while the subject popup
                    // looks its list up by mSelectedPeriod.
                    List<SubjectBean> subjectBeanList = SubjectBean.getSubjectBeanList(Discipline.getStage());
                    if (subjectBeanList == null || subjectBeanList.isEmpty()) {
                        // An empty list returns before initDate and initRecordData, so the screen
                        // stays without a date label or any data.
                        return;
                    }
                    // Linear search by eName. If nothing matches, mSelectedSubjectIndex keeps its
                    // value (0 at first), so the label shows that entry while mSelectedSubject
                    // keeps the extra's value.
                    for (int i = 0; i < subjectBeanList.size(); i++) {
                        if (mSelectedSubject.equals(subjectBeanList.get(i).geteName())) {
                            mSelectedSubjectIndex = i;
                            break;
                        }
                    }
                    mTvSelectSubject.setText(subjectBeanList.get(mSelectedSubjectIndex).getcName());
                }
                Log.i(TAG, "Selected subject eName: " + mSelectedSubject + " , index: " + mSelectedSubjectIndex);
                // initDate must run first, because initRecordData builds the request range from
                // the mStart and mEnd fields.
                initDate();
                initRecordData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch first checks AppUtils.isFastClick and drops a tap that comes too soon after
        // the last one.
        int viewId = v.getId();
        if (viewId == R.id.iv_back) {
            if (AppUtils.isFastClick()) return;
            finish();
        } else if (viewId == R.id.ll_date) {
            if (AppUtils.isFastClick()) return;
            showSelectDatePopupWindow(v);
        } else if (viewId == R.id.ll_subject) {
            if (AppUtils.isFastClick()) return;
            // The subject list is looked up by period, so the picker cannot open without one.
            if (TextUtils.isEmpty(mSelectedPeriod)) return;
            List<SubjectBean> subjectBeanList = SubjectBean.getSubjectBeanList(mSelectedPeriod);
            if (subjectBeanList == null || subjectBeanList.isEmpty()) return;
            showSelectSubjectPopWindow(v, subjectBeanList, mSelectedSubjectIndex);
        } else if (viewId == R.id.tv_description) {
            if (AppUtils.isFastClick()) return;
            // The description view is shown on load or parse failure, so tapping it retries with
            // the same filters and page.
            initRecordData();
        } else if (viewId == R.id.tv_btn_pre_page) {
            if (AppUtils.isFastClick()) return;
            // mPageIndex never goes below 0.
            if (mPageIndex < 1) return;
            mPageIndex--;
            initRecordData();
        } else if (viewId == R.id.tv_btn_next_page) {
            if (AppUtils.isFastClick()) return;
            // Stops at the last page. With mTotalNum 13, index 1 gives 2*6=12<13 and advances to
            // index 2. Index 2 gives 3*6=18>=13 and returns.
            if ((mPageIndex + 1) * PAGE_SIZE_DEFAULT >= mTotalNum) return;
            mPageIndex++;
            initRecordData();
        }
    }

    /**
     * Sets both ends of the range to today. For example, month 0 from Calendar is shown as 1.
     */
    private void initDate() {
        Calendar calendar = Calendar.getInstance();
        mStartYear = mEndYear = calendar.get(Calendar.YEAR);
        mStartMonth = mEndMonth = calendar.get(Calendar.MONTH);
        mStartDay = mEndDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTvSelectDate.setText(String.format(
                getString(R.string.dateRangeFormat),
                mStartYear, (mStartMonth + 1), mStartDay,
                mEndYear, (mEndMonth + 1), mEndDay));
    }

    private void initRecordData() {
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "initRecordData userId is empty");
            return;
        }
        // The dateFormat resource must produce text in the same "yyyy年MM月dd日" pattern that sdf
        // parses below, or every request fails with a ParseException.
        String dateFormatStart = String.format(getString(R.string.dateFormat),
                mStartYear, (mStartMonth + 1), mStartDay);
        String dateFormatEnd = String.format(getString(R.string.dateFormat),
                mEndYear, (mEndMonth + 1), mEndDay);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        // Non-lenient parsing makes an impossible date throw instead of rolling over into the next
        // month.
        sdf.setLenient(false);
        try {
            Date date1 = sdf.parse(dateFormatStart);
            Date date2 = sdf.parse(dateFormatEnd);
            if (date1 != null && date2 != null) {
                long timeStart = date1.getTime();
                // Makes the end inclusive of the whole end day. If the end day parses to local
                // midnight T, timeEnd is T + 86,400,000 - 1, the last millisecond of that day.
                long timeEnd = date2.getTime() + 24 * 60 * 60 * 1000L - 1;
                Log.i(TAG, "requestRecordData start time: " + timeStart);
                Log.i(TAG, "requestRecordData end time: " + timeEnd);
                requestRecordData(userId, timeStart, timeEnd);
            }
        } catch (ParseException e) {
            Log.e(TAG, "initRecordData dateFormat parse error");
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * Sends one page of records filtered by subject, period and the [startTime, endTime] range in
     * milliseconds.
     */
    private void requestRecordData(String userId, long startTime, long endTime) {
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "requestRecordData userId is empty");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("subject", mSelectedSubject);
            object.put("period", mSelectedPeriod);
            object.put("startTime", startTime);
            object.put("endTime", endTime);
            object.put("pageNo", mPageIndex);
            object.put("pageSize", PAGE_SIZE_DEFAULT);
        } catch (JSONException e) {
            Toast.makeText(this, "获取试卷接口参数异常！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shows the loading GIF only. The list and status views keep their state until the
        // callback decides what to show.
        showProcess(true, false, false, null);
        V3ApiClient.post(this, "/uni/v3/edu/analogy-history", object, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String message) {
                Log.e(TAG, "requestRecordData_onFailure: " + message);
                // The callbacks switch to the UI thread. The destroyed or finishing check stops
                // them from touching views after the activity has gone.
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    showProcess(false, true, false, getString(R.string.loadFailed));
                });
            }

            @Override
            public void onSuccess(Object obj) {
                Log.i(TAG, "requestRecordData_success： " + obj);
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    // A response that is not a JSONObject is shown as the empty state.
                    if (!(obj instanceof JSONObject)) {
                        showProcess(false, false, true, null);
                        return;
                    }
                    JSONObject response = (JSONObject) obj;
                    try {
                        // count is the total over all pages, not the size of this page.
                        mTotalNum = response.getInt("count");
                        mRecordData = response.getJSONArray("records");
                        if (mRecordData.length() > 0) {
                            // Only the first record's subject is checked. If it is missing or
                            // differs from the current selection, the whole page is discarded and
                            // shown as empty, which also hides the pager.
                            String subject = mRecordData.getJSONObject(0).getJSONObject("exerciseInfo").getString("subject");
                            if (TextUtils.isEmpty(subject) || !subject.equals(mSelectedSubject)) {
                                mTotalNum = 0;
                                mLlFlip.setVisibility(View.GONE);
                                mRecordData = null;
                                showProcess(false, false, true, getString(R.string.noData));
                                return;
                            }
                            Log.i(TAG, "onResponse: mTotalNum = " + mTotalNum);
                            // The adapter is filled before the thumbnail request, so
                            // mRecordAdapter exists when the thumbnail callback calls
                            // notifyItemChanged.
                            updateRecordData();
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < mRecordData.length(); i++) {
                                JSONObject jsonObject = mRecordData.optJSONObject(i);
                                JSONObject exerciseInfo = jsonObject.getJSONObject("exerciseInfo");
                                // Records whose procedureNo already has a bitmap in
                                // BitmapCache.getBitmap are not sent for thumbnail rendering.
                                if (BitmapCache.getBitmap(exerciseInfo.getString("procedureNo")) != null) continue;
                                jsonArray.put(exerciseInfo.getString("html"));
                            }
                            // Called even when every record was skipped, in which case an empty
                            // "urls" array is sent.
                            getExerciseThumbData(jsonArray);
                        } else {
                            mTotalNum = 0;
                            mLlFlip.setVisibility(View.GONE);
                            mRecordData = null;
                            showProcess(false, false, true, getString(R.string.noData));
                        }
                    } catch (JSONException e) {
                        // A malformed response shows the description view, which the user can tap
                        // to retry.
                        showProcess(false, true, false, "数据解析异常");
                    }
                });

            }
        });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void showProcess(boolean loading, boolean description, boolean isNoData, String text) {
        if (loading) {
            if (mIvProgress.getVisibility() == View.GONE) {
                mIvProgress.setVisibility(View.VISIBLE);
                Glide.with(this).asGif().override(300, 300).load(R.drawable.loading).centerCrop().into(mIvProgress);
            }
        } else {
            mIvProgress.setVisibility(View.GONE);
            if (description) {
                mRvRecord.setVisibility(View.GONE);
                mIvDataEmpty.setVisibility(View.GONE);
                mTvDescription.setVisibility(View.VISIBLE);
                mTvDescription.setText(text);
            } else {
                if (isNoData) {
                    mRvRecord.setVisibility(View.GONE);
                    mTvDescription.setVisibility(View.GONE);
                    mIvDataEmpty.setVisibility(View.VISIBLE);
                } else {
                    mRvRecord.setVisibility(View.VISIBLE);
                    mIvDataEmpty.setVisibility(View.GONE);
                    mTvDescription.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Picker edits go into the temp fields. Cancel drops them, and confirm commits them only if
     * start is not after end.
     */
    private void showSelectDatePopupWindow(View view) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_date, null);
        DatePicker datePickerStart = contentView.findViewById(R.id.dp_start);
        DatePicker datePickerEnd = contentView.findViewById(R.id.dp_end);
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        TextView tvConfirm = contentView.findViewById(R.id.tv_confirm);
        tvCancel.setOnClickListener(v -> mPopWindow.dismiss());
        tvConfirm.setOnClickListener(v -> {
            boolean isValidDate = false;
            // Compares year, then month, then day. With the same year and month, start day 5 and
            // end day 5 is valid, but start day 6 and end day 5 is not.
            if (mStartTempYear < mEndTempYear || (mStartTempYear == mEndTempYear && (mStartTempMonth < mEndTempMonth))
                    || (mStartTempYear == mEndTempYear && (mStartTempMonth == mEndTempMonth) && (mStartTempDay <= mEndTempDay))) {
                isValidDate = true;
            }
            if (isValidDate) {
                mStartYear = mStartTempYear;
                mStartMonth = mStartTempMonth;
                mStartDay = mStartTempDay;
                mEndYear = mEndTempYear;
                mEndMonth = mEndTempMonth;
                mEndDay = mEndTempDay;
                // A new range starts again from the first page.
                mPageIndex = 0;
                mTvSelectDate.setText(String.format(
                        getString(R.string.dateRangeFormat),
                        mStartYear, (mStartMonth + 1), mStartDay,
                        mEndYear, (mEndMonth + 1), mEndDay));
                mPopWindow.dismiss();
                initRecordData();
            } else {
                // An invalid range closes the popup, shows a toast and leaves the committed range
                // unchanged.
                mPopWindow.dismiss();
                Toast.makeText(this, "请选择有效的时间", Toast.LENGTH_SHORT).show();
            }
        });
        // The temp fields are seeded from the committed range before the pickers are initialised,
        // so confirming without touching the pickers keeps the current range.
        mStartTempYear = mStartYear;
        mStartTempMonth = mStartMonth;
        mStartTempDay = mStartDay;
        datePickerStart.init(mStartTempYear, mStartTempMonth, mStartTempDay, (view1, year, monthOfYear, dayOfMonth) -> {
            mStartTempYear = year;
            mStartTempMonth = monthOfYear;
            mStartTempDay = dayOfMonth;
        });
        mEndTempYear = mEndYear;
        mEndTempMonth = mEndMonth;
        mEndTempDay = mEndDay;
        datePickerEnd.init(mEndTempYear, mEndTempMonth, mEndTempDay, (view12, year, monthOfYear, dayOfMonth) -> {
            mEndTempYear = year;
            mEndTempMonth = monthOfYear;
            mEndTempDay = dayOfMonth;
        });
        // The horizontal offset is 32dp minus the measured width of the date label, which moves
        // the popup relative to the tapped view.
        mPopWindow = new PopupHelper.Builder(this)
                .setContentView(contentView)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setSoftInputMode(3)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .build()
                .showAsDropDown(view, AppUtils.dpToPx(this, 32.0F) - measureView(mTvSelectDate)[0], 4);
    }

    /**
     * Shows the subjects as a three-column grid with the current index highlighted. Picking one
     * updates the selection and reloads from page 0.
     */
    private void showSelectSubjectPopWindow(View view, List<SubjectBean> subjectList, int index) {
        if (subjectList == null || subjectList.isEmpty()) return;
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_select_subject, null);
        TextView tvTitle = contentView.findViewById(R.id.tv_popup_title);
        tvTitle.setText("请选择学科：");
        RecyclerView recyclerView = contentView.findViewById(R.id.rv_popup_subject);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.addItemDecoration(new SpaceItemDecoration(this, 6, 6));
        recyclerView.setLayoutManager(layoutManager);
        // The callback closes the popup, stores both the eName (sent to the server) and the cName
        // (shown), resets the page and refetches.
        CustomAdapter customAdapter = new CustomAdapter(this, subjectList, index, position -> {
            mPopWindow.dismiss();
            mSelectedSubjectIndex = position;
            mPageIndex = 0;
            mSelectedSubject = subjectList.get(position).geteName();
            mTvSelectSubject.setText(subjectList.get(position).getcName());
            initRecordData();
        });
        recyclerView.setAdapter(customAdapter);
        mPopWindow = new PopupHelper.Builder(this)
                .setContentView(contentView)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setSoftInputMode(3)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .build()
                .showAsDropDown(view, 0, 4);
    }

    /**
     * Measures a view that may not have been laid out yet. A fixed width or height is measured
     * exactly, and anything else is measured unbounded. Returns {width, height}.
     */
    public static int[] measureView(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view with no layout params is measured as match-parent width and wrap-content height.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 is UNSPECIFIED with size 0, so getChildMeasureSpec gives EXACTLY only
        // for a fixed lp.width and an unbounded spec otherwise.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int lpHeight = lp.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(childWidthSpec, childHeightSpec);
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * The adapter is created once and its layout manager set once. Later pages only replace its
     * data.
     */
    private void updateRecordData() {
        if (mRecordData == null || mRecordData.length() == 0) {
            showProcess(false, false, true, getString(R.string.noData));
            return;
        }
        updateBottomPageBtn();
        if (mRecordAdapter == null) {
            Log.i(TAG, "updateRecordData: init adapter data");
            mRecordAdapter = new RecordAdapter(this, mRecordData, position -> {
                // The click guard uses the current page's length, because the listener outlives
                // any single page.
                if (position >= mRecordData.length()) return;
                try {
                    Intent intent = new Intent(AnalogyHistoryActivity.this, AnalogyDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("period", mSelectedPeriod);
                    bundle.putSerializable("subject", mSelectedSubject);
                    // The whole record is passed to the details screen as a JSON string, together
                    // with the period and subject.
                    bundle.putString("analogyData", mRecordData.getJSONObject(position).toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (JSONException e) {
                    Log.e("StudyApp", "exception", e);
                }
            });
            // Three columns, matching RecordAdapter, which sizes each item as a third of the
            // usable width.
            mRvRecord.setLayoutManager(new GridLayoutManager(this, 3));
            mRvRecord.setAdapter(mRecordAdapter);
        } else {
            Log.i(TAG, "updateRecordData: update adapter data");
            mRecordAdapter.upDateData(mRecordData);
        }
    }

    /**
     * Shows the list first, then sets up the pager. With 6 records or fewer, the pager is hidden
     * completely.
     */
    private void updateBottomPageBtn() {
        Log.i(TAG, "updateBottomPageBtn start");
        showProcess(false, false, false, null);
        if (mTotalNum <= PAGE_SIZE_DEFAULT) {
            Log.i(TAG, "updateBottomPageBtn: hide mLlFlip");
            mLlFlip.setVisibility(View.GONE);
            return;
        }
        mLlFlip.setVisibility(View.VISIBLE);
        // Floating-point division lets ceil round up a partial page. For example, mTotalNum 13
        // gives ceil(2.17) = 3 pages.
        double pages = Math.ceil(mTotalNum / 6.0);
        int totalPages = (int) pages;
        // On the first page the previous button is hidden. The next button is hidden once
        // mPageIndex + 1 reaches totalPages, so with 3 pages it hides at index 2.
        mTvBtnPrePage.setVisibility(mPageIndex == 0 ? View.GONE : View.VISIBLE);
        mTvPageContent.setVisibility(View.VISIBLE);
        mTvPageContent.setText(String.format(
                getString(R.string.pageFormat),
                mPageIndex + 1, totalPages));
        mTvBtnNextPage.setVisibility((mPageIndex + 1) >= totalPages ? View.GONE : View.VISIBLE);
    }

    /**
     * Shared by both adapters to report a tapped position.
     */
    public interface OnCustomItemClickListener {
        void OnCustomItemClick(int position);
    }

    /**
     * Gives every item the same dp inset on all four sides, but only under a GridLayoutManager.
     * Other layout managers get no offsets. Neighbouring items are therefore separated by twice
     * the inset.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int mWSpace;
        private final int mHSpace;
        private final Context mContext;

        public SpaceItemDecoration(Context context, int spaceX, int spaceY) {
            this.mContext = context;
            this.mWSpace = spaceX;
            this.mHSpace = spaceY;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutManager lm = parent.getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                outRect.set(AppUtils.dpToPx(mContext, mWSpace), AppUtils.dpToPx(mContext, mHSpace), AppUtils.dpToPx(mContext, mWSpace), AppUtils.dpToPx(mContext, mHSpace));
            }
        }
    }

    /**
     * Subject grid with a single highlighted entry, set by the index passed in and moved on each
     * tap.
     */
    public static class CustomAdapter extends RecyclerView.Adapter<CustomViewHolder> {
        private List<SubjectBean> mDataList;
        private final OnCustomItemClickListener mListener;
        private final Context mContext;
        private int mSelectedIndex = 0;

        public CustomAdapter(Context context, List<SubjectBean> data, int index, OnCustomItemClickListener listener) {
            this.mContext = context;
            this.mDataList = data;
            this.mSelectedIndex = index;
            this.mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @Override
        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        public void onBindViewHolder(CustomViewHolder holder, @SuppressLint("RecyclerView") int position) {
            SubjectBean itemData = mDataList.get(position);
            holder.mTvItemName.setText(itemData.getcName());
            // The selected item gets both the selected state and the selected text colour. The
            // others get the default colour.
            boolean selected = position == mSelectedIndex;
            holder.mTvItemName.setSelected(selected);
            holder.mTvItemName.setTextColor(mContext.getResources().getColor(selected ?
                            R.color.selectedTextColor : R.color.textColor,
                    mContext.getTheme()));
            // The listener runs before the selection moves. A full notifyDataSetChanged is used so
            // that the old highlight is also rebound and cleared.
            holder.mTvItemName.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.OnCustomItemClick(position);
                }
                this.mSelectedIndex = position;
                notifyDataSetChanged();
            });
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_subject, parent, false);
            return new CustomViewHolder(itemView);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(List<SubjectBean> data, int mSelectedIndex) {
            this.mDataList = data;
            this.mSelectedIndex = mSelectedIndex;
            notifyDataSetChanged();
        }
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvItemName;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.tv_item_name);
        }
    }

    /**
     * Record grid adapter. It fixes the item and image sizes once, from the screen width, and
     * binds each record's labels and thumbnail.
     */
    public static class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
        private final Context mContext;
        private JSONArray mDataArray;
        private final OnCustomItemClickListener mListener;
        private final int mItemWidth;
        private final int mImageHeight;
        private final ViewGroup.LayoutParams mItemParams;
        private final ConstraintLayout.LayoutParams mImageParams;

        public RecordAdapter(Context mContext, JSONArray data, OnCustomItemClickListener listener) {
            this.mContext = mContext;
            this.mDataArray = data;
            this.mListener = listener;
            // With a 1280px screen and 76dp = 152px, totalWidth is 1128, each item is 376px wide
            // and each image is 188px high and 372px wide, allowing 2px margins on each side.
            int totalWidth = AppUtils.getScreenWidth(mContext) - AppUtils.dpToPx(mContext, 76.0F);
            this.mItemWidth = totalWidth / 3;
            this.mImageHeight = mItemWidth / 2;
            this.mItemParams = new ViewGroup.LayoutParams(mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // These are template params constrained to the item root and anchor ids. Each bind
            // copies them, so views never share one instance.
            this.mImageParams = new ConstraintLayout.LayoutParams(this.mItemWidth - 4, mImageHeight);
            this.mImageParams.topToBottom = R.id.item_image_anchor;
            this.mImageParams.rightMargin = 2;
            this.mImageParams.leftMargin = 2;
            this.mImageParams.leftToLeft = R.id.item_record_root;
            this.mImageParams.rightToRight = R.id.item_record_root;
        }

        @Override
        public int getItemCount() {
            return mDataArray.length();
        }

        /**
         * Linear search for the record with this procedureNo. Returns -1 when the data is empty,
         * nothing matches, or the JSON cannot be read.
         */
        public int getPositionByProcedureNo(String procedureNo) {
            if (mDataArray == null || mDataArray.length() == 0) return -1;
            try {
                for (int i = 0; i < mDataArray.length(); i++) {
                    JSONObject itemData = mDataArray.getJSONObject(i);
                    if (!itemData.has("exerciseInfo")) continue;
                    JSONObject exerciseInfo = itemData.getJSONObject("exerciseInfo");
                    String currProcedureNo = exerciseInfo.getString("procedureNo");
                    if (TextUtils.equals(procedureNo, currProcedureNo)) {
                        return i;
                    }
                }
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
            return -1;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(JSONArray data) {
            this.mDataArray = data;
            notifyDataSetChanged();
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analogy_record, parent, false);
            return new RecordViewHolder(itemView);
        }

        /**
         * Full bind. The label joins the subject's display name with the grade, skipping either
         * one if it is empty or the literal string "null".
         */
        @Override
        public void onBindViewHolder(RecordViewHolder holder, @SuppressLint("RecyclerView") int position) {
            try {
                JSONObject itemData = mDataArray.getJSONObject(position);
                if (itemData.has("exerciseInfo")) {
                    JSONObject exerciseInfo = itemData.getJSONObject("exerciseInfo");
                    String grade = exerciseInfo.getString("grade");
                    String sub = exerciseInfo.getString("subject");
                    String procedureNo = exerciseInfo.getString("procedureNo");
                    String discipline = "";
                    if (!TextUtils.isEmpty(sub) && !"null".equals(sub)) {
                        discipline = Discipline.subjectName(sub);
                    }
                    String subject = discipline;
                    if (!TextUtils.isEmpty(grade) && !"null".equals(grade)) {
                        subject = discipline + grade;
                    }
                    holder.mTvItemSubject.setText(subject);
                    holder.mTvItemType.setText(exerciseInfo.getString("topictype"));
                    // updatetime is read as a long and formatted by AppUtils.formatDateTime.
                    holder.mTvItemDate.setText(AppUtils.formatDateTime(exerciseInfo.getLong("updatetime")));
                    holder.itemView.setOnClickListener(v -> {
                        if (mListener != null) {
                            mListener.OnCustomItemClick(position);
                        }
                    });
                    holder.itemView.setLayoutParams(mItemParams);
                    holder.mIvItemImage.setLayoutParams(new ConstraintLayout.LayoutParams(mImageParams));
                    // The image source is tried in order: cached PNG bytes, then the cached
                    // thumbnail URL, then the record's own "image" field.
                    byte[] bytes = BitmapCache.getBytes(procedureNo);
                    if (bytes != null) {
                        Glide.with(mContext).load(bytes).centerInside().override(mItemWidth, mImageHeight)
                                .apply(new RequestOptions().transform(new RoundedCorners(10))).into(holder.mIvItemImage);
                        // Cached bytes win, so the URL lookups below are skipped once a payload
                        // bind has stored them.
                        return;
                    }
                    String str = BitmapCache.getString(procedureNo);
                    // no cached thumbnail url: fall back to the record's own image
                    if (str == null || TextUtils.isEmpty(str)) {
                        str = exerciseInfo.getString("image");
                    }
                    // Loads only a non-empty value that is not the literal string "null".
                    if (str != null && !TextUtils.isEmpty(str) && !TextUtils.equals("null", str)) {
                        Glide.with(mContext).load(str).centerInside().override(mItemWidth, mImageHeight)
                                .apply(new RequestOptions().transform(new RoundedCorners(10))).into(holder.mIvItemImage);
                    }
                }
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, int position, List<Object> payloads) {
            // Without payloads, super delegates to the two-argument bind above, which rebinds the
            // whole item.
            if (payloads.isEmpty() || mDataArray == null || mDataArray.length() == 0) {
                super.onBindViewHolder(holder, position, payloads);
                return;
            }
            try {
                JSONObject itemData = mDataArray.getJSONObject(position);
                if (itemData.has("exerciseInfo")) {
                    JSONObject exerciseInfo = itemData.getJSONObject("exerciseInfo");
                    // Each payload is a procedureNo sent by getExerciseThumbData. Only the
                    // matching record reloads its image, from the URL just cached for it.
                    for (Object obj : payloads) {
                        String finalProcedureNo = exerciseInfo.getString("procedureNo");
                        if (TextUtils.equals(String.valueOf(obj), finalProcedureNo)) {
                            String finalImgUrl = BitmapCache.getString(finalProcedureNo);
                            if (finalImgUrl != null && !TextUtils.isEmpty(finalImgUrl)) {
                                Log.i(TAG, "procedureNo2 = " + finalProcedureNo + " , imgUrl2 = " + finalImgUrl);
                                // Unlike the full bind, this load uses centerCrop and asks Glide
                                // to cache the result on disk as WEBP at quality 80.
                                Glide.with(mContext).load(finalImgUrl).centerCrop().override(mItemWidth, mImageHeight)
                                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).encodeFormat(Bitmap.CompressFormat.WEBP).encodeQuality(80))
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                // The bitmap is encoded to PNG on a background
                                                // executor and stored by procedureNo, so later full
                                                // binds load from bytes.
                                                ThreadPools.getExecutor().execute(() -> {
                                                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                                    byte[] bytes = BitmapIo.toPngBytes(bitmap);
                                                    BitmapCache.putBytes(finalProcedureNo, bytes);
                                                });
                                                // Returning false in both callbacks lets Glide carry
                                                // on with its normal handling, including setting the
                                                // drawable on the target.
                                                return false;
                                            }
                                        })
                                        .apply(new RequestOptions().transform(new RoundedCorners(10)))
                                        .into(holder.mIvItemImage);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
        }
    }

    /**
     * Asks the server to render each record's HTML to an image. The result is matched back to
     * records by comparing the returned "url" with each record's "html".
     */
    private void getExerciseThumbData(JSONArray jsonArray) {
        Log.i(TAG, "getExerciseThumbData: html length = " + jsonArray.length());
        JSONObject object = new JSONObject();
        try {
            object.put("urls", jsonArray);
            // The width is the same as RecordAdapter's image width: a third of the screen width
            // minus 76dp, minus 4px.
            int itemWith = ((AppUtils.getScreenWidth(this) - AppUtils.dpToPx(this, 76.0F)) / 3) - 4;
            object.put("imgWidth", itemWith);
        } catch (JSONException e) {
            Log.e("StudyApp", "exception", e);
        }

        //加载loading
        runOnUiThread(() -> {
            if (mIvProgress.getVisibility() != View.VISIBLE) {
                mIvProgress.setVisibility(View.VISIBLE);
                Glide.with(AnalogyHistoryActivity.this).asGif().override(300, 300).load(R.drawable.loading).centerCrop().into(mIvProgress);
            }
        });

        V3ApiClient.post(this, "/uni/v3/edu/html2png-url", object, new V3ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Only the progress change is posted to the UI thread. The parsing below runs on
                // the thread that delivers the callback.
                runOnUiThread(() -> {
                    if (mIvProgress.getVisibility() == View.VISIBLE) {
                        mIvProgress.setVisibility(View.GONE);
                    }
                });
                // A response that is not a JSONArray is ignored: no URLs are cached and no items
                // are refreshed.
                if (!(obj instanceof JSONArray)) return;
                JSONArray dataArray = (JSONArray) obj;
                try {
                    if (dataArray.length() > 0
                            && mRecordData != null && mRecordData.length() > 0) {
                        // Each result is checked against every record. Any record whose html
                        // equals the result's url gets the imgUrl cached under its procedureNo.
                        for (int j = 0; j < dataArray.length(); j++) {
                            String url = dataArray.getJSONObject(j).getString("url");
                            String imgUrl = dataArray.getJSONObject(j).getString("imgUrl");
                            for (int i = 0; i < mRecordData.length(); i++) {
                                JSONObject exerciseInfo = mRecordData.optJSONObject(i).getJSONObject("exerciseInfo");
                                String procedureNo = exerciseInfo.getString("procedureNo");
                                String html = exerciseInfo.getString("html");
                                if (TextUtils.equals(url, html)) {
                                    Log.i(TAG, "procedureNo1 = " + procedureNo + " ,imgUrl1 = " + imgUrl);
                                    BitmapCache.putString(procedureNo, imgUrl);
                                    // The captured procedureNo is the value for this iteration.
                                    // The position is looked up on the UI thread against the
                                    // adapter's current data.
                                    runOnUiThread(() -> {
                                        if (mRecordAdapter != null) {
                                            int position = mRecordAdapter.getPositionByProcedureNo(procedureNo);
                                            Log.i(TAG, "RecordAdapter notifyItemChanged position = " + position);
                                            // Passing procedureNo as the payload sends the update
                                            // to the payload bind, which reloads only the image
                                            // instead of rebinding the whole item.
                                            mRecordAdapter.notifyItemChanged(position, procedureNo);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("StudyApp", "exception", e);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "getExerciseThumbData_onFailure: " + msg);
                runOnUiThread(() -> {
                    if (mIvProgress.getVisibility() == View.VISIBLE) {
                        mIvProgress.setVisibility(View.GONE);
                    }
                    // On failure the progress is hidden and the server's message is shown as a
                    // toast. Items keep whatever image they already had.
                    Toast.makeText(AnalogyHistoryActivity.this, msg, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Caches the item's subject, type, date and image views, so binding does not look them up each
     * time.
     */
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvItemSubject;
        public TextView mTvItemType;
        public TextView mTvItemDate;
        public RoundedImageView mIvItemImage;

        public RecordViewHolder(View itemView) {
            super(itemView);
            mTvItemSubject = itemView.findViewById(R.id.tv_item_subject);
            mTvItemType = itemView.findViewById(R.id.tv_item_type);
            mTvItemDate = itemView.findViewById(R.id.tv_item_date);
            mIvItemImage = itemView.findViewById(R.id.iv_item_image);
        }

    }

}
