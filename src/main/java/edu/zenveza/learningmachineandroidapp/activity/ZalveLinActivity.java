/*
 * Shows the signed-in user's learning schedule in a vertical list filled from a PlanRepository.
 * onCreate sets the layout, finds both RecyclerViews and then requests the day plans for the user.
 * The result arrives through PlanListCallback, which creates or updates the adapter.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import app.zalvelin.schedule.ScheduleAdapter2;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.shared.zalvelin.PlanBean;

import app.zalvelin.api.PlanRepository;
import app.zalvelin.api.PlanRepositoryImpl;
import app.zalvelin.api.PlanListCallback;
import app.prefs.UserSession;

import java.util.ArrayList;

public class ZalveLinActivity extends AppCompatActivity {

    private RecyclerView mRvSchedule, mRvScheduleToday;
    private ScheduleAdapter2 mScheduleTodayAdapter;
    private ScheduleAdapter2 mScheduleAdapter;
    private PlanRepository model;
    private ArrayList<PlanBean> mData;
    /**
     * Passed as it stands to loadDayPlans as the selection value.
     */
    private String mSelectData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(edu.zenveza.learningmachineandroidapp.word.R.layout.activity_learning_plan_student);
        initView();
        initData();
        initListener();
    }

    private void initListener() {

    }

    private void initData() {
        getLearningScheduleData();
    }

    private void initView() {
        mRvSchedule = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_learning_plan_student_rv_schedule);
        mRvScheduleToday = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_learning_plan_student_rv_schedule_today);

    }

    /**
     * 获取学习日程数据
     */
    private void getLearningScheduleData() {
        // A new repository is created on each call.
        model = new PlanRepositoryImpl();
        model.loadDayPlans(ZalveLinActivity.this,
                UserSession.getUserId(ZalveLinActivity.this),
                mSelectData, new PlanListCallback() {
                    @Override
                    public void onSuccessful(ArrayList<PlanBean> planBeans) {
                        // The first result creates the adapter and attaches it with a vertical
                        // LinearLayoutManager. Later results go to updatePlans on the same
                        // adapter.
                        if (mScheduleAdapter == null) {
                            mScheduleAdapter = new ScheduleAdapter2(ZalveLinActivity.this, planBeans);
                            mRvSchedule.setLayoutManager(new LinearLayoutManager(ZalveLinActivity.this));
                            // Declares that the list's own size does not depend on its content, so
                            // adapter changes do not force the RecyclerView to measure itself
                            // again.
                            mRvSchedule.setHasFixedSize(true);
                            mRvSchedule.setAdapter(mScheduleAdapter);
                        } else {
                            mScheduleAdapter.updatePlans(planBeans);
                        }
                    }

                    public void onError() {
                    }
                });
    }

}
