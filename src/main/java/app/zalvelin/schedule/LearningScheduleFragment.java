/*
 * Shows one student's learning plans for a chosen day, starting with today. onViewCreated builds
 * the presenter with this fragment as its PlanSink, then binds views, sets the date and first
 * query, and attaches the date click, in that order, because the query needs both the presenter
 * and the date view. Results come back through onPlansLoaded and are shown on the UI thread; the
 * date dialog updates selectedDate as the picker moves and reloads only on confirm.
 */
package app.zalvelin.schedule;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loper7.date_time_picker.DateTimePicker;

import edu.zenveza.learningmachineandroidapp.mine.R;
import edu.zenveza.learningmachineandroidapp.mine.zalvelin.ZalveLinActivity;
import edu.zenveza.shared.zalvelin.PlanBean;

import app.cache.FullScreenDialog;

import app.zalvelin.api.PlanPresenter;
import app.zalvelin.api.PlanPresenterImpl;
import app.zalvelin.api.PlanRepositoryImpl;
import app.zalvelin.api.PlanSink;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class LearningScheduleFragment extends Fragment implements PlanSink {

    public Context context;

    public RecyclerView planRecyclerView;

    public TextView selectDateView;

    public String userId;

    public String selectedDate;

    public ZalveLinActivity activity;

    public PlanPresenter presenter;

    public ScheduleAdapter2 scheduleAdapter;

    public static LearningScheduleFragment newInstance(String param1, String param2) {
        return new LearningScheduleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_learning_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before initData runs, because its loadPlans call uses presenter.
        presenter = new PlanPresenterImpl(this, new PlanRepositoryImpl());

        initView(view);
        initData(view);
        initListeners(view);
    }
    public final void initView(View view) {
        planRecyclerView = view.findViewById(R.id.fragment_learning_schedule_rv_plan);
        selectDateView = view.findViewById(R.id.fragment_learning_schedule_tv_select_date);
    }

    public final void initData(View view) {
        context = getContext();
        // The fragment must be hosted by ZalveLinActivity, or this cast throws
        // ClassCastException.
        activity = (ZalveLinActivity) getActivity();
        // userId is read once here and reused by every later reload.
        userId = activity.studentUserId;

        // 默认是今天
        Date date = new Date();
        // The same yyyy-MM-dd pattern is used in onDateSelected; the string is both the shown text
        // and the query argument, so the two patterns must stay identical.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        selectedDate = sdf.format(date);

        // 设置当前日期
        selectDateView.setText(selectedDate);

        // 加载学习计划
        loadPlans(userId, selectedDate);

    }

    public final void initListeners(View view) {
        selectDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });
    }

    public void loadPlans(String studentUserId, String selectedDate) {
        // The presenter reports back through onPlansLoaded; context must already be set by
        // initData.
        presenter.loadDayPlans(context, studentUserId, selectedDate);
    }

    @Override
    public void onPlansLoaded(ArrayList<PlanBean> plans) {
        // A result arriving after the fragment is detached has no host activity and is dropped;
        // otherwise it moves to the UI thread because showPlans touches views.
        FragmentActivity host = getActivity();
        if (host == null) {
            return;
        }
        host.runOnUiThread(() -> {
            showPlans(plans);
        });
    }

    private void showPlans(ArrayList<PlanBean> plans) {
        // The adapter and layout manager are set up on the first result for each view; later results
        // only swap the list.
        if (scheduleAdapter == null || planRecyclerView.getAdapter() != scheduleAdapter) {
            // The adapter check also catches a recreated view whose new RecyclerView has no
            // adapter yet while scheduleAdapter still holds the old one.
            scheduleAdapter = new ScheduleAdapter2(context, plans);
            planRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            planRecyclerView.setHasFixedSize(true);
            planRecyclerView.setAdapter(scheduleAdapter);
        } else {
            scheduleAdapter.updatePlans(plans);
        }
    }

    /**
     * Called on every picker change, so selectedDate holds the picked day before confirm; the text
     * and list change only in onDateConfirmed. timeStamp is milliseconds since the epoch,
     * formatted in the device time zone.
     */
    void onDateSelected(Long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        selectedDate = sdf.format(new Date(timeStamp));
    }

    private void onDateConfirmed(FullScreenDialog dialog, View view) {
        loadPlans(userId, selectedDate);
        selectDateView.setText(selectedDate);
        dialog.dismiss();
    }

    /**
     * 显示选择日期对话框
     */
    public void showDatePickerDialog() {
        // A fresh dialog and listeners are built on each click; confirming without moving the
        // picker reloads the current selectedDate.
        FullScreenDialog dialog = new FullScreenDialog(context, R.style.mydialog);
        dialog.setContentView(R.layout.dialog_select_data_and_time);
        DateTimePicker startTimePicker = dialog.findViewById(R.id.dialog_select_data_and_time_start);
        View endTimePicker = dialog.findViewById(R.id.dialog_select_data_and_time_end);
        TextView confirmButton = dialog.findViewById(R.id.dialog_select_data_and_time_confirm);

        // 只显示日期选择器
        startTimePicker.setDisplayType(new int[]{0, 1, 2});
        // 隐藏结束时间选择器
        endTimePicker.setVisibility(View.GONE);

        startTimePicker.setOnDateTimeChangedListener(new Function1<Long, Unit>() {
            @Override
            public Unit invoke(Long aLong) {
                onDateSelected(aLong);
                return null;
            }
        });

        confirmButton.setOnClickListener((view -> onDateConfirmed(dialog, view)));

        dialog.show();
    }
}
