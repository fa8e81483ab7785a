/*
 * Shows a four-row picker for subject, textbook version, grade and book cover, then opens a
 * chapter picker or a test-history screen with the chosen values. Loading runs as a chain of
 * steps: subject, then version, then grade, then book. Each step picks a default, stores its row
 * as a CustomData, and leaves its selected bean in a field that the next step reads. The rows are
 * drawn by one CourseAdapter, whose chips report taps as (type, index). The handler built in
 * updateWholeData updates the chosen value and reruns the chain from that step down.
 */
package edu.zenveza.learningmachineandroidapp.test;

import com.bumptech.glide.Glide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.SubjectBean;
import com.google.android.flexbox.FlexboxLayout;

import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import app.util.AppUtils;

import app.feedback.view.FeedbackDialog;
import app.update.TextbookManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseSelectActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "CourseSelectActivity";

    /**
     * These three defaults are read once, when the activity instance is created. The stage value
     * is the period passed to both the subject lookup and the textbook lookup.
     */
    private final String mGlobalVersionDefault = Discipline.getTextbook();
    private final String mSubjectDefault = Discipline.getSubject();
    private final String mPeriodDefault = Discipline.getStage();

    private ImageView mLlBack;
    private ImageView mIvBtnHistory;
    private RecyclerView mRvCourse;
    private TextView mTvBtnNext;

    private CustomAdapter mGradeAdapter;
    private CustomAdapter mSubjectAdapter;
    private CustomAdapter mVersionAdapter;
    private CustomAdapter mBookAdapter;

    /**
     * Row models for the four pickers. Each is null until its step in the chain succeeds, and
     * updateWholeData only lists the rows that are non-null.
     */
    private CustomData mCustomSubject;
    private CustomData mCustomVersion;
    private CustomData mCustomGrade;
    private CustomData mCustomBook;

    private CourseAdapter mCourseAdapter;

    private FeedbackDialog mFloatMenu;

    // ===== 数据 =====
    private List<SubjectBean> mSubjectBeanList;
    /**
     * Selected subject and selected textbook version. The next steps in the chain read these, and
     * so do both navigation methods.
     */
    private SubjectBean mSelectedSubjectBean;
    private List<TextbookBean> mVersionDataList;
    private TextbookBean mSelectedVersionBean;
    /**
     * All level-2 nodes of the selected version, meaning every book for every grade in that
     * version.
     */
    private List<TextbookNodeBean> mWholeBookList;
    /**
     * The books from mWholeBookList whose name contains the chosen grade label.
     * mCustomBook.checkedIndex indexes into this list.
     */
    private List<TextbookNodeBean> mShowBookList;

    /**
     * One picker row. type is 0 for subject, 1 for version, 2 for grade and 3 for book, and it
     * decides how bindData draws the entries. checkedIndex points into data and marks the
     * highlighted entry. For type 3, data holds cover image locations instead of labels.
     */
    public static class CustomData {

        public int type;
        public String title;
        public int checkedIndex;
        public List<String> data;

        /**
         * The constructor is private, so rows are only created through the four factory methods of
         * the enclosing activity, and each of those sets a fixed type and title.
         */
        private CustomData() {}

        @Override
        public String toString() {
            return "CustomData{" +
                    "type=" + type +
                    ", title='" + title + '\'' +
                    ", checkedIndex=" + checkedIndex +
                    ", data=" + data +
                    '}';
        }
    }

    /**
     * The four factory methods differ only in the type code and the row title. The type code must
     * match the case numbers used in the click handler in updateWholeData.
     */
    private CustomData getCustomSubject(int checkedIndex, List<String> data) {
        CustomData customData = new CustomData();
        customData.type = 0;
        customData.checkedIndex = checkedIndex;
        customData.data = data;
        customData.title = "学科选择:";
        return customData;
    }

    private CustomData getCustomVersion(int checkedIndex, List<String> data) {
        CustomData customData = new CustomData();
        customData.type = 1;
        customData.checkedIndex = checkedIndex;
        customData.data = data;
        customData.title = "教材版本选择:";
        return customData;
    }

    private CustomData getCustomGrade(int checkedIndex, List<String> data) {
        CustomData customData = new CustomData();
        customData.type = 2;
        customData.checkedIndex = checkedIndex;
        customData.data = data;
        customData.title = "年级选择:";
        return customData;
    }

    private CustomData getCustomBook(int checkedIndex, List<String> data) {
        CustomData customData = new CustomData();
        customData.type = 3;
        customData.checkedIndex = checkedIndex;
        customData.data = data;
        customData.title = "上下册选择:";
        return customData;
    }

    /**
     * Vertical list with one item per CustomData row. The type and index of each tapped entry are
     * passed straight to the listener given at construction.
     */
    public static class CourseAdapter extends RecyclerView.Adapter<CourseViewHolder> {

        private final Context mContext;
        private List<CustomData> dataList;
        private final OnItemClickListener mListener;

        public CourseAdapter(Context context, List<CustomData> dataList, OnItemClickListener listener) {
            this.mContext = context;
            this.dataList = dataList;
            this.mListener = listener;
        }

        @Override
        public int getItemCount() {
            return this.dataList.size();
        }

        /**
         * Replaces the whole row list and redraws every row. This means the chips of all four rows
         * are rebuilt even when only one selection changed.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void update(List<CustomData> dataList) {
            this.dataList = dataList;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull CourseViewHolder holder, int position) {
            CustomData customData = dataList.get(position);
            holder.bindData(mContext, customData.type, customData, mListener);
        }

        @NonNull
        @Override
        public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_course_select_p, parent, false);
            return new CourseViewHolder(view);
        }
    }

    /**
     * Holds one row: a title and a FlexboxLayout that wraps its chips onto as many lines as
     * needed.
     */
    public static class CourseViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvTitle;
        public FlexboxLayout mFlData;

        public CourseViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvTitle = itemView.findViewById(R.id.activity_course_selected_p_tv_title);
            mFlData = itemView.findViewById(R.id.activity_course_selected_p_fl_data);
        }

        /**
         * Rebuilds the row's chips from scratch on each bind. A book row shows cover images and
         * puts an outline on the checked one. Every other row shows text chips whose selected
         * state marks the checked entry. Each chip reports the row's type and its own index to the
         * listener.
         */
        @SuppressLint("UseCompatLoadingForDrawables")
        public void bindData(Context context, int type, CustomData data, OnItemClickListener listener) {

            Log.i(TAG, data.toString());

            mTvTitle.setText(data.title);

            List<String> dataList = data.data;

            // The holder may be rebound to a different row, so old chips are removed first to keep
            // them from adding up.
            mFlData.removeAllViews();

            // One params instance is shared by every chip in the row. Each row has a single type,
            // so all its chips end up with the same margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            for (int i = 0; i < dataList.size(); i++) {

                View view;

                if (type == 3) {

                    // The chip is inflated with a null parent, so its root layout attributes are
                    // dropped. That is why explicit params are assigned to it below.
                    view = LayoutInflater.from(context).inflate(R.layout.rv_item_course_iv_select, null, false);
                    ImageView iv = view.findViewById(R.id.rv_class_course_select_item_iv_book);
                    FrameLayout fl = view.findViewById(R.id.rv_class_course_select_item_fl_book);

                    // An empty cover location leaves the ImageView without an image rather than
                    // handing an empty string to Glide.
                    if (!TextUtils.isEmpty(dataList.get(i))) {
                        Glide.with(context).load(dataList.get(i)).centerInside().into(iv);
                    }

                    fl.setBackground(
                            i == data.checkedIndex
                                    ? context.getDrawable(R.drawable.shape_outline_light_blue_bg)
                                    : null
                    );

                    // Book covers get a 32 dp right gap and text chips get 16 dp. Every chip gets
                    // a 16 dp bottom gap.
                    params.rightMargin = AppUtils.dpToPx(context, 32.0F);

                } else {

                    view = LayoutInflater.from(context).inflate(R.layout.rv_item_course_tv_select, null, false);

                    TextView tv = view.findViewById(R.id.rv_class_course_select_item_tv_content);
                    tv.setText(dataList.get(i));
                    tv.setSelected(i == data.checkedIndex);

                    params.rightMargin = AppUtils.dpToPx(context, 16.0F);
                }

                params.bottomMargin = AppUtils.dpToPx(context, 16.0F);
                view.setLayoutParams(params);

                // The loop variable is copied to a final local so the lambda captures this chip's
                // own index.
                final int index = i;
                view.setOnClickListener(v -> listener.onItemClick(type, index));

                mFlData.addView(view);
            }
        }
    }

    /**
     * Adds right and bottom spacing, given in dp, to items, but only when the list uses a
     * GridLayoutManager. The right offset comes from vSpace and the bottom from hSpace. For
     * example, hSpace 8 and vSpace 4 give 4 dp on the right and 8 dp below.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int mHSpace;
        private final int mVSpace;
        private final Context mContext;

        public SpaceItemDecoration(Context context, int hSpace, int vSpace) {
            this.mContext = context;
            this.mHSpace = hSpace;
            this.mVSpace = vSpace;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect,
                                   @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                outRect.set(0, 0,
                        AppUtils.dpToPx(mContext, mVSpace),
                        AppUtils.dpToPx(mContext, mHSpace));
            }
        }
    }

    /**
     * Callback from CourseAdapter. type is the CustomData.type of the tapped row and position is
     * the chip index within it.
     */
    public interface OnItemClickListener {
        void onItemClick(int type, int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_select);

        AppUtils.setFullScreen(getWindow());

        // initView must run before initListener because the listeners are set on the views it
        // looks up. initData creates mFloatMenu here in onCreate, so it already exists when
        // onResume calls showView.
        initView();
        initListener();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFloatMenu != null) {
            mFloatMenu.hideView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mFloatMenu.showView();
    }

    private void initView() {
        mLlBack = findViewById(R.id.activity_course_selected_ll_back);
        mIvBtnHistory = findViewById(R.id.activity_course_selected_iv_history);
        mRvCourse = findViewById(R.id.activity_course_selected_rv_course);
        mTvBtnNext = findViewById(R.id.activity_course_selected_tv_next);
    }

    /**
     * Runs the chain in order: subject, then version for the selected subject, then grade for the
     * selected version. If no subject could be selected, the chain stops and no rows are built.
     */
    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        updateSubjectData();//学科
        if (mSelectedSubjectBean == null) {
            return;
        }
        updateVersionData(mSelectedSubjectBean.geteName());//教材版本
        updateGradeData();//年级
    }

    /**
     * Loads the subjects for the default stage and selects the one whose eName equals the default
     * subject. The rows show the subjects' cName values.
     */
    private void updateSubjectData() {
        mSubjectBeanList = SubjectBean.getSubjectBeanList(mPeriodDefault);

        if (mSubjectBeanList == null || mSubjectBeanList.isEmpty()) {
            Log.e(TAG, "updateSubjectData: subjectBeans is empty");
            return;
        }

        // This runs only from initData, while mSelectedSubjectBean is still null. So when no eName
        // matches, the fallback below picks the first subject and index stays 0.
        int index = 0;
        for (int i = 0; i < mSubjectBeanList.size(); i++) {
            if (mSubjectBeanList.get(i).geteName().equals(mSubjectDefault)) {
                mSelectedSubjectBean = mSubjectBeanList.get(i);
                index = i;
                break;
            }
        }

        if (mSelectedSubjectBean == null) {
            mSelectedSubjectBean = mSubjectBeanList.get(0);
        }

        List<String> subjectStr = new ArrayList<>();
        for (SubjectBean bean : mSubjectBeanList) {
            subjectStr.add(bean.getcName());
        }

        mCustomSubject = getCustomSubject(index, subjectStr);
    }

    /**
     * Loads the textbook versions for the given subject and selects the one whose globalversion
     * equals the default version. The rows show each version's press name.
     */
    private void updateVersionData(String subject) {

        if (mSelectedSubjectBean == null) {
            Log.e(TAG, "updateVersionData: mSelectedSubjectBean is empty");
            return;
        }

        mVersionDataList = TextbookManager.loadSubjectBooks(this, mPeriodDefault, subject).data;

        // A subject with no versions clears the version, grade and book rows and redraws at once,
        // so only the subject row stays on screen.
        if (mVersionDataList == null || mVersionDataList.isEmpty()) {
            Log.e(TAG, "updateVersionData: versionData is empty");
            mSelectedVersionBean = null;
            mCustomVersion = null;
            mCustomGrade = null;
            mCustomBook = null;
            updateWholeData();
            return;
        }

        // The loop has no break, so when several versions match, the last one wins. When none
        // match, index 0 is used. For example, three versions with only the third matching give
        // versionIndex 2.
        int versionIndex = 0;
        for (int i = 0; i < mVersionDataList.size(); i++) {
            if (!TextUtils.isEmpty(mVersionDataList.get(i).globalversion)
                    && mVersionDataList.get(i).globalversion.equals(mGlobalVersionDefault)) {
                mSelectedVersionBean = mVersionDataList.get(i);
                versionIndex = i;
            }
        }

        mSelectedVersionBean = mVersionDataList.get(versionIndex);

        if (mSelectedVersionBean == null) {
            Log.e(TAG, "updateVersionData: mSelectedVersionBean is empty");
            return;
        }

        List<String> versionStrList = new ArrayList<>();
        for (TextbookBean bean : mVersionDataList) {
            versionStrList.add(bean.press);
        }

        mCustomVersion = getCustomVersion(versionIndex, versionStrList);
    }

    /**
     * selectedVersion 是 TextbookBean 类型，且只代表一个版本，
     * 因此这里获取该版本下的全部年级
     */
    private void updateGradeData() {
        // The shown book list is cleared first. gotoChapterSelectPage refuses to proceed while it
        // is null, so the next button does nothing until updateBookData fills it again.
        mShowBookList = null;

        if (mSelectedVersionBean == null) {
            Log.e(TAG, "updateGradeData: mSelectedVersionBean is empty");
            return;
        }

        List<TextbookNodeBean> mSelectedVersionNodes = mSelectedVersionBean.nodes;

        if (mSelectedVersionNodes == null || mSelectedVersionNodes.isEmpty()) {
            Log.e(TAG, "updateGradeData: mSelectedVersionBean nodes is empty");
            return;
        }

        mWholeBookList = new ArrayList<>();

        for (int i = 0; i < mSelectedVersionNodes.size(); i++) {
            // Only level-2 nodes are treated as books. Nodes at other levels of the version tree
            // are skipped.
            if (mSelectedVersionNodes.get(i).level == 2) {
                mWholeBookList.add(mSelectedVersionNodes.get(i));
            }
        }

        if (mWholeBookList.isEmpty()) {
            Log.e(TAG, "updateGradeData: bookList nodes is empty");
            return;
        }

        // The grade label of each book is the first three characters of its name. Several books
        // share a label, which is why the list is deduplicated next.
        List<String> grades = new ArrayList<>();
        for (TextbookNodeBean bean : mWholeBookList) {
            grades.add(bean.name.substring(0, 3));
        }

        // 去重后的年级列表，保持原有顺序
        List<String> gradeList = new ArrayList<>();
        Set<String> nameSet = new HashSet<>();
        for (String name : grades) {
            if (nameSet.add(name)) {
                gradeList.add(name);
            }
        }

        if (gradeList.isEmpty()) {
            Log.e(TAG, "updateGradeData: gradeList is empty");
            return;
        }

        // getGradeSelection returns the stored selection. When it is keyed by globalversion, the
        // inner object is used. Its "grade" string, if present, chooses the default grade.
        try {
            JSONObject grade = TextbookManager.getGradeSelection(this, mSelectedSubjectBean.geteName(), mSelectedVersionBean.globalversion);

            if (grade.has(mSelectedVersionBean.globalversion)) {
                grade = grade.getJSONObject(mSelectedVersionBean.globalversion);
            }

            String defaultGrade = "";

            if (grade.has("grade")) {
                defaultGrade = grade.getString("grade");
                Log.i(TAG, "updateGradeData default select grade is: " + defaultGrade);
            }

            // Picks the first grade label contained in the stored grade string. For example,
            // labels ["AAA", "BBB"] and a stored value "BBB-x" give index 1. With no stored value,
            // index 0 is used.
            int index = 0;
            for (int i = 0; i < gradeList.size(); i++) {
                if (!TextUtils.isEmpty(defaultGrade) && defaultGrade.contains(gradeList.get(i))) {
                    index = i;
                    break;
                }
            }

            mCustomGrade = getCustomGrade(index, gradeList);
            // Builds the book row for the chosen grade. Per the comment in updateBookData, that is
            // also where the screen gets redrawn.
            updateBookData(gradeList.get(index));

        } catch (JSONException e) {
            Log.e(TAG, "updateBookData JSONException: " + e.getLocalizedMessage());
            Log.e("AxsEdu", "exception", e);
        }
    }

    /**
     * 根据所选版本和年级，筛选出教材列表
     *
     * @param gradeName 年级名
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void updateBookData(String gradeName) {

        // Reached from updateGradeData or from a grade tap. In both cases mWholeBookList was
        // filled by the last successful updateGradeData.
        if (mWholeBookList.isEmpty() || TextUtils.isEmpty(gradeName)) {
            Log.e(TAG, "updateBookData bookList or gradeName is empty");
            return;
        }

        // Matching uses contains, so a grade label selects every book whose name includes it
        // anywhere.
        mShowBookList = new ArrayList<>();
        for (TextbookNodeBean bookNodeBean : mWholeBookList) {
            if (bookNodeBean.name.contains(gradeName)) {
                mShowBookList.add(bookNodeBean);
            }
        }

        if (mShowBookList.isEmpty()) {
            Log.e(TAG, "updateBookData: mShowBookList is empty");
            return;
        }

        try {
            JSONObject grade = TextbookManager.getGradeSelection(this, mSelectedSubjectBean.geteName(), mSelectedVersionBean.globalversion);

            if (grade.has(mSelectedVersionBean.globalversion)) {
                grade = grade.getJSONObject(mSelectedVersionBean.globalversion);
            }

            String defaultGrade = "";

            if (grade.has("grade")) {
                defaultGrade = grade.getString("grade");
                Log.i(TAG, "updateBookData default select grade is: " + defaultGrade);
            }

            List<String> books = new ArrayList<>();

            // The default book is the one whose name equals the stored grade string. There is no
            // break, so the last equal name wins. With no match, index 0 is used.
            int index = 0;
            for (int i = 0; i < mShowBookList.size(); i++) {
                TextbookNodeBean textbookNodeBean = mShowBookList.get(i);
                Log.i(TAG, "updateBookData TextbookNodeBean: " + textbookNodeBean.toString());

                if (!TextUtils.isEmpty(defaultGrade) && textbookNodeBean.name.equals(defaultGrade)) {
                    index = i;
                }

                // The book row stores cover locations, not names. mShowBookList keeps the same
                // order, so checkedIndex indexes both lists.
                books.add(textbookNodeBean.cover);
            }

            mCustomBook = getCustomBook(index, books);

            // The rows are rebuilt on screen here, and also when a subject has no versions. Any
            // other early return in the subject → version → grade → book chain leaves the
            // previous rows displayed.
            updateWholeData();

        } catch (JSONException e) {
            Log.e(TAG, "updateBookData JSONException: " + e.getLocalizedMessage());
            Log.e("AxsEdu", "exception", e);
        }
    }

    private void initListener() {
        mLlBack.setOnClickListener(this);
        mIvBtnHistory.setOnClickListener(this);
        mTvBtnNext.setOnClickListener(this);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each button ignores a tap whenever AppUtils.isFastClick() returns true.
        int viewId = v.getId();
        if (viewId == R.id.activity_course_selected_ll_back) {//返回
            if (AppUtils.isFastClick()) {
                return;
            }

            finish();

        } else if (viewId == R.id.activity_course_selected_iv_history) { //智能测评历史成绩
            if (AppUtils.isFastClick()) {
                return;
            }

            gotoHistoryPage();

        } else if (viewId == R.id.activity_course_selected_tv_next) { //下一步，进入章节选择
            if (AppUtils.isFastClick()) {
                return;
            }

            gotoChapterSelectPage();
        }
    }

    /**
     * Opens the test history screen with the selected grade label (the three-character form) and
     * the subject's eName. It needs a subject and a grade row.
     */
    private void gotoHistoryPage() {

        if (mSelectedSubjectBean == null || mCustomGrade == null) {
            Log.e(TAG, "gotoHistoryPage: mSelectedSubjectBean or mCustomGrade is empty");
            return;
        }

        Log.i(TAG, "Selected subject eName: " + mSelectedSubjectBean.geteName());
        Log.i(TAG, "Selected grade name: " + mCustomGrade.data.get(mCustomGrade.checkedIndex));

        Intent intent = new Intent(CourseSelectActivity.this, AIIntelTestHistoryActivity.class);
        Bundle bundle = new Bundle();

        bundle.putString("ai_intelligent_test_select_grade_name", mCustomGrade.data.get(mCustomGrade.checkedIndex));
        bundle.putString("ai_intelligent_test_select_subject_ename", mSelectedSubjectBean.geteName());
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Opens the chapter picker for the checked book. It needs the shown book list and the book
     * row, both of which updateBookData fills.
     */
    private void gotoChapterSelectPage() {

        if (mShowBookList == null || mShowBookList.isEmpty() || mCustomBook == null) {
            Log.e(TAG, "gotoChapterSelectPage: mShowBookList or mCustomBook is empty");
            return;
        }

        Log.i(TAG, "Selected subject: " + mCustomSubject.data.get(mCustomSubject.checkedIndex));
        Log.i(TAG, "Selected version: " + mCustomVersion.data.get(mCustomVersion.checkedIndex));
        Log.i(TAG, "Selected grade: " + mCustomGrade.data.get(mCustomGrade.checkedIndex));
        Log.i(TAG, "Selected book: " + mShowBookList.get(mCustomBook.checkedIndex).name);

        TextbookNodeBean bean = mShowBookList.get(mCustomBook.checkedIndex);

        Intent intent = new Intent(CourseSelectActivity.this, ChapterSelectActivity.class);
        Bundle bundle = new Bundle();
        // Under the grade-name key this page sends the full book name, while gotoHistoryPage sends
        // only the three-character grade label under the same key.
        bundle.putString("ai_intelligent_test_select_grade_name", bean.name);
        bundle.putInt("ai_intelligent_test_select_grade_id", bean.id);
        bundle.putString("ai_intelligent_test_select_subject_cname", mSelectedSubjectBean.getcName());
        bundle.putString("ai_intelligent_test_select_subject_ename", mSelectedSubjectBean.geteName());
        bundle.putString("ai_intelligent_test_select_version_press", mSelectedVersionBean.press);
        bundle.putString("ai_intelligent_test_select_version", mSelectedVersionBean.globalversion);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Collects the non-null rows in the fixed order subject, version, grade, book. On the first
     * call it creates the adapter and its click handler. Later calls only swap in the new list.
     */
    private void updateWholeData() {
        List<CustomData> datas = new ArrayList<>();

        if (mCustomSubject != null) {
            datas.add(mCustomSubject);
        }

        if (mCustomVersion != null) {
            datas.add(mCustomVersion);
        }

        if (mCustomGrade != null) {
            datas.add(mCustomGrade);
        }

        if (mCustomBook != null) {
            datas.add(mCustomBook);
        }

        if (mCourseAdapter == null) {
            mCourseAdapter = new CourseAdapter(this, datas, (type, position) -> {
                // Each case records the tapped choice and then reruns the chain from the following
                // step. The step that finishes the chain redraws the rows.
                switch (type) {
                    case 0:
                        // A subject tap reloads the versions for that subject, then the grades and
                        // books, because both depend on the version and the subject.
                        mSelectedSubjectBean = mSubjectBeanList.get(position);
                        if (mCustomSubject != null) {
                            mCustomSubject.checkedIndex = position;
                        }
                        updateVersionData(mSelectedSubjectBean.geteName());

                        // 这里几年级，几上几下与版本和课程有关，因此更新
                        updateGradeData();
                        break;

                    case 1:
                        if (mCustomVersion != null) {
                            mCustomVersion.checkedIndex = position;
                        }
                        // mVersionDataList is still the list that the version row was built from,
                        // so the tapped position maps to the same version.
                        mSelectedVersionBean = mVersionDataList.get(position);
                        updateGradeData();
                        break;

                    case 2:
                        if (mCustomGrade != null) {
                            mCustomGrade.checkedIndex = position;
                            // The grade label comes from the row data at the tapped position, and
                            // it is the same string used to filter books.
                            updateBookData(mCustomGrade.data.get(position));
                        }
                        break;

                    // A book tap changes only the highlight, so the rows are redrawn directly
                    // without reloading anything.
                    case 3:
                        if (mCustomBook != null) {
                            mCustomBook.checkedIndex = position;
                        }
                        updateWholeData();
                        break;
                }
            });

            // The adapter and layout manager are attached only here. Until the first successful
            // redraw, the list stays empty.
            mRvCourse.setLayoutManager(new LinearLayoutManager(this));
            mRvCourse.setAdapter(mCourseAdapter);

        } else {
            mCourseAdapter.update(datas);
        }
    }

    /**
     * Tap callback for CustomAdapter. It receives only the position, because each adapter already
     * knows its own type.
     */
    public interface OnCustomItemClickListener {
        void OnCustomItemClick(int position);
    }

    /**
     * Looks up both the text chip and the book frame by id from a single inflated item view.
     * onBindViewHolder shows one and hides the other.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        public ImageView mIvBook;
        public TextView mTvItemName;
        public FrameLayout mFlBook;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.rv_class_course_select_item_tv_content);
            mFlBook = itemView.findViewById(R.id.rv_class_course_select_item_fl_book);
            mIvBook = itemView.findViewById(R.id.rv_class_course_select_item_iv_book);
        }
    }

    /**
     * Flat list version of one picker. mType 3 shows covers with an outline on the selected entry,
     * and any other type shows text with the selected state.
     */
    public static class CustomAdapter extends RecyclerView.Adapter<CustomViewHolder> {

        private final Context mContext;
        private List<String> mDataList;
        private int mType;
        private int mSelectedIndex;
        private final OnCustomItemClickListener mListener;

        public CustomAdapter(Context context, int type, List<String> dataList, int selectedIndex, OnCustomItemClickListener listener) {
            this.mContext = context;
            this.mDataList = dataList;
            this.mType = type;
            this.mSelectedIndex = selectedIndex;
            this.mListener = listener;
        }

        @Override
        public int getItemCount() {
            return this.mDataList.size();
        }

        /**
         * Replaces the type, entries and selection all together and redraws every item.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(int type, List<String> dataList, int selectedIndex) {
            this.mType = type;
            this.mDataList = dataList;
            this.mSelectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        @Override
        public void onBindViewHolder(@NonNull CustomViewHolder holder, @SuppressLint("RecyclerView") int position) {
            if (mType == 3) {
                holder.mFlBook.setVisibility(View.VISIBLE);
                holder.mTvItemName.setVisibility(View.GONE);

                Glide.with(mContext).load(mDataList.get(position)).centerInside().into(holder.mIvBook);

                holder.mFlBook.setBackground(mSelectedIndex == position ? mContext.getDrawable(R.drawable.shape_outline_light_blue_bg) : null);
            } else {
                holder.mFlBook.setVisibility(View.GONE);
                holder.mTvItemName.setVisibility(View.VISIBLE);

                holder.mTvItemName.setText(mDataList.get(position));
                holder.mTvItemName.setSelected(position == mSelectedIndex);
            }

            // A tap first reports the bind-time position to the listener. It then moves the
            // highlight to that position and redraws all items, so the previously selected one
            // loses its mark.
            holder.itemView.setOnClickListener(view -> {

                if (CourseSelectActivity.CustomAdapter.this.mListener != null) {
                    CourseSelectActivity.CustomAdapter.this.mListener.OnCustomItemClick(position);
                }

                CourseSelectActivity.CustomAdapter.this.mSelectedIndex = position;
                CourseSelectActivity.CustomAdapter.this.notifyDataSetChanged();
            });

        }

        @NonNull
        @Override
        public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both item kinds use this single layout, so it has to contain the text view as well
            // as the book frame and image that CustomViewHolder looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_course_iv_select, parent, false);
            return new CustomViewHolder(view);
        }
    }
}
