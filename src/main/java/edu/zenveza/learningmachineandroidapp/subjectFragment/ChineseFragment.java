/*
 * Chinese subject page. It follows the same pattern as the other subject pages: five tiles share
 * one debounced, login- and permission-checked click listener, and onResume refreshes the
 * knowledge-graph counts through BaseFragment. The composition-correction tile differs by school
 * stage. On "primary" its caption reads as homework correction and it opens a mode-selection
 * screen. Other stages open the camera flagged for article correction. Before navigating, that
 * tile also checks the correction quota.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralvirix.common.CommonData.Discipline;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.util.AppUtils;
import app.util.UserSession;

import app.core.PermissionManager;
import app.update.ActivityNavigator;
import app.vip.quota.QuotaType;
import app.vip.quota.QuotaToast;

public class ChineseFragment extends BaseFragment {
    /**
     * Kept as fields only for the correction and report tiles. The other tiles are wired straight
     * from findViewById.
     */
    private ConstraintLayout ivChineseFgCorrect, ivChineseFgReport;

    /**
     * 初始化Fragment
     */
    public static ChineseFragment newInstance() {
        return new ChineseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.fragment_chinese, container , false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated has bound the labels that the response callbacks update.
        this.getKGData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 同步
        view.findViewById(R.id.cl_chinese_fg_synchronization).setOnClickListener(onClickListener);
        // 精品课
        view.findViewById(R.id.iv_chinese_fg_boutique).setOnClickListener(onClickListener);
        // 测试
        view.findViewById(R.id.iv_chinese_fg_test).setOnClickListener(onClickListener);
        // 作文批改
        ivChineseFgCorrect = view.findViewById(R.id.iv_chinese_fg_correct);
        ivChineseFgCorrect.setOnClickListener(onClickListener);
        // 报告
        ivChineseFgReport = view.findViewById(R.id.iv_chinese_fg_report);
        ivChineseFgReport.setOnClickListener(onClickListener);

        // 左下角显示掌握情况
        tvChapterName = view.findViewById(R.id.tv_chapter);
        tvMasteryCount = view.findViewById(R.id.tv_main_mastery_count);
        tvWeakCount = view.findViewById(R.id.tv_main_weak_count);
        tvDiagnosisCount = view.findViewById(R.id.tv_main_no_diagnosis_count);

        // The caption depends on the stage read once when the view is created. A stage change
        // later does not update it.
        TextView tv3 = view.findViewById(R.id.tv_3);
        // 小学作文批改位置为 作文作业批改
        if ("primary".equals(Discipline.getStage())) {
            tv3.setText("作文作业批改");
        } else {
            tv3.setText("作文批改");
        }

        // Assigns the same host activity again, which onCreateView already stored.
        activity = getActivity();
    }

    /**
     * 功能按钮点击事件
     */
    private final View.OnClickListener onClickListener =  v -> {
        final int id = v.getId();
        // Repeated clicks within the debounce window are dropped before any login or permission
        // check.
        if(AppUtils.isFastClick()) return;
        if(!UserSession.initialized){
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.learningmachineandroidapp.user.LoginActivity",null);
            return;
        }
        // 知识图谱同步
        if (id == R.id.cl_chinese_fg_synchronization){
            // Each tile checks its own permission key before navigating. A false result ends the
            // click with no navigation.
            if (!PermissionManager.checkPermission("kg", activity)){
                return;
            }
            // 跳转到新版知识图谱页
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.knowledgegraph.NewKGActivity",null);
        }
        // 精品课
        else if (id == R.id.iv_chinese_fg_boutique){
            if (!PermissionManager.checkPermission("course", activity)){
                return;
            }
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity",null);
        }
        // 测试
        else if (id == R.id.iv_chinese_fg_test){
            if (!PermissionManager.checkPermission("exam", activity)){
                return;
            }
            gotoOldExamTestPage();
        }
        // 作文批改
        else if (id == R.id.iv_chinese_fg_correct){
            if (!PermissionManager.checkPermission("correct", activity)){
                return;
            }
            // When QuotaToast.canShow returns true the click ends here. Otherwise the quota toast
            // is shown and navigation goes ahead.
            if (QuotaToast.canShow(activity, QuotaType.CORRECT, null)) {
                return;
            }
            QuotaToast.showQuotaToast(activity, QuotaType.CORRECT);
            if ("primary".equals(Discipline.getStage())) {
                // requireActivity throws if the fragment is detached, whereas the other tiles pass
                // getActivity.
                ActivityNavigator.startActivity(requireActivity(),"edu.zenveza.learningmachineandroidapp.activity.SelectCorrectModeActivity",null);
            } else {
                Bundle bundle = new Bundle();
                // The "flag" extra tells the camera screen which flow to run, here
                // "articleCorrect".
                bundle.putString("flag", "articleCorrect");
                ActivityNavigator.startActivity(requireActivity(),"edu.zenveza.learningmachineandroidapp.activity.CameraActivity", bundle);
            }
        }
        // 报告
        else if (id == R.id.iv_chinese_fg_report){
            if (!PermissionManager.checkPermission("wrongbook", activity)){
                return;
            }
            // The report tile opens the same study-case screen as the other subject pages.
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity",null);
        }
    };
}
