/*
 * Chemistry subject page. It inflates its layout, sends four feature tiles to one click listener
 * and binds the chapter and count labels that BaseFragment fills. onResume calls getKGData so the
 * counts refresh each time the page comes back to the foreground. The listener ignores fast repeat
 * clicks and sends users without a session to login. Otherwise it checks the tile's permission key
 * before opening its screen.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.util.AppUtils;
import app.util.UserSession;

import app.core.PermissionManager;
import app.update.ActivityNavigator;

public class ChemistryFragment extends BaseFragment {

    /**
     * 初始化Fragment
     */
    public static ChemistryFragment newInstance() {
        return new ChemistryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set here so BaseFragment's response callbacks have an activity to post UI updates to.
        activity = getActivity();
        return inflater.inflate(R.layout.fragment_chemistry, container , false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated runs before onResume, so the labels are already bound when the request
        // starts.
        this.getKGData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 知识图谱同步
        view.findViewById(R.id.rv_chemistry_sync).setOnClickListener(onClickListener);
        // 精品课
        view.findViewById(R.id.iv_chemistry_fg_boutique).setOnClickListener(onClickListener);
        // 测试
        view.findViewById(R.id.iv_chemistry_fg_test).setOnClickListener(onClickListener);
        // 学习报告
        view.findViewById(R.id.iv_chemistry_fg_report).setOnClickListener(onClickListener);

        // 左下角显示掌握情况
        tvChapterName = view.findViewById(R.id.tv_chapter);
        tvMasteryCount = view.findViewById(R.id.tv_main_mastery_count);
        tvWeakCount = view.findViewById(R.id.tv_main_weak_count);
        tvDiagnosisCount = view.findViewById(R.id.tv_main_no_diagnosis_count);

    }

    /**
     * 功能按钮点击事件
     */
    private final View.OnClickListener onClickListener =  v -> {
        // The id is read before the checks so one listener can serve all four tiles.
        final int id = v.getId();
        // Repeated clicks within the debounce window are dropped silently.
        if(AppUtils.isFastClick()) return;
        if(!UserSession.initialized){
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.learningmachineandroidapp.user.LoginActivity",null);
            return;
        }
        if (id == R.id.rv_chemistry_sync){
            // Each tile checks its own permission key: "kg", "course", "exam" or "wrongbook". A
            // false result ends the click.
            if (!PermissionManager.checkPermission("kg", activity)){
                return;
            }
            // 跳转到新版知识图谱页
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.knowledgegraph.NewKGActivity",null);
        }else if (id == R.id.iv_chemistry_fg_boutique){
            if (!PermissionManager.checkPermission("course", activity)){
                return;
            }
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity",null);
        }else if (id == R.id.iv_chemistry_fg_test){
            if (!PermissionManager.checkPermission("exam", activity)){
                return;
            }
            // Goes through BaseFragment, which only navigates when the host is MainActivity.
            gotoOldExamTestPage();
        }else if (id == R.id.iv_chemistry_fg_report){
            if (!PermissionManager.checkPermission("wrongbook", activity)){
                return;
            }
            ActivityNavigator.startActivity(getActivity(),"edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity",null);
        }
    };
}
