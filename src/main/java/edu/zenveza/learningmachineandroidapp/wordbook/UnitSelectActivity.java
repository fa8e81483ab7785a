/*
 * Lets the user pick a school period, a textbook press and a grade, then the chapters or sections
 * whose words make up a vocabulary plan, either a new plan or additions to a plan passed in as
 * "plan_to_edit". Startup fetches the versions available per period into the static lists and
 * builds the period list. It then resolves the press list through TextbookManager and fetches the
 * framework tree for one press into mData, where level 1 names the tree, level 2 nodes are grades,
 * level 3 chapters and level 4 sections, linked through from. A popup with three lists changes
 * only the temporary indices, and a tap on a grade commits them to the selected indices and
 * rebuilds the chapter list. Submitting gathers the selected chapter or section URIs and either
 * starts CreateVocabularyPlanActivity or posts an EventBus message for the edited plan.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import com.bumptech.glide.Glide;
import org.greenrobot.eventbus.EventBus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.BookChapterCollection;
import com.ralvirix.common.bean.WordPlanInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.shared.bean.TextbookBean;

import app.feedback.view.FeedbackDialog;
import app.net.V3ApiClient;
import app.update.PopupHelper;
import app.update.TextbookManager;
import app.update.bean.SubjectBooksResponse;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UnitSelectActivity类用于显示和选择课程单元。它包含了用户界面组件，如RecyclerView、ImageView和TextView等。
 * 用户可以通过点击这些组件选择不同的课程单元，并创建背单词计划。
 */
