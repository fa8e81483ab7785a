/*
 * Hosts two tab fragments, an auto-plan one and a schedule one, in a single container and switches
 * between them by hiding one and showing or adding the other. On a fresh start onCreate puts a
 * ZalveLinFragment2 tagged "autoPlan" into the container with commitNow, so initData can find that
 * instance by tag straight away. The setup order matters: initView binds the three text buttons,
 * initData reads the student id and resolves both fragment fields, and initListener wires the
 * buttons. showFragment relies on both fragment fields being set.
 */
package edu.zenveza.learningmachineandroidapp.mine.zalvelin;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import edu.zenveza.learningmachineandroidapp.mine.R;

import app.zalvelin.schedule.ZalveLinFragment2;
import app.zalvelin.schedule.LearningScheduleFragment;

public class ZalveLinActivity extends AppCompatActivity {

    public TextView backButton;
    public TextView autoPlanButton;
    public TextView scheduleButton;
    public LearningScheduleFragment scheduleFragment;
    public ZalveLinFragment2 autoPlanFragment;
    public String studentUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_plan);
        // On recreation the fragment manager restores its fragments itself, so adding another one
        // here would put a second fragment in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_learning_plan_fragment_content, new ZalveLinFragment2(), "autoPlan")
                    .commitNow();
        }
        initView();
        initData();
        initListener();
    }

    public final void initData() {
        // Stays null when the launching intent has no "studentUserId" extra.
        studentUserId = getIntent().getStringExtra("studentUserId");
        // Both tab fragments are created once (or taken from the fragment manager) and kept in
        // fields, so switching tabs reuses the same instances and their state.
        Fragment restoredAutoPlan = getSupportFragmentManager().findFragmentByTag("autoPlan");
        Fragment restoredSchedule = getSupportFragmentManager().findFragmentByTag("schedule");
        // instanceof is false for a null lookup, so a missing tag falls back to a new instance
        // made with empty arguments.
        autoPlanFragment = restoredAutoPlan instanceof ZalveLinFragment2
                ? (ZalveLinFragment2) restoredAutoPlan : ZalveLinFragment2.newInstance("", "");
        scheduleFragment = restoredSchedule instanceof LearningScheduleFragment
                ? (LearningScheduleFragment) restoredSchedule : LearningScheduleFragment.newInstance("", "");
    }

    @SuppressLint("ResourceAsColor")
    public final void initListener() {
        autoPlanButton.setOnClickListener(this::onAutoPlanClick);
        scheduleButton.setOnClickListener(this::onScheduleClick);
        backButton.setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onScheduleClick(View view) {
        showFragment(scheduleFragment);
        // Each tab handler colours the chosen button with the first colour and the other button
        // with the second.
        scheduleButton.setTextColor(Color.parseColor("#25A3CC"));
        autoPlanButton.setTextColor(Color.parseColor("#333333"));
    }

    private void onAutoPlanClick(View view) {
        showFragment(autoPlanFragment);
        autoPlanButton.setTextColor(Color.parseColor("#25A3CC"));
        scheduleButton.setTextColor(Color.parseColor("#333333"));
    }

    public final void initView() {
        backButton = findViewById(R.id.activity_learning_plan_back);
        autoPlanButton = findViewById(R.id.activity_learning_plan_auto_plan);
        scheduleButton = findViewById(R.id.activity_learning_plan_learning_schedule);
    }

    // Hides both tab fragments, then shows or adds the selected one
    public final void showFragment(Fragment f) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only fragments that are already in the manager are hidden. The fragment being added next
        // is not yet in the manager.
        if(autoPlanFragment.isAdded()) transaction.hide(autoPlanFragment);
        if(scheduleFragment.isAdded()) transaction.hide(scheduleFragment);
        if(f.isAdded()){
            transaction.show(f);
        }else{
            // The tag matches the one initData looks up, so a fragment added here is found again
            // after the activity is recreated.
            transaction.add(R.id.activity_learning_plan_fragment_content, f, f == autoPlanFragment ? "autoPlan" : "schedule");
        }
        // commit is asynchronous, unlike the commitNow in onCreate, so the switch takes effect on
        // a later main-loop pass.
        transaction.commit();
    }
}
