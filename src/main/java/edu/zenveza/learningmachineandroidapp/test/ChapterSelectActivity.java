/*
 * Screen that lets the user pick textbook chapters and sections before starting a practice test.
 * initData reads the grade, subject and version from the intent extras. It loads the subject's
 * books, and initChapterNodes picks the chapters of the chosen grade and groups their sections
 * into mChapterSectionMap. updateChapterData hands both to ChapterAdapter, and clicks in the list
 * come back through OnChapterItemClickListener. That listener flips the selected flags on the
 * shared node beans and refreshes the list and the all-select icon. goToTestPage collects the rule
 * URIs of the selected nodes and starts the practice screen with a question count of 10 or 30.
 */
package edu.zenveza.learningmachineandroidapp.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import app.util.AppUtils;

import app.update.ActivityNavigator;
import app.update.PopupHelper;
import app.update.TextbookManager;
import app.feedback.view.FeedbackDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapterSelectActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AIIntelligentTestActivity";

    private ImageView mLlBack;
    private TextView mTvChapterCondition;
    private LinearLayout mLlAllSelect;
    private ImageView mIvAllSelect;
    private LinearLayout mLlAllOldExam;
    private ImageView mIvAllOldExam;
    private TextView mTvPrev;
    private TextView mTvSmallTest;
    private TextView mMajorTest;
    private RecyclerView mRvChapters;
    private ImageView mIvTips;

    /**
     * Read once when the activity object is constructed, before onCreate; it is the stage passed
     * to the book loader and forwarded as the period extra.
     */
    private final String mPeriodDefault = Discipline.getStage();//默认学段

    private ChapterAdapter mChapterAdapter;

    /**
     * Chapters of the chosen grade in source order; stays null when any loading step fails, and
     * then the list stays empty and the test buttons only show a prompt.
     */
    private List<TextbookNodeBean> mChapterNodes;
    /**
     * Maps each chapter id to its sections; the same list objects are handed to the adapters, so
     * flipping a section's selected flag here is what the list shows after a refresh.
     */
    private Map<Integer, List<TextbookNodeBean>> mChapterSectionMap;

    /**
     * Id of the grade node; chapters are the level-3 nodes whose from equals it.
     */
    private int mBookNodeId;
    private String mGradeSemester;
    private String mSubjectEName;
    private String mGlobalVersion;

    /**
     * Subject name, press and grade joined with no separator; goToTestPage appends a whole-book or
     * partial-chapters suffix to it.
     */
    private String mDescription;

    /**
     * Mirrors the past-exam toggle icon after each click on it.
     */
    private boolean mAllOldExams = false;

    /**
     * Holds whether the tips popup was showing at the last tips click, which decides between
     * dismissing and showing it.
     */
    private boolean CLickDismiss = false;
    private PopupHelper mPopWindowTips;
    private FeedbackDialog mFloatMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_select);

        AppUtils.setFullScreen(getWindow());

        // initView must run first because initListener and initData both use the looked-up views;
        // initData also creates mFloatMenu, which onResume relies on.
        initView();

        initListener();

        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the tips popup when leaving; onWindowFocusChanged shows a new one when the window
        // gets focus again.
        if(mPopWindowTips!=null&&mPopWindowTips.isShowing()){
            mPopWindowTips.dismiss();
        }
        if(mFloatMenu!=null){
            mFloatMenu.hideView();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.showView();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Because mPopWindowTips starts null, this also shows the tips automatically the first
        // time the window gains focus.
        if(hasFocus && (mPopWindowTips==null || !mPopWindowTips.isShowing())){
            // Runs every time the window regains focus. Each call that finds no popup showing
            // builds a fresh popup and replaces mPopWindowTips.
            showTipsDialog(mIvTips);
        }
    }
    /**
     * Builds the feedback menu, then reads the selection made on the previous screen from the
     * intent extras. Without an intent or extras no chapters load and the condition text is not
     * filled.
     */
    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mGradeSemester = extras.getString("ai_intelligent_test_select_grade_name");
                // getInt yields 0 when the key is missing, and then only chapters whose from is 0
                // would match.
                mBookNodeId = extras.getInt("ai_intelligent_test_select_grade_id");
                String subject_cName = extras.getString("ai_intelligent_test_select_subject_cname");
                mSubjectEName = extras.getString("ai_intelligent_test_select_subject_ename");
                mGlobalVersion = extras.getString("ai_intelligent_test_select_version");
                String version = extras.getString("ai_intelligent_test_select_version_press");
                // Fills the format string with press, grade-semester and subject name, in that
                // order.
                mTvChapterCondition.setText(String.format(getString(R.string.ai_intelligent_test_select_chapters_condition), version, mGradeSemester, subject_cName));

                mDescription = subject_cName + version + mGradeSemester;
                initChapterNodes();
                // Called even when initChapterNodes returned early; updateChapterData then returns
                // at once on the null list and no adapter is attached.
                updateChapterData(mChapterNodes);
            }
        }
    }

    /**
     * Makes two passes over the flat node list of the matching book. Example: with mBookNodeId 12,
     * a node with id 30, level 3 and from 12 becomes a chapter. A node with id 31, level 4 and
     * from 30 is then stored in the map under key 30. Nodes with other levels or parents are
     * ignored.
     */
    private void initChapterNodes() {
        if (TextUtils.isEmpty(mGlobalVersion)) {
            Log.e(TAG, "getChapterNodes: mGlobalVersion is empty");
            return;
        }
        List<TextbookBean> versionData = TextbookManager.loadSubjectBooks(this, mPeriodDefault, mSubjectEName).data;
        if (versionData == null || versionData.isEmpty()) {
            Log.e(TAG, "getChapterNodes: versionData is empty");
            return;
        }
        List<TextbookNodeBean> textbookNodeBeans = null;
        // Takes the first book whose globalversion matches; later books with the same version are
        // never looked at.
        for (TextbookBean textbookBean : versionData) {
            if (textbookBean.globalversion.equals(mGlobalVersion)) {
                textbookNodeBeans = textbookBean.nodes;
                break;
            }
        }
        if (textbookNodeBeans == null || textbookNodeBeans.isEmpty()) {
            Log.e(TAG, "getChapterNodes: textbookNodeBeans is empty");
            return;
        }
        mChapterNodes = new ArrayList<>();
        //获取的性质为3 的 from 是 要选年纪的id
        for (TextbookNodeBean node : textbookNodeBeans) {
            if (node.level == 3 && node.from == mBookNodeId) {
                mChapterNodes.add(node);
            }
        }
        // Every chapter gets an entry, possibly an empty list; each chapter rescans the whole node
        // list, so the cost is chapters times nodes.
        mChapterSectionMap = new HashMap<>();
        //每个章节收集 level 为 4 且 from 等于章节 id 的小节，存入 map
        for (TextbookNodeBean chapter : mChapterNodes) {
            List<TextbookNodeBean> sections = new ArrayList<>();
            for (TextbookNodeBean node : textbookNodeBeans) {
                if (node.level == 4 && node.from == chapter.id) {
                    sections.add(node);
                }
            }
            mChapterSectionMap.put(chapter.id, sections);
        }
    }


    private void initListener() {
        mLlBack.setOnClickListener(this);
        mLlAllSelect.setOnClickListener(this);
        mLlAllOldExam.setOnClickListener(this);
        mTvPrev.setOnClickListener(this);
        mTvSmallTest.setOnClickListener(this);
        mMajorTest.setOnClickListener(this);
        mIvTips.setOnClickListener(this);
    }


    private void initView() {
        mLlBack = findViewById(R.id.activity_ai_intelligent_test_ll_back);
        mTvChapterCondition = findViewById(R.id.activity_ai_intelligent_test_tv_chapter_condition);
        mLlAllSelect = findViewById(R.id.activity_ai_intelligent_test_ll_all_select);
        mIvAllSelect = findViewById(R.id.activity_ai_intelligent_test_iv_all_select);
        mLlAllOldExam = findViewById(R.id.activity_ai_intelligent_test_ll_all_old_exam);
        mIvAllOldExam = findViewById(R.id.activity_ai_intelligent_test_iv_all_old_exam);
        mTvPrev = findViewById(R.id.activity_ai_intelligent_test_tv_prev);
        mTvSmallTest = findViewById(R.id.activity_ai_intelligent_test_tv_small_test);
        mMajorTest = findViewById(R.id.activity_ai_intelligent_test_tv_major_test);
        mRvChapters = findViewById(R.id.activity_ai_intelligent_test_rv_chapters);
        mIvTips = findViewById(R.id.activity_ai_intelligent_test_iv_tips);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_ai_intelligent_test_ll_back:
                // Each button click is dropped when AppUtils.isFastClick returns true. The tips
                // icon below skips this check.
                if (AppUtils.isFastClick()) return;
                finish();
                break;
            case R.id.activity_ai_intelligent_test_iv_tips:
                //显示提示
                if(mPopWindowTips==null){
                    showTipsDialog(mIvTips);
                }
                // Toggles the popup: dismiss it when visible, otherwise show it again at the same
                // offsets used by showTipsDialog.
                CLickDismiss=mPopWindowTips.isShowing();
                if(CLickDismiss){
                    mPopWindowTips.dismiss();
                }else{
                    mPopWindowTips.showAsDropDown(mIvTips, -88, -350);
                }
                break;
            case R.id.activity_ai_intelligent_test_ll_all_select:
                if (AppUtils.isFastClick()) return;
                // Flips the icon first, then pushes its new state onto every chapter and section.
                mIvAllSelect.setSelected(!mIvAllSelect.isSelected());
                boolean selected = mIvAllSelect.isSelected();
                updateAllChapterData(selected, mChapterNodes);
                break;
            case R.id.activity_ai_intelligent_test_ll_all_old_exam:
                if (AppUtils.isFastClick()) return;
                mIvAllOldExam.setSelected(!mIvAllOldExam.isSelected());
                // Only the icon and this flag change; the chapter list is not touched.
                mAllOldExams = mIvAllOldExam.isSelected();
                break;
            case R.id.activity_ai_intelligent_test_tv_prev:
                if (AppUtils.isFastClick()) return;
                //跳转选择进入路径
                goToSelectedPage();
                break;
            case R.id.activity_ai_intelligent_test_tv_small_test:
                if (AppUtils.isFastClick()) return;
                //去做小测
                goToTestPage(10);
                break;
            case R.id.activity_ai_intelligent_test_tv_major_test:
                if (AppUtils.isFastClick()) return;
                // A major test asks for 30 questions, against 10 for the small test.
                goToTestPage(30);
                break;
        }
    }

    /**
     * Inflates a fresh tips layout and builds it outside-touchable and not focusable. It is shown
     * under the anchor and the returned PopupHelper is kept in mPopWindowTips so later clicks and
     * onPause can dismiss it.
     */
    private void showTipsDialog(View anchorView) {
        PopupHelper dialog;
        PopupHelper.Builder builder;
        View inflate = LayoutInflater.from(this).inflate(R.layout.pop_window_test_tips, null);
        builder = new PopupHelper.Builder(this)
                .setContentView(inflate)
                .setSize(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .setOutsideTouchable(true)
                .setFocusable(false);
        dialog = builder.build();
        mPopWindowTips = dialog.showAsDropDown(anchorView, -88, -350);
    }

    /**
     * Sets the given flag on each chapter and on each of its sections, then refreshes. Does
     * nothing on a null or empty list, so the all-select icon can still flip while the list stays
     * unchanged.
     */
    private void updateAllChapterData(boolean selected, List<TextbookNodeBean> texts) {
        if (texts == null || texts.isEmpty()) {
            return;
        }
        for (TextbookNodeBean textbookNodeBean : texts) {
            textbookNodeBean.selected = selected;
            List<TextbookNodeBean> sections = mChapterSectionMap.get(textbookNodeBean.id);
            if (sections == null || sections.isEmpty()) {
                continue;
            }
            for (TextbookNodeBean section : sections) {
                section.selected = selected;
            }
            mChapterSectionMap.put(textbookNodeBean.id, sections);
        }
        updateChapterData(texts);
    }

    /**
     * Creates the adapter on the first non-empty call and attaches it with a vertical layout;
     * later calls only rebind. The all-select icon is only raised here, never cleared, so clearing
     * it is left to the click handlers.
     */
    private void updateChapterData(List<TextbookNodeBean> chapters) {
        if (chapters == null || chapters.isEmpty()) {
            return;
        }
        boolean checkResult = checkAllSelected(chapters);
        if (checkResult) {
            mIvAllSelect.setSelected(true);
        }
        if (mChapterAdapter == null) {
            // The listener closes over this chapters list, so later updates must pass the same
            // list object, as updateAllChapterData does with mChapterNodes.
            mChapterAdapter = new ChapterAdapter(this, chapters,
                    mChapterSectionMap, new OnChapterItemClickListener() {
                @Override
                public void onChapterItemClick(int chapterPosition) {
                    // A chapter click pushes the chapter's new state to all its sections: a
                    // chapter that was off turns on together with every section, and vice versa.
                    boolean selected = chapters.get(chapterPosition).selected;
                    chapters.get(chapterPosition).selected = !selected;
                    int chapterId = chapters.get(chapterPosition).id;
                    List<TextbookNodeBean> sections = mChapterSectionMap.get(chapterId);
                    if (sections != null && !sections.isEmpty()) {
                        for (TextbookNodeBean textbookNodeBean : sections) {
                            textbookNodeBean.selected = !selected;
                        }
                        mChapterSectionMap.put(chapterId, sections);
                    }
                    mChapterAdapter.updateData(chapters, mChapterSectionMap);
                    boolean checkResult = checkAllSelected(chapters);
                    // Recomputed after each change so the all-select icon clears as soon as one
                    // chapter is off.
                    mIvAllSelect.setSelected(checkResult);
                }

                @Override
                public void onSectionItemClick(TextbookNodeBean chapter, int chapterPosition, int sectionPosition) {
                    List<TextbookNodeBean> sections = mChapterSectionMap.get(chapter.id);
                    if (sections == null || sections.isEmpty()) {
                        return;
                    }
                    boolean selected = sections.get(sectionPosition).selected;
                    sections.get(sectionPosition).selected = !selected;
                    mChapterSectionMap.put(chapter.id, sections);
                    // A chapter counts as selected only when all its sections are; e.g. ticking 2
                    // of 3 sections leaves it off, ticking the third turns it on.
                    chapters.get(chapterPosition).selected = checkAllSelected(sections);
                    mChapterAdapter.updateData(chapters, mChapterSectionMap);
                    boolean checkResult = checkAllSelected(chapters);
                    mIvAllSelect.setSelected(checkResult);
                }
            });
            LinearLayoutManager manager = new LinearLayoutManager(getBaseContext(), RecyclerView.VERTICAL, false);
            mRvChapters.setLayoutManager(manager);
            mRvChapters.setAdapter(mChapterAdapter);
            return;
        }
        mChapterAdapter.updateData(chapters, mChapterSectionMap);
    }

    /**
     * Returns true for an empty list and false at the first unselected node.
     */
    private boolean checkAllSelected(List<TextbookNodeBean> texts) {
        for (TextbookNodeBean textbookNodeBean : texts) {
            if (!textbookNodeBean.selected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the course selection screen and finishes this one, so going back from there does not
     * return here.
     */
    private void goToSelectedPage() {
        startActivity(new Intent(this, CourseSelectActivity.class));
        finish();
    }

    /**
     * Collects the rule URI of every selected chapter and of every selected section, so a fully
     * ticked chapter with 2 sections adds 3 URIs. capacity is passed on as the question count.
     */
    private void goToTestPage(int capacity) {
        if (mChapterNodes != null && !mChapterNodes.isEmpty()) {
            ArrayList<String> uris = new ArrayList<>();
            for (TextbookNodeBean chapter : mChapterNodes) {
                if (chapter.selected) {
                    uris.add(chapter.attribute.ruleUri);
                }
                List<TextbookNodeBean> sections = mChapterSectionMap.get(chapter.id);
                if (sections == null || sections.isEmpty()) {
                    continue;
                }
                for (TextbookNodeBean section : sections) {
                    if (section.selected) {
                        uris.add(section.attribute.ruleUri);
                    }
                }
            }
            Log.i(TAG, "已选择的小节Uri： " + uris);
            // Chapters exist but none is ticked: prompt and stay on this screen.
            if (uris.size() == 0) {
                AppUtils.showToast(this, "请勾选章节后开始测评");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("category", 2);
            bundle.putInt("capacity", capacity);//根据小测和大测来决定做题数量
            bundle.putBoolean("independent", true);
            bundle.putString("period", mPeriodDefault);
            bundle.putString("textbook", mGradeSemester);
            bundle.putString("textbookVersion", mGlobalVersion);
            bundle.putString("subject", mSubjectEName);
            bundle.putStringArrayList("chapters", uris);
            bundle.putString("kgPoints", null);
            String description;
            // The suffix follows the all-select icon, not a count of the ticked nodes.
            if (mIvAllSelect.isSelected()) {
                description = mDescription + "全书";
            } else {
                description = mDescription + "部分章节";
            }
            bundle.putString("description", description);

            ActivityNavigator.startActivity(this, "edu.zenveza.knowledgegraph.StudyPracticeActivity", bundle);
            return;
        }
        // Reached only when no chapters were loaded.
        Toast.makeText(this, "请选择您想测评的章节", Toast.LENGTH_SHORT).show();
    }

    /**
     * Callbacks from the list to the activity, carrying adapter positions; the activity makes all
     * selection changes and then asks the adapter to rebind.
     */
    public interface OnChapterItemClickListener {
        /**
         * 大章节选中状态修改
         *
         * @param chapterPosition
         */
        void onChapterItemClick(int chapterPosition);

        /**
         * 小节选中状态修改
         *
         * @param chapter
         * @param chapterPosition
         * @param sectionPosition
         */
        void onSectionItemClick(TextbookNodeBean chapter, int chapterPosition, int sectionPosition);

    }

    /**
     * Renders one row per chapter with an expandable nested list of its sections. Expansion state
     * is kept per position in mExpandList, which updateData leaves as is, so rows stay open across
     * refreshes.
     */
    public static class ChapterAdapter extends RecyclerView.Adapter<ChapterViewHolder> {

        private List<Boolean> mExpandList;

        private final Context mContext;
        private List<TextbookNodeBean> mChapterNodeList;
        private Map<Integer, List<TextbookNodeBean>> mChapterSectionMap;
        private final OnChapterItemClickListener mChapterListener;

        public ChapterAdapter(Context context, List<TextbookNodeBean> chapterNodeList, Map<Integer, List<TextbookNodeBean>> sectionMap, OnChapterItemClickListener chapterListener) {
            this.mContext = context;
            this.mChapterNodeList = chapterNodeList;
            this.mChapterSectionMap = sectionMap;
            this.mChapterListener = chapterListener;
            // Sized once from the initial chapter list; updateData does not resize it, so lists
            // passed later must have the same length.
            mExpandList = new ArrayList<>(chapterNodeList.size());
            for (int i = 0; i < chapterNodeList.size(); i++) {
                mExpandList.add(false);
            }
        }

        @Override
        public int getItemCount() {
            return mChapterNodeList.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<TextbookNodeBean> chapterNodeList, Map<Integer, List<TextbookNodeBean>> sectionMap) {
            this.mChapterNodeList = chapterNodeList;
            this.mChapterSectionMap = sectionMap;
            notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(ChapterViewHolder holder, int position) {
            TextbookNodeBean chapter = mChapterNodeList.get(position);
            if (chapter == null) {
                return;
            }
            int chapterId = chapter.id;
            List<TextbookNodeBean> sections = mChapterSectionMap.get(chapterId);
            holder.mTvContent.setText(chapter.name);
            holder.mIvCheck.setSelected(chapter.selected);
            holder.mTvContent.setSelected(chapter.selected);
            if (sections == null || sections.isEmpty()) {
                holder.mIvArrow.setVisibility(View.GONE);
                holder.mRvSections.setVisibility(View.GONE);
            } else {
                holder.mIvArrow.setVisibility(View.VISIBLE);
                holder.mRvSections.setVisibility(View.GONE);
                // Restores this position's stored expansion state, so a rebind after
                // notifyDataSetChanged keeps an open row open.
                holder.mIvArrow.setSelected(mExpandList.get(position));
                holder.mRvSections.setVisibility(holder.mIvArrow.isSelected() ? View.VISIBLE : View.GONE);
                holder.mIvArrow.setOnClickListener(v -> {
                    // Replaces the stored flag at this position with the opposite of the arrow's
                    // current state, before the arrow itself flips.
                    mExpandList.remove(position);
                    mExpandList.add(position, !holder.mIvArrow.isSelected());
                    holder.mIvArrow.setSelected(!holder.mIvArrow.isSelected());
                    holder.mRvSections.setVisibility(holder.mIvArrow.isSelected() ? View.VISIBLE : View.GONE);
                });
                LinearLayoutManager manager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
                holder.mRvSections.setLayoutManager(manager);
                // A new SectionAdapter is built on every bind, so section rows show the current
                // flags from the map's list. Its callback adds the chapter and the chapter's row
                // position to the section index.
                holder.mRvSections.setAdapter(new SectionAdapter(sections, position1 -> {
                    if (mChapterListener != null) {
                        mChapterListener.onSectionItemClick(chapter, position, position1);
                    }
                }));
            }
            // Both the title and the check icon toggle the whole chapter.
            holder.mTvContent.setOnClickListener(v -> {
                if (mChapterListener != null) {
                    mChapterListener.onChapterItemClick(position);
                }
            });
            holder.mIvCheck.setOnClickListener(v -> {
                if (mChapterListener != null) {
                    mChapterListener.onChapterItemClick(position);
                }
            });
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_select_chapter_item, parent, false);
            return new ChapterViewHolder(itemView);
        }

    }

    /**
     * Holds the views of one chapter row, looked up once when the row is inflated.
     */
    public static class ChapterViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIvCheck, mIvArrow;
        public TextView mTvContent;
        public RecyclerView mRvSections;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            mIvCheck = itemView.findViewById(R.id.layout_select_chapter_item_iv_check);
            mTvContent = itemView.findViewById(R.id.layout_select_chapter_item_tv_content);
            mIvArrow = itemView.findViewById(R.id.layout_select_chapter_item_iv_arrow);
            mRvSections = itemView.findViewById(R.id.layout_select_chapter_item_rv_sections);
        }
    }

    /**
     * Reports the index of a clicked section within its chapter's section list.
     */
    public interface OnSectionItemClickListener {
        void onSectionItemClick(int position);
    }

    /**
     * Shows the sections of one chapter; a click anywhere on a row reports that row's index
     * through the listener.
     */
    public static class SectionAdapter extends RecyclerView.Adapter<SectionViewHolder> {

        private List<TextbookNodeBean> mChapterNodeList;

        private final OnSectionItemClickListener mListener;

        public SectionAdapter(List<TextbookNodeBean> chapterNodeList, OnSectionItemClickListener chapterListener) {
            this.mChapterNodeList = chapterNodeList;
            this.mListener = chapterListener;
        }

        @Override
        public int getItemCount() {
            return mChapterNodeList.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<TextbookNodeBean> chapterNodeList) {
            this.mChapterNodeList = chapterNodeList;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, int position) {
            TextbookNodeBean section = mChapterNodeList.get(position);
            if (section == null) {
                return;
            }
            holder.mTvContent.setText(section.name);
            holder.mIvCheck.setSelected(section.selected);
            holder.mTvContent.setSelected(section.selected);
            // The listener captures the position of this bind and is replaced on each rebind.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onSectionItemClick(position);
                }
            });
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_select_section_item, parent, false);
            return new SectionViewHolder(itemView);
        }

    }

    /**
     * Holds the check icon and title of one section row.
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIvCheck;
        public TextView mTvContent;

        public SectionViewHolder(View itemView) {
            super(itemView);
            mIvCheck = itemView.findViewById(R.id.layout_select_section_item_iv_check);
            mTvContent = itemView.findViewById(R.id.layout_select_section_item_tv_content);
        }
    }

}