public class UnitSelectActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "UnitSelectActivity";

    /**
     * Tips popup, built anew on every showTipsDialog call and then reused by the tips icon tap.
     */
    private PopupHelper mPopWindowTips;
    /**
     * Period/press/grade popup, built once by showVersionSelectPopWindow and only re-shown after
     * that; initBookList also checks whether it is showing before it applies a network result.
     */
    private PopupHelper mPopWindowVersionBook;
    private FeedbackDialog mFloatMenu;
    private boolean mClickDismiss = false;

    /**
     * These three lists live inside the popup content view, so they stay null until the popup is
     * first opened; the init*List methods return early while mRvPeriods is null.
     */
    private RecyclerView mRvPeriods;
    private RecyclerView mRvPresses;
    private RecyclerView mRvBooks;

    private CustomAdapter<Discipline.PeriodInfo> mPeriodAdapter;
    private CustomAdapter<TextbookBean> mPressAdapter;
    private CustomAdapter<BookChapterCollection.BookChapterNode> mBookAdapter;

    /**
     * Options shown while browsing in the popup; mPressList and mBookList are overwritten on every
     * period or press tap, before any grade is committed.
     */
    private List<Discipline.PeriodInfo> mPeriodList;
    private List<TextbookBean> mPressList;
    private List<BookChapterCollection.BookChapterNode> mBookList;
    /**
     * Snapshots taken when a grade is committed, so that submission indexes the press and grade
     * lists that the selected indices were chosen from, even after the user browses another period
     * without choosing a grade.
     */
    private List<TextbookBean> mSelectedPressList;
    private List<BookChapterCollection.BookChapterNode> mSelectedBookList;

    /**
     * Each Temp index follows taps inside the popup, and each Selected index holds the last
     * committed choice; -1 means unset, and the init*List methods then fall back to the Selected
     * value.
     */
    private int mSelectedPeriodIndex = -1;
    private int mTempPeriodIndex = -1;
    private int mSelectedPressIndex = -1;
    private int mTempPressIndex = -1;
    private int mSelectedBookIndex = -1;
    private int mTempBookIndex = -1;

    private ImageView mIvBack;
    private TextView  mTvChapterCondition;
    private LinearLayout mLlChapterCondition;
    private LinearLayout mLlAllSelect;
    private ImageView    mIvAllSelect;
    private TextView     mTvNext;
    private ImageView    mIvTips;
    private RecyclerView mRvChapters;
    private ChapterAdapter mChapterAdapter;

    /**
     * mData holds the whole tree from the last accepted framework response, mChapterList the
     * chapters on screen, and mChapterSectionMap maps a chapter id to its sections, or is left
     * null when chapters are shown without sections.
     */
    private List<BookChapterCollection.BookChapterNode> mData;
    private List<BookChapterCollection.BookChapterNode> mChapterList;
    private Map<Integer, List<BookChapterCollection.BookChapterNode>> mChapterSectionMap;


    /**
     * 要编辑的背单词计划，为空时表示新建计划
     */
    private WordPlanInfo mPlanInfo;

    /**
     * 获取所有的小学/初中/高中英语版本，分别对应字段 primary,middle,high
     */
    private static final ArrayList<String> PRIMARY_VERSION_DATA = new ArrayList<>();
    /**
     * Being static, these lists are shared by every instance of this activity in the process; each
     * successful fetch clears and refills them.
     */
    private static final ArrayList<String> MIDDLE_VERSION_DATA = new ArrayList<>();
    private static final ArrayList<String> HIGH_VERSION_DATA = new ArrayList<>();

    /**
     * Progress overlay whose image shows an animated GIF loaded through Glide while the first
     * loads run.
     */
    private FrameLayout mFlProgress;
    private ImageView mIvProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initListener and initData, because both read the view fields it
        // fills.
        setContentView(R.layout.activity_unit_select);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Popups are dismissed here so none stays on screen after the activity leaves the
        // foreground; the feedback menu is released here and shown again in onResume.
        if (mPopWindowTips != null && mPopWindowTips.isShowing()) {
            mPopWindowTips.dismiss();
        }

        if (mPopWindowVersionBook != null && mPopWindowVersionBook.isShowing()) {
            mPopWindowVersionBook.dismiss();
        }

        if (mFloatMenu != null) {
            mFloatMenu.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mFloatMenu is created in initData during onCreate, so it exists by the first onResume.
        mFloatMenu.showView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every gain of window focus, so the tips popup is rebuilt and shown again
        // whenever the user returns to this window.
        if (hasFocus) {
            showTipsDialog(mIvTips);
        }

    }

    /**
     * Reads the plan to edit, if any, then starts the chain of loads; period indices start at 0
     * and are replaced by the plan's period once the period list is known.
     */
    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        mRvChapters.setLayoutManager(new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL,false));

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // From API 33 the typed getSerializable overload is used; older releases use the
                // untyped call with a cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mPlanInfo = bundle.getSerializable("plan_to_edit", WordPlanInfo.class);
                } else {
                    mPlanInfo = (WordPlanInfo) bundle.getSerializable("plan_to_edit");
                }
            }
        }

        mTempPeriodIndex = 0; // 默认以小学的选择下标开始进行展示
        mSelectedPeriodIndex = 0;
        // Only starts the request; press lookup, grade fetch and chapter setup continue from its
        // callbacks.
        getAvailableVersionData();

    }

    private void initListener() {
        mIvBack.setOnClickListener(this);
        mLlChapterCondition.setOnClickListener(this);
        mLlAllSelect.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mIvTips.setOnClickListener(this);
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_unit_select_iv_back);
        mTvChapterCondition = findViewById(R.id.activity_unit_select_tv_chapter_condition);
        mLlChapterCondition = findViewById(R.id.activity_unit_select_ll_chapter_condition);
        mLlAllSelect = findViewById(R.id.activity_unit_select_ll_all_select);
        mIvAllSelect = findViewById(R.id.activity_unit_select_iv_all_select);
        mTvNext = findViewById(R.id.activity_unit_select_tv_submit);
        mRvChapters = findViewById(R.id.activity_unit_select_rv_chapters);
        mIvTips = findViewById(R.id.activity_unit_select_iv_tips);

        mFlProgress = findViewById(R.id.activity_unit_select_fl_progress);
        mIvProgress = findViewById(R.id.activity_unit_select_iv_progress);
    }

    private void showTipsDialog(View anchorView) {
        // The old popup is dismissed before the field is replaced, so it is not left on screen
        // with no reference to it.
        if (mPopWindowTips != null && mPopWindowTips.isShowing()) {
            mPopWindowTips.dismiss();
        }
        // Inflated without a parent because the view becomes the root of the popup window.
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_window_word_vocabulary_tips, null);
        // 定义PopWindow窗口
        mPopWindowTips = new PopupHelper.Builder(this)
                .setContentView(contentView)
                .setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .build().showAsDropDown(anchorView,-16,-200);

    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // When AppUtils.isFastClick reports true the whole tap is dropped, whichever view it came
        // from.
        if (AppUtils.isFastClick()) {
            return;
        }

        int id = v.getId();
        if (id == R.id.activity_unit_select_iv_back) {
            finish();
        } else if (id == R.id.activity_unit_select_ll_chapter_condition) {
            showVersionSelectPopWindow();
        } else if (id == R.id.activity_unit_select_ll_all_select) {
            // Toggles the icon and rebuilds the chapter list with every chapter, and in sections
            // mode every section, set to the new state.
            boolean currentSelected = mIvAllSelect.isSelected();
            mIvAllSelect.setSelected(!currentSelected);
            updateAllChapterData(!currentSelected);
        } else if (id == R.id.activity_unit_select_tv_submit) {
            goToCreatePlan();
        } else if (id == R.id.activity_unit_select_iv_tips) {
            if (mPopWindowTips == null) {
                showTipsDialog(mIvTips);
            }
            // mClickDismiss follows the popup, which a tap outside also closes. True hides the
            // tips popup, and false shows it again at the same offsets as showTipsDialog.
            mClickDismiss = mPopWindowTips.isShowing();
            if (mClickDismiss) {
                mPopWindowTips.dismiss();
            } else {
                mPopWindowTips.showAsDropDown(v,-16,-200);
            }
        }

    }
    /**
     * 显示版本选择弹窗。
     */
    private void showVersionSelectPopWindow() {
        // The first call builds the popup and fills its lists from the current indices; later
        // calls only re-show it, so the browsing state left from the last visit stays.
        if (mPopWindowVersionBook == null) {
            View mContentView = LayoutInflater.from(this).inflate(R.layout.pop_window_period_version_grade_select, null);
            mRvPeriods = mContentView.findViewById(R.id.pop_window_rv_period_select);
            mRvPresses = mContentView.findViewById(R.id.pop_window_rv_version_select);
            mRvBooks = mContentView.findViewById(R.id.pop_window_rv_grade_select);

            LinearLayoutManager periodLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
            mRvPeriods.setLayoutManager(periodLayoutManager);
            LinearLayoutManager versionLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
            mRvPresses.setLayoutManager(versionLayoutManager);
            LinearLayoutManager gradeLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
            mRvBooks.setLayoutManager(gradeLayoutManager);

            // isExistTemp is true so the grade list fills from data already loaded even though the
            // popup is not yet showing.
            initPeriodList(mPeriodList);
            initPressList(mPressList);
            initBookList(true, mBookList);

            // 定义PopWindow窗口
            mPopWindowVersionBook = new PopupHelper.Builder(this)
                    .setContentView(mContentView)
                    .setSize((int) (AppUtils.getScreenWidth(this) * 0.6), (int) (AppUtils.getScreenHeight(this) * 0.6))
                    .setOutsideTouchable(true)
                    .setFocusable(false)
                    .build().showAsDropDown(mLlChapterCondition,0, 0);

        } else {
            if (!mPopWindowVersionBook.isShowing()) {
                mPopWindowVersionBook.showAsDropDown(mLlChapterCondition, 0, 0);
            }
        }
    }

    /**
     * Fills the period list, highlighting the temporary index; the adapter is created on the first
     * call and only handed new data afterwards.
     */
    private void initPeriodList(List<Discipline.PeriodInfo> periodList) {

        if (mRvPeriods == null) {
            Log.e(TAG, "initPeriodList: mRvPeriods not init");
            return;
        }

        // A reset temporary index falls back to the committed one.
        if (mTempPeriodIndex == -1) {
            mTempPeriodIndex = mSelectedPeriodIndex;
        }

        // An index past the list end leaves the list as it was and only logs.
        if (periodList == null || periodList.isEmpty() || mTempPeriodIndex >= periodList.size()) {
            Log.e(TAG, "initPeriodList: periodList or mSelectedPeriod is empty");
            return;
        }

        updateSelectedStatus(mTempPeriodIndex, periodList);
        if (mPeriodAdapter == null) {
            // Tapping a different period records it as temporary, reloads the press list for its
            // eName, preselects the first press and first grade, hides the stale grades and
            // fetches the first press's framework; the selected indices do not change until a
            // grade is tapped.
            mPeriodAdapter = new CustomAdapter<>(this, periodList, itemPosition -> {

                if (mTempPeriodIndex == itemPosition) {
                    return;
                }
                List<Discipline.PeriodInfo> dataList = mPeriodAdapter.getDataList();
                if (dataList == null || dataList.isEmpty() || itemPosition >= dataList.size()) {
                    return;
                }
                mTempPeriodIndex = itemPosition;
                Log.i(TAG, "initPeriodList: mTempPeriod = " + dataList.get(mTempPeriodIndex));
                updateSelectedStatus(mTempPeriodIndex, dataList);
                mPeriodAdapter.upDateData(dataList);

                mPressList = getPressList(dataList.get(mTempPeriodIndex).eName);
                // With no press for the period, both lists to its right are hidden and the
                // temporary period stays on the new value.
                if (mPressList == null || mPressList.isEmpty()) {
                    if (mRvPresses != null) {
                        mRvPresses.setVisibility(View.INVISIBLE);
                    }
                    if (mRvBooks != null) {
                        mRvBooks.setVisibility(View.INVISIBLE);
                    }
                    return;
                }

                if (mRvPresses != null) {
                    mRvPresses.setVisibility(View.VISIBLE);
                }
                if (mRvBooks != null) {
                    mRvBooks.setVisibility(View.VISIBLE);
                }

                Log.i(TAG, "initPeriodList: mPressList = " + mPressList);
                // The first press of the new period is preselected.
                mTempPressIndex = 0;
                updateSelectedStatus(mTempPressIndex, mPressList);
                mPressAdapter.upDateData(mPressList);

                // Clearing mBookList and hiding the grade list keep the old grades off screen; the
                // fetch callback calls initBookList(false), which makes the list visible again
                // once the new grades arrive.
                mBookList = null;
                mTempBookIndex = 0;
                mRvBooks.setVisibility(View.INVISIBLE);
                getBookChapterData(false, mPressList.get(mTempPressIndex).globalversion);

            });
            mRvPeriods.setAdapter(mPeriodAdapter);
        } else {
            mPeriodAdapter.upDateData(mPeriodList);
        }
    }

    /**
     * Same pattern as initPeriodList, for the presses of the current temporary period.
     */
    private void initPressList(List<TextbookBean> pressList) {

        if (mRvPeriods == null) {
            Log.e(TAG, "initPressList: mRvPeriods not init");
            return;
        }

        if (mTempPressIndex == -1) {
            mTempPressIndex = mSelectedPressIndex;
        }

        if (pressList == null || pressList.isEmpty() || mTempPressIndex >= pressList.size()) {
            Log.e(TAG, "initPressList: pressList or mSelectedPressNode is empty");
            return;
        }

        updateSelectedStatus(mTempPressIndex, pressList);
        if (mPressAdapter == null) {
            mPressAdapter = new CustomAdapter<>(this, pressList, itemPosition -> {

                // A tap on the highlighted press is skipped only while the temporary period equals
                // the committed one. Example: committed period 0, temporary period 1, press 0
                // highlighted; tapping press 0 still refetches, because its grades were never
                // loaded under the committed period.
                if (mTempPeriodIndex == mSelectedPeriodIndex && itemPosition == mTempPressIndex) {
                    return;
                }

                List<TextbookBean> dataList = mPressAdapter.getDataList();
                if (dataList == null || dataList.isEmpty() || itemPosition >= dataList.size()) {
                    return;
                }
                mTempPressIndex = itemPosition;
                Log.i(TAG, "initPressList: mTempPressNode = " + dataList.get(mTempPressIndex));
                updateSelectedStatus(mTempPressIndex, dataList);
                mPressAdapter.upDateData(dataList);

                // As on a period tap, grades are cleared and hidden until the new framework
                // arrives.
                mBookList = null;
                mTempBookIndex = 0;
                mRvBooks.setVisibility(View.INVISIBLE);
                getBookChapterData(false, dataList.get(mTempPressIndex).globalversion);

            });
            mRvPresses.setAdapter(mPressAdapter);
        } else {
            mPressAdapter.upDateData(pressList);
        }
    }

    /**
     * isExistTemp is true when the popup is first built from loaded data and false when a
     * framework response arrives; in the false case the list is only refreshed while the popup is
     * showing.
     */
    private void initBookList(boolean isExistTemp, List<BookChapterCollection.BookChapterNode> bookNodeList) {

        if (!isExistTemp && (mPopWindowVersionBook == null || !mPopWindowVersionBook.isShowing())) {
            return;
        }

        if (mRvPeriods == null) {
            Log.e(TAG, "initBookList: mRvPeriods not init");
            return;
        }

        if (mTempBookIndex == -1) {
            mTempBookIndex = mSelectedBookIndex;
        }

        if (bookNodeList == null || bookNodeList.isEmpty() || mTempBookIndex >= bookNodeList.size()) {
            Log.e(TAG, "initBookList: bookNodeList or mSelectedBookInfo is empty");
            return;
        }
        // Only the network path re-shows the list, since period and press taps hid it.
        if (!isExistTemp) {
            mRvBooks.setVisibility(View.VISIBLE);
        }
        updateSelectedStatus(mTempBookIndex, bookNodeList);

        if (mBookAdapter == null) {
            // A grade tap commits the browse: the popup closes, set temporary indices become
            // selected, the press and grade lists are snapshotted, the condition label is
            // rewritten and the chapters are rebuilt unselected. There is no same-item check, so
            // tapping the current grade also resets the chapter selection.
            mBookAdapter = new CustomAdapter<>(this, bookNodeList, itemPosition -> {
                List<BookChapterCollection.BookChapterNode> dataList = mBookAdapter.getDataList();
                if (dataList == null || dataList.isEmpty() || itemPosition >= dataList.size()) {
                    return;
                }
                mTempBookIndex = itemPosition;
                updateSelectedStatus(mTempBookIndex, dataList);
                mBookAdapter.upDateData(dataList);

                if (mPopWindowVersionBook != null && mPopWindowVersionBook.isShowing()) {
                    mPopWindowVersionBook.dismiss();
                }
                if (mTempPeriodIndex != -1) {
                    mSelectedPeriodIndex = mTempPeriodIndex;
                }
                if (mTempPressIndex != -1) {
                    mSelectedPressIndex = mTempPressIndex;
                }
                mSelectedBookIndex = mTempBookIndex;
                mSelectedPressList = mPressList;
                mSelectedBookList = dataList;
                Log.i(TAG, "initBookList: globalVersion = " + dataList.get(mSelectedBookIndex).typename
                        + ", grade = " + dataList.get(mSelectedBookIndex).kgName);
                mTvChapterCondition.setText(String
                        .format(getString(R.string.activity_unit_select_chapters_condition),
                                mPeriodList.get(mSelectedPeriodIndex).cName,
                                dataList.get(mSelectedBookIndex).pressname,
                                dataList.get(mSelectedBookIndex).kgName));

                // With false every chapter comes back unselected, so the all-select icon is
                // cleared to match.
                updateAllChapterData(false);
                mIvAllSelect.setSelected(false);

            });
            mRvBooks.setAdapter(mBookAdapter);
        } else {
            mBookAdapter.upDateData(bookNodeList);
        }
    }

    /**
     * 先取单词数大于0的章，若没有则取所有章及其下的节
     *
     * @param selected 章节是否选中
     */
    private void updateAllChapterData(boolean selected) {
        // First tries chapters with words of their own; only when none remain does it switch to
        // sections mode. Example: a grade whose 4 chapters all have chapterWords 0 but whose
        // sections have words falls to the second branch, and each chapter gets its sections in
        // the map.
        mChapterList = getChapterNodeList(true, selected);
        if (mChapterList != null && !mChapterList.isEmpty()) {
            // A null map makes ChapterAdapter hide every arrow and section list, so this is the
            // flat chapter mode.
            initChapterNodes(mChapterList, null);
        } else {
            // When editing a plan the first call can return an empty list, not null, if every
            // chapter with words is already in the plan; that also lands here.
            mChapterList = getChapterNodeList(false, selected);
            if (mChapterList != null && !mChapterList.isEmpty()) {
                mChapterSectionMap = getChapterSectionMap(mChapterList, selected);
                initChapterNodes(mChapterList, mChapterSectionMap);
            }
        }
    }

    /**
     * Creates ChapterAdapter once; its listener reads mChapterList and mChapterSectionMap, not
     * these parameters, so callers pass those fields. Later calls only hand the adapter new data.
     */
    private void initChapterNodes(List<BookChapterCollection.BookChapterNode> chapterNodeList,
                                  Map<Integer, List<BookChapterCollection.BookChapterNode>> sectionMap) {
        if (chapterNodeList == null || chapterNodeList.isEmpty()) {
            return;
        }

        // This only turns the icon on; turning it off is left to the callers and the click
        // handlers.
        if (checkAllSelected(chapterNodeList)) {
            mIvAllSelect.setSelected(true);
        }
        Log.i(TAG, "initChapterNodes: chapterNodeList = " + chapterNodeList);

        if (mChapterAdapter == null) {
            OnChapterItemClickListener chapterListener = new OnChapterItemClickListener() {
                @Override
                public void onChapterItemClick(int chapterPosition) {
                    if (mChapterList == null || mChapterList.isEmpty()
                            || chapterPosition >= mChapterList.size()) {
                        Log.e(TAG, "onChapterItemClick:chapter data is null or index out of bounds");
                        return;
                    }

                    // Toggles the chapter, then gives every one of its sections the same new
                    // state, so a chapter tap selects or clears the whole chapter.
                    boolean currentSelected = mChapterList.get(chapterPosition).selected;
                    mChapterList.get(chapterPosition).selected = !currentSelected;
                    int from = mChapterList.get(chapterPosition).id;

                    if (mChapterSectionMap != null && !mChapterSectionMap.isEmpty()) {
                        List<BookChapterCollection.BookChapterNode> sectionList = mChapterSectionMap.get(from);
                        if (sectionList != null && !sectionList.isEmpty()) {
                            for (BookChapterCollection.BookChapterNode sectionNode : sectionList) {
                                sectionNode.selected = !currentSelected;
                            }
                            // Sections are sorted by order again before being stored back under
                            // the same chapter id.
                            sectionList.sort(Comparator.comparing(info -> info.order));
                            mChapterSectionMap.put(from, sectionList);
                        }
                    }

                    Log.i(TAG, "onChapterItemClick: chapterNodeList = " + mChapterList);
                    mChapterAdapter.updateData(mChapterList, mChapterSectionMap);
                    mIvAllSelect.setSelected(checkAllSelected(mChapterList));
                }

                @Override
                public void onChapterExpandClick(int chapterPosition) {
                    if (mChapterList == null || mChapterList.isEmpty()
                            || chapterPosition >= mChapterList.size() || mChapterSectionMap.isEmpty()) {
                        Log.e(TAG, "onSectionItemClick:chapter data is null or index out of bounds");
                        return;
                    }

                    // isExpand is stored on the shared node itself; ChapterAdapter reads it on
                    // bind to show or hide the section list.
                    boolean currentExpand = mChapterList.get(chapterPosition).isExpand;
                    mChapterList.get(chapterPosition).isExpand = !currentExpand;

                    Log.i(TAG, "onChapterItemClick: chapterNodeList = " + mChapterList);
                    mChapterAdapter.updateData(mChapterList, mChapterSectionMap);
                }

                @Override
                public void onSectionItemClick(BookChapterCollection.BookChapterNode chapterNode, int chapterPosition, int sectionPosition) {
                    if (mChapterList == null || mChapterList.isEmpty()
                            || chapterPosition >= mChapterList.size() || mChapterSectionMap.isEmpty()) {
                        Log.e(TAG, "onSectionItemClick:chapter data is null or index out of bounds");
                        return;
                    }
                    // The chapter node captured at bind must still sit at this position; if the
                    // list has changed since, the tap is ignored.
                    if (chapterNode.id != mChapterList.get(chapterPosition).id) {
                        return;
                    }

                    List<BookChapterCollection.BookChapterNode> sectionList = mChapterSectionMap.get(chapterNode.id);
                    if (sectionList == null || sectionList.isEmpty() || sectionPosition >= sectionList.size()) {
                        Log.e(TAG, "onSectionItemClick:section data is null or index out of bounds");
                        return;
                    }

                    boolean currentSelected = sectionList.get(sectionPosition).selected;
                    sectionList.get(sectionPosition).selected = !currentSelected;
                    mChapterSectionMap.put(chapterNode.id, sectionList);
                    // A chapter is selected exactly when all its sections are. Example: with 3
                    // sections, 2 selected, tapping the third makes the chapter selected, and
                    // tapping any of them again clears it.
                    mChapterList.get(chapterPosition).selected = checkAllSelected(sectionList);
                    Log.i(TAG, "onSectionItemClick: chapterNodeList = " + mChapterList);
                    mChapterAdapter.updateData(mChapterList, mChapterSectionMap);
                    mIvAllSelect.setSelected(checkAllSelected(mChapterList));
                }
            };
            mChapterAdapter = new ChapterAdapter(this, chapterNodeList, sectionMap, chapterListener);
            mRvChapters.setAdapter(mChapterAdapter);
        }else {
            mChapterAdapter.updateData(chapterNodeList, sectionMap);
        }

    }

    /**
     * An empty list counts as all selected and returns true.
     */
    private boolean checkAllSelected(List<BookChapterCollection.BookChapterNode> chapterNodeList) {
        for (BookChapterCollection.BookChapterNode chapterNode : chapterNodeList) {
            if (!chapterNode.selected) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each chapter, collects the level 4 nodes in mData whose from is the chapter id and whose
     * chapterWords is above 0, sorted by order and set to the given state. Every chapter gets an
     * entry, possibly an empty list, which makes the adapter hide that chapter's arrow.
     */
    private Map<Integer, List<BookChapterCollection.BookChapterNode>> getChapterSectionMap(List<BookChapterCollection.BookChapterNode> chapterNodeList
            , boolean selected) {
        if (chapterNodeList == null || chapterNodeList.isEmpty()) {
            return null;
        }

        Map<Integer, List<BookChapterCollection.BookChapterNode>> sectionMap = new HashMap<>();
        for (BookChapterCollection.BookChapterNode chapterNode : chapterNodeList) {
            // 该章下单词数大于0的节
            List<BookChapterCollection.BookChapterNode> sectionList = mData.stream()
                    .filter(v -> v.level == 4)
                    .filter(v -> v.chapterWords > 0).filter(v -> v.from == chapterNode.id)
                    .collect(Collectors.toList());

            sectionList.sort(Comparator.comparing(info -> info.order));
            if (!sectionList.isEmpty()) {
                for (BookChapterCollection.BookChapterNode sectionNode : sectionList) {
                    sectionNode.selected = selected;
                }
            }

            // With no plan, or a plan without chapters, sections are kept unfiltered.
            if (mPlanInfo == null || mPlanInfo.chapters == null || mPlanInfo.chapters.isEmpty()) {
                sectionMap.put(chapterNode.id, sectionList);
                continue;
            }

            // 编辑计划时过滤掉计划中已有的节
            List<BookChapterCollection.BookChapterNode> filterSectionList = new ArrayList<>();
            for (BookChapterCollection.BookChapterNode sectionNode : sectionList) {
                if (!mPlanInfo.chapters.contains(sectionNode.kgURI)) {
                    filterSectionList.add(sectionNode);
                }
            }
            filterSectionList.sort(Comparator.comparing(info -> info.order));
            sectionMap.put(chapterNode.id, filterSectionList);
        }

        return sectionMap;
    }

    /**
     * 获取当前年级下的章，编辑计划时过滤掉计划中已有的章
     *
     * @param scroll 为true时只返回单词数大于0的章
     * @param selected 所有章的选中状态
     */
    private List<BookChapterCollection.BookChapterNode> getChapterNodeList(boolean scroll, boolean selected) {
        // Chapters are taken as the level 3 nodes whose from matches the id of the grade at
        // mTempBookIndex in mBookList.
        if (mData == null || mData.isEmpty()) {
            return null;
        }

        List<BookChapterCollection.BookChapterNode> chapterNodeList;
        // scroll true keeps only chapters with words of their own; false keeps all of them, for
        // sections mode.
        if (scroll) {
            chapterNodeList = mData.stream()
                    .filter(bookInfo -> bookInfo.from == mBookList.get(mTempBookIndex).id)
                    .filter(bookInfo -> bookInfo.level == 3)
                    .filter(bookInfo -> bookInfo.chapterWords > 0)
                    .collect(Collectors.toList());
        } else {
            chapterNodeList = mData.stream()
                    .filter(bookInfo -> bookInfo.from == mBookList.get(mTempBookIndex).id)
                    .filter(v -> v.level == 3)
                    .collect(Collectors.toList());
        }
        chapterNodeList.sort(Comparator.comparing(info -> info.order));
        if (chapterNodeList == null || chapterNodeList.isEmpty()) {
            return null;
        }

        // The collected nodes are the same objects held in mData, so this overwrites any earlier
        // taps on them.
        for (BookChapterCollection.BookChapterNode chapterNode : chapterNodeList) {
            chapterNode.selected = selected;
        }

        if (mPlanInfo == null || mPlanInfo.chapters == null || mPlanInfo.chapters.isEmpty()) {
            return chapterNodeList;
        }

        // When editing, chapters whose kgURI is already in the plan are dropped; the result can be
        // an empty list.
        List<BookChapterCollection.BookChapterNode> filterNodeList = new ArrayList<>();
        for (BookChapterCollection.BookChapterNode node : chapterNodeList) {
            if (!mPlanInfo.chapters.contains(node.kgURI)) {
                filterNodeList.add(node);
            }
        }
        return filterNodeList;
    }

    /**
     * Returns -1 for a null or empty list or name. PeriodInfo items are compared by eName and book
     * nodes by kgName. For any other element type, or when no item matches, the result is 0, so
     * callers passing the press list always get the first entry.
     */
    private <T> int getItemIndex(List<T> dataList, String name) {
        if (dataList == null || dataList.isEmpty() || name == null || TextUtils.isEmpty(name)) {
            return -1;
        }

        for (int i = 0 ; i < dataList.size() ; i++) {
            T item = dataList.get(i);
            if (item instanceof Discipline.PeriodInfo) {
                if (TextUtils.equals(((Discipline.PeriodInfo) item).eName, name)) {
                    return i;
                }
            } else if (item instanceof BookChapterCollection.BookChapterNode) {
                if (TextUtils.equals(((BookChapterCollection.BookChapterNode) item).kgName, name)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Marks only the item at selectedIndex as selected. Example: index 1 on 3 items gives false,
     * true, false; index -1 gives all false; an index past the end changes nothing.
     */
    private <T> void updateSelectedStatus(int selectedIndex, List<T> dataList) {

        if (dataList == null || dataList.isEmpty() || selectedIndex >= dataList.size()) {
            return;
        }

        for (int i = 0 ; i < dataList.size() ; i++) {
            T item = dataList.get(i);
            if (item instanceof Discipline.PeriodInfo) {
                ((Discipline.PeriodInfo) item).isSelected = i == selectedIndex;
            } else if (item instanceof TextbookBean) {
                ((TextbookBean) item).selected = i == selectedIndex;
            } else if (item instanceof BookChapterCollection.BookChapterNode) {
                ((BookChapterCollection.BookChapterNode) item).selected = i == selectedIndex;
            }
        }

    }

    /**
     * 根据各个学段返回对应的出版社列表
     * 用全局版本过滤，来决定是否应该展示选中
     * @param selectedPeriodValue 学段名称
     */
    private List<TextbookBean> getPressList(String selectedPeriodValue) {

        ArrayList<String> versionNameList;
        if (TextUtils.equals("high", selectedPeriodValue)) {
            versionNameList = HIGH_VERSION_DATA;
        } else if (TextUtils.equals("middle", selectedPeriodValue)) {
            versionNameList = MIDDLE_VERSION_DATA;
        } else {
            versionNameList = PRIMARY_VERSION_DATA;
        }
        // A null result makes the period tap hide the press and grade lists, and stops the startup
        // chain.
        if (versionNameList == null || versionNameList.isEmpty()) {
            return null;
        }

        // The subject key passed to TextbookManager alongside the period name.
        String versionJson = "english";
        SubjectBooksResponse allVersionBooks = TextbookManager.loadSubjectBooks(this, selectedPeriodValue, versionJson);
        if (allVersionBooks == null) {
            return null;
        }
        List<TextbookBean> allVersionBookList = allVersionBooks.data;
        if (allVersionBookList == null || allVersionBookList.isEmpty()) {
            return null;
        }

        List<TextbookBean> valueFilterPresses = new ArrayList<>();
        // The outer loop runs over version names, so the result follows the order the server sent
        // them in, not the order of the loaded books.
        for (String name : versionNameList) {
            for (TextbookBean textbookBean : allVersionBookList) {
                if (TextUtils.equals(textbookBean.globalversion, name)) {
                    // In the plan's own period only the plan's press is kept. Example: names [A,
                    // B], plan press B: under name A nothing is added, under B the book for B is
                    // added and the inner loop breaks. In other periods every book whose
                    // globalversion matches a name is added.
                    if (mPlanInfo != null && mPlanInfo.period != null
                            && !TextUtils.isEmpty(mPlanInfo.period)
                            && TextUtils.equals(mPlanInfo.period, selectedPeriodValue)) {
                        // 编辑计划时，计划所在学段只保留计划中的出版社
                        if (mPlanInfo.press != null && !TextUtils.isEmpty(mPlanInfo.press)
                                && TextUtils.equals(mPlanInfo.press, textbookBean.globalversion)) {
                            valueFilterPresses.add(textbookBean);
                            break;
                        }
                        continue;
                    }
                    valueFilterPresses.add(textbookBean);
                }
            }
        }
        return valueFilterPresses;
    }

    /**
     * Level 2 nodes of the loaded tree are the grades; they are returned sorted by order, or null
     * when there are none.
     */
    private List<BookChapterCollection.BookChapterNode> getBookNodeList() {
        if (mData == null || mData.isEmpty()) {
            return null;
        }

        // 当前的教材框架树下 所有的年级
        List<BookChapterCollection.BookChapterNode> bookNodeList = mData.stream()
                .filter(bookInfo -> bookInfo.level == 2)
                .collect(Collectors.toList());
        if (bookNodeList == null || bookNodeList.isEmpty()) {
            return null;
        }

        bookNodeList.sort(Comparator.comparing(info -> info.order));
        return bookNodeList;
    }

    /**
     * 获取各学段可用的教材版本，并初始化学段和出版社的选中位置
     */
    private void getAvailableVersionData() {
        // The overlay stays until either callback hides it.
        mFlProgress.setVisibility(View.VISIBLE);
        Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);

        // UI work in these callbacks is posted with runOnUiThread.
        V3ApiClient.get(this, "/uni/v3/edu/chapters/period-textbooks", new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "getAvailableVersionData_v3_onFailure code=" + code + " msg=" + msg);
                UnitSelectActivity.this.runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    AppUtils.showToast(UnitSelectActivity.this, "获取数据失败，请稍后再试！");
                });
            }

            @Override
            public void onSuccess(Object object) {
                Log.i(TAG, "getAvailableVersionData_v3_onSuccess");
                try {
                    UnitSelectActivity.this.runOnUiThread(() -> mFlProgress.setVisibility(View.GONE));
                    // Cleared before refilling so that a repeated load does not duplicate entries
                    // in the shared lists.
                    PRIMARY_VERSION_DATA.clear();
                    MIDDLE_VERSION_DATA.clear();
                    HIGH_VERSION_DATA.clear();

                    JSONArray versionArray;
                    // Any non-array response is treated as an empty list, which leaves no periods.
                    if (object instanceof JSONArray) {
                        versionArray = (JSONArray) object;
                    } else {
                        versionArray = new JSONArray();
                    }
                    for (int i = 0; i < versionArray.length(); i++) {
                        JSONObject versionObject = versionArray.getJSONObject(i);
                        // Entries missing "period" or "typename" are skipped; any period other
                        // than "high" or "middle" counts as primary.
                        if (versionObject.has("period") && versionObject.has("typename")) {
                            if (TextUtils.equals("high", versionObject.getString("period"))) {
                                HIGH_VERSION_DATA.add(versionObject.getString("typename"));
                            } else if (TextUtils.equals("middle", versionObject.getString("period"))) {
                                MIDDLE_VERSION_DATA.add(versionObject.getString("typename"));
                            } else {
                                PRIMARY_VERSION_DATA.add(versionObject.getString("typename"));
                            }
                        }
                    }
                    Log.i(TAG, "onResponse: high_school = " + HIGH_VERSION_DATA);
                    Log.i(TAG, "onResponse: middle_school = " + MIDDLE_VERSION_DATA);
                    Log.i(TAG, "onResponse: primary_school = " + PRIMARY_VERSION_DATA);

                    // Only periods that have versions are added, so list indices differ from the
                    // ids 0, 1 and 2. Example: with no primary versions, index 0 is middle school.
                    mPeriodList = new ArrayList<>();
                    if (!PRIMARY_VERSION_DATA.isEmpty()) {
                        mPeriodList.add(new Discipline.PeriodInfo(0, "小学", "primary"));
                    }
                    if (!MIDDLE_VERSION_DATA.isEmpty()) {
                        mPeriodList.add(new Discipline.PeriodInfo(1, "初中", "middle"));
                    }
                    if (!HIGH_VERSION_DATA.isEmpty()) {
                        mPeriodList.add(new Discipline.PeriodInfo(2, "高中", "high"));
                    }
                    if (mPeriodList.isEmpty()) {
                        mTvChapterCondition.setVisibility(View.GONE);
                        return;
                    }

                    // The plan's period is looked up by eName.
                    if (mPlanInfo != null && mPlanInfo.period != null && !TextUtils.isEmpty(mPlanInfo.period)) {
                        mTempPeriodIndex = getItemIndex(mPeriodList, mPlanInfo.period);
                        mSelectedPeriodIndex = mTempPeriodIndex;
                    }

                    // mTempPeriodIndex is still the 0 set in initData unless the plan supplied a
                    // period.
                    mPressList = getPressList(mPeriodList.get(mTempPeriodIndex).eName);
                    if (mPressList == null || mPressList.isEmpty()) {
                        return;
                    }

                    // getItemIndex does not compare presses, so for presses this yields 0,
                    // the first press in the filtered list. In the plan's period that list holds
                    // only the plan's press.
                    if (mPlanInfo != null && mPlanInfo.press != null && !TextUtils.isEmpty(mPlanInfo.press)) {
                        mTempPressIndex = getItemIndex(mPressList, mPlanInfo.press);
                        mSelectedPressIndex = mTempPressIndex;
                    } else {
                        mTempPressIndex = 0;
                        mSelectedPressIndex = 0;
                    }

                    // Loads the framework for the chosen press with loadFirst true, which sets the
                    // initial grade and chapters.
                    UnitSelectActivity.this.runOnUiThread(() ->
                            getBookChapterData(true, mPressList.get(mTempPressIndex).globalversion));
                } catch (JSONException e) {
                    Log.e("ExampleCo", "exception", e);
                }
            }
        });
    }

    /**
     * 当点击新的学段的时候，重置版本
     * 当点击新的出版社的时候，重置年级
     * @param selectedUri 全局版本-通过此参数获取课本框架进行展示
     */
    private void getBookChapterData(boolean loadFirst, String selectedUri) {

        // An empty version name fetches nothing and shows no progress.
        if (selectedUri == null || TextUtils.isEmpty(selectedUri)) {
            return;
        }

        if (loadFirst) {
            mFlProgress.setVisibility(View.VISIBLE);
            Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);
        }

        // The press's globalversion is sent as typename; includeChapterWords is requested because
        // chapter and section filtering depends on chapterWords.
        String url = "/uni/v3/edu/textbook-frameworks?typename=" + selectedUri + "&includeChapterWords=true" ;
        V3ApiClient.get(this, url, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                Log.e(TAG, "getBookChapterData_v3_onFailure code=" + code + " msg=" + msg);
                UnitSelectActivity.this.runOnUiThread(() -> {
                    if (loadFirst) {
                        mFlProgress.setVisibility(View.GONE);
                    }
                    AppUtils.showToast(UnitSelectActivity.this, "获取数据失败，请稍后再试！");
                });
            }

            @Override
            public void onSuccess(Object object) {
                Log.i(TAG, "getBookChapterData_v3_onSuccess");
                if (loadFirst) {
                    UnitSelectActivity.this.runOnUiThread(() -> mFlProgress.setVisibility(View.GONE));
                }

                BookChapterCollection collection = new BookChapterCollection();
                // A non-array response leaves data null, which ends in the empty-data toast.
                if (object instanceof JSONArray) {
                    List<BookChapterCollection.BookChapterNode> dataList = new Gson().fromJson(object.toString(),
                            new TypeToken<List<BookChapterCollection.BookChapterNode>>() {}.getType());
                    collection.data = dataList;
                }

                List<BookChapterCollection.BookChapterNode> data = collection.data;
                if (data == null || data.isEmpty()) {
                    UnitSelectActivity.this.runOnUiThread(() -> Toast.makeText(UnitSelectActivity.this, "获取数据为空！", Toast.LENGTH_SHORT).show());
                    return;
                }
                // The level 1 node carries the period and typename the tree belongs to.
                List<BookChapterCollection.BookChapterNode> bookInfoList = data.stream()
                        .filter(bookInfo -> bookInfo.level == 1).collect(Collectors.toList());
                if (bookInfoList == null || bookInfoList.isEmpty()) {
                    return;
                }
                BookChapterCollection.BookChapterNode bookInfo = bookInfoList.get(0);
                // Drops a response that no longer matches the current temporary period and press.
                // Example: the user taps press A, then press B before A's tree arrives; A's tree
                // fails this check and only B's is kept.
                if (!TextUtils.equals(mPeriodList.get(mTempPeriodIndex).eName, bookInfo.period)
                        || !TextUtils.equals(mPressList.get(mTempPressIndex).globalversion, bookInfo.typename)) {
                    return;
                }

                // mData and mBookList are replaced only after the check above passes.
                UnitSelectActivity.this.mData = collection.data;
                mBookList = getBookNodeList();
                if (mBookList == null || mBookList.isEmpty()) {
                    return;
                }

                UnitSelectActivity.this.runOnUiThread(() -> {
                    // Only the startup chain passes loadFirst, so only it commits a grade and
                    // builds chapters here; popup browsing waits for a grade tap.
                    if (loadFirst) {
                        // The plan's grade is found by kgName. If it is missing, getItemIndex
                        // yields 0, so the first grade by order is picked.
                        if (mPlanInfo != null && mPlanInfo.grade != null && !TextUtils.isEmpty(mPlanInfo.grade)) {
                            mTempBookIndex = getItemIndex(mBookList, mPlanInfo.grade);
                            mSelectedBookIndex = mTempBookIndex;
                        } else {
                            mTempBookIndex = 0; // 默认选择第一个年级
                            mSelectedBookIndex = 0;
                        }
                        // The lists are snapshotted along with the indices, as on a grade tap.
                        mSelectedPressList = mPressList;
                        mSelectedBookList = mBookList;

                        mTvChapterCondition.setText(String
                                .format(getString(R.string.activity_unit_select_chapters_condition),
                                        mPeriodList.get(mSelectedPeriodIndex).cName,
                                        mPressList.get(mSelectedPressIndex).press,
                                        mBookList.get(mSelectedBookIndex).kgName));
                        updateAllChapterData(false);
                    }
                    // With isExistTemp false this only refreshes the grade list while the popup is
                    // showing.
                    initBookList(false, mBookList);
                });
            }
        });

    }

    /**
     * Builds the URI list from selected chapters first and falls back to selected sections only
     * when no chapter qualifies.
     */
    private void goToCreatePlan() {
        if (mData == null  || mData.isEmpty()
                || mChapterList == null || mChapterList.isEmpty()) {
            Toast.makeText(this, "请选择您想背单词的范围", Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<String> displayWords = new ArrayList<>();
        /** 选中的章或节的知识点URI列表 */
        ArrayList<String> uriList = new ArrayList<>();
        for (BookChapterCollection.BookChapterNode node : mChapterList) {
            // A selected chapter counts only when chapterWords is above 0.
            if (node.selected && node.chapterWords > 0) {
                uriList.add(node.kgURI);
                displayWords.add(node.kgName);
            }
        }
        Log.i(TAG, "已选择的章Uri： " + displayWords);

        if (uriList.isEmpty() || displayWords.isEmpty()) {
            if (mChapterSectionMap != null && !mChapterSectionMap.isEmpty()) {
                for (BookChapterCollection.BookChapterNode node : mChapterList) {
                    List<BookChapterCollection.BookChapterNode> sectionNodeList = mChapterSectionMap.get(node.id);
                    if (sectionNodeList == null || sectionNodeList.isEmpty()) {
                        continue;
                    }
                    for (BookChapterCollection.BookChapterNode sectionNode : sectionNodeList) {
                        if (sectionNode.selected) {
                            uriList.add(sectionNode.kgURI);
                            // Section entries are labelled as chapter name, a hyphen, then section
                            // name.
                            displayWords.add(node.kgName + "-" + sectionNode.kgName);
                        }
                    }
                }
            }
        }
        Log.i(TAG, "已选择的节Uri： " + displayWords);

        if (uriList.isEmpty() || displayWords.isEmpty()) {
            AppUtils.showToast(this, "请选择您想背单词的范围");
            return;
        }

        // Editing posts the new URIs for the existing plan; otherwise the committed period, press,
        // grade and chapters go to CreateVocabularyPlanActivity.
        if (mPlanInfo != null) {
            gotoExpansionPlanWords(uriList);
        } else {
            Intent intent = new Intent(this, CreateVocabularyPlanActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("condition_global_period", mPeriodList.get(mSelectedPeriodIndex));
            bundle.putString("condition_global_version", mSelectedPressList.get(mSelectedPressIndex).globalversion);
            bundle.putString("condition_global_press", mSelectedPressList.get(mSelectedPressIndex).press);

            bundle.putSerializable("condition_book_node", mSelectedBookList.get(mSelectedBookIndex));

            bundle.putStringArrayList("condition_chapter_uri", uriList);
            bundle.putStringArrayList("condition_chapter_name", displayWords);

            intent.putExtras(bundle);
            startActivity(intent);
            // This activity finishes after starting the next one, so Back does not return here.
            finish();
        }

    }

    /**
     * The event carries the committed period eName, grade kgName and press globalversion plus the
     * new URIs, is posted on the default EventBus, and then this activity finishes.
     */
    private void gotoExpansionPlanWords(ArrayList<String> newList) {
        TextbookUtils.ExpansionWordsEventMsg eventMsg = new TextbookUtils.ExpansionWordsEventMsg();
        eventMsg.period = mPeriodList.get(mSelectedPeriodIndex).eName;
        eventMsg.grade = mSelectedBookList.get(mSelectedBookIndex).kgName;
        eventMsg.press = mSelectedPressList.get(mSelectedPressIndex).globalversion;
        eventMsg.chapters = newList;

        EventBus.getDefault().post(eventMsg);
        finish();
    }

    /**
     * One adapter type serves the period, press and grade lists; what each row shows depends on
     * the runtime type of its item.
     */
    public static class CustomAdapter<T> extends RecyclerView.Adapter<CustomViewHolder> {

        private final Context mContext;
        private List<T> mDataList;
        private final OnCustomItemClickListener mListener;

        public CustomAdapter(Context context, List<T> dataList, OnCustomItemClickListener listener) {
            mContext = context;
            mDataList = dataList;
            mListener = listener;
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.rv_unit_select_custom_item, parent, false);
            return new CustomViewHolder(view);
        }

        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        @Override
        public void onBindViewHolder(CustomViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            String itemContent = "";
            boolean itemSelected = false;

            // An item of any other type shows empty text and is not selected.
            Object item = mDataList.get(position);
            if (item instanceof Discipline.PeriodInfo) {
                itemContent = ((Discipline.PeriodInfo) item).cName;
                itemSelected= ((Discipline.PeriodInfo) item).isSelected;
            } else if (item instanceof TextbookBean) {
                itemContent = ((TextbookBean) item).press;
                itemSelected = ((TextbookBean) item).selected;
            } else if (item instanceof BookChapterCollection.BookChapterNode) {
                itemContent = ((BookChapterCollection.BookChapterNode) item).kgName;
                itemSelected = ((BookChapterCollection.BookChapterNode) item).selected;
            }

            holder.mTvItemName.setText(itemContent);
            holder.mTvItemName.setSelected(itemSelected);
            holder.mTvItemName.setTextColor(mContext.getResources()
                    .getColor(itemSelected ? R.color.white : R.color.black_9, mContext.getTheme()));
            // The click reports the position captured at bind; every data change calls
            // notifyDataSetChanged, which rebinds all rows, so the positions stay current.
            holder.mTvItemName.setOnClickListener(v -> {
                        if (mListener != null) {
                            mListener.OnCustomItemClick(position);
                        }
                    });
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        public List<T> getDataList() {
            return mDataList;
        }

        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(final List<T> dataList) {
            // Stores the given list itself; callers often pass the same list again after changing
            // its selection flags.
            mDataList = dataList;
            notifyDataSetChanged();
        }
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public  TextView mTvItemName;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.rv_unit_select_custom_tv_name);
        }
    }

    public interface OnCustomItemClickListener {
        void OnCustomItemClick(int position);
    }

    /**
     * Shows the sections of one chapter with a check icon and reports taps by position to the
     * listener that ChapterAdapter supplies.
     */
    public static class SectionAdapter extends RecyclerView.Adapter<SectionViewHolder> {

        private List<BookChapterCollection.BookChapterNode> mChapterNodeList;
        private final OnSectionItemClickListener mListener;

        public SectionAdapter(List<BookChapterCollection.BookChapterNode> chapterNodeList,
                              OnSectionItemClickListener listener) {
            mChapterNodeList = chapterNodeList;
            mListener = listener;
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.layout_select_section_item, parent, false);
            return new SectionViewHolder(view);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<BookChapterCollection.BookChapterNode> chapterNodeList) {
            mChapterNodeList = chapterNodeList;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, final int position) {
            BookChapterCollection.BookChapterNode node = mChapterNodeList.get(position);
            if (node != null) {
                holder.mTvContent.setText(node.kgName);
                holder.mIvCheck.setSelected(node.selected);
                holder.mTvContent.setSelected(node.selected);
                holder.itemView.setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onSectionItemClick(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mChapterNodeList.size();
        }

    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIvCheck;
        public TextView  mTvContent;
        public SectionViewHolder(View itemView) {
            super(itemView);
            mIvCheck = itemView.findViewById(R.id.layout_select_section_item_iv_check);
            mTvContent = itemView.findViewById(R.id.layout_select_section_item_tv_content);
        }
    }

    public interface OnSectionItemClickListener {
        void onSectionItemClick(int position);
    }

    /**
     * Shows chapters and, in sections mode, a nested section list under each chapter that has
     * sections; every tap is forwarded to OnChapterItemClickListener, which changes the shared
     * nodes and calls updateData.
     */
    public static class ChapterAdapter extends RecyclerView.Adapter<ChapterViewHolder> {
        private List<BookChapterCollection.BookChapterNode> mChapterNodeList;
        private Map<Integer, List<BookChapterCollection.BookChapterNode>> mChapterSectionMap;
        private final OnChapterItemClickListener mChapterListener;
        private final Context mContext;

        public ChapterAdapter(Context context,
                              List<BookChapterCollection.BookChapterNode> chapterNodeList,
                              Map<Integer, List<BookChapterCollection.BookChapterNode>> sectionMap,
                              OnChapterItemClickListener chapterListener) {
            mContext = context;
            mChapterNodeList = chapterNodeList;
            mChapterSectionMap = sectionMap;
            mChapterListener = chapterListener;
        }

        @Override
        public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.layout_select_chapter_item, parent, false);
            return new ChapterViewHolder(view);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(List<BookChapterCollection.BookChapterNode> chapterNodeList,
                              Map<Integer, List<BookChapterCollection.BookChapterNode>> sectionMap) {
            mChapterNodeList = chapterNodeList;
            mChapterSectionMap = sectionMap;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ChapterViewHolder holder, final int position) {
            BookChapterCollection.BookChapterNode node = mChapterNodeList.get(position);
            holder.mTvContent.setText(node.kgName);
            holder.mIvCheck.setSelected(node.selected);
            holder.mTvContent.setSelected(node.selected);

            // A null map means flat mode: no arrow and no section list for any chapter.
            if (mChapterSectionMap == null) {
                holder.mIvArrow.setVisibility(View.GONE);
                holder.mRvSections.setVisibility(View.GONE);
            } else {
                List<BookChapterCollection.BookChapterNode> sectionList = mChapterSectionMap.get(node.id);
                if (sectionList == null || sectionList.isEmpty()) {
                    holder.mIvArrow.setVisibility(View.GONE);
                    holder.mRvSections.setVisibility(View.GONE);
                } else {
                    holder.mIvArrow.setVisibility(View.VISIBLE);
                    // The list is hidden first, then shown only when the chapter's isExpand flag,
                    // mirrored on the arrow, is set.
                    holder.mRvSections.setVisibility(View.GONE);

                    holder.mIvArrow.setSelected(node.isExpand);
                    holder.mRvSections.setVisibility(holder.mIvArrow.isSelected() ? View.VISIBLE : View.GONE);

                    holder.mIvArrow.setOnClickListener(v -> {
                        if (mChapterListener != null) {
                            mChapterListener.onChapterExpandClick(position);
                        }
                    });

                    // A new layout manager and SectionAdapter are made on each bind, so the nested
                    // list always shows the current section list from the map.
                    LinearLayoutManager layoutManager = new
                            LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
                    holder.mRvSections.setLayoutManager(layoutManager);

                    // The chapter node and its position are captured so onSectionItemClick can
                    // check that they still match.
                    SectionAdapter sectionAdapter = new SectionAdapter(sectionList,
                            sectionPosition -> {
                                if (mChapterListener != null) {
                                    mChapterListener.onSectionItemClick(node, position, sectionPosition);
                                }
                            });
                    holder.mRvSections.setAdapter(sectionAdapter);
                }
            }

            // Tapping the chapter text or its check icon both toggle the chapter.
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
        public int getItemCount() {
            return mChapterNodeList.size();
        }
    }

    public static class ChapterViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIvCheck;
        public ImageView mIvArrow;
        public RecyclerView mRvSections;
        public TextView  mTvContent;

        public ChapterViewHolder(View itemView) {
            super(itemView);
            mIvCheck = itemView.findViewById(R.id.layout_select_chapter_item_iv_check);
            mTvContent = itemView.findViewById(R.id.layout_select_chapter_item_tv_content);
            mIvArrow = itemView.findViewById(R.id.layout_select_chapter_item_iv_arrow);
            mRvSections = itemView.findViewById(R.id.layout_select_chapter_item_rv_sections);
        }
    }

    /**
     * Implemented in initChapterNodes, where each callback changes mChapterList or
     * mChapterSectionMap and then refreshes the adapter and the all-select icon.
     */
    public interface OnChapterItemClickListener {
        void onChapterItemClick(int position);

        void onChapterExpandClick(int chapterPosition);

        void onSectionItemClick(BookChapterCollection.BookChapterNode chapterNode,
                                int chapterPosition, int sectionPosition);
    }

}
