/*
 * Physics subject page whose four feature tiles share one click listener. onItemClick ignores
 * rapid repeat taps, sends signed-out users to login, and otherwise checks the tile's permission
 * key ("kg", "course", "exam" or "wrongbook") before opening its screen. onCreateView must run
 * before any tap, as the permission checks use the activity field it sets, and onResume calls
 * getKGData each time the page is shown.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.update.ActivityNavigator;
import app.core.PermissionManager;
import app.util.AppUtils;
import app.util.UserSession;

public class PhysicsFragment extends BaseFragment {
    /**
     * One listener instance is set on all four tiles and tells them apart by view id.
     */
    private final View.OnClickListener onClickListener = view -> onItemClick(view);

    /**
     * Order matters: the debounce runs before the login check, and the login check before any id
     * match, so a signed-out tap on any tile goes to login. A tile whose permission check fails
     * does nothing.
     */
    private void onItemClick(View view) {
        int id = view.getId();
        if (AppUtils.isFastClick()) {
            return;
        }
        if (!UserSession.initialized) {
            ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
        } else if (id == R.id.rv_physics_sync) {
            if (PermissionManager.checkPermission("kg", this.activity)) {
                ActivityNavigator.startActivity(getActivity(), "edu.zenveza.knowledgegraph.NewKGActivity", null);
            }
        } else if (id == R.id.iv_physics_fg_boutique) {
            if (PermissionManager.checkPermission("course", this.activity)) {
                ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity", null);
            }
        } else if (id == R.id.iv_physics_fg_test) {
            if (PermissionManager.checkPermission("exam", this.activity)) {
                // gotoOldExamTestPage is not declared here; it comes from BaseFragment.
                gotoOldExamTestPage();
            }
        } else if (id == R.id.iv_physics_fg_report && PermissionManager.checkPermission("wrongbook", this.activity)) {
            ActivityNavigator.startActivity(getActivity(), "edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity", null);
        }
    }

    public static PhysicsFragment newInstance() {
        return new PhysicsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.activity = getActivity();
        return layoutInflater.inflate(R.layout.fragment_physics, viewGroup, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getKGData();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        view.findViewById(R.id.rv_physics_sync).setOnClickListener(this.onClickListener);
        view.findViewById(R.id.iv_physics_fg_boutique).setOnClickListener(this.onClickListener);
        view.findViewById(R.id.iv_physics_fg_test).setOnClickListener(this.onClickListener);
        view.findViewById(R.id.iv_physics_fg_report).setOnClickListener(this.onClickListener);
        // These text view fields are not declared in this class; they are inherited from
        // BaseFragment.
        this.tvChapterName = (TextView) view.findViewById(R.id.tv_chapter);
        this.tvMasteryCount = (TextView) view.findViewById(R.id.tv_main_mastery_count);
        this.tvWeakCount = (TextView) view.findViewById(R.id.tv_main_weak_count);
        this.tvDiagnosisCount = (TextView) view.findViewById(R.id.tv_main_no_diagnosis_count);
    }
}
