/*
 * Lists past exam papers for a chosen subject, paper type, grade and province/city, fetched from a
 * server endpoint 20 at a time. onCreate binds views, registers listeners, then restores the
 * selection from the launching intent and stored preferences. The subject tabs are built only
 * after a bundled province/city JSON asset is parsed on a worker thread, and selecting a tab sends
 * the first paper request. The filter controls (tabs, type buttons, grade rows, location popup
 * confirm, page buttons) update the shared selection fields and call requestTestPaperData, whose
 * response replaces mPapersData and refreshes the grid and paging bar. The nested adapters,
 * holders, callback interfaces and item decoration serve the paper grid, the grade list and the
 * two-column location picker.
 */
package edu.zenveza.learningmachineandroidapp.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.GradeBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import edu.zenveza.learningmachineandroidapp.R;

import app.prefs.AppPrefs;
import app.net.V3ApiClient;
import app.update.PopupHelper;
import app.feedback.view.FeedbackDialog;
import app.util.AppUtils;
import app.prefs.UserSession;
import app.download.AssetReader;
import app.executor.ThreadPools;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阶段真题测的主页界面
 */
public class OldExamTestActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "OldExamTestActivity";
    private final static int PAGE_SIZE_DEFAULT = 20;    // 默认显示条目个数
    private ImageView mLlBack;
    private TextView mTvTitle, mTvLocation;
    private TabLayout mTbSubject;
    private TextView mTvTypeMonth, mTvTypeMiddle, mTvTypeEnd, mTvTypeEntrance;
    private LinearLayout mLlLocation;
    private LinearLayout mLlFlip;
    private TextView mTvBtnPrePage, mTvPageContent, mTvBtnNextPage;
    private RecyclerView mRvTestPapers, mRvTestGrade;
    private TextView mTvDescription;
    private ImageView mIvProgress;

    /**
     * Last parsed server response: its count drives the page total in updateBottomPageBtn and in
     * the next-page click, and its records back the paper grid and its item clicks.
     */
    private PapersData mPapersData;
    /**
     * Picker adapters for the location popup; the popup's dismiss listener nulls both, so each
     * showSelectLocationDialog builds them again against the newly inflated recycler views.
     */
    private LocationAdapter<ProvinceInfo> mProvinceAdapter;
    private LocationAdapter<ProvinceInfo.CityInfo> mCityAdapter;
    /**
     * Created on the first non-empty result and reused afterwards through updateData.
     */
    private PaperAdapter mPaperAdapter;
    private GradeAdapter mGradeAdapter;
    /**
     * Recycler views inside the location popup, reassigned every time the popup layout is
     * inflated.
     */
    private RecyclerView mRvProvince, mRvCity;
    private PopupHelper mPopWindow;
    /**
     * Shown once in initData; onPause hides it and onResume reshows it.
     */
    private FeedbackDialog mFloatMenu;
    /**
     * Holds a subject code such as "math" rather than a display name, and is sent as the subject
     * query parameter.
     */
    private String mSelectedSubject;
    private String mSelectedPeriod;     // 阶段
    private String mSelectedProvince = "河南";    // 默认显示河南省的试卷，修改后会存储到用户信息中
    private String mSelectedCity = "郑州市";      // 默认显示郑州市的试卷，修改后会存储到用户信息中
    private String mSelectedType;       // 选中的试卷类型（index为0-3分别对应期中、期末、中考/小升初、月考；默认显示中考）
    /**
     * Subject captured when a request is sent; the response callbacks compare it with
     * mSelectedSubject and drop the result when the user has switched subject in the meantime.
     */
    private String mRequestSubject;
    private List<String> mSubjectList;  // 学科列表
    private List<ProvinceInfo> mProvinceList;   // 省市列表
    private int mPageIndex = 1; // 当前页面索引（默认显示第1页）
    /**
     * Committed picker positions, resolved by name in initLocationInfo and changed afterwards only
     * by the popup's confirm button.
     */
    private int mSelectedProvinceIndex = 0;
    private int mSelectedCityIndex = 0;
    private int mSelectedProTempIndex = 0;  // 选择（临时）的省份索引
    private int mSelectedCityTempIndex = 0; // 选择（临时）的城市索引
    /**
     * True for every paper type except index 2, the entrance exam; it also adds the grade
     * parameter to requests and narrows paper item widths.
     */
    private boolean mShowGrade = false;     // 是否显示年级按钮
    private List<GradeBean> mGradeList; //年级列表
    private int mSelectGradeIndex = 0; //选中年级的索引值
    /**
     * Set only when onPause hides the float menu, so onResume reshows it just in that case and not
     * on the first resume after onCreate.
     */
    private boolean mFloatMenuHiddenOnPause = false;

    /**
     * 根据索引 index 获取对应的 Tab 布局对象
     *  @param isChecked 是否为选中状态
     */
    private View getTabView(int index, boolean isChecked) {
        // The subject code at index is turned into its display name, and the tab is styled as
        // selected or not from the start.
        String subjectCode = mSubjectList.get(index);
        View v = LayoutInflater.from(this).inflate(R.layout.layout_tab_old_exam_test, null);
        TextView tv = v.findViewById(R.id.layout_old_exam_test_tab);
        tv.setText(Discipline.subjectName(subjectCode));
        setTvTabType(tv, isChecked);
        return v;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The float menu is shown here once; later visibility is handled by onPause and onResume.
        mFloatMenu = new FeedbackDialog(this);
        mFloatMenu.showView();
        mTvTitle.setText("阶段真题测");

        // The period extra picks the subject list: "primary" gets three subjects and hides the
        // month-exam button, any other value (including a missing one) gets five and shows it. The
        // entrance button label becomes 小升初 or 中考, and that label is later sent as the paper type.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mSelectedSubject = bundle.getString("exams_selected_subject");
                mSelectedPeriod = bundle.getString("exams_selected_period");
                mSubjectList = new ArrayList<>();
                if (!TextUtils.isEmpty(mSelectedPeriod) && "primary".equals(mSelectedPeriod)) {
                    mSubjectList.add("math");
                    mSubjectList.add("english");
                    mSubjectList.add("chinese");
                    mTvTypeEntrance.setText("小升初");
                    mTvTypeMonth.setVisibility(View.GONE); //小学的时候不要“月考”了
                } else {
                    mSubjectList.add("math");
                    mSubjectList.add("english");
                    mSubjectList.add("chinese");
                    mSubjectList.add("physics");
                    mSubjectList.add("chemistry");
                    mTvTypeEntrance.setText("中考");
                    mTvTypeMonth.setVisibility(View.VISIBLE);
                    mTvTypeMonth.setText("月考");
                }
            }
        }
        // 初始化真题试卷分类的 RecyclerView 列表控件
        mRvTestPapers.setLayoutManager(new GridLayoutManager(this, 2));
        mRvTestPapers.addItemDecoration(new SpaceItemDecoration(this, 16, 16));
        // 初始化省份城市文本
        String proCity = UserSession.getProvinceCity(this);
        // The stored value has the form "province,city", written by the popup's confirm button; an
        // empty half keeps the default name.
        if (!TextUtils.isEmpty(proCity)) {
            String[] array = proCity.split(",");
            String tempProvince = array[0];
            String tempCity = array[1];
            if (!TextUtils.isEmpty(tempProvince)) {
                mSelectedProvince = tempProvince;
            }
            if (!TextUtils.isEmpty(tempCity)) {
                mSelectedCity = tempCity;
            }
        }

        // 解析本地位置信息
        mTvLocation.setText(String.format(getString(R.string.current_location), mSelectedProvince, mSelectedCity));
        // Parsing runs on a worker thread, so both callbacks hop to the UI thread. Location
        // indexes are resolved before tabs are added, and tab selection is what fires the first
        // paper request.
        parseLocalLocationData(new OnJsonParseListener<ProvinceInfo.ProvinceList>() {
            @Override
            public void onSuccess(ProvinceInfo.ProvinceList provinceList) {
                mProvinceList = provinceList.provinceList;
                runOnUiThread(() -> {
                    initLocationInfo();
                    initTabLayout();   // 初始化 TabLayout 标签栏
                });
            }

            @Override
            public void onFailure(String e) {
                // On failure no subject tabs are added, so no request is fired from tab selection.
                runOnUiThread(() -> Toast.makeText(OldExamTestActivity.this, e, Toast.LENGTH_SHORT).show());
            }
        });

        // The labels, the restored paper type and the grade setup are all applied only when both
        // the middle and end buttons are visible.
        if (mTvTypeMiddle.getVisibility() == View.VISIBLE && mTvTypeEnd.getVisibility() == View.VISIBLE) {
            mTvTypeMiddle.setText("期中");
            mTvTypeEnd.setText("期末");

            // （文案设置）从上次记录中获取 ”月考、期中...“数据，如果为空就默认“中考”的 index 为 2
            mSelectedType = AppPrefs.getOldTestTag(this);
            int index = 2;
            if (TextUtils.isEmpty(mSelectedType)) {
                mSelectedType = mTvTypeEntrance.getText().toString();
            } else {
                if (mTvTypeMiddle.getText().toString().equals(mSelectedType)) {
                    index = 0;
                } else if (mTvTypeEnd.getText().toString().equals(mSelectedType)) {
                    index = 1;
                } else if (mTvTypeMonth.getVisibility() == View.VISIBLE
                        && mTvTypeMonth.getText().toString().equals(mSelectedType)) {
                    index = 3;
                } else {
                    mSelectedType = mTvTypeEntrance.getText().toString();
                }
            }

            // The grade list depends on the period. The stored grade id is looked up by id; when
            // it is -1 or not in the list, mSelectGradeIndex stays 0.
            if (!TextUtils.isEmpty(mSelectedPeriod)) {
                mGradeList = GradeBean.getGradeBeanList(mSelectedPeriod);
                int gradeId = AppPrefs.getOldTestGrade(this);
                if (gradeId != -1) {
                    for (int i = 0; i < mGradeList.size(); i++) {
                        GradeBean gradeBean = mGradeList.get(i);
                        if (gradeBean.getGradeId() == gradeId) {
                            mSelectGradeIndex = i;
                            break;
                        }
                    }
                }
            }
            // 更新”年级“并请求试卷数据
            initGradeData(false, index);
        }
    }

    /**
     * Highlights the type button at index and shows the grade list for every type except 2. It
     * creates the grade adapter on first use, otherwise pushes the current list and index into it.
     * With requestPapers true it also stores the type label and reloads from page 1; initData
     * passes false because the first request comes from tab selection.
     */
    private void initGradeData(boolean requestPapers, int index) {
        mTvTypeMiddle.setSelected(index == 0);
        mTvTypeEnd.setSelected(index == 1);
        mTvTypeEntrance.setSelected(index == 2);
        mTvTypeMonth.setSelected(index == 3);

        //根据阶段（及其类型索引值）确定是否需要显示（年级列表）
        mRvTestGrade.setVisibility(index == 2 ? View.GONE : View.VISIBLE);
        mShowGrade = index != 2;
        if (mShowGrade) {
            // （设置年级切换的点击事件）选择具体年级时，更新试卷数据
            if (mGradeAdapter == null) {
                // A grade tap stores that grade's id for the next visit and reloads from page 1.
                mGradeAdapter = new GradeAdapter(OldExamTestActivity.this, mGradeList, mSelectGradeIndex, gradeIndex -> {
                    mSelectGradeIndex = gradeIndex;
                    AppPrefs.saveOldTestGrade(OldExamTestActivity.this, mGradeList.get(mSelectGradeIndex).getGradeId());
                    mPageIndex = 1;
                    requestTestPaperData();
                });
                mRvTestGrade.setAdapter(mGradeAdapter);
                mRvTestGrade.setLayoutManager(new LinearLayoutManager(this));
            } else {
                mGradeAdapter.upDateData(mGradeList, mSelectGradeIndex);
            }
        }
        // Only user-driven type changes persist the label and reload; the restore path in initData
        // skips both.
        if (requestPapers) {
            AppPrefs.saveOldTestTag(this, mSelectedType);
            mPageIndex = 1;
            requestTestPaperData();
        }
    }

    /**
     * 设置点击事件监听
     */
    private void initListener() {
        mLlBack.setOnClickListener(this);
        mTvTypeMonth.setOnClickListener(this);
        mTvTypeMiddle.setOnClickListener(this);
        mTvTypeEnd.setOnClickListener(this);
        mTvTypeEntrance.setOnClickListener(this);
        mLlLocation.setOnClickListener(this);
        mTvBtnPrePage.setOnClickListener(this);
        mTvBtnNextPage.setOnClickListener(this);
        mTvDescription.setOnClickListener(this);

        // Registered before initTabLayout adds any tab, so a tab added as selected there reaches
        // onTabSelected and sends the first request.
        mTbSubject.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                Log.i(TAG, "onTabSelected position: " + position);
                // 重新获取试卷信息

                if (mSubjectList == null || mSubjectList.isEmpty()) {
                    return;
                }
                // Switching subject restarts at page 1 and stores the subject code for later
                // visits.
                mPageIndex = 1;
                mSelectedSubject = mSubjectList.get(position);
                AppPrefs.saveOldTestSubject(OldExamTestActivity.this, mSelectedSubject);
                // Tabs use custom views, so the selected style is applied by hand; a tab without a
                // custom view still updates the subject but sends no request.
                View view = tab.getCustomView();
                if (view == null) {
                    return;
                }
                TextView tvTab = view.findViewById(R.id.layout_old_exam_test_tab);
                tvTab.setSelected(true);
                setTvTabType(tvTab, true);
                tvTab.invalidate();
                requestTestPaperData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                Log.i(TAG, "onTabUnselected position: " + position);
                // Reverts the custom view to the unselected style; no request is sent here.
                View view = tab.getCustomView();
                if (view == null) {
                    return;
                }
                TextView tvTab = view.findViewById(R.id.layout_old_exam_test_tab);
                tvTab.setSelected(false);
                setTvTabType(tvTab, false);
                tvTab.invalidate();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * 初始化位置信息
     */
    private void initLocationInfo() {
        // Sets the committed province and city indexes by matching the stored names against the
        // parsed list. When a name has no match, the matching index keeps its earlier value (0 at
        // first).
        if (mProvinceList == null || mProvinceList.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(mSelectedProvince) || TextUtils.isEmpty(mSelectedCity)) {
            return;
        }

        ProvinceInfo info = null;
        for (int i = 0; i < mProvinceList.size(); i++) {
            info = mProvinceList.get(i);
            if (TextUtils.isEmpty(info.getName()) || !info.getName().equals(mSelectedProvince)) {
                continue;
            }
            mSelectedProvinceIndex = i;
            break;
        }

        if (info == null) {
            return;
        }
        // Cities are searched in the ProvinceInfo held by info after the province loop.
        List<ProvinceInfo.CityInfo> cityList = info.getCityList();
        if (cityList == null || cityList.isEmpty()) {
            return;
        }
        for (int j = 0; j < cityList.size(); j++) {
            ProvinceInfo.CityInfo cityInfo = cityList.get(j);

            if (TextUtils.isEmpty(cityInfo.getName()) || !cityInfo.getName().equals(mSelectedCity)) {
                continue;
            }
            mSelectedCityIndex = j;
            break;
        }
    }

    /**
     * 初始化 Tab 标签布局
     */
    private void initTabLayout() {
        // One tab per subject code. Only the tab whose code equals mSelectedSubject is added as
        // selected, which selects it in TabLayout and triggers onTabSelected.
        if (mSubjectList.size() <= 0) {
            return;
        }

        for (int i = 0; i < mSubjectList.size(); i++) {
            boolean selected = (!TextUtils.isEmpty(mSelectedSubject) && mSelectedSubject.equals(mSubjectList.get(i)));
            mTbSubject.addTab(mTbSubject.newTab().setCustomView(getTabView(i, selected)), selected);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView must come first because initListener and initData both use the view fields;
        // initData runs last since it starts the location parse that leads to the first request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_exam_test);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Each branch first drops the tap when AppUtils.isFastClick returns true.
        int id = v.getId();
        if (id == R.id.activity_old_exam_test_ll_back) { //返回按钮（点击事件）
            if (AppUtils.isFastClick()) {
                return;
            }
            finish();
        } else if (id == R.id.activity_old_exam_test_tv_type_middle) { //期中按钮（点击事件）
            if (AppUtils.isFastClick()) {
                return;
            }
            selectTestPaperType(0);
        } else if (id == R.id.activity_old_exam_test_tv_type_end) { //期末按钮（点击事件）
            if (AppUtils.isFastClick()) {
                return;
            }
            selectTestPaperType(1);
        } else if (id == R.id.activity_old_exam_test_tv_type_entrance) { //中考/小升初按钮（点击事件）
            if (AppUtils.isFastClick()) {
                return;
            }
            selectTestPaperType(2);
        } else if (id == R.id.activity_old_exam_test_tv_type_month) { //月考按钮（点击事件）
            if (AppUtils.isFastClick()) {
                return;
            }
            selectTestPaperType(3);
        } else if (id == R.id.activity_old_exam_test_ll_location) { //修改“当前位置”（点击事件）
            if (AppUtils.isFastClick()) {
                return;
            }
            // The location row toggles the popup: a showing popup is dismissed, otherwise a new
            // one is built.
            if (mPopWindow != null && mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            } else {
                showSelectLocationDialog();
            }
        } else if (id == R.id.activity_old_exam_test_tv_page_pre) {
            if (AppUtils.isFastClick()) {
                return;
            }
            // Previous page only above page 1; the current filters are kept.
            if (mPageIndex > 1) {
                mPageIndex--;
                requestTestPaperData();
            }
        } else if (id == R.id.activity_old_exam_test_tv_page_next) {
            if (AppUtils.isFastClick()) {
                return;
            }
            // Next page only while mPageIndex is below ceil(count / 20.0); with 45 papers that is
            // 3 pages, so a tap on page 3 does nothing.
            int pageItemCount = PAGE_SIZE_DEFAULT;
            int totalPage = (int) Math.ceil( mPapersData.count / (pageItemCount * 1.0));
            if (mPageIndex < totalPage) {
                mPageIndex++;
                requestTestPaperData();
            }
        } else if (id == R.id.activity_old_exam_test_tv_description) {
            if (AppUtils.isFastClick()) {
                return;
            }
            // Tapping the message text repeats the request with the current filters and page.
            requestTestPaperData();
        }
    }

    /**
     * 初始化布局，例如：获取控件资源ID
     */
    private void initView() {
        mLlBack = findViewById(R.id.activity_old_exam_test_ll_back);
        mTvTitle = findViewById(R.id.activity_old_exam_test_tv_title);
        mTbSubject = findViewById(R.id.activity_old_exam_test_subject_tab);

        mTvTypeMonth = findViewById(R.id.activity_old_exam_test_tv_type_month);
        mTvTypeMiddle = findViewById(R.id.activity_old_exam_test_tv_type_middle);
        mTvTypeEnd = findViewById(R.id.activity_old_exam_test_tv_type_end);
        mTvTypeEntrance = findViewById(R.id.activity_old_exam_test_tv_type_entrance);
        mLlLocation = findViewById(R.id.activity_old_exam_test_ll_location);
        mTvLocation = findViewById(R.id.activity_old_exam_test_tv_location);
        mLlFlip = findViewById(R.id.activity_old_exam_test_ll_flip);
        mTvBtnPrePage = findViewById(R.id.activity_old_exam_test_tv_page_pre);
        mTvBtnPrePage.setText("上一页");
        mTvPageContent = findViewById(R.id.activity_old_exam_test_tv_page_data);
        mTvBtnNextPage = findViewById(R.id.activity_old_exam_test_tv_page_next);
        mTvBtnNextPage.setText("下一页");
        mRvTestPapers = findViewById(R.id.activity_old_exam_test_rv_papers); //试卷列表
        mRvTestGrade = findViewById(R.id.activity_old_exam_test_rv_grade); //年级切换列表
        mTvDescription = findViewById(R.id.activity_old_exam_test_tv_description);
        mIvProgress = findViewById(R.id.activity_old_exam_test_iv_progress);

        // Everything below the header starts hidden; the request and result handlers decide which
        // of the list, paging bar, image and message to show.
        mRvTestPapers.setVisibility(View.GONE);
        mLlFlip.setVisibility(View.GONE);
        mIvProgress.setVisibility(View.GONE);
        mTvDescription.setVisibility(View.GONE);
    }

    /**
     * 初始化城市列表数据
     *
     * @param info           城市所属的省份
     * @param location       显示地址位置的文本控件
     * @param selectPosition 选中城市的 index
     */
    private void setCityListData(ProvinceInfo info, TextView location, int selectPosition) {
        // Reuses the city adapter when one exists and otherwise builds it; a null adapter (after a
        // province change or popup dismiss) forces a fresh adapter holding the given province's
        // cities. The header always ends showing the province and the city at selectPosition.
        List<ProvinceInfo.CityInfo> cityList = info.getCityList();
        if (cityList == null || cityList.isEmpty()) {
            Toast.makeText(this, "解析本地城市数据失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mCityAdapter == null) {
            // A city tap only changes the temporary index and the header text; nothing is
            // committed until confirm. A tap on the already selected city is ignored.
            mCityAdapter = new LocationAdapter<>(selectPosition, cityList, position -> {
                // （设置城市列表的点击事件）刷新当前选择的城市，并显示在 location 中
                if (mCityAdapter != null && mSelectedCityTempIndex != position) {
                    mSelectedCityTempIndex = position;
                    mCityAdapter.updateSelectedPosition(position);
                    String province = mProvinceList.get(mSelectedProTempIndex).getName();
                    String city = mProvinceList.get(mSelectedProTempIndex).getCityList().get(mSelectedCityTempIndex).getName();
                    location.setText(String.format(getString(R.string.pop_window_current_select_location), province, city));
                }
            });
            mRvCity.setLayoutManager(new LinearLayoutManager(this));
            mRvCity.setAdapter(mCityAdapter);
            // When the selection is past index 1, the row just above it is brought into view, e.g.
            // selection 5 scrolls to row 4.
            if (selectPosition > 1) {
                mRvCity.scrollToPosition(selectPosition - 1);
            }
        } else {
            mCityAdapter.updateData(selectPosition, cityList);
        }
        // Header text is refreshed from the province and the city at selectPosition, for both new
        // and reused adapters.
        location.setText(String.format(getString(R.string.pop_window_current_select_location),
                info.getName(), cityList.get(selectPosition).getName()));
    }

    /**
     * 以缓存数据，设置省份列表
     *
     * @param provinceList       省份列表
     * @param location           显示当前地址文本控件
     * @param selectProIndex     省份选择 index
     * @param selectCityPosition 城市选择 index
     */
    private void setProvinceListData(List<ProvinceInfo> provinceList, TextView location, int selectProIndex, int selectCityPosition) {
        // Builds a new province adapter on each call and then fills the city column for the
        // province at selectProIndex.
        if (provinceList == null || provinceList.isEmpty()) {
            Toast.makeText(this, "解析本地城市数据失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Choosing a different province resets the temporary city to 0 and nulls the city adapter,
        // so setCityListData builds a new one for that province's cities.
        mProvinceAdapter = new LocationAdapter<>(selectProIndex, provinceList, position -> {
            // （设置省份列表的点击事件）如果选择的省份不一样就刷新城市列表数据
            if (mProvinceAdapter != null && mSelectedProTempIndex != position) {
                mProvinceAdapter.updateSelectedPosition(position);
                mSelectedProTempIndex = position;
                mSelectedCityTempIndex = 0;
                mCityAdapter = null;
                setCityListData(provinceList.get(position), location, 0);
            }
        });
        mRvProvince.setLayoutManager(new LinearLayoutManager(this));
        mRvProvince.setAdapter(mProvinceAdapter);
        if (selectProIndex > 1) {
            mRvProvince.scrollToPosition(selectProIndex - 1);
        }
        setCityListData(provinceList.get(selectProIndex), location, selectCityPosition);
    }

    /**
     * 根据Tab标签布局 index 选择试卷类型：0-期中，1-期末，2-入口，3-月考
     */
    private void selectTestPaperType(int index) {
        Log.i(TAG, "selectTestPaperType: index = " + index);
        mPageIndex = 1;
        // The value sent to the server is the button's current label text, not the index; index 2
        // sends 小升初 for a primary period and 中考 otherwise.
        switch (index) {
            case 0:
                mSelectedType = mTvTypeMiddle.getText().toString(); //期中
                break;
            case 1:
                mSelectedType = mTvTypeEnd.getText().toString(); //期末
                break;
            case 2:
                mSelectedType = mTvTypeEntrance.getText().toString(); //入口（中考or小升初）
                break;
            case 3:
                mSelectedType = mTvTypeMonth.getText().toString(); //月考
                break;
        }
        initGradeData(true, index);
    }

    /**
     * 修改 Tab 文本的布局显示类型
     */
    private void setTvTabType(TextView tv, boolean selected) {
        // Selected tabs get bold text, a larger size read in pixels from the dimension resource,
        // and the selected colour.
        tv.setTypeface(Typeface.defaultFromStyle(selected ? Typeface.BOLD : Typeface.NORMAL));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimension(selected ? R.dimen.dp_quality_tab_selected : R.dimen.dp_quality_tab_unselected));
        tv.setTextColor(getColor(selected ? R.color.tab_selected_text : R.color.textblack3));
    }

    /**
     * 根据不同条件显示提示进度布局
     *
     * @param status {@code 1} 显示等待进度图片，{@code 2} 显示暂无试卷内容的图片
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void showIvProgress(int status) {
        // Hides the list, paging bar and message, then shows the image: status 1 loads the waiting
        // GIF through Glide at 300x300, status 2 sets the empty-data image, and any other value
        // only changes visibility.
        if (mRvTestPapers.getVisibility() != View.GONE) {
            mRvTestPapers.setVisibility(View.GONE);
        }
        if (mLlFlip.getVisibility() != View.GONE) {
            mLlFlip.setVisibility(View.GONE);
        }
        if (mTvDescription.getVisibility() != View.GONE) {
            mTvDescription.setVisibility(View.GONE);
        }
        if (mIvProgress.getVisibility() != View.VISIBLE) {
            mIvProgress.setVisibility(View.VISIBLE);
        }
        if (status == 1) {
            Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);
        } else if (status == 2) {
            mIvProgress.setImageDrawable(getDrawable(R.mipmap.img_data_empty));
        }
    }

    /**
     * 根据条件显示提示布局（此方法主要用于请求“试卷数据”的结果处理）
     *
     * @param isShowProgress       是否显示进度布局
     * @param isShowErrorText      是否显示错误提示布局
     * @param isShowEmptyProgress  是否显示“暂无试卷内容”进度布局
     * @param tips                 显示错误提示布局时，显示的错误提示文本
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void showProcess(boolean isShowProgress, boolean isShowErrorText, boolean isShowEmptyProgress, String tips) {
        // Precedence is progress, then error, then empty, then list. The empty branch returns
        // early because the image is what it shows; the other non-progress branches hide the
        // image. tips is read only in the error branch.
        if (isShowProgress) {
            // 显示进度布局
            showIvProgress(1);
        } else {
            if (isShowErrorText) {
                // 显示错误提示布局
                showTvDescription(tips);
            } else if (isShowEmptyProgress) {
                // 显示进度图片：暂无试卷内容
                showIvProgress(2);
                return;
            } else {
                // The list branch leaves the paging bar alone; updateBottomPageBtn decides it
                // right after.
                if (mRvTestPapers.getVisibility() != View.VISIBLE) {
                    mRvTestPapers.setVisibility(View.VISIBLE);
                }
                if (mTvDescription.getVisibility() != View.GONE) {
                    mTvDescription.setVisibility(View.GONE);
                }
            }
            if (mIvProgress.getVisibility() != View.GONE) {
                mIvProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 显示“选择位置”弹框
     */
    @SuppressLint("StringFormatMatches")
    private void showSelectLocationDialog() {
        // Does nothing until the location asset has been parsed. The temporary indexes start from
        // the committed ones, so cancel or an outside tap leaves the committed selection
        // unchanged.
        if (mProvinceList == null || mProvinceList.isEmpty()) {
            return;
        }
        mSelectedProTempIndex = mSelectedProvinceIndex;
        mSelectedCityTempIndex = mSelectedCityIndex;

        View view = LayoutInflater.from(this).inflate(R.layout.pop_window_location_select, null);
        TextView location = view.findViewById(R.id.pop_window_location_select_tv_title); //选择的地址位置
        TextView cancel = view.findViewById(R.id.pop_window_location_select_tv_cancel); //取消按钮
        TextView confirm = view.findViewById(R.id.pop_window_location_select_tv_submit); //确定按钮
        mRvProvince = view.findViewById(R.id.pop_window_location_select_rv_province); //省份列表
        mRvCity = view.findViewById(R.id.pop_window_location_select_rv_city); //城市列表

        cancel.setOnClickListener(v1 -> {
            if (mPopWindow != null && mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            }
        });

        // Confirm commits the temporary indexes and names, stores them as "province,city" (the
        // form initData splits on the comma) and reloads from page 1.
        confirm.setOnClickListener(v12 -> {
            if (mPopWindow != null && mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            }
            ProvinceInfo provinceInfo = mProvinceList.get(mSelectedProTempIndex);
            if (provinceInfo == null) {
                return;
            }
            ProvinceInfo.CityInfo cityInfo = provinceInfo.getCityList().get(mSelectedCityTempIndex);
            if (cityInfo == null) {
                return;
            }
            mSelectedProvinceIndex = mSelectedProTempIndex;
            mSelectedCityIndex = mSelectedCityTempIndex;
            mSelectedProvince = provinceInfo.getName();
            mSelectedCity = cityInfo.getName();
            mTvLocation.setText(String.format(getString(R.string.current_location), mSelectedProvince, mSelectedCity));
            // 记录当前选择的省份城市，表示下次默认使用此省份城市数据
            UserSession.setProvinceCity(OldExamTestActivity.this, mSelectedProvince + "," + mSelectedCity);
            mPageIndex = 1;
            requestTestPaperData();
        });

        int selectCityPosition = mSelectedCityTempIndex;
        // Both lists are filled before the popup is shown, using the copied temporary positions.
        setProvinceListData(mProvinceList, location, mSelectedProTempIndex, selectCityPosition);

        View rootView = getWindow().getDecorView();
        // The popup is 380x420dp and placed at the window's top-right with 46dp and 72dp offsets.
        // Its dismiss listener clears both picker adapters so the next opening builds new ones.
        mPopWindow = new PopupHelper.Builder(this)
                .setContentView(view)
                .setSize(AppUtils.dpToPx(this, 380), AppUtils.dpToPx(this, 420))
                .setSoftInputMode(3)
                .setOutsideTouchable(true)
                .setFocusable(false)
                .setDismissListener(() -> { //清空省份城市列表数据
                    mProvinceAdapter = null;
                    mCityAdapter = null;
                })
                .build()
                .showAtLocation(rootView, Gravity.RIGHT | Gravity.TOP,
                        AppUtils.dpToPx(this, 46), AppUtils.dpToPx(this, 72));
    }

    /**
     * 显示提示布局
     *
     * @param text 显示 “提示文本” 的内容
     */
    private void showTvDescription(String text) {
        if (mRvTestPapers.getVisibility() != View.GONE) {
            mRvTestPapers.setVisibility(View.GONE);
        }
        if (mLlFlip.getVisibility() != View.GONE) {
            mLlFlip.setVisibility(View.GONE);
        }
        if (mIvProgress.getVisibility() != View.GONE) {
            mIvProgress.setVisibility(View.GONE);
        }
        // Text is assigned only when the message switches from hidden to visible.
        if (mTvDescription.getVisibility() != View.VISIBLE) {
            mTvDescription.setVisibility(View.VISIBLE);
            mTvDescription.setText(text);
        }
    }

    /**
     * 更新页面分页底部控件显示值
     */
    private void updateBottomPageBtn() {
        // Shows the list first, then shows the paging bar only when count exceeds 20. With 45
        // papers totalPage is 3: page 1 hides the previous button, page 3 hides the next button.
        showProcess(false, false, false, null);
        if (mPapersData.count <= PAGE_SIZE_DEFAULT) { //试卷总数不超过20条的话，不显示底部的翻页按钮布局
            if (mLlFlip.getVisibility() != View.GONE) {
                mLlFlip.setVisibility(View.GONE);
            }
            return;
        }
        if (mLlFlip.getVisibility() != View.VISIBLE) {
            mLlFlip.setVisibility(View.VISIBLE);
        }

        // （公式）根据试卷总数除以默认分页条目数，并向上取整得到总页数
        int pageItemCount = PAGE_SIZE_DEFAULT;
        int totalPage = (int) Math.ceil( mPapersData.count / (pageItemCount * 1.0));
        mTvBtnPrePage.setVisibility(mPageIndex == 1 ? View.GONE : View.VISIBLE);
        mTvBtnNextPage.setVisibility(totalPage > mPageIndex ? View.VISIBLE : View.GONE);

        if (mTvPageContent.getVisibility() != View.VISIBLE) {
            mTvPageContent.setVisibility(View.VISIBLE);
        }
        mTvPageContent.setText(String.format(getString(R.string.papers_current_page_index), mPageIndex, totalPage));
    }

    /**
     * 更新定位状态的 UI 显示
     * @param isMixShowTips 是否显示提示文本布局
     */
    private void updateLocationUI(boolean isMixShowTips) {
        // Hides the image, list and paging bar; the message shows only when the flag is true,
        // though its text is set either way.
        if (mIvProgress.getVisibility() != View.GONE) {
            mIvProgress.setVisibility(View.GONE);
        }
        if (mRvTestPapers.getVisibility() != View.GONE) {
            mRvTestPapers.setVisibility(View.GONE);
        }
        if (mLlFlip.getVisibility() != View.GONE) {
            mLlFlip.setVisibility(View.GONE);
        }
        mTvDescription.setVisibility(isMixShowTips ? View.VISIBLE : View.GONE);
        mTvDescription.setText("正在定位中，请稍后•••");
    }

    /**
     * 请求服务器数据
     */
    private void requestTestPaperData() {
        // Clears the content area before building the query. The query holds subject, grade id
        // (only while the grade list is shown), province, city, empty county and school, the type
        // label, the period from Discipline.getStage(), page number and page size 20; null
        // selections are sent as empty strings.
        updateLocationUI(false);
        try {
            StringBuilder sb = new StringBuilder("/uni/v3/edu/examination-papers?subject=")
                    .append(URLEncoder.encode(mSelectedSubject == null ? "" : mSelectedSubject, "UTF-8"));
            if (mShowGrade) {
                sb.append("&grade=").append(URLEncoder.encode(String.valueOf(mGradeList.get(mSelectGradeIndex).getGradeId()), "UTF-8"));
            }
            sb.append("&province=").append(URLEncoder.encode(mSelectedProvince == null ? "" : mSelectedProvince, "UTF-8"))
                    .append("&city=").append(URLEncoder.encode(mSelectedCity == null ? "" : mSelectedCity, "UTF-8"))
                    .append("&county=&school=") //传入空值
                    .append("&examinationPaperType=")
                    .append(URLEncoder.encode(mSelectedType == null ? "" : mSelectedType, "UTF-8"))
                    .append("&period=")
                    .append(URLEncoder.encode(Discipline.getStage(), "UTF-8"))
                    .append("&pageNo=").append(mPageIndex)
                    .append("&pageSize=").append(PAGE_SIZE_DEFAULT);

            // 初始化请求返回结果参数
            mRequestSubject = mSelectedSubject;
            // The subject was recorded just above so the callbacks can tell whether this response
            // still matches; the progress GIF shows while the call runs.
            showProcess(true, false, false, null); //显示底部提示的进度布局

            // UI changes in both callbacks go through runOnUiThread, which runs them directly on
            // the UI thread or posts them there otherwise.
            V3ApiClient.get(this, sb.toString(), new V3ApiClient.ApiCallback() {
                @Override
                public void onFailure(int httpCode, String errorMsg) {
                    Log.e(TAG, "requestTestPaperData_onFailure: " + errorMsg);
                    runOnUiThread(() -> {
                        if (mRequestSubject.equals(mSelectedSubject)) {
                            showProcess(false, true, false, getString(R.string.papers_data_request_error));
                        }
                    });
                }

                @Override
                public void onSuccess(Object data) {
                    // A payload that is not a JSONObject is handled like a failed request.
                    if (!(data instanceof JSONObject)) {
                        if (mRequestSubject.equals(mSelectedSubject)) {
                            runOnUiThread(() -> showProcess(false, true, false, getString(R.string.papers_data_request_error)));
                        }
                        return;
                    }
                    final JSONObject jsonObj = (JSONObject) data;
                    Log.i(TAG, "requestTestPaperData_success： " + jsonObj);
                    Gson gson = new Gson();
                    // Gson maps the response onto PapersData from the JSON text of the object.
                    final PapersData papersData = gson.fromJson(String.valueOf(jsonObj), PapersData.class);
                    if (mRequestSubject.equals(mSelectedSubject)) {
                        runOnUiThread(() -> {
                            if (papersData == null) {
                                showProcess(false, true, false, getString(R.string.papers_data_request_error));
                                return;
                            }
                            mPapersData = papersData;
                            updatePapersData();
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Any exception thrown while building the URL or starting the call ends in a toast; no
            // retry is scheduled.
            Toast.makeText(this, "获取试卷接口参数异常！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 根据获取的试卷数据，刷新列表显示
     */
    private void updatePapersData() {
        // A missing response or an empty records list shows the empty-data image instead of the
        // grid.
        if (mPapersData == null || mPapersData.records == null || mPapersData.records.isEmpty()) {
            showProcess(false, false, true, getString(R.string.papers_data_empty));
            Log.e(TAG, "PaperInfoList is empty!");
            return;
        }
        // Paging bar and list visibility are set before the adapter is created or refreshed.
        updateBottomPageBtn();
        // The first non-empty result creates the adapter. Later ones swap in the new page and
        // scroll to the top. Item clicks read mPapersData.records when tapped, so they use the
        // page on screen.
        if (mPaperAdapter == null) {
            mPaperAdapter = new PaperAdapter(this, mShowGrade, mPapersData.records,
                    itemPosition -> { // 试卷 item 的点击事件，进入试卷详情界面
                        PapersData.PaperInfo paperInfo = mPapersData.records.get(itemPosition);
                        // The detail screen gets the PaperInfo as a Serializable plus a source
                        // marker naming this screen.
                        Intent intent = new Intent(OldExamTestActivity.this, PaperDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("show_selected_paper_info", paperInfo);
                        bundle.putString("data_from_page", "old_exam_text");
                        intent.putExtras(bundle);
                        startActivity(intent);
                    });
            mRvTestPapers.setAdapter(mPaperAdapter);
        } else {
            mPaperAdapter.updateData(mShowGrade, mPapersData.records); //刷新列表显示
            mRvTestPapers.scrollToPosition(0);
        }
    }

    /**
     * 解析本地省份城市数据
     */
    private void parseLocalLocationData(OnJsonParseListener<ProvinceInfo.ProvinceList> listener) {
        // Runs on the shared executor, so the listener is called on that worker thread. An empty
        // or missing province list counts as failure. Only JSONException is caught.
        ThreadPools.getExecutor().submit(() -> {
            try {
                String jsonLocation = AssetReader.readAssetText(this, "province_city.json");
                // The text is first checked as a JSON object, then Gson maps the object's string
                // form onto ProvinceList.
                JSONObject jsonObj = new JSONObject(jsonLocation);
                Gson gson = new Gson();
                ProvinceInfo.ProvinceList provinceList = gson.fromJson(jsonObj.toString(), ProvinceInfo.ProvinceList.class);
                if (provinceList == null || provinceList.provinceList == null || provinceList.provinceList.size() == 0) {
                    if (listener != null) {
                        listener.onFailure("位置数据解析失败");
                    }
                    return;
                }
                if (listener != null) {
                    listener.onSuccess(provinceList);
                }
            } catch (JSONException e) {
                Log.e(TAG, "province_city parse error :" + e.getLocalizedMessage());
                if (listener != null) {
                    listener.onFailure("位置数据解析异常");
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses and forgets the popup, which also fires its dismiss listener; the float menu
        // is hidden and flagged for onResume.
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
        if (mFloatMenu != null) {
            mFloatMenu.hideView();
            mFloatMenuHiddenOnPause = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reshows the float menu only if onPause hid it, then clears the flag.
        if (mFloatMenu != null && mFloatMenuHiddenOnPause) {
            mFloatMenu.showView();
            mFloatMenuHiddenOnPause = false;
        }
    }

    /**
     * 试卷 Item 记录布局的 ViewHolder 封装
     */
    public static class PaperViewHolder extends RecyclerView.ViewHolder {
        /**
         * Thumbnail, title and up to three tag labels of one paper card.
         */
        public ImageView mIvPaperThumb;
        public TextView mTvTitle, mTvTag1, mTvTag2, mTvTag3;
        public PaperViewHolder(View itemView) {
            super(itemView);
            mIvPaperThumb = itemView.findViewById(R.id.layout_paper_item_iv_thumb);
            mTvTitle = itemView.findViewById(R.id.layout_paper_item_tv_title);
            mTvTag1 = itemView.findViewById(R.id.layout_paper_item_tv_tag1);
            mTvTag2 = itemView.findViewById(R.id.layout_paper_item_tv_tag2);
            mTvTag3 = itemView.findViewById(R.id.layout_paper_item_tv_tag3);
        }
    }

    /**
     * 年级年级布局的 ViewHolder封装
     */
    public static class GradeViewHolder extends RecyclerView.ViewHolder {
        public TextView mTvItemName;
        public GradeViewHolder(View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.rv_class_custom_test_name);
        }
    }

    /**
     * 省市列表布局的 ViewHolder封装
     */
    public static class LocationHolder extends RecyclerView.ViewHolder {
        public TextView mTvName;
        public ImageView mIvChecked;
        public LocationHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.dialog_location_province_item_tv_name);
            mIvChecked = itemView.findViewById(R.id.dialog_location_province_item_iv_checked);
        }
    }

    /**
     * 本地数据解析的回调接口
     */
    public interface OnJsonParseListener<T> {
        /**
         * Called on whichever thread ran the parse; in this class that is the executor thread.
         */
        void onSuccess(T result);

        void onFailure(String failureMsg);
    }

    /**
     * “位置列表”切换回调接口
     */
    public interface OnLocationItemClickListener {
        /**
         * Receives the adapter position of the tapped province or city row.
         */
        void onItemClick(int position);
    }

    /**
     * 年级点击的回调接口
     */
    public interface OnGradeItemClickListener {
        /**
         * Called with the tapped row's position before the adapter moves its own highlight.
         */
        void OnGradeItemClick(int position);
    }

    /**
     * 试卷 Item 的点击回调
     */
    public interface OnPaperItemClickListener {
        /**
         * Receives the position within the current page's records.
         */
        void onItemClick(int position);
    }

    /**
     * 试卷列表 item 布局的 Adapter 封装类
     */
    public static class PaperAdapter extends RecyclerView.Adapter<PaperViewHolder> {
        private final OnPaperItemClickListener mListener; //点击 Item 条目的回调接口
        private final Context mContext;
        private List<PapersData.PaperInfo> mPaperInfoList;
        private boolean mShowGrade;
        private int mItemWidth;
        private int mTitleWidth;
        /**
         * Screen width is read once at construction; later width changes use this same value.
         */
        private final int mScreenWidth;

        public PaperAdapter(Context context, boolean showGrade, List<PapersData.PaperInfo> list, OnPaperItemClickListener l) {
            this.mContext = context;
            this.mShowGrade = showGrade;
            this.mPaperInfoList = list;
            this.mListener = l;
            this.mScreenWidth = AppUtils.getScreenWidth(context);

            // Width of one grid column: half of the screen minus reserved space, which is 372dp
            // with the grade list shown and 192dp without. At one pixel per dp on a 1920px screen,
            // that is 774px with grades and 864px without.
            if (mShowGrade) {
                this.mItemWidth = (int) ((mScreenWidth - AppUtils.dpToPx(context, 372)) * 0.5f);
            } else {
                this.mItemWidth = (int) ((mScreenWidth - AppUtils.dpToPx(context, 192)) * 0.5f);
            }
            // Title width is the item width minus 224dp, e.g. 774 − 224 = 550 at one pixel per dp.
            mTitleWidth = mItemWidth - AppUtils.dpToPx(context, 224);
        }

        @Override
        public int getItemCount() {
            return mPaperInfoList.size();
        }

        /**
         * 更新列表数据
         *
         * @param showGrade 是否展示显示“年级”按钮
         * @param list      当前页面需显示的列表数据
         */
        @SuppressLint("NotifyDataSetChanged")
        public void updateData(boolean showGrade, List<PapersData.PaperInfo> list) {
            // Widths are recomputed because showing or hiding the grade list changes the space
            // left for the grid.
            this.mShowGrade = showGrade;
            this.mPaperInfoList = list;
            if (mShowGrade) {
                this.mItemWidth = (int) ((mScreenWidth - AppUtils.dpToPx(mContext, 372)) * 0.5f);
            } else {
                this.mItemWidth = (int) ((mScreenWidth - AppUtils.dpToPx(mContext, 192)) * 0.5f);
            }
            mTitleWidth = mItemWidth - AppUtils.dpToPx(mContext, 224);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(PaperViewHolder holder, int position) {
            PapersData.PaperInfo paperInfo = mPaperInfoList.get(position);

            // Thumbnail loads through Glide with full disk caching, no animation, and the default
            // paper image on error.
            Glide.with(mContext).load(paperInfo.thumbnailUrl).centerInside()
                    .error(mContext.getDrawable(R.mipmap.img_paper_default))
                    .dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.mIvPaperThumb);

            // 获取试卷名称：去除“.pdf”后缀类型、末尾的“-”
            String name = paperInfo.name;
            // Strips a trailing ".pdf" and then one trailing "-", e.g. "Math-.pdf" becomes "Math".
            if (!TextUtils.isEmpty(paperInfo.name) && paperInfo.name.endsWith(".pdf")) {
                name = paperInfo.name.substring(0, paperInfo.name.lastIndexOf("."));
            }
            if (name.endsWith("-")) {
                name = name.substring(0, name.length() - 1);
            }
            holder.mTvTitle.setText(name);

            // （设置试卷的标签分类:"2019，北京，中考，中招"）前3个为空的把后面放入，只取前3个字段信息
            if (TextUtils.isEmpty(paperInfo.tag)) {
                holder.mTvTag1.setVisibility(View.GONE);
                holder.mTvTag2.setVisibility(View.GONE);
                holder.mTvTag3.setVisibility(View.GONE);
            } else if (paperInfo.tag.contains("，")) {
                // 保留末尾的空字段，避免以“，”结尾的标签导致数组越界
                String[] strings = paperInfo.tag.split("，", -1);
                // Fields split on the full-width comma fill tag1..tag3 in order. Empty fields
                // among the first three are skipped, and anything past the third is ignored.
                // "，北京，中考" gives 北京 and 中考 with tag3 hidden; "2019，北京，中考，中招" gives 2019, 北京, 中考.
                if (strings.length == 2) {
                    if (TextUtils.isEmpty(strings[0])) {
                        if (TextUtils.isEmpty(strings[1])) {
                            holder.mTvTag1.setVisibility(View.GONE);
                        } else {
                            holder.mTvTag1.setVisibility(View.VISIBLE);
                            holder.mTvTag1.setText(strings[1]);
                        }
                        holder.mTvTag2.setVisibility(View.GONE);
                    } else {
                        holder.mTvTag1.setVisibility(View.VISIBLE);
                        holder.mTvTag1.setText(strings[0]);
                        if (TextUtils.isEmpty(strings[1])) {
                            holder.mTvTag2.setVisibility(View.GONE);
                        } else {
                            holder.mTvTag2.setVisibility(View.VISIBLE);
                            holder.mTvTag2.setText(strings[1]);
                        }
                    }
                    holder.mTvTag3.setVisibility(View.GONE);
                } else {
                    if (TextUtils.isEmpty(strings[0])) {
                        if (TextUtils.isEmpty(strings[1])) {
                            if (TextUtils.isEmpty(strings[2])) {
                                holder.mTvTag1.setVisibility(View.GONE);
                            } else {
                                holder.mTvTag1.setVisibility(View.VISIBLE);
                                holder.mTvTag1.setText(strings[2]);
                            }
                            holder.mTvTag2.setVisibility(View.GONE);
                        } else {
                            holder.mTvTag1.setVisibility(View.VISIBLE);
                            holder.mTvTag1.setText(strings[1]);
                            if (TextUtils.isEmpty(strings[2])) {
                                holder.mTvTag2.setVisibility(View.GONE);
                            } else {
                                holder.mTvTag2.setVisibility(View.VISIBLE);
                                holder.mTvTag2.setText(strings[2]);
                            }
                        }
                        holder.mTvTag3.setVisibility(View.GONE);
                    } else {
                        holder.mTvTag1.setVisibility(View.VISIBLE);
                        holder.mTvTag1.setText(strings[0]);
                        if (TextUtils.isEmpty(strings[1])) {
                            if (TextUtils.isEmpty(strings[2])) {
                                holder.mTvTag2.setVisibility(View.GONE);
                            } else {
                                holder.mTvTag2.setVisibility(View.VISIBLE);
                                holder.mTvTag2.setText(strings[2]);
                            }
                            holder.mTvTag3.setVisibility(View.GONE);
                        } else {
                            holder.mTvTag2.setVisibility(View.VISIBLE);
                            holder.mTvTag2.setText(strings[1]);
                            if (TextUtils.isEmpty(strings[2])) {
                                holder.mTvTag3.setVisibility(View.GONE);
                            } else {
                                holder.mTvTag3.setVisibility(View.VISIBLE);
                                holder.mTvTag3.setText(strings[2]);
                            }
                        }
                    }
                }
            } else {
                // A tag with no full-width comma is shown whole in tag1.
                holder.mTvTag1.setVisibility(View.VISIBLE);
                holder.mTvTag1.setText(paperInfo.tag);
                holder.mTvTag2.setVisibility(View.GONE);
                holder.mTvTag3.setVisibility(View.GONE);
            }

            // Item width is set on every bind. The title sits right of the thumbnail with a 22dp
            // left margin, and its width is limited to mTitleWidth.
            holder.itemView.setLayoutParams(new ConstraintLayout.LayoutParams(mItemWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            ConstraintLayout.LayoutParams tp = new ConstraintLayout.LayoutParams(mTitleWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            tp.leftToRight = R.id.layout_paper_item_iv_thumb;
            tp.leftMargin = AppUtils.dpToPx(mContext, 22);
            holder.mTvTitle.setLayoutParams(tp);

            // The position is captured at bind time and forwarded to the activity, which looks up
            // the record itself.
            holder.itemView.setOnClickListener(item -> {
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            });
        }

        @Override
        public PaperViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_paper_item, parent, false);
            return new PaperViewHolder(view);
        }
    }

    /**
     * 年级列表布局的 Adapter 封装类
     */
    public static class GradeAdapter extends RecyclerView.Adapter<GradeViewHolder> {
        private int mSelectedIndex = 0; // 选中的年级 Item 索引
        private final OnGradeItemClickListener mListener;
        private final Context mContext;
        private List<GradeBean> mDataList;

        public GradeAdapter(Context context, List<GradeBean> dataList, int index, OnGradeItemClickListener l) {
            this.mContext = context;
            this.mDataList = dataList;
            this.mSelectedIndex = index;
            this.mListener = l;
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        /**
         * 刷新年级数据的显示
         */
        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(List<GradeBean> gradeList, int index) {
            mDataList = gradeList;
            mSelectedIndex = index;
            notifyDataSetChanged();
        }

        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        @Override
        public void onBindViewHolder(GradeViewHolder holder, @SuppressLint("RecyclerView") int position) {
            GradeBean gradeBean = mDataList.get(position);
            holder.mTvItemName.setText(gradeBean.getGradeName());

            // Selected rows use the 0xFF14293F colour and others 0xFF666666, both full-alpha ARGB
            // values.
            boolean isSelected = position == mSelectedIndex;
            holder.mTvItemName.setSelected(isSelected);
            holder.mTvItemName.setTextColor(isSelected ? 0xFF14293F : 0xFF666666);

            // The listener runs first (the activity stores the grade and reloads papers); then the
            // highlight moves and the whole list rebinds.
            holder.mTvItemName.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.OnGradeItemClick(position);
                }
                mSelectedIndex = position;
                notifyDataSetChanged();
            });
        }

        @Override
        public GradeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_old_test_grade, parent, false);
            return new GradeViewHolder(view);
        }
    }

    /**
     * 位置列表布局的 Adapter封装类（支持省份城市列表复用）
     */
    public static class LocationAdapter<T> extends RecyclerView.Adapter<LocationHolder> {
        /**
         * Row at this index shows the check mark; the owner updates it through
         * updateSelectedPosition or updateData.
         */
        private int mSelectedIndex;
        private List<T> mData;
        private final OnLocationItemClickListener mListener;

        public LocationAdapter(int selectPosition, List<T> data, OnLocationItemClickListener l) {
            this.mSelectedIndex = selectPosition;
            this.mData = data;
            this.mListener = l;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateData(int selectPosition, List<T> data) {
            this.mSelectedIndex = selectPosition;
            this.mData = data;
            notifyDataSetChanged();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void updateSelectedPosition(int selectedIndex) {
            this.mSelectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(LocationHolder holder, int position) {
            T dataValue = mData.get(position);
            // T must be ProvinceInfo or ProvinceInfo.CityInfo; any other element type fails the
            // cast here.
            String name = dataValue instanceof ProvinceInfo
                    ? ((ProvinceInfo) dataValue).getName() : ((ProvinceInfo.CityInfo) dataValue).getName();
            holder.mTvName.setText(name);
            holder.mIvChecked.setVisibility(mSelectedIndex == position ? View.VISIBLE : View.GONE);
            // The tap only reports the position; the owner decides whether to move the check mark.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            });
        }

        @Override
        public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_location_province_item, parent, false);
            return new LocationHolder(view);
        }
    }

    /**
     * 自定义 RecyclerView 列表水平和垂直 Item 间的间距
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Context is kept so dp values can be converted to pixels at layout time.
         */
        private final Context mContext;
        private final int mWSpace;
        private final int mHSpace;

        /**
         * 构造方法
         *
         * @param w 水平方向 Item 边距
         * @param h 竖直方向 Item 边距
         */
        public SpaceItemDecoration(Context context, int w, int h) {
            this.mContext = context;
            this.mWSpace = w;
            this.mHSpace = h;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Offsets apply only under a GridLayoutManager; other layout managers get none. With
            // 16 and 16, every item gets 16dp on all four sides.
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                outRect.set(AppUtils.dpToPx(mContext, mWSpace), AppUtils.dpToPx(mContext, mHSpace),
                        AppUtils.dpToPx(mContext, mWSpace), AppUtils.dpToPx(mContext, mHSpace));
            }
        }
    }
}
