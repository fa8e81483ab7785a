/*
 * Builds the English subject screen. onCreateView inflates the layout, then initView looks up
 * seven ConstraintLayout tiles and four statistic text views, and initListener routes every tile's
 * click to onClick. onClick passes each tap through a fast-click check, a login check and a
 * per-feature permission key. It then opens a screen by class name through ActivityNavigator, the
 * main activity's word trainer, or a voice dialog loaded by reflection. onViewCreated labels the
 * correction tile by school stage, and each onResume calls the inherited getKGData.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralvirix.common.CommonData.Discipline;

import edu.zenveza.learningmachineandroidapp.MainActivity;
import edu.zenveza.learningmachineandroidapp.word.R;

import app.util.AppUtils;
import app.util.UserSession;

import app.core.PermissionManager;
import app.update.ActivityNavigator;
import app.vip.quota.QuotaType;
import app.vip.quota.QuotaToast;

public class EnglishFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Must run after initView, because the tile fields are null until then and setOnClickListener
     * on them would throw NullPointerException.
     */
    private void initListener() {
        mClBookSyncLearn.setOnClickListener(this);
        mLLAiWords.setOnClickListener(this);
        mLlAiCorrect.setOnClickListener(this);
        mLlAiDialogue.setOnClickListener(this);
        mLlPremiumThematicCourses.setOnClickListener(this);
        mLlStageTrueTest.setOnClickListener(this);
        mLlStudyReport.setOnClickListener(this);
    }

    private void initView(View view) {
        mClBookSyncLearn = view.findViewById(R.id.fragment_english_cl_book_sync_learn);
        mLLAiWords = view.findViewById(R.id.fragment_english_ll_ai_words);
        mLlAiCorrect = view.findViewById(R.id.fragment_english_ll_ai_correct);
        mLlAiDialogue = view.findViewById(R.id.fragment_english_ll_ai_dialogue);
        mLlPremiumThematicCourses = view.findViewById(R.id.fragment_english_ll_premium_thematic_courses);
        mLlStageTrueTest = view.findViewById(R.id.fragment_english_ll_stage_true_test);
        mLlStudyReport = view.findViewById(R.id.fragment_english_ll_study_report);

        // These four text views are fields inherited from BaseFragment; they are assigned here and
        // not read anywhere else in this class.
        tvChapterName = view.findViewById(R.id.tv_chapter);
        tvMasteryCount = view.findViewById(R.id.tv_main_mastery_count);
        tvWeakCount = view.findViewById(R.id.tv_main_weak_count);
        tvDiagnosisCount = view.findViewById(R.id.tv_main_no_diagnosis_count);
    }

    public static EnglishFragment newInstance() {
        return new EnglishFragment();
    }

    /**
     * The lint suppression covers switching on R.id values, which are not compile-time constants
     * in library modules.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // When AppUtils.isFastClick reports a fast click, the tap is ignored before the login and
        // permission checks run.
        if (AppUtils.isFastClick()) {
            return;
        }
        // Without an initialized session, every tile opens LoginActivity instead of its feature,
        // and the switch below never runs.
        if(!UserSession.initialized){
            ActivityNavigator.startActivity(requireActivity(),
                    "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
            return;
        }
        switch (v.getId()) {
            case R.id.fragment_english_ll_ai_words:
                // 前往人工智能背单词
                if (!PermissionManager.checkPermission("word", requireActivity())) {
                    return;
                }
                // The word trainer is opened through MainActivity itself; when another activity
                // hosts the fragment, this tile does nothing after the permission check.
                if (requireActivity() instanceof MainActivity) {
                    ((MainActivity) requireActivity()).gotoAiWords();
                }
                break;
            case R.id.fragment_english_cl_book_sync_learn:
                // 进入同步课程学习页面【知识图谱】
                if (!PermissionManager.checkPermission("kg", requireActivity())) {
                    return;
                }
                ActivityNavigator.startActivity(requireActivity(), "edu.zenveza.knowledgegraph.NewKGActivity", null);
                break;
            case R.id.fragment_english_ll_ai_correct:
                // AI智改学习页面
                if (!PermissionManager.checkPermission("correct", requireActivity())) {
                    return;
                }
                // A true result from QuotaToast.canShow ends the click here; otherwise the quota
                // toast is shown and navigation continues.
                if (QuotaToast.canShow(requireContext(), QuotaType.CORRECT, null)) return;
                QuotaToast.showQuotaToast(requireContext(), QuotaType.CORRECT);
                // Primary stage opens the correction mode selection. Any other stage, including a
                // null stage, goes straight to CameraActivity with flag "articleCorrect".
                if ("primary".equals(Discipline.getStage())) {
                    ActivityNavigator.startActivity(requireActivity(),
                            "edu.zenveza.learningmachineandroidapp.activity.SelectCorrectModeActivity",
                            null);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("flag", "articleCorrect");
                    ActivityNavigator.startActivity(requireActivity(),
                            "edu.zenveza.learningmachineandroidapp.activity.CameraActivity",
                            bundle);
                }
                break;
            case R.id.fragment_english_ll_ai_dialogue:
                // 人工智能对话
                if (!PermissionManager.checkPermission("companion", requireActivity())) {
                    return;
                }
                // VoiceDialog is loaded by name, built with the host Activity, and then
                // showAskDialog is invoked. Any exception from the lookup, construction or call is
                // swallowed, so a failure leaves the tap with no visible effect.
                try {
                    Class<?> voiceDialogClass = Class.forName(
                            "edu.zenveza.learningmachineandroidapp.voice.VoiceDialog");
                    Object voiceDialog = voiceDialogClass
                            .getConstructor(Activity.class)
                            .newInstance(requireActivity());
                    voiceDialogClass.getMethod("showAskDialog").invoke(voiceDialog);
                } catch (Exception ignored) {
                }
                break;
            case R.id.fragment_english_ll_premium_thematic_courses:
                // AI精品专题课
                if (!PermissionManager.checkPermission("course", requireActivity())) {
                    return;
                }
                ActivityNavigator.startActivity(requireActivity(),
                        "edu.zenveza.learningmachineandroidapp.activity.QualityClassActivity",
                        null);
                break;
            case R.id.fragment_english_ll_study_report:
                // 学习报告
                if (!PermissionManager.checkPermission("wrongbook", requireActivity())) {
                    return;
                }
                ActivityNavigator.startActivity(requireActivity(),
                        "edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity",
                        null);
                break;
            case R.id.fragment_english_ll_stage_true_test:
                // 阶段真题测试页面
                if (!PermissionManager.checkPermission("exam", requireActivity())) {
                    return;
                }
                // gotoOldExamTestPage is inherited from BaseFragment.
                gotoOldExamTestPage();
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_english, container, false);

        initView(view);

        initListener();

        // Stores the host in the inherited activity field; getActivity returns null only while the
        // fragment is not attached.
        activity = getActivity();

        return view;
    }

    /**
     * Feature tiles, all typed as ConstraintLayout whatever their name prefix; each is assigned in
     * initView and given this fragment as its click listener.
     */
    private ConstraintLayout mClBookSyncLearn;
    private ConstraintLayout mLLAiWords;
    private ConstraintLayout mLlAiCorrect;
    private ConstraintLayout mLlAiDialogue;
    private ConstraintLayout mLlPremiumThematicCourses;
    private ConstraintLayout mLlStageTrueTest;
    private ConstraintLayout mLlStudyReport;

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the fragment, not only after its first creation.
        getKGData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView viewById = view.findViewById(R.id.tv_2);

        // Uses the same stage test as the correction click: "primary" gets the homework-correction
        // label, and any other or null stage gets the plain essay-correction label.
        if ("primary".equals(Discipline.getStage())) {
            viewById.setText("作文作业批改");
        } else {
            viewById.setText("作文批改");
        }
    }
}
