/*
 * Builds the math subject screen. onViewCreated attaches one shared listener to five tiles and
 * assigns the four inherited statistic text views. The listener drops fast repeat clicks, sends
 * users without a session to LoginActivity, and checks a per-feature permission key before opening
 * a screen by class name; the correction tile also passes a quota check. The listener uses the
 * activity field stored in onCreateView, and each onResume calls the inherited getKGData.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.common.CommonData.Discipline;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.util.AppUtils;
import app.util.UserSession;

import app.core.PermissionManager;
import app.update.ActivityNavigator;
import app.vip.quota.QuotaType;
import app.vip.quota.QuotaToast;

public class MathFragment extends BaseFragment {

    public static MathFragment newInstance() {
        return new MathFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before inflation so the click listener, which uses this field instead of
        // requireActivity, has the host available.
        activity = getActivity();

        return inflater.inflate(R.layout.fragment_math, container, false);
    }

    /**
     * One lambda serves all five tiles and tells them apart by view id; an id not in the chain
     * falls through with no effect.
     */
    private final View.OnClickListener onClickListener = v -> {
        int id = v.getId();
        if (AppUtils.isFastClick()) {
            return;
        }
        if(!UserSession.initialized){
            ActivityNavigator.startActivity(activity,
                    "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
            return;
        }
        if (id == R.id.iv_math_fg_boutique) {
            // 前往精品课
            if (!PermissionManager.checkPermission("course", activity)) {
                return;
            }
            ActivityNavigator.startActivity(activity,
                    "edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity", null);
        } else if (id == R.id.iv_math_fg_test) {
            // 前往测试
            if (!PermissionManager.checkPermission("exam", activity)) {
                return;
            }
            gotoOldExamTestPage();
        } else if (id == R.id.iv_math_fg_correct) {
            // 前往批改
            if (!PermissionManager.checkPermission("correct", activity)) {
                return;
            }
            // When QuotaToast.canShow returns true, the tap ends here; otherwise the quota toast
            // is shown before a screen is chosen by stage.
            if (QuotaToast.canShow(activity, QuotaType.CORRECT, null)) return;
            QuotaToast.showQuotaToast(activity, QuotaType.CORRECT);
            // Primary stage opens teaching-material selection. Any other or null stage opens
            // CameraActivity with no extras, unlike the English tile, which passes a flag.
            if ("primary".equals(Discipline.getStage())) {
                ActivityNavigator.startActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.SelectTeachingMaterialActivity", null);
            } else {
                ActivityNavigator.startActivity(activity, "edu.zenveza.learningmachineandroidapp.activity.CameraActivity", null);
            }
        } else if (id == R.id.iv_math_fg_report) {
            // 前往学习报告
            if (!PermissionManager.checkPermission("wrongbook", activity)) {
                return;
            }
            ActivityNavigator.startActivity(activity,
                    "edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity", null);
        } else if (id == R.id.rv_math_sync) {
            // 同步课程
            if (!PermissionManager.checkPermission("kg", activity)) {
                return;
            }
            ActivityNavigator.startActivity(activity,
                    "edu.zenveza.knowledgegraph.NewKGActivity", null);
        }


    };

    @Override
    public void onResume() {
        super.onResume();

        getKGData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are attached here, after onCreateView has returned the inflated view, so
        // findViewById can find each tile.
        view.findViewById(R.id.iv_math_fg_boutique).setOnClickListener(onClickListener);
        view.findViewById(R.id.iv_math_fg_test).setOnClickListener(onClickListener);
        view.findViewById(R.id.iv_math_fg_correct).setOnClickListener(onClickListener);
        view.findViewById(R.id.iv_math_fg_report).setOnClickListener(onClickListener);
        view.findViewById(R.id.rv_math_sync).setOnClickListener(onClickListener);

        tvChapterName = view.findViewById(R.id.tv_chapter);
        tvMasteryCount = view.findViewById(R.id.tv_main_mastery_count);
        tvWeakCount = view.findViewById(R.id.tv_main_weak_count);
        tvDiagnosisCount = view.findViewById(R.id.tv_main_no_diagnosis_count);
    }
}
