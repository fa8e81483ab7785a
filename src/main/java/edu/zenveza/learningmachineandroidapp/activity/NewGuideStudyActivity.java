/*
 * Runs a guided, step-by-step multiple-choice exercise read from the bundled temp.json asset,
 * alongside a draft drawing view and a floating feedback view. initTempData puts the procedure's
 * nodes in the order of its step list. initChoose then fills the A–D answer area for the current
 * step, while initProgress and initStem refresh a horizontal step bar and a vertical list of step
 * stems. The static index (current step) and OMIT (how far the stem list is revealed) are shared
 * with the two inner adapters, and so are okOrErrorList and userAnswerMap. Every navigation path
 * re-runs initChoose, initProgress and initStem in that order, so a result written by
 * initChooseView is in place before the lists rebind. Node 0 is a header row, so step n is node n
 * and okOrErrorList entry n - 1.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.latexview.latex.LaTexTextView;

import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.shared.kg.DrawView;

import app.util.AppUtils;
import app.download.AssetReader;
import app.feedback.view.FeedbackDialog;
import app.base.text.latex.LatexFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.scilab.forge.jlatexmath.core.AjLatexMath;

public class NewGuideStudyActivity extends AppCompatActivity {
    private static final String TAG = "NewGuideStudyActivity";
    private ImageView mIvBack;
    private ImageView mIvDraftBtn;
    private RelativeLayout mRlSubmit;
    private RelativeLayout mRlNextLevel;
    private RelativeLayout mRlContinue;
    private RelativeLayout mPrDraft;

    /**
     * Delete, undo and redo buttons of the draft panel; initView hands them to mDvDraft, and
     * onClick routes the left one to undo and the right one to redo.
     */
    private ImageView mIvDeleteDraft, mIvDraftRevokeLeft, mIvDraftRevokeRight;
    private RelativeLayout mRlCloseDraft;
    private DrawView mDvDraft;

    /**
     * Horizontal step bar with one item per okOrErrorList entry, driven by GuideStudyAdapter.
     */
    private RecyclerView mRlProgress;
    private RecyclerView mRvStem;
    /**
     * Floating feedback view, hidden while the draft panel is open and between onPause and
     * onResume.
     */
    private FeedbackDialog floatMenu;
    /**
     * Set by onPause so that onResume re-shows the feedback view only after onPause hid it.
     */
    private boolean mFeedbackHidden = false;

    /**
     * Procedure nodes in step order, filled once by sortNodes. Position 0 is the header node and
     * later positions are steps 1, 2 and so on. GuideStudyStemAdapter is given this same array
     * object.
     */
    private JSONArray nodes = new JSONArray();
    private ConstraintLayout mClBottomBtns;

    private TextView mTvTitle;
    private ImageView mIvFlag;
    /**
     * Option content views A–D, filled with LaTeX-formatted option text; tapping one records the
     * choice through onClickChoose.
     */
    private LaTexTextView mTvDataA, mTvDataB, mTvDataC, mTvDataD;
    /**
     * Letter labels of the options. initChooseView compares their displayed text with the stored
     * and correct letters.
     */
    private TextView mTvA, mTvB, mTvC, mTvD;
    private ScrollView mSvAnswer;
    private TextView mTvNoData;
    private ImageView mIvAnswer;
    private LaTexTextView mLvAnswerText;

    private NewGuideStudyHandler mHandler = new NewGuideStudyHandler(this);

    private GuideStudyAdapter mGuideStudyAdapter;
    private GuideStudyStemAdapter mGuideStudyStemAdapter;
    /**
     * One entry per answerable step: "" until the step is checked, then OK or ERROR. sortNodes
     * gives it one entry fewer than the step list, because the first entry is the header.
     * GuideStudyAdapter reads this same list object, so set() calls show up after
     * notifyDataSetChanged.
     */
    private List<String> okOrErrorList;
    /**
     * Status values stored in okOrErrorList; the empty string means the step has not been checked
     * yet.
     */
    private static final String OK = "OK";
    private static final String ERROR = "ERROR";
    /**
     * Zero-based position of the current step in the progress bar. The step number and the node
     * position are index + 1, and okOrErrorList uses index itself. It is static and is reset in
     * onCreate.
     */
    private static int index = 0;
    /**
     * Number of stem rows shown in full. The row at OMIT is a "..." placeholder, and later rows
     * are collapsed. It starts at 2 (header plus step 1) and only grows, in stemContinue. The step
     * bar allows jumps only to positions below OMIT - 1.
     */
    private static int OMIT = 2;

    // 用户答案
    private Map<Integer, String> userAnswerMap;

    /**
     * Holds the activity only through a weak reference, so a queued message does not keep a
     * finished activity reachable; onDestroy also clears its queue.
     */
    public static class NewGuideStudyHandler extends Handler {
        private final WeakReference<AppCompatActivity> mContext;

        public NewGuideStudyHandler(AppCompatActivity context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (((NewGuideStudyActivity) mContext.get()) != null) {
                switch (msg.what) {
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // index and OMIT are static and keep their values from an earlier instance. Resetting them
        // before initData makes each launch start at step 1 with only the header and step 1
        // revealed.
        index = 0;
        OMIT = 2;
        setContentView(edu.zenveza.learningmachineandroidapp.word.R.layout.activity_new_guide_study);
        AppUtils.setFullScreen(getWindow());
        // initView must run before initListener and initData, since both use the views it looks
        // up.
        initView();
        initListener();

        initData();
    }

    /**
     * 初始化 View
     */
    private void initView() {
        // Initialises the LaTeX renderer with this context before the LaTeX views below are found
        // and later filled.
        AjLatexMath.init(this);

        mIvBack = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_back);
        mIvDraftBtn = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_draft_btn);

        mClBottomBtns = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_cl_bottom_btns);
        mRlSubmit = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_submit);
        mRlNextLevel = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_next_level);
        mRlContinue = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_continue);
        mRlProgress = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_progress);
        mRvStem = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_rv_stem);

        // draft
        mPrDraft = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_pr_draft);
        mIvDeleteDraft = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_im_delete_draft);
        mIvDraftRevokeLeft = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_draft_revoke_left);
        mIvDraftRevokeRight = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_draft_revoke_right);
        mRlCloseDraft = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_draft_close);
        mDvDraft = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_dv_draft);
        // The draw view's surface is placed above the window with a transparent pixel format, so
        // the content beneath stays visible through it. It starts gone until the draft button is
        // tapped.
        mDvDraft.setZOrderOnTop(true);
        mDvDraft.getHolder().setFormat(PixelFormat.TRANSPARENT);
        mDvDraft.setVisibility(View.GONE);
        mDvDraft.setRight(mIvDraftRevokeRight);
        mDvDraft.setLeft(mIvDraftRevokeLeft);
        mDvDraft.setDelete(mIvDeleteDraft);
        mDvDraft.setIsGray(true);
        mDvDraft.setIsDraft(true);
        mDvDraft.setNeedLine(false);

        // float menu
        floatMenu = new FeedbackDialog(this);
        // The feedback view is shown from creation; onPause, onResume and the draft buttons toggle
        // it afterwards.
        floatMenu.showView();

        mTvTitle = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_tv_title);
        mIvFlag = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_flag);
        mTvDataA = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_A);
        mTvDataB = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_B);
        mTvDataC = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_C);
        mTvDataD = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_D);
        mTvDataA.setDrawLine(false);
        mTvDataB.setDrawLine(false);
        mTvDataC.setDrawLine(false);
        mTvDataD.setDrawLine(false);
        mTvA = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_A);
        mTvB = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_B);
        mTvC = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_C);
        mTvD = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_D);
        mIvAnswer = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_answer_img);
        mLvAnswerText = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_lv_item_answer_text);
        mSvAnswer = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_sv_answer);
        mTvNoData = findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.activity_tv_no_data);
    }

    private void initListener() {
        // Every clickable view routes to onClick, which dispatches on the view id.
        mIvBack.setOnClickListener(this::onClick);
        mIvDraftBtn.setOnClickListener(this::onClick);
        mRlSubmit.setOnClickListener(this::onClick);
        mRlNextLevel.setOnClickListener(this::onClick);
        mRlContinue.setOnClickListener(this::onClick);
        mPrDraft.setOnClickListener(this::onClick);
        mIvDeleteDraft.setOnClickListener(this::onClick);
        mIvDraftRevokeLeft.setOnClickListener(this::onClick);
        mIvDraftRevokeRight.setOnClickListener(this::onClick);
        mRlCloseDraft.setOnClickListener(this::onClick);
        mTvDataA.setOnClickListener(this::onClick);
        mTvDataB.setOnClickListener(this::onClick);
        mTvDataC.setOnClickListener(this::onClick);
        mTvDataD.setOnClickListener(this::onClick);
    }

    private void initData() {
        initTempData("");
    }

    private void initTempData(String data) {
        // The exercise data is expected as content.procedures[0], with a non-empty nodes array and
        // a step array whose objects each carry an id.
        String json = AssetReader.readAssetText(this, "temp.json");
        JSONObject jsonObject = null;
        try {
            // A parse failure or a missing required key throws JSONException, which is only
            // logged, and the screen is left without data.
            jsonObject = new JSONObject(json);
            // isNull is true both for a missing key and for an explicit null, so either one stops
            // loading here.
            if (!jsonObject.isNull("content")) {
                JSONObject content = jsonObject.getJSONObject("content");
                if (!content.isNull("procedures") && content.getJSONArray("procedures").length() > 0) {
                    JSONObject procedures = content.getJSONArray("procedures").getJSONObject(0);
                    if (!procedures.isNull("nodes") && procedures.getJSONArray("nodes").length() > 0) {
                        // 排序
                        JSONArray oldNodes = procedures.getJSONArray("nodes");
                        // okOrErrorList doubles as a done-once flag. Nodes are sorted and the list
                        // is built only while it is still null, so a repeated call does not append
                        // the nodes a second time.
                        if (okOrErrorList == null) {
                            okOrErrorList = new ArrayList<>();
                            // A missing step key throws here, and the catch below then skips all
                            // rendering.
                            sortNodes(procedures.getJSONArray("step"), oldNodes, nodes);
                        }

                        // 初始化展示数据
                        initChoose(index + 1);
                        initProgress();
                        initStem();
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("AxsEdu","exception", e);
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_next_level: {
                nextLevel();
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_continue: {
                stemContinue();
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_submit: {
                submitStem();
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_back: {
                finish();
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_draft_btn: {
                // Opening the draft hides the feedback view so that it does not sit over the
                // drawing. onResume keeps it hidden while the draft panel stays visible.
                floatMenu.setViewVisible(false);
                mPrDraft.setVisibility(View.VISIBLE);
                mDvDraft.setVisibility(View.VISIBLE);
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_draft_revoke_left: {
                mDvDraft.undo();
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_iv_draft_revoke_right: {
                mDvDraft.redo();
                break;
            }
            // Closing the draft restores the feedback view and hides the panel. The strokes are
            // kept, since clearAll is only reached through the delete button.
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_rl_draft_close: {
                floatMenu.setViewVisible(true);
                mPrDraft.setVisibility(View.GONE);
                mDvDraft.setVisibility(View.GONE);
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_im_delete_draft: {
                // clearDraft ends with the draw view gone, so it is made visible again here to
                // keep the open draft usable.
                clearDraft();
                mDvDraft.setVisibility(View.VISIBLE);
                break;
            }
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_A:
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_B:
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_C:
            case edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_D: {
                onClickChoose(view.getId());
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears all strokes while the view is not shown and leaves it gone; callers decide whether to
     * show it again.
     */
    private void clearDraft() {
        mDvDraft.setVisibility(View.INVISIBLE);
        mDvDraft.clearAll();
        mDvDraft.setVisibility(View.GONE);
    }

    private void nextLevel() {

    }

    /**
     * 进度条
     * 滚动到当前步骤前 5 条的位置
     */
    private void initProgress() {
        // runOnUiThread runs the block at once when called on the main thread and posts it
        // otherwise. The first call creates the horizontal adapter over okOrErrorList without
        // scrolling. Later calls scroll and then rebind every item.
        runOnUiThread(() -> {
            if (mGuideStudyAdapter == null) {
                mGuideStudyAdapter = new GuideStudyAdapter(this, okOrErrorList);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                manager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mRlProgress.setLayoutManager(manager);
                mRlProgress.setAdapter(mGuideStudyAdapter);
            } else {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRlProgress.getLayoutManager();
                // Scrolls so that up to five earlier steps stay to the left of the current one.
                // For example, index 8 gives jump 3, so item 3 is placed at the left edge. Index 4
                // gives -1, and index 5 gives 0, and in both cases the bar scrolls to item 0.
                int jump = index - 5;
                if (jump > 0) {
                    layoutManager.scrollToPositionWithOffset(jump, 0);
                } else {
                    layoutManager.scrollToPositionWithOffset(0, 0);
                }
                // Rebinding all items refreshes both the OK/ERROR colours and which item is
                // highlighted as current, since both come from shared state.
                mGuideStudyAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Gives the tapped option the selected style and resets the other three, then stores its
     * letter for the current step (index + 1) in userAnswerMap. The choice is recorded at tap
     * time, so submitStem only has to check the map, and any later re-render of this step treats
     * it as answered. A repeated tap overwrites the stored letter. Any id other than A, B or C is
     * handled as D.
     */
    private void onClickChoose(int view) {
        if (view == edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_A) {
            mTvDataA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_select));
            mTvA.setTextColor(getColor(R.color.white));
            mTvA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_select_bg));

            mTvDataB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvB.setTextColor(getColor(R.color.black_3));
            mTvB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvC.setTextColor(getColor(R.color.black_3));
            mTvC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvD.setTextColor(getColor(R.color.black_3));
            mTvD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            userAnswerMap.put(index + 1, "A");

        } else if (view == edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_B) {
            mTvDataA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvA.setTextColor(getColor(R.color.black_3));
            mTvA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_select));
            mTvB.setTextColor(getColor(R.color.white));
            mTvB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_select_bg));

            mTvDataC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvC.setTextColor(getColor(R.color.black_3));
            mTvC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvD.setTextColor(getColor(R.color.black_3));
            mTvD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            userAnswerMap.put(index + 1, "B");

        } else if (view == edu.zenveza.learningmachineandroidapp.word.R.id.activity_select_C) {
            mTvDataA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvA.setTextColor(getColor(R.color.black_3));
            mTvA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvB.setTextColor(getColor(R.color.black_3));
            mTvB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_select));
            mTvC.setTextColor(getColor(R.color.white));
            mTvC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_select_bg));

            mTvDataD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvD.setTextColor(getColor(R.color.black_3));
            mTvD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            userAnswerMap.put(index + 1, "C");

        } else {
            mTvDataA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvA.setTextColor(getColor(R.color.black_3));
            mTvA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvB.setTextColor(getColor(R.color.black_3));
            mTvB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
            mTvC.setTextColor(getColor(R.color.black_3));
            mTvC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

            mTvDataD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_select));
            mTvD.setTextColor(getColor(R.color.white));
            mTvD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_select_bg));

            userAnswerMap.put(index + 1, "D");

        }
    }

    /**
     * Enables or disables taps on the four option content views together; initChooseView disables
     * them once the step has a stored letter.
     */
    private void isClickAble(boolean isAble) {
        mTvDataA.setClickable(isAble);
        mTvDataB.setClickable(isAble);
        mTvDataC.setClickable(isAble);
        mTvDataD.setClickable(isAble);
    }

    /**
     * Renders the answer area for node step (index + 1) and chooses the bottom button. With guide
     * questions, the first question's A–D options are filled and styled. An answered step hides
     * Submit and shows Continue, or Next level on the last node, while an unanswered step shows
     * only Submit. Without guide questions, the no-data text replaces the answer area and the step
     * can be passed at once. For example, with 4 nodes step 3 is the last one (nodes.length() -
     * 1), so an answered step 3 shows Next level.
     */
    private void initChoose(int step) {
        try {
            // A step past the end of nodes, or a missing A–D option key, throws JSONException. It
            // is only logged, and the previous step's content stays on screen.
            JSONObject stem = nodes.getJSONObject(step);
            if (stem.has("guideQuestions") && stem.getJSONArray("guideQuestions") != null && stem.getJSONArray("guideQuestions").length() > 0) {
                JSONObject guideQuestion = stem.getJSONArray("guideQuestions").getJSONObject(0);
                JSONObject option = guideQuestion.getJSONObject("options");
                mTvDataA.setLinketext(LatexFormatter.format(option.getString("A")));
                mTvDataB.setLinketext(LatexFormatter.format(option.getString("B")));
                mTvDataC.setLinketext(LatexFormatter.format(option.getString("C")));
                mTvDataD.setLinketext(LatexFormatter.format(option.getString("D")));

                // 设置头部和按钮样式
                initChooseView(step, guideQuestion.getString("answer"));

                mSvAnswer.setVisibility(View.VISIBLE);
                mTvNoData.setVisibility(View.GONE);
                if (userAnswerMap.containsKey(step)) {
                    mRlSubmit.setVisibility(View.GONE);
                    if (step == nodes.length() - 1) {
                        mRlContinue.setVisibility(View.GONE);
                        mRlNextLevel.setVisibility(View.VISIBLE);
                    } else {
                        mRlContinue.setVisibility(View.VISIBLE);
                        mRlNextLevel.setVisibility(View.GONE);
                    }
                } else {
                    mRlSubmit.setVisibility(View.VISIBLE);
                    mRlContinue.setVisibility(View.GONE);
                    mRlNextLevel.setVisibility(View.GONE);
                }
            } else {
                mSvAnswer.setVisibility(View.GONE);
                mTvNoData.setVisibility(View.VISIBLE);

                mRlSubmit.setVisibility(View.GONE);
                if (step == nodes.length() - 1) {
                    mRlContinue.setVisibility(View.GONE);
                    mRlNextLevel.setVisibility(View.VISIBLE);
                } else {
                    mRlContinue.setVisibility(View.VISIBLE);
                    mRlNextLevel.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            Log.e("AxsEdu","exception", e);
        }
    }

    /**
     * 选择区域
     */
    private void initChooseView(int step, String answer) {
        // Sets the title, resets all four options and, for a step with a stored letter, records OK
        // or ERROR and marks the chosen and correct options before locking them.
        mTvTitle.setText("答题区域（" + "第" + step + "步）");

        // Every option starts unselected so that no highlight from the previously shown step
        // carries over.
        mTvDataA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
        mTvA.setTextColor(getColor(R.color.black_3));
        mTvA.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));
        mTvDataB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
        mTvB.setTextColor(getColor(R.color.black_3));
        mTvB.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));
        mTvDataC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
        mTvC.setTextColor(getColor(R.color.black_3));
        mTvC.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));
        mTvDataD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_bg));
        mTvD.setTextColor(getColor(R.color.black_3));
        mTvD.setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_bg));

        // Letter labels and option views are paired by list position, A to D, for the loops below.
        List<TextView> list = new ArrayList<>();
        List<TextView> data = new ArrayList<>();
        list.add(mTvA);
        list.add(mTvB);
        list.add(mTvC);
        list.add(mTvD);
        data.add(mTvDataA);
        data.add(mTvDataB);
        data.add(mTvDataC);
        data.add(mTvDataD);

        if (userAnswerMap == null) {
            userAnswerMap = new HashMap<>();
        }

        // The result is derived again on every render by comparing the stored letter with the
        // answer string. For example, step 2 with stored "B" and answer "B" sets okOrErrorList
        // entry 1 to OK.
        if (userAnswerMap.containsKey(step)) {
            if (userAnswerMap.get(step).equals(answer)) {
                okOrErrorList.set(step - 1, OK);
                mIvFlag.setImageResource(edu.zenveza.learningmachineandroidapp.word.R.mipmap.img_guide_ok);
            } else {
                okOrErrorList.set(step - 1, ERROR);
                mIvFlag.setImageResource(edu.zenveza.learningmachineandroidapp.word.R.mipmap.img_guide_error);
            }

            // The chosen option gets the error style first and the correct option gets the ok
            // style second. When both are the same option, the second loop overwrites the first,
            // so a right answer shows only the ok style. Matching uses each label's displayed
            // text, so the labels must read exactly the letters that are stored.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getText().toString().equals(userAnswerMap.get(step))) {
                    list.get(i).setTextColor(getColor(R.color.white));
                    list.get(i).setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_error_bg));
                    data.get(i).setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_error_bg));
                }
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getText().toString().equals(answer)) {
                    list.get(i).setTextColor(getColor(R.color.white));
                    list.get(i).setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_text_choose_ok_bg));
                    data.get(i).setBackground(getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_choose_text_ok_bg));
                }
            }
        }

        // true ^ x equals !x, so the labels and options stay tappable only while the step has no
        // stored letter.
        boolean click = true ^ userAnswerMap.containsKey(step);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setClickable(click);
        }
        isClickAble(click);

        initChooseAnswer(click, answer);
    }

    /**
     * 答案区域
     */
    private void initChooseAnswer(boolean toChooseUnit, String answer) {
        // While the step is open, the flag, answer image and answer text are hidden. Once it is
        // answered, the raw answer string is shown together with the flag that initChooseView set.
        if (toChooseUnit) {
            mIvFlag.setVisibility(View.GONE);
            mIvAnswer.setVisibility(View.GONE);
            mLvAnswerText.setVisibility(View.GONE);
        } else {
            mIvFlag.setVisibility(View.VISIBLE);
            mIvAnswer.setVisibility(View.VISIBLE);
            mLvAnswerText.setVisibility(View.VISIBLE);
            mLvAnswerText.setDrawLine(false);
            mLvAnswerText.setText(answer);
        }
    }

    /**
     * For each rank, in rankList order, appends to sortNodes the first node in oldNodes with the
     * same id. It also adds one empty okOrErrorList entry for every rank after the first, since
     * rank 0 is the header. A rank with no matching node adds nothing to sortNodes but still
     * counts in okOrErrorList. For example, ranks 7, 3, 9 against nodes with ids 3, 7, 9 give
     * nodes ordered 7, 3, 9 and two empty entries.
     */
    private void sortNodes(JSONArray rankList, JSONArray oldNodes, JSONArray sortNodes) {
        try {
            for (int i = 0; i < rankList.length(); i++) {
                if (i != 0) {
                    okOrErrorList.add("");
                }
                JSONObject rank = rankList.getJSONObject(i);
                int rankId = rank.getInt("id");
                // The search is linear for each rank, so the work is the number of ranks times the
                // number of nodes.
                for (int j = 0; j < oldNodes.length(); j++) {
                    JSONObject node = oldNodes.getJSONObject(j);
                    int id = node.getInt("id");
                    if (rankId == id) {
                        sortNodes.put(node);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the loop, leaving only the entries built so far.
            Log.e("AxsEdu","exception", e);
        }
    }

    private void stemContinue() {
        // Moving past the furthest revealed step reveals one more node in the stem list.
        index += 1;
        // OMIT only grows, so going back to an earlier step and continuing keeps the list revealed
        // up to the furthest point reached. For example, with OMIT 5 and index 0, Continue gives
        // index 1 and OMIT max(5, 3) = 5. From index 3, it gives index 4 and OMIT 6.
        OMIT = Math.max(OMIT, index + 2);
        // Both branches of initChoose hide Continue on the last node, so this path keeps index + 1
        // within nodes.
        initChoose(index + 1);
        initProgress();
        initStem();
    }

    /**
     * The letter was already stored by onClickChoose, so submitting only re-renders the step,
     * which now shows the result and the answer. Without a stored letter, a toast asks the user to
     * choose one first.
     */
    private void submitStem() {
        if (userAnswerMap.containsKey(index + 1)) {
            initChoose(index + 1);
            initProgress();
            initStem();
        } else {
            AppUtils.showToast(this, "请选择答案后提交");
        }
    }

    /**
     * 步骤列表
     */
    private void initStem() {
        // The first call creates the vertical stem adapter over nodes. Later calls put node index
        // + 1, the current step's row, at the top and rebind every row, so OMIT and the current
        // highlight are read again.
        runOnUiThread(() -> {
            if (mGuideStudyStemAdapter == null) {
                mGuideStudyStemAdapter = new GuideStudyStemAdapter(this, nodes);
                LinearLayoutManager manager = new LinearLayoutManager(this);
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                mRvStem.setLayoutManager(manager);
                mRvStem.setAdapter(mGuideStudyStemAdapter);
            } else {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRvStem.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(index + 1, 0);
                mGuideStudyStemAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Step bar where item p is step p + 1, coloured by okOrErrorList[p] and highlighted when p
     * equals index. As an inner class it reads the activity's shared state, and its click handler
     * runs the same three render calls as the buttons.
     */
    public class GuideStudyAdapter extends RecyclerView.Adapter<GuideTitleHolder> {
        private final Context mContext;
        private List<String> okOrErrorList;

        public GuideStudyAdapter(Context context, List<String> okOrErrorList) {
            this.mContext = context;
            this.okOrErrorList = okOrErrorList;
        }

        @Override
        public int getItemCount() {
            return okOrErrorList.size();
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(GuideTitleHolder holder, @SuppressLint("RecyclerView") int position) {
            // mVRight is hidden on the last item and shown on every other one, and it is set on
            // each bind because holders are reused.
            if (position == getItemCount() - 1) {
                holder.mVRight.setVisibility(View.GONE);
            } else {
                holder.mVRight.setVisibility(View.VISIBLE);
            }
            String status = okOrErrorList.get(position);
            holder.mTvTextData.setText("第" + (position + 1) + "步");
            // An empty status means unchecked, so the current item gets the select style and the
            // others get the plain one. Checked items use the ok or error style, with a select
            // variant for the current item.
            if ("".equals(status)) {
                if (position == index) {
                    holder.mTvTextData.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_title_select));
                    holder.mTvTextData.setTextColor(mContext.getColor(R.color.deepblue));
                } else {
                    holder.mTvTextData.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_title));
                    holder.mTvTextData.setTextColor(mContext.getColor(R.color.black_9));
                }
            } else {
                if (position == index) {
                    if (OK.equals(status)) {
                        holder.mTvTextData.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_title_ok_select));
                    } else {
                        holder.mTvTextData.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_title_error_select));
                    }
                } else {
                    if (OK.equals(status)) {
                        holder.mTvTextData.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_title_ok));
                    } else {
                        holder.mTvTextData.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_title_error));
                    }
                }
                holder.mTvTextData.setTextColor(mContext.getColor(R.color.white));
            }
            // Only steps already reached can be jumped to, meaning position < OMIT - 1. At the
            // start OMIT is 2, so only item 0 qualifies. After one Continue OMIT is 3, so items 0
            // and 1 qualify. Tapping the current item does nothing.
            holder.mTvTextData.setOnClickListener(v -> {
                if (position != index) {
                    if (position < OMIT - 1) {
                        index = position;
                        initChoose(index + 1);
                        initProgress();
                        initStem();
                    } else {
                        AppUtils.showToast(NewGuideStudyActivity.this, "请答题后在进行对应步骤的跳转");
                    }
                }
            });
        }

        @Override
        public GuideTitleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(edu.zenveza.learningmachineandroidapp.word.R.layout.rv_item_guide_study_horizontal, parent, false);
            return new GuideTitleHolder(itemView);
        }
    }

    /**
     * Holds the two views of one step-bar item, looked up once when the item is inflated.
     */
    public static class GuideTitleHolder extends RecyclerView.ViewHolder {
        public View mVRight;
        public TextView mTvTextData;

        public GuideTitleHolder(View itemView) {
            super(itemView);
            mVRight = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.rv_v_right);
            mTvTextData = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.rv_tv_text_data);
        }
    }

    /**
     * Vertical list over all nodes, revealed step by step through OMIT. Rows below OMIT are
     * filled, the row at OMIT shows a "..." placeholder, and later rows are collapsed. Row p > 0
     * is step p, so its status is okOrErrorList[p - 1] and it is current when index equals p - 1.
     */
    public class GuideStudyStemAdapter extends RecyclerView.Adapter<GuideStemHolder> {
        private final Context mContext;
        private JSONArray nodes;

        public GuideStudyStemAdapter(Context context, JSONArray nodes) {
            this.mContext = context;
            this.nodes = nodes;
        }

        @Override
        public int getItemCount() {
            return nodes.length();
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(GuideStemHolder holder, @SuppressLint("RecyclerView") int position) {
            JSONObject node;
            JSONObject guide;
            String status, stem, stemQuestion;
            try {
                node = nodes.getJSONObject(position);
                // For example, with OMIT 3, rows 0–2 are filled, row 3 is the placeholder and rows
                // 4 onward are collapsed.
                if (position < OMIT) {
                    // Row 0 is the header node and shows only its name, with the line, question
                    // and mark hidden.
                    if (position == 0) {
                        holder.mVLine.setVisibility(View.GONE);
                        holder.mLtStemQuestion.setVisibility(View.GONE);
                        holder.mIvMark.setVisibility(View.GONE);
                        stem = node.getString("name");
                        holder.mLtStemTitle.setLinketext(LatexFormatter.format(stem));
                    } else {
                        if (node.has("guideQuestions") && node.getJSONArray("guideQuestions") != null && node.getJSONArray("guideQuestions").length() > 0) {
                            guide = node.getJSONArray("guideQuestions").getJSONObject(0);
                            status = okOrErrorList.get(position - 1);
                            // The expression, or the node name when there is none, appears in the
                            // title only once the step is checked.
                            if (guide.has("expression")) {
                                stemQuestion = guide.getString("expression");
                            } else {
                                stemQuestion = node.getString("name");
                            }
                            // Before checking, the row shows the question text. Afterwards it
                            // shows the detail text, and the title gains the expression.
                            if ("".equals(status)) {
                                stem = guide.getString("question");
                                holder.mLtStemTitle.setLinketext("第" + position + "步：");
                            } else {
                                stem = guide.getString("detail");
                                holder.mLtStemTitle.setLinketext("第" + position + "步：" + LatexFormatter.format(stemQuestion));
                            }

                            holder.mVLine.setVisibility(View.VISIBLE);
                            holder.mLtStemQuestion.setVisibility(View.VISIBLE);
                            holder.mLtStemQuestion.setLinketext(LatexFormatter.format(stem));
                            holder.mLtStemQuestion.setOnClickListener(v -> AppUtils.showToast(NewGuideStudyActivity.this, position + ""));
                            // The current step always uses the select style, whatever its result.
                            // The mark image appears only after checking and shows the ok or error
                            // variant.
                            if ("".equals(status)) {
                                holder.mIvMark.setVisibility(View.GONE);
                                if (index == position - 1) {
                                    holder.mLtStemQuestion.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_select));
                                } else {
                                    holder.mLtStemQuestion.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_bg));
                                }
                            } else {
                                if (OK.equals(status)) {
                                    if (index == position - 1) {
                                        holder.mLtStemQuestion.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_select));
                                    } else {
                                        holder.mLtStemQuestion.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_ok));
                                    }
                                    holder.mIvMark.setImageResource(edu.zenveza.learningmachineandroidapp.word.R.mipmap.img_guide_stem_ok);
                                } else {
                                    if (index == position - 1) {
                                        holder.mLtStemQuestion.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_select));
                                    } else {
                                        holder.mLtStemQuestion.setBackground(mContext.getDrawable(edu.zenveza.learningmachineandroidapp.word.R.drawable.guide_border_stem_error));
                                    }
                                    holder.mIvMark.setImageResource(edu.zenveza.learningmachineandroidapp.word.R.mipmap.img_guide_stem_error);
                                }
                                holder.mIvMark.setVisibility(View.VISIBLE);
                            }

                            // position - 1 is copied into a final local for the lambda. Tapping a
                            // filled row makes its step current, and unlike the step bar no OMIT
                            // limit is checked here.
                            int tmp = position - 1;
                            holder.mLtStemQuestion.setOnClickListener(v -> {
                                if (tmp != index) {
                                    index = tmp;
                                    initChoose(index + 1);
                                    initProgress();
                                    initStem();
                                }
                            });
                        } else {
                            // A node without guide questions shows only its name in the title.
                            holder.mVLine.setVisibility(View.GONE);
                            holder.mLtStemQuestion.setVisibility(View.GONE);
                            holder.mIvMark.setVisibility(View.GONE);
                            stem = node.getString("name");
                            holder.mLtStemTitle.setLinketext("第" + position + "步：" + LatexFormatter.format(stem));
                        }
                    }
                    // Visibility is set on every bind because a recycled holder may have been
                    // collapsed for a row past the placeholder.
                    holder.mClItem.setVisibility(View.VISIBLE);
                } else if (position == OMIT) {
                    holder.mVLine.setVisibility(View.GONE);
                    holder.mLtStemQuestion.setVisibility(View.GONE);
                    holder.mIvMark.setVisibility(View.GONE);
                    holder.mLtStemTitle.setText("第" + position + "步：...");
                    holder.mClItem.setVisibility(View.VISIBLE);
                } else {
                    holder.mClItem.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                Log.e("AxsEdu","exception", e);
            }
        }

        @Override
        public GuideStemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(edu.zenveza.learningmachineandroidapp.word.R.layout.rv_item_guide_study_stem, parent, false);
            return new GuideStemHolder(itemView);
        }
    }

    public static class GuideStemHolder extends RecyclerView.ViewHolder {
        public View mVLine;
        public LaTexTextView mLtStemTitle;
        public LaTexTextView mLtStemQuestion;
        public ImageView mIvMark;
        public ConstraintLayout mClItem;

        public GuideStemHolder(View itemView) {
            super(itemView);
            mVLine = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.rv_v_line);
            mLtStemTitle = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.rv_lt_stem_title);
            mLtStemQuestion = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.rv_lt_stem_question);
            mIvMark = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.rv_iv_mark);
            mClItem = itemView.findViewById(edu.zenveza.learningmachineandroidapp.word.R.id.rv_cl_item);
            // Line drawing is switched off once, when the holder is created, rather than on every
            // bind.
            mLtStemTitle.setDrawLine(false);
            mLtStemQuestion.setDrawLine(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the feedback view again after onPause hid it.
        if (floatMenu != null && mFeedbackHidden) {
            mFeedbackHidden = false;
            floatMenu.showView();
            // Re-showing the feedback view must not cover an open draft panel, which matches the
            // draft-button case in onClick.
            if (mPrDraft.getVisibility() == View.VISIBLE) {
                floatMenu.setViewVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        // Hides the feedback view while the activity is in the background and flags it for
        // onResume.
        if (floatMenu != null) {
            floatMenu.hideView();
            mFeedbackHidden = true;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every queued message and callback so that nothing reaches the handler after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
