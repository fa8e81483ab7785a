/*
 * Shows two lists of learning plans, one for today and one for a date the user picks, each loaded
 * through PlanRepository.loadDayPlans for the signed-in user. onViewCreated finds the views, then
 * initData sets both dates to the current day as a yyyy-MM-dd string, creates the repository and
 * starts both loads. Each onResume reloads both lists, or empties them when no user is logged in.
 * Results reach the views through runOnUiThread, where the first result creates an adapter and
 * later ones replace its data. Tapping the date label opens a picker whose choice is held as
 * pending until confirmed.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loper7.date_time_picker.DateTimePicker;

import app.zalvelin.schedule.ScheduleAdapter2;
import edu.zenveza.learningmachineandroidapp.word.R;
import edu.zenveza.shared.zalvelin.PlanBean;

import app.util.AppUtils;
import app.cache.FullScreenDialog;
import app.prefs.UserSession;

import app.learning.ZalveLinCallback;
import app.zalvelin.api.PlanRepository;
import app.zalvelin.api.PlanRepositoryImpl;
import app.zalvelin.api.PlanListCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kotlin.Unit;

public class ZalveLinFragment extends BaseFragment {
    /**
     * Created in initData, which runs from onViewCreated before onResume, so the loaders find it
     * set.
     */
    private PlanRepository model;

    private RecyclerView mRvSchedule;
    private RecyclerView mRvScheduleToday;
    private TextView mTvDate;
    private ScheduleAdapter2 mScheduleAdapter;
    private ScheduleAdapter2 mScheduleTodayAdapter;

    /**
     * Date strings in yyyy-MM-dd form: mSelectData drives the picked-date list, mTodayData stays
     * at the day initData ran, and mPendingSelectData holds the picker's value until confirm.
     */
    private String mSelectData;
    private String mTodayData;
    private String mPendingSelectData;
    private Context mContext;
    private ViewGroup mClPlanNoData;
    private ViewGroup mClTodayPlanNoData;

    public static ZalveLinFragment newInstance() {
        return new ZalveLinFragment();
    }

    /**
     * Calls setData directly, so both adapters must already exist; that happens only after each
     * list has received its first result.
     */
    public void clearData() {
        mScheduleAdapter.setData(new ArrayList<>());
        mScheduleTodayAdapter.setData(new ArrayList<>());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_learning_plan, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ZalveLinFragment", "onResume: ---------------");

        // Adapters are created lazily in the load callbacks, so they may still be null here and
        // are checked before being emptied; the no-data views are left as they were.
        if (!UserSession.isLoggedIn(mContext)) {

            if (mScheduleAdapter != null)
                mScheduleAdapter.setData(new ArrayList<>());

            if (mScheduleTodayAdapter != null)
                mScheduleTodayAdapter.setData(new ArrayList<>());

            return;
        }

        getLearningScheduleData();
        getTodayPlan();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initView(view);
        initData();
        initListener();
    }

    private void getTodayPlan() {
        // Loads the fixed today date into the lower list; loadDayPlans may call back off the main
        // thread, hence the runOnUiThread hop below.
        model.loadDayPlans(mContext,
                UserSession.getUserId(mContext),
                mTodayData,
                new PlanListCallback() {
                    @Override
                    public void onSuccessful(ArrayList<PlanBean> list) {
                        // getActivity is null once the fragment is detached; in that case the
                        // result is dropped instead of touching views.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            // A null or empty result shows the no-data view and is still handed to
                            // the adapter, so rows from an earlier load are replaced.
                            if (list == null || list.isEmpty()) {
                                mClTodayPlanNoData.setVisibility(View.VISIBLE);
                            } else {
                                mClTodayPlanNoData.setVisibility(View.GONE);
                            }
                            // The first result builds the adapter and wires the RecyclerView;
                            // setHasFixedSize tells it that item changes do not change its own
                            // size.
                            if (mScheduleTodayAdapter == null) {
                                mScheduleTodayAdapter = new ScheduleAdapter2(mContext, list);
                                mRvScheduleToday.setLayoutManager(new LinearLayoutManager(mContext));
                                mRvScheduleToday.setHasFixedSize(true);
                                mRvScheduleToday.setAdapter(mScheduleTodayAdapter);
                            } else {
                                mScheduleTodayAdapter.setData(list);
                            }
                        });
                    }

                    public void onError() {

                    }
                });
    }

    private void getLearningScheduleData() {
        // Same flow as the today loader, but for mSelectData, targeting the picked-date list and
        // its no-data view.
        model.loadDayPlans(mContext,
                UserSession.getUserId(mContext),
                mSelectData,
                new PlanListCallback() {
                    @Override
                    public void onSuccessful(ArrayList<PlanBean> list) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            if (list == null || list.isEmpty()) {
                                mClPlanNoData.setVisibility(View.VISIBLE);
                            } else {
                                mClPlanNoData.setVisibility(View.GONE);
                            }
                            if (mScheduleAdapter == null) {
                                mScheduleAdapter = new ScheduleAdapter2(mContext, list);
                                mRvSchedule.setLayoutManager(new LinearLayoutManager(mContext));
                                mRvSchedule.setHasFixedSize(true);
                                mRvSchedule.setAdapter(mScheduleAdapter);
                            } else {
                                mScheduleAdapter.setData(list);
                            }
                        });
                    }

                    public void onError() {

                    }
                });
    }


    private void initData() {
        // mContext is set here rather than in onAttach, so it stays null until the view exists;
        // onResume and both loaders read it only afterwards.
        mContext = getContext();
        model = new PlanRepositoryImpl();

        Date date = new Date();
        // The pattern uses the default locale and time zone, giving a four-digit year and a
        // two-digit month and day joined by hyphens.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dateFormat.format(date);

        // Both dates start equal, so on first show the two lists request the same day.
        mSelectData = currentDate;
        mTodayData = currentDate;
        mTvDate.setText(mSelectData);

        getLearningScheduleData();
        getTodayPlan();
    }

    private void initListener() {
        mTvDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
    }

    private void initView(View view) {
        mRvSchedule = view.findViewById(R.id.fragment_learning_plan_student_rv_schedule);
        mRvScheduleToday = view.findViewById(R.id.fragment_learning_plan_student_rv_schedule_today);
        mTvDate = view.findViewById(R.id.fragment_learning_plan_student_tv_select_date);
        mClPlanNoData = view.findViewById(R.id.fragment_learning_plan_student_cl_no_data);
        mClTodayPlanNoData = view.findViewById(R.id.fragment_learning_plan_student_cl_today_no_data);
    }


    private final View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {

        }
        if (AppUtils.isFastClick()) {
            return;
        }
    };

    /**
     * 展示数据选择框
     */
    public void showDatePickerDialog() {
        // The dialog layout and its view ids come from the test module's R class, while the dialog
        // style comes from this module's.
        FullScreenDialog fullDialog = new FullScreenDialog(mContext, R.style.mydialog);
        fullDialog.setContentView(edu.zenveza.learningmachineandroidapp.test.R.layout.dialog_select_data_and_time);
        DateTimePicker startTimePicker = fullDialog.findViewById(edu.zenveza.learningmachineandroidapp.test.R.id.dialog_select_data_and_time_start);
        DateTimePicker endTimePicker = fullDialog.findViewById(edu.zenveza.learningmachineandroidapp.test.R.id.dialog_select_data_and_time_end);
        TextView tvConfirm = fullDialog.findViewById(edu.zenveza.learningmachineandroidapp.test.R.id.dialog_select_data_and_time_confirm);
        // year, month, day
        startTimePicker.setDisplayType(new int[]{0, 1, 2});
        // Only a single date is picked, so the end picker is hidden.
        endTimePicker.setVisibility(View.GONE);
        // Picker changes only update mPendingSelectData through onDateSelected; no data is loaded
        // and mSelectData is not changed until confirm is pressed.
        mPendingSelectData = mSelectData;
        startTimePicker.setOnDateTimeChangedListener(new ZalveLinCallback(this));
        tvConfirm.setOnClickListener(v -> {
            // Confirm reloads only the picked-date list, and today's list keeps its date. Closing
            // without confirm leaves mSelectData unchanged, and the next opening resets the
            // pending value to it.
            mSelectData = mPendingSelectData;
            getLearningScheduleData();
            mTvDate.setText(mSelectData);
            fullDialog.dismiss();
        });
        fullDialog.show();
    }

    /**
     * Converts epoch milliseconds to "yyyy-MM-dd" in the default time zone and stores the result
     * as the pending date, applied when the dialog is confirmed.
     */
    public Unit onDateSelected(Long date) {
        // A null date would throw NullPointerException when unboxed for new Date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = dateFormat.format(new Date(date));
        mPendingSelectData = formattedDate;
        return null;
    }
}
