/*
 * Shows a paged list of the user's evaluation test records, filtered by grade, subject and a date
 * range. onCreate reads the starting grade and subject from the launching intent, sets the range
 * to today and loads the first page. Each filter change or page flip updates the selection fields
 * or mPageIndex and calls initRecordData, which turns the range into millisecond bounds and sends
 * a GET request. The request callback posts a message to RecordHandler, which stores the total and
 * the items, then redraws the page controls and the list through RecordAdapter. The grade, subject
 * and date pop-ups keep a choice pending until it is confirmed.
 */
package edu.zenveza.learningmachineandroidapp.test;

import com.bumptech.glide.Glide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.AiIntelTestRecordInfo;
import com.ralvirix.common.bean.EvaluationBean;
import com.ralvirix.common.bean.GradeBean;
import com.ralvirix.common.bean.SubjectBean;
import com.google.gson.Gson;

import app.update.ActivityNavigator;
import app.update.PopupHelper;
import app.feedback.view.FeedbackDialog;
import app.prefs.UserSession;
import app.util.AppUtils;
import app.net.V3ApiClient;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AIIntelTestHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Page size: it is sent as the request's limit and also used to work out the page count and
     * whether a next page exists.
     */
    private static final int RECORD_LIMIT_DEFAULT = 10;
    /**
     * The two message codes are the only values RecordHandler reacts to; the request callback
     * sends one of them.
     */
    private static final int REQUEST_RECORD_SUCCESS = 101;
    private static final int REQUEST_RECORD_FAILED = 102;
    private static final String TAG = "AIIntelTestHistoryActivity";

    private ImageView mLlBack;
    private ImageView mIvProgress;
    private ImageView mIvDataEmpty;
    private LinearLayout mLlFlip;
    private TextView mTvSelectGrade;
    private TextView mTvSelectSubject;
    private TextView mTvSelectDate;
    private TextView mTvDescription;
    private RecyclerView mRvRecord;
    /**
     * Holds only the most recently opened pop-up, because each picker replaces it; onPause and the
     * pop-up click handlers dismiss this one.
     */
    private PopupHelper mPopWindow;
    private RecordHandler mHandler;
    private FeedbackDialog mFloatMenu;

    private TextView mTvBtnPrePage;
    private TextView mTvPageContent;
    private TextView mTvBtnNextPage;

    /**
     * Confirmed date range. Months are zero-based as in Calendar and DatePicker, so every display
     * and date string adds 1 to the month.
     */
    private int mStartYear, mEndYear;
    private int mStartMonth, mEndMonth;
    private int mStartDay, mEndDay;
    /**
     * Pending range values that the DatePicker listeners edit. They are copied to the confirmed
     * fields only when the submit check passes, so cancelling keeps the previous range.
     */
    private int mStartTempYear, mEndTempYear;
    private int mStartTempMonth, mEndTempMonth;
    private int mStartTempDay, mEndTempDay;
    /**
     * Positions into the grade list and the subject list. They are turned into mSelectedGradeBean
     * and mSelectedSubjectBean by updateGradeData and updateSubjectData, which initRecordData
     * needs before it can build a request.
     */
    private int mSelectedGradeIndex = 0;
    private int mSelectedSubjectIndex = 0;
    private GradeBean mSelectedGradeBean;
    private SubjectBean mSelectedSubjectBean;
    private List<EvaluationBean> mResultList;
    private RecordAdapter mRecordAdapter;

    /**
     * Zero-based page number. It is reset to 0 on every filter or range change and moved by one by
     * the page buttons.
     */
    private int mPageIndex = 0;
    private int mTotalNum = 0; //记录总数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aiintel_test_history);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null) {
            mFloatMenu.hideView();
        }
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.showView();
    }

    private void initView() {
        mLlBack = findViewById(R.id.activity_ai_intelligent_history_ll_back);
        mTvSelectGrade = findViewById(R.id.activity_ai_intelligent_history_tv_grade);
        mTvSelectSubject = findViewById(R.id.activity_ai_intelligent_history_tv_subject);
        mTvSelectDate = findViewById(R.id.activity_ai_intelligent_history_tv_version);
        mLlFlip = findViewById(R.id.activity_ai_intelligent_history_ll_flip);
        mTvBtnPrePage = findViewById(R.id.activity_ai_intelligent_history_tv_page_pre);
        mTvBtnPrePage.setText("上一页");
        mTvPageContent = findViewById(R.id.activity_ai_intelligent_history_tv_page_data);
        mTvBtnNextPage = findViewById(R.id.activity_ai_intelligent_history_tv_page_next);
        mTvBtnNextPage.setText("下一页");
        mIvProgress = findViewById(R.id.activity_ai_intelligent_history_iv_progress);
        mTvDescription = findViewById(R.id.activity_ai_intelligent_history_tv_description);
        mRvRecord = findViewById(R.id.activity_ai_intelligent_history_rv_record);
        mIvDataEmpty = findViewById(R.id.activity_ai_intelligent_history_iv_empty);
        mLlFlip.setVisibility(View.GONE);
    }

    private void initListener() {
        mLlBack.setOnClickListener(this);
        mTvSelectGrade.setOnClickListener(this);
        mTvSelectSubject.setOnClickListener(this);
        mTvSelectDate.setOnClickListener(this);
        mTvDescription.setOnClickListener(this);
        mTvBtnPrePage.setOnClickListener(this);
        mTvBtnNextPage.setOnClickListener(this);
    }

    /**
     * Both extras must be non-empty for anything to load; otherwise the screen stays blank and the
     * subject picker does nothing, because no grade is selected.
     */
    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        mHandler = new RecordHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle parameter = intent.getExtras();
            if (parameter != null) {
                String subjectEName = parameter.getString("ai_intelligent_test_select_subject_ename");
                String gradeName = parameter.getString("ai_intelligent_test_select_grade_name");
                if (!TextUtils.isEmpty(gradeName) && !TextUtils.isEmpty(subjectEName)) {
                    List<GradeBean> gradeBeans = GradeBean.getGradeBeanList();
                    // Matches by grade name. A later match overwrites an earlier one, and if none
                    // matches the index stays 0, so the first grade is used.
                    for (int i=0; i < gradeBeans.size(); i++) {
                        if (gradeName.equals(gradeBeans.get(i).getGradeName())) {
                            mSelectedGradeIndex = i;
                        }
                    }
                    // The index is searched in the list for Discipline.getStage(), but
                    // updateSubjectData later reads the list for the selected grade's period. An
                    // index that is past the end of that list there is reset to 0.
                    List<SubjectBean> subjectBeans = SubjectBean.getSubjectBeanList(Discipline.getStage());
                    if (subjectBeans == null || subjectBeans.isEmpty()) {
                        return;
                    }
                    for (int i = 0; i < subjectBeans.size(); i++) {
                        if (subjectEName.equals(subjectBeans.get(i).geteName())) {
                            mSelectedSubjectIndex = i;
                        }
                    }
                    Log.i(TAG, "Selected grade name: " + gradeName + " , index: " + mSelectedGradeIndex);
                    Log.i(TAG, "Selected subject eName: " + subjectEName + " , index: " + mSelectedSubjectIndex);
                    // Order matters: the subject list depends on the grade bean that
                    // updateGradeData sets, and initRecordData needs both beans and the date
                    // fields from initDate.
                    updateGradeData();
                    updateSubjectData();
                    initDate();
                    initRecordData();
                }
            }
        }
    }

    /**
     * Sets both ends of the range to today, so the first request covers only the current day.
     */
    private void initDate() {
        Calendar calendar = Calendar.getInstance();
        mStartYear = calendar.get(Calendar.YEAR);
        mEndYear = calendar.get(Calendar.YEAR);
        mStartMonth = calendar.get(Calendar.MONTH);
        mEndMonth = calendar.get(Calendar.MONTH);
        mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
        mEndDay = calendar.get(Calendar.DAY_OF_MONTH);
        mTvSelectDate.setText(String.format(getString(R.string.ai_intelligent_test_history_select_date), mStartYear, mStartMonth + 1, mStartDay, mEndYear, mEndMonth + 1, mEndDay));
    }

    /**
     * Builds the time bounds from the confirmed range and requests the current page. It assumes
     * updateGradeData and updateSubjectData have already set both beans.
     */
    private void initRecordData() {
        String userId = UserSession.getUserId(this);
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "initRecordData userId is empty");
            return;
        }
        String sStartTime = String.format(getString(R.string.simple_date_format), mStartYear, mStartMonth + 1, mStartDay);
        String sEndTime = String.format(getString(R.string.simple_date_format), mEndYear, mEndMonth + 1, mEndDay);
        // Parsing is strict, so the pattern must match the text that R.string.simple_date_format
        // produces; a mismatch throws ParseException and no request is sent.
        DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        dateFormat.setLenient(false);
        try {
            Date startDate = dateFormat.parse(sStartTime);//解析日期
            Date endDate = dateFormat.parse(sEndTime);//解析日期
            if (startDate != null && endDate != null) {
                long startTime = startDate.getTime();
                // Adds 86,399,999 ms (one day less 1 ms) so the end bound is the last millisecond
                // of the end day. With start and end on the same day, the request covers that
                // whole local day. The product 86,400,000 fits in an int before it is widened to
                // long.
                long endTime = endDate.getTime() + 24 * 3600 * 1000 - 1;
                Log.i(TAG, "requestRecordData start time: " + startTime);
                Log.i(TAG, "requestRecordData end time: " + endTime);
                requestRecordData(userId, mPageIndex, startTime, endTime, mSelectedGradeBean.getGradeName(), mSelectedSubjectBean.geteName());
            }
        } catch (ParseException e) {
            Log.e(TAG, "initRecordData dateFormat parse error");
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * Shows the loading indicator, then sends the query. Results reach the UI only through
     * mHandler messages, so RecordHandler applies them in handleMessage.
     */
    private void requestRecordData(String userId, int pageOffset, long startTime, long endTime, String grade, String subject) {
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "requestRecordData userId is empty");
            return;
        }
        showProcess(true, false, false, null);
        // The query string is built by concatenation without encoding. The page index goes
        // straight into the offset parameter, and the grade name and subject eName are added as
        // given.
        String url = "/uni/v3/edu/evaluations?offset=" + pageOffset + "&limit=" + RECORD_LIMIT_DEFAULT + "&createdDateStart=" + startTime + "&createdDateEnd=" + endTime + "&grade=" + grade + "&subject=" + subject;
        V3ApiClient.get(this, url, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "requestRecordData_v3_onFailure code=" + code + " msg=" + msg);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(REQUEST_RECORD_FAILED);
                }
            }

            @Override
            public void onSuccess(Object data) {
                Log.i(TAG, "requestRecordData_v3_onSuccess");
                // Any payload that is not a JSONObject is replaced by an empty object, so it goes
                // through the same Gson parse and null check as a real response.
                if (!(data instanceof org.json.JSONObject)) {
                    data = new org.json.JSONObject();
                }
                String recordsJson = data.toString();
                AiIntelTestRecordInfo recordInfo = new Gson().fromJson(recordsJson, AiIntelTestRecordInfo.class);
                // A response without an items list counts as a failure. An empty list is passed on
                // as a success, and RecordHandler shows it as the empty state.
                if (recordInfo == null || recordInfo.items == null) {
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(REQUEST_RECORD_FAILED);
                    }
                } else if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(REQUEST_RECORD_SUCCESS, recordInfo);
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void showProcess(boolean isLoading, boolean isError, boolean isEmpty, String description) {
        if (isLoading) {
            // Starts the GIF load only when the indicator is hidden, so repeated requests while
            // loading do not restart it.
            if (mIvProgress.getVisibility() == View.GONE) {
                mIvProgress.setVisibility(View.VISIBLE);
                Glide.with(getBaseContext()).asGif().override(300, 300)
                        .load(R.drawable.wait)
                        .centerCrop()
                        .into(mIvProgress);
            }
        } else {
            mIvProgress.setVisibility(View.GONE);
            if (isError) {
                mRvRecord.setVisibility(View.GONE);
                mIvDataEmpty.setVisibility(View.GONE);
                mTvDescription.setVisibility(View.VISIBLE);
                mTvDescription.setText(description);
            } else if (isEmpty) {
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

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Every button first goes through AppUtils.isFastClick, so a rapid second tap is ignored.
        switch (v.getId()) {
            case R.id.activity_ai_intelligent_history_ll_back:
                if (AppUtils.isFastClick()) {
                    return;
                }
                finish();
                break;
            case R.id.activity_ai_intelligent_history_tv_grade:
                if (AppUtils.isFastClick()) {
                    return;
                }
                showSelectPopWindow(v, "grade", GradeBean.getGradeBeanList(), mSelectedGradeIndex);
                break;
            case R.id.activity_ai_intelligent_history_tv_subject:
                if (AppUtils.isFastClick()) {
                    return;
                }
                // The subject list depends on the selected grade's period, so with no grade chosen
                // there is nothing to offer.
                if (mSelectedGradeBean == null) {
                    return;
                }
                showSelectPopWindow(v, "subject", SubjectBean.getSubjectBeanList(mSelectedGradeBean.getPeriod()), mSelectedSubjectIndex);
                break;
            case R.id.activity_ai_intelligent_history_tv_version:
                if (AppUtils.isFastClick()) {
                    return;
                }
                showSelectDataPopupWindow(v);
                break;
            case R.id.activity_ai_intelligent_history_tv_page_pre:
                if (AppUtils.isFastClick()) {
                    return;
                }
                // Already on the first page (index 0), so there is no previous page.
                if (mPageIndex < 1) {
                    return;
                }
                mPageIndex -= 1;
                initRecordData();
                break;
            case R.id.activity_ai_intelligent_history_tv_page_next:
                if (AppUtils.isFastClick()) {
                    return;
                }
                // Stops when the next page would start at or past the total. With 25 records on
                // index 1, (1+1)*10 = 20 < 25, so index 2 loads. On index 2, 30 >= 25, so it
                // stops.
                if ((mPageIndex + 1) * RECORD_LIMIT_DEFAULT >= mTotalNum) {
                    return;
                }
                mPageIndex += 1;
                initRecordData();
                break;
        }
    }

    /**
     * Builds a pop-up with two DatePickers. They are seeded from the confirmed range, write into
     * the pending fields as they change, and only Submit copies the pending values back.
     */
    private void showSelectDataPopupWindow(View parent) {
        View view = LayoutInflater.from(this).inflate(R.layout.pop_window_attend_select_date, null);
        final DatePicker startDateDp = view.findViewById(R.id.pop_window_select_date_start_picker);
        final DatePicker endDateDp = view.findViewById(R.id.pop_window_select_date_end_picker);
        TextView mTvCancel = view.findViewById(R.id.pop_window_select_date_tv_cancel);
        TextView mTvSubmit = view.findViewById(R.id.pop_window_select_date_tv_submit);

        mTvCancel.setOnClickListener(v -> mPopWindow.dismiss());
        mTvSubmit.setOnClickListener(v -> {
            // Compares year, then month, then day. For example, same year and month with start day
            // 3 and end day 2 is rejected. A rejected range closes the pop-up, shows a toast and
            // keeps the old range.
            if (mStartTempYear > mEndTempYear || (mStartTempYear == mEndTempYear && mStartTempMonth > mEndTempMonth) || (mStartTempYear == mEndTempYear && mStartTempMonth == mEndTempMonth && mStartTempDay > mEndTempDay)) {
                mPopWindow.dismiss();
                Toast.makeText(AIIntelTestHistoryActivity.this, "请选择有效的时间", Toast.LENGTH_SHORT).show();
                return;
            }
            mStartYear = mStartTempYear;
            mStartMonth = mStartTempMonth;
            mStartDay = mStartTempDay;
            mEndYear = mEndTempYear;
            mEndMonth = mEndTempMonth;
            mEndDay = mEndTempDay;
            mTvSelectDate.setText(String.format(getString(R.string.ai_intelligent_test_history_select_date), mStartYear, mStartMonth + 1, mStartDay, mEndYear, mEndMonth + 1, mEndDay));
            mPopWindow.dismiss();
            // A new range changes the result set, so paging restarts at the first page.
            mPageIndex = 0;
            initRecordData();
        });
        // The assignments inside the init call copy the confirmed values into the pending fields
        // before the picker shows them. Without them, Submit with no change would compare stale
        // pending values.
        startDateDp.init(mStartTempYear=mStartYear, mStartTempMonth=mStartMonth, mStartTempDay=mStartDay, (view1, year, month, dayOfMonth) -> {
            mStartTempYear = year;
            mStartTempMonth = month;
            mStartTempDay = dayOfMonth;
        });
        endDateDp.init(mEndTempYear=mEndYear, mEndTempMonth=mEndMonth, mEndTempDay=mEndDay, (view2, year, month, dayOfMonth) -> {
            mEndTempYear = year;
            mEndTempMonth = month;
            mEndTempDay = dayOfMonth;
        });
        mPopWindow = (new PopupHelper.Builder(this))
                .setContentView(view).setSize(-2, -2)
                .setSoftInputMode(3)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .build()
                .showAsDropDown(parent, 0, 10);
    }

    /**
     * Shared picker for grade and subject. type selects the title and what a click updates; an
     * empty type or an empty list shows nothing. index is highlighted as the current choice.
     */
    private <T> void showSelectPopWindow(View parent, String type, List<T> list, int index) {
        if (TextUtils.isEmpty(type) || list == null || list.isEmpty()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.pop_window_custom_test, null);
        TextView mTVTitle = view.findViewById(R.id.pop_window_custom_test_tv_select);
        mTVTitle.setText(type.equals("grade") ? "请选择年级：" : "请选择学科：");
        RecyclerView mRvCustom = view.findViewById(R.id.pop_window_custom_test_rv_class);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        mRvCustom.addItemDecoration(new SpaceItemDecoration(this, 6, 6));
        mRvCustom.setLayoutManager(layoutManager);
        // The click closes the pop-up, then stores the new position and reloads from page 0.
        CustomAdapter<T> adapter = new CustomAdapter<>(AIIntelTestHistoryActivity.this, list, index, position -> {
            mPopWindow.dismiss();
            switch (type) {
                case "grade":
                    // A new grade can change the subject list, so updateSubjectData runs again and
                    // resets the subject index to 0 if it no longer fits.
                    mSelectedGradeIndex = position;
                    updateGradeData();
                    updateSubjectData();
                    mPageIndex = 0;
                    initRecordData();
                    break;
                case "subject":
                    mSelectedSubjectIndex = position;
                    updateSubjectData();
                    mPageIndex = 0;
                    initRecordData();
                    break;
            }

        });
        mRvCustom.setAdapter(adapter);
        mPopWindow = (new PopupHelper.Builder(this))
                .setContentView(view).setSize(-2, -2)
                .setSoftInputMode(3)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .build()
                .showAsDropDown(parent, 0, 2);
    }

    /**
     * Hides the loading state first, then sets the paging row. It stays hidden when everything
     * fits on one page, for example a total of 10 or less.
     */
    private void updateBottomPageBtn() {
        showProcess(false, false, false, null);
        if (mTotalNum <= RECORD_LIMIT_DEFAULT) {
            mLlFlip.setVisibility(View.GONE);
            return;
        } else {
            mLlFlip.setVisibility(View.VISIBLE);
        }
        // Rounds up. A total of 25 gives ceil(2.5) = 3 pages, and the label shows pageIndex+1 out
        // of 3.
        int totalPage = (int) Math.ceil(mTotalNum / (double) RECORD_LIMIT_DEFAULT);
        mTvBtnPrePage.setVisibility(mPageIndex == 0 ? View.GONE : View.VISIBLE);
        mTvPageContent.setVisibility(View.VISIBLE);
        mTvPageContent.setText(String.format(getString(R.string.papers_current_page_index), mPageIndex + 1, totalPage));
        // Hides Next on the last page. On index 2 of 3, 3 >= 3, so it is hidden. This is the same
        // cut-off the Next click handler applies.
        mTvBtnNextPage.setVisibility((mPageIndex + 1) >= totalPage ? View.GONE : View.VISIBLE);
    }

    private void updateGradeData() {
        // The index must be inside the grade list; get does not check it here.
        mSelectedGradeBean = GradeBean.getGradeBeanList().get(mSelectedGradeIndex);
        if (mSelectedGradeBean == null) {
            Log.e(TAG, "updateGradeData: mSelectedGradeBean is empty");
            return;
        }
        mTvSelectGrade.setText(mSelectedGradeBean.getGradeName());
    }

    /**
     * Resolves the subject bean from the list for the selected grade's period and shows its
     * Chinese-name field. If there is no grade or the list is empty, the previous subject bean and
     * label stay.
     */
    private void updateSubjectData() {
        if (mSelectedGradeBean == null) {
            Log.e(TAG, "updateSubjectData: mSelectedGradeBean is empty");
            return;
        }
        List<SubjectBean> subjectBeans = SubjectBean.getSubjectBeanList(mSelectedGradeBean.getPeriod());
        if (subjectBeans == null || subjectBeans.isEmpty()) {
            Log.e(TAG, "updateSubjectData: subjectBeans is empty");
            return;
        }
        // A subject index from another grade's list can be out of range, so it falls back to the
        // first subject.
        if (mSelectedSubjectIndex >= subjectBeans.size()) {
            mSelectedSubjectIndex = 0;
        }
        mSelectedSubjectBean = subjectBeans.get(mSelectedSubjectIndex);
        if (mSelectedSubjectBean == null) {
            Log.e(TAG, "updateSubjectData: mSelectedSubjectBean is empty");
            return;
        }
        mTvSelectSubject.setText(mSelectedSubjectBean.getcName());
    }

    /**
     * Shows the empty state when there are no records. Otherwise it builds the list adapter once,
     * and on later loads swaps in the new list.
     */
    private void updateRecordData() {
        updateBottomPageBtn();
        if (mResultList == null || mResultList.isEmpty()) {
            showProcess(false, false, true, getString(R.string.ai_intelligent_test_record_empty));
            return;
        }
        if (mRecordAdapter == null) {
            Log.i(TAG, "updateRecordData: init adapter data");
            // The click handler reads mResultList when it is clicked, so it always indexes the
            // current page. The bounds check drops a position from an older, longer list.
            mRecordAdapter = new RecordAdapter(this, mResultList, position -> {
                if (position >= mResultList.size()) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("data_from_page", "history");
                bundle.putSerializable("ai_intelligent_select_test_data", mResultList.get(position));
                // Opens the report screen by class name through ActivityNavigator, passing the
                // chosen record and marking the history page as the source.
                ActivityNavigator.startActivity(AIIntelTestHistoryActivity.this, "edu.zenveza.knowledgegraph.EvaluationReportActivity", bundle);
            });
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AIIntelTestHistoryActivity.this);
            mRvRecord.setLayoutManager(linearLayoutManager);
            mRvRecord.setAdapter(mRecordAdapter);
        } else {
            Log.i(TAG, "updateRecordData: update adapter data");
            mRecordAdapter.upDateData(mResultList);
        }
    }

    /**
     * Applies request results on the looper it was created on (onCreate's thread). It holds the
     * activity weakly, so a pending message does not keep a finished activity alive.
     */
    public static class RecordHandler extends Handler {
        private final WeakReference<AIIntelTestHistoryActivity> mContext;

        public RecordHandler(AIIntelTestHistoryActivity activity) {
            mContext = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            AIIntelTestHistoryActivity activity = mContext.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case REQUEST_RECORD_SUCCESS:
                    activity.updateBottomPageBtn();
                    AiIntelTestRecordInfo successRecordInfo = (AiIntelTestRecordInfo) msg.obj;
                    // No items counts as empty. The total is zeroed so the paging row hides, and
                    // the empty image is shown.
                    if (successRecordInfo == null || successRecordInfo.items == null || successRecordInfo.items.isEmpty()) {
                        activity.mTotalNum = 0;
                        activity.updateBottomPageBtn();
                        activity.showProcess(false, false, true, activity.getString(R.string.ai_intelligent_test_record_empty));
                        return;
                    }
                    // The total comes from the response, not from the list size, because it counts
                    // records across every page and drives the paging maths.
                    activity.mResultList = successRecordInfo.items;
                    activity.mTotalNum = successRecordInfo.total;
                    activity.updateRecordData();
                    break;
                // On failure the total is zeroed, so the paging row hides, and the error text
                // takes the place of the list.
                case REQUEST_RECORD_FAILED:
                    activity.mTotalNum = 0;
                    activity.updateBottomPageBtn();
                    activity.showProcess(false, true, false, activity.getString(R.string.ai_intelligent_test_record_error));
                    break;
            }
        }
    }

    /**
     * Single click callback used by both adapters; it receives the adapter position of the tapped
     * item.
     */
    public interface OnCustomItemClickListener {
        void OnCustomItemClick(int itemPosition);
    }

    /**
     * Grid adapter for the grade or subject picker. It highlights mSelectedIndex with the selected
     * state and a white text colour, and other items in grey.
     */
    public static class CustomAdapter<T> extends RecyclerView.Adapter<CustomViewHolder> {

        private final Context mContext;
        private List<T> mDataList;
        private int mSelectedIndex = 0;
        private final OnCustomItemClickListener mListener;

        public CustomAdapter(Context context, List<T> dataList, int selectedIndex, OnCustomItemClickListener listener) {
            this.mContext = context;
            this.mDataList = dataList;
            this.mSelectedIndex = selectedIndex;
            this.mListener = listener;
        }

        @NonNull
        @Override
        public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_custom_test, parent, false);
            return new CustomViewHolder(view);
        }

        @Override
        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        public void onBindViewHolder(@NonNull CustomViewHolder holder, @SuppressLint("RecyclerView") int position) {
            T data = mDataList.get(position);
            // Only GradeBean (grade name) and SubjectBean (Chinese name) get a label; any other
            // element type shows as an empty string.
            String txt = data instanceof GradeBean ? ((GradeBean)data).getGradeName() : data instanceof SubjectBean ? ((SubjectBean)data).getcName() : "";
            holder.mTvItemName.setText(txt);
            holder.mTvItemName.setSelected(position == mSelectedIndex);
            holder.mTvItemName.setTextColor(mContext.getResources().getColor(position == mSelectedIndex ? R.color.white : R.color.black_9, mContext.getTheme()));
            // The listener runs before the highlight moves. In this activity it already closes the
            // pop-up, so the redraw only affects the adapter's own state.
            holder.mTvItemName.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.OnCustomItemClick(position);
                }
                mSelectedIndex = position;
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(List<T> dataList, int index) {
            this.mDataList = dataList;
            this.mSelectedIndex = index;
            notifyDataSetChanged();
        }
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvItemName;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.rv_class_custom_test_name);
        }
    }

    /**
     * List adapter for one page of records. It shows date, textbook, subject name and score, and a
     * tap on the row or the details view reports the position to the listener.
     */
    public static class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

        private final Context mContext;
        private List<EvaluationBean> mDataList;
        private final OnCustomItemClickListener mListener;

        public RecordAdapter(Context context, List<EvaluationBean> dataList, OnCustomItemClickListener listener) {
            this.mContext = context;
            this.mDataList = dataList;
            this.mListener = listener;
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_test_record, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, @SuppressLint("RecyclerView") int position) {
            EvaluationBean data = mDataList.get(position);
            holder.mTvItemDate.setText(AppUtils.formatDate(data.getCreatedDate()));
            holder.mTvItemBook.setText(TextUtils.isEmpty(data.getTextbook()) ? "" : data.getTextbook());
            // The subject code is shown through Discipline.subjectName; an empty code leaves the
            // field blank.
            holder.mTvItemSubject.setText(TextUtils.isEmpty(data.getSubject()) ? "" : Discipline.subjectName(data.getSubject()));
            holder.mTvItemScore.setText(String.format(mContext.getString(R.string.ai_intelligent_test_record_score), data.getScore()));
            // Colour bands: 80 and above green, 60 to 79 yellow, below 60 red. For example, 75 is
            // yellow.
            if (data.getScore() >= 80) {
                holder.mTvItemScore.setTextColor(mContext.getColor(R.color.green_light));
            } else if (data.getScore() >= 60) {
                holder.mTvItemScore.setTextColor(mContext.getColor(R.color.yellow));
            } else {
                holder.mTvItemScore.setTextColor(mContext.getColor(R.color.red_light));
                // A score of -1 is in the red band, and its score text is replaced with "未完成" (not
                // finished).
                if (data.getScore() == -1) {
                    holder.mTvItemScore.setText("未完成");
                }
            }
            holder.mTvItemDetails.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.OnCustomItemClick(position);
                }
            });
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.OnCustomItemClick(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(List<EvaluationBean> dataList) {
            this.mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvItemDate;
        public TextView mTvItemBook;
        public TextView mTvItemSubject;
        public TextView mTvItemScore;
        public TextView mTvItemDetails;

        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvItemDate = itemView.findViewById(R.id.rv_item_test_record_tv_date);
            mTvItemBook = itemView.findViewById(R.id.rv_item_test_record_tv_book);
            mTvItemSubject = itemView.findViewById(R.id.rv_item_test_record_tv_subject);
            mTvItemScore = itemView.findViewById(R.id.rv_item_test_record_tv_score);
            mTvItemDetails = itemView.findViewById(R.id.rv_item_test_record_tv_details);
        }
    }

    /**
     * Adds dp-based spacing around each item, but only when the list uses a GridLayoutManager.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mHSpace;
        private final int mVSpace;
        private final Context mContext;

        public SpaceItemDecoration(Context context, int hSpace, int vSpace) {
            this.mContext = context;
            this.mHSpace = hSpace;
            this.mVSpace = vSpace;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                // The left and right insets use mVSpace and the top and bottom insets use mHSpace,
                // each converted from dp to pixels. With 6 and 6 every side gets 6 dp.
                outRect.set(AppUtils.dpToPx(mContext, mVSpace), AppUtils.dpToPx(mContext, mHSpace), AppUtils.dpToPx(mContext, mVSpace), AppUtils.dpToPx(mContext, mHSpace));
            }
        }
    }
}
