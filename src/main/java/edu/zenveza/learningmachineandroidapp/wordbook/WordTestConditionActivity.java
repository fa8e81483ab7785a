/*
 * Lets the user pick a textbook version, a grade and a unit, optionally enter a last English score
 * and a full score, and (outside the primary stage) pick a primary-school textbook version, then
 * opens WordTestPreActivity with these choices in a Bundle. On creation it fetches publisher names
 * per school period from a remote endpoint into two static lists. Each selector click then matches
 * those names against locally loaded English textbook data and shows the result in a dropdown
 * popup backed by CustomAdapter. Choices are stored as indexes into lists rebuilt on each click.
 * The -1 checks force the order version, then grade, then unit, and choosing an earlier level
 * resets the later ones.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import com.bumptech.glide.Glide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import app.util.AppUtils;
import app.net.V3ApiClient;

import app.update.bean.SubjectBooksResponse;
import app.update.PopupHelper;
import app.feedback.view.FeedbackDialog;
import app.update.TextbookManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单词测试条件选择
 */
public class WordTestConditionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Tag used for the log lines written by the version-data request callbacks.
     */
    private static final String TAG = "WordTestConditionActivity";

    /**
     * Header
     */
    private ImageView mIvBack;//返回
    private TextView mTvTitle;//标题
    /**
     * 版本名称Wrapper
     */
    private RelativeLayout mRlVersionWrapper;
    /**
     * 学段Wrapper
     */
    private RelativeLayout mRlGradeWrapper;
    /**
     * 单元名称Wrapper
     */
    private RelativeLayout mRlUnitWrapper;
    /**
     * 版本name
     */
    private TextView mTvVersion;
    /**
     * 年级Title
     */
    private TextView mTvGrade;
    /**
     * 单元Title
     */
    private TextView mTvUnit;

    /**
     * 上次英语得分
     */
    private TextInputEditText mEtLastScore;
    /**
     * 英语满分
     */
    private TextInputEditText mEtFullScore;

    /**
     * 小学时候的教材版本Wrapper
     */
    private LinearLayout mLlTextbookVersion;
    /**
     * 小学时候的教材版本
     */
    private TextView mTvTextbookVersion;
    /**
     * 提交
     */
    private TextView mTvSubmit;

    /**
     * loading跟进度条
     */
    private FrameLayout mFlProgress;
    /**
     * Holds the animated wait image that Glide loads while mFlProgress is visible during the
     * version-data request.
     */
    private ImageView mIvProgress;

    /**
     * 浮窗
     */
    private FeedbackDialog mFloatMenu;
    /**
     * 弹窗：选择版本、年级、单元
     */
    private PopupHelper mPopWindow;

    /**
     * 教材可用版本NodeList
     */
    private List<TextbookBean> mAvailableVersionNodeList;
    /**
     * 所选中的版本
     */
    private int mSelectedVersionIndex = -1;
    /**
     * 教材版本年级NodeList
     */
    private List<TextbookNodeBean> mGradeNodeList;
    /**
     * 所选中的年级
     */
    private int mSelectedGradeIndex = -1;

    /**
     * 当前选中年级的单元NodeList
     */
    private List<TextbookNodeBean> mUnitNodeList;
    /**
     * 所选中的单元
     */
    private int mSelectedUnitIndex = -1;

    /**
     * 所选中的小学版本
     */
    private int mSelectedLowVersionIndex = -1;

    /**
     * 小学版本
     */
    private final static ArrayList<String> PRIMARY_VERSION_DATA = new ArrayList<>();

    /**
     * 初中版本
     */
    private final static ArrayList<String> MIDDLE_VERSION_DATA = new ArrayList<>();

    /**
     * Set at most once, from the first getVersionList call whose period equals
     * Discipline.getStage(); later calls leave it unchanged.
     */
    private SubjectBooksResponse mSubjectBooksBean;

    /**
     * 获取可用版本数据
     */
    private void getAvailableVersionData() {
        // The overlay is shown before the request and hidden again in both the failure and success
        // callbacks, so it never stays up after a reply.
        mFlProgress.setVisibility(View.VISIBLE);
        // Loads the wait drawable as a GIF resized to 300 by 300 and center-cropped into the
        // progress image.
        Glide.with(getBaseContext()).asGif().override(300, 300).load(R.drawable.wait).centerCrop().into(mIvProgress);
        // Each callback wraps its view work in runOnUiThread, so views and toasts are touched on
        // the main thread whichever thread delivers the reply.
        V3ApiClient.get(WordTestConditionActivity.this, "/uni/v3/edu/chapters/period-textbooks", new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code, String msg) {
                // On failure the static name lists stay as initData cleared them, so a later
                // version click gets null from getVersionList and no popup opens.
                Log.e(TAG, "getAvailableVersion_v3_onFailure code=" + code + " msg=" + msg);
                runOnUiThread(() -> {
                    mFlProgress.setVisibility(View.GONE);
                    AppUtils.showToast(WordTestConditionActivity.this, "获取数据失败，请稍后再试！");
                });
            }

            @Override
            public void onSuccess(Object data) {
                Log.i(TAG, "getAvailableVersion_v3_onSuccess");
                runOnUiThread(() -> {
                    try {
                        mFlProgress.setVisibility(View.GONE);
                        // The reply is expected to be a JSONArray of objects carrying "period" and
                        // "typename"; any other shape only raises a toast.
                        if (data instanceof JSONArray) {
                            JSONArray jsonArray = (JSONArray) data;
                            if (jsonArray.length() > 0) {
                                List<String> highVersionList = new ArrayList<>();
                                // Each entry is sorted into a list by its period, and entries with
                                // any other period are dropped. Example: {primary,A}, {middle,B},
                                // {high,C} gives PRIMARY=[A] and MIDDLE=[B,C].
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String period = jsonObject.optString("period");
                                    String typeName = jsonObject.optString("typename");
                                    if (TextUtils.equals("primary", period)) {//小学
                                        PRIMARY_VERSION_DATA.add(typeName);
                                    } else if (TextUtils.equals("middle", period)) {//初中
                                        MIDDLE_VERSION_DATA.add(typeName);
                                    } else if (TextUtils.equals("high", period)) {
                                        highVersionList.add(typeName);
                                    }
                                }
                                // High-school names are appended after all middle-school names, so
                                // every non-primary stage shares one list. Duplicate names are
                                // kept here; getVersionList skips adding the same book twice.
                                if (!highVersionList.isEmpty()) {
                                    MIDDLE_VERSION_DATA.addAll(highVersionList);
                                }
                            } else {
                                AppUtils.showToast(WordTestConditionActivity.this, "可用教材版本数据为空！");
                            }
                        } else {
                            AppUtils.showToast(WordTestConditionActivity.this, "数据异常！");
                        }
                    } catch (JSONException e) {
                        // A malformed entry stops the loop, but names added before it stay in the
                        // static lists; the overlay was already hidden above.
                        Log.e("LearningApp", "exception", e);
                    }
                });
            }
        });
    }

    /**
     * 获取年级集合数据
     */
    private List<TextbookNodeBean> getGradeNameList(int position) {
        // Returns null for a missing version list, an out-of-range position, a null book or an
        // empty node list; showSelectPopWindow treats null as nothing to show.
        List<TextbookNodeBean> gradeNameList = null;
        if (mAvailableVersionNodeList == null || mAvailableVersionNodeList.isEmpty() || position >= mAvailableVersionNodeList.size()) {
            return gradeNameList;
        }
        TextbookBean textbookBean = mAvailableVersionNodeList.get(position);
        if (null == textbookBean) {
            return gradeNameList;
        }
        List<TextbookNodeBean> nodeBeans = textbookBean.nodes;
        if (null == nodeBeans || nodeBeans.isEmpty()) {
            return gradeNameList;
        }
        // Grades are the level-2 nodes whose from equals the id of the first level-1 node.
        // Example: nodes {10,L1}, {11,L2,from 10}, {12,L2,from 99} yield only node 11.
        int nodeId = -1;
        for (TextbookNodeBean nodeBean : nodeBeans) {
            if (nodeBean.level == 1) {
                nodeId = nodeBean.id;
                break;
            }
        }
        // Without a level-1 node there is no root to match against, so no grade list is built.
        if (nodeId == -1) {
            return null;
        }
        gradeNameList = new ArrayList<>();
        for (TextbookNodeBean nodeBean : nodeBeans) {
            if (nodeBean.level == 2 && nodeBean.from == nodeId) {
                gradeNameList.add(nodeBean);
            }
        }
        return gradeNameList;
    }

    /**
     * 获取单元名称集合
     */
    private List<TextbookNodeBean> getUnitNodeList(int gradeIndex, int unitIndex) {
        // Called with the selected version index and the selected grade index. The second index
        // picks the grade node from mGradeNodeList, and units are every node of that version whose
        // from equals the grade node's id, at any level.
        List<TextbookNodeBean> unitNodeList = null;
        // Any missing list or out-of-range index returns null, and the caller then shows no popup.
        if (mAvailableVersionNodeList == null || mAvailableVersionNodeList.isEmpty() || gradeIndex >= mAvailableVersionNodeList.size() || mGradeNodeList == null || mGradeNodeList.isEmpty() || unitIndex >= mGradeNodeList.size()) {
            return unitNodeList;
        }
        List<TextbookNodeBean> nodeList = mAvailableVersionNodeList.get(gradeIndex).nodes;
        TextbookNodeBean nodeBean = mGradeNodeList.get(unitIndex);
        if (null == nodeList || nodeList.isEmpty() || null == nodeBean) {
            return unitNodeList;
        }
        int unitId = nodeBean.id;
        unitNodeList = new ArrayList<>();
        for (TextbookNodeBean textbookNodeBean : nodeList) {
            if (textbookNodeBean.from == unitId) {
                unitNodeList.add(textbookNodeBean);
            }
        }
        return unitNodeList;
    }

    /**
     * 获取对应学段的教材版本集合
     */
    private List<TextbookBean> getVersionList(String period) {
        // "primary" selects the primary names; any other period, including "high", selects the
        // combined middle and high list.
        List<String> versionList;
        if (TextUtils.equals("primary", period)) {
            versionList = PRIMARY_VERSION_DATA;
        } else {
            versionList = MIDDLE_VERSION_DATA;
        }

        // The names are empty until the request succeeds, so a click made before then returns
        // null.
        if (versionList.isEmpty()) {
            return null;
        }
        // Books come from local English subject data for the period; names from the server only
        // filter and order them.
        SubjectBooksResponse subjectBooksBean = TextbookManager.loadSubjectBooks(this, period, "english");
        if (mSubjectBooksBean == null) {
            if (TextUtils.equals(Discipline.getStage(), period)) {
                mSubjectBooksBean = subjectBooksBean;
            }
        }
        if (null == subjectBooksBean || null == subjectBooksBean.data || subjectBooksBean.data.isEmpty()) {
            return null;
        }
        // Output follows the order of the name list, taking the first book whose globalversion
        // matches each name. Example: names [B,C] with data [C-book,B-book] gives [B-book,C-book].
        // Names without a book are skipped, so positions need not match the name list.
        List<TextbookBean> textbookVersionList = new ArrayList<>();
        for (String s : versionList) {
            for (TextbookBean textbookBean : subjectBooksBean.data) {
                if (TextUtils.equals(s, textbookBean.globalversion) && !textbookVersionList.contains(textbookBean)) {
                    textbookVersionList.add(textbookBean);
                    break;
                }
            }
        }
        return textbookVersionList;
    }

    /**
     * Sets the title by stage and shows the primary-version row only for non-primary stages. The
     * static lists outlive this activity, so they are cleared before refetching to keep names from
     * piling up across visits.
     */
    private void initData() {
        mFloatMenu = new FeedbackDialog(this);
        if (TextUtils.equals("primary", Discipline.getStage())) {
            mTvTitle.setText(getString(R.string.primary_school_vocabulary_level_test));
            mLlTextbookVersion.setVisibility(View.GONE);
        } else {
            mTvTitle.setText(getString(R.string.middle_school_vocabulary_level_test));
            mLlTextbookVersion.setVisibility(View.VISIBLE);
        }
        PRIMARY_VERSION_DATA.clear();
        MIDDLE_VERSION_DATA.clear();
        getAvailableVersionData();
    }

    /**
     * All six clickable views share the single onClick handler, which dispatches on view id.
     */
    private void initListener() {
        mIvBack.setOnClickListener(this);
        mRlVersionWrapper.setOnClickListener(this);
        mRlGradeWrapper.setOnClickListener(this);
        mRlUnitWrapper.setOnClickListener(this);
        mTvTextbookVersion.setOnClickListener(this);
        mTvSubmit.setOnClickListener(this);
    }

    private void initView() {
        mIvBack = findViewById(R.id.activity_word_test_iv_back);
        mTvTitle = findViewById(R.id.activity_word_test_tv_title);
        mRlVersionWrapper = findViewById(R.id.activity_word_test_pre_rl_version_wrapper);
        mRlGradeWrapper = findViewById(R.id.activity_word_test_pre_rl_grade_wrapper);
        mRlUnitWrapper = findViewById(R.id.activity_word_test_pre_rl_unit_wrapper);
        mTvVersion = findViewById(R.id.activity_word_test_pre_tv_version_title);
        mTvGrade = findViewById(R.id.activity_word_test_pre_tv_grade_title);
        mTvUnit = findViewById(R.id.activity_word_test_pre_tv_unit_title);
        mEtLastScore = findViewById(R.id.activity_word_test_pre_et_english_score);
        mEtFullScore = findViewById(R.id.activity_word_test_pre_et_full_score);
        mLlTextbookVersion = findViewById(R.id.activity_word_test_pre_cl_textbook_version_wrapper);
        mTvTextbookVersion = findViewById(R.id.activity_word_test_pre_tv_textbook_version);
        mTvSubmit = findViewById(R.id.activity_word_test_pre_tv_submit);
        mFlProgress = findViewById(R.id.activity_word_test_pre_fl_progress);
        mIvProgress = findViewById(R.id.activity_word_test_pre_iv_progress);
    }

    /**
     * 打开弹窗选择数据
     */
    private <T> void showSelectPopWindow(View clickView, int clickPosition, List<T> mData, int position) {
        // Any previous popup is dismissed and dropped first, so an empty list below still leaves
        // no stale popup on screen.
        if (mPopWindow != null) {
            if (mPopWindow.isShowing()) {
                mPopWindow.dismiss();
            }
            mPopWindow = null;
        }
        // Null or empty data opens nothing and shows no message.
        if (null == mData || mData.isEmpty()) {
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_window_custom_test, null);
        TextView tvSelect = contentView.findViewById(R.id.pop_window_custom_test_tv_select);
        String tip = getString(R.string.please_select_version);
        // Position codes: 0 version, 1 grade, 2 unit, 3 primary-school version. Code 3 reuses the
        // version prompt.
        switch (clickPosition) {
            case 0:
                tip = getString(R.string.please_select_version);
                break;
            case 1:
                tip = getString(R.string.please_select_grade);
                break;
            case 2:
                tip = getString(R.string.please_select_unit);
                break;
            case 3:
                tip = getString(R.string.please_select_version);
                break;
        }
        tvSelect.setText(tip);
        RecyclerView recyclerView = contentView.findViewById(R.id.pop_window_custom_test_rv_class);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 小学教材版本列表与教材版本列表一样显示出版社名称
        CustomAdapter<T> adapter = new CustomAdapter<>(WordTestConditionActivity.this, clickPosition == 3 ? 0 : clickPosition, mData, position, position1 -> {
            // mPopWindow is assigned at the end of this method, before any row can be tapped, so
            // it is set when this runs.
            mPopWindow.dismiss();
            switch (clickPosition) {
                case 0://选择教材版本
                    mSelectedVersionIndex = position1;
                    mTvVersion.setText(((TextbookBean) mData.get(position1)).press);
                    mTvVersion.setTextColor(getColor(R.color.black_111));

                    // Grade and unit indexes point into lists derived from the previous version,
                    // so both are reset to -1 and their labels return to the prompt.
                    mSelectedGradeIndex = -1;
                    mTvGrade.setText(getString(R.string.please_select));
                    mTvGrade.setTextColor(getColor(R.color.black_777));

                    mSelectedUnitIndex = -1;
                    mTvUnit.setText(getString(R.string.please_select));
                    mTvUnit.setTextColor(getColor(R.color.black_777));
                    break;
                case 1://年级|学段
                    mSelectedGradeIndex = position1;
                    mTvGrade.setText(((TextbookNodeBean) mData.get(position1)).name);
                    mTvGrade.setTextColor(getColor(R.color.black_111));

                    // A new grade invalidates the unit index for the same reason.
                    mSelectedUnitIndex = -1;
                    mTvUnit.setText(getString(R.string.please_select));
                    mTvUnit.setTextColor(getColor(R.color.black_777));
                    break;
                case 2://单元
                    mSelectedUnitIndex = position1;
                    mTvUnit.setText(((TextbookNodeBean) mData.get(position1)).name);
                    mTvUnit.setTextColor(getColor(R.color.black_111));
                    break;
                case 3:
                    // Stored as an index into getVersionList("primary"), which startCreateWordTest
                    // rebuilds to read the chosen book.
                    mSelectedLowVersionIndex = position1;
                    mTvTextbookVersion.setText(((TextbookBean) mData.get(position1)).press);
                    mTvTextbookVersion.setTextColor(getColor(R.color.black_111));
                    break;
            }
        });
        recyclerView.setAdapter(adapter);
        // Shows the popup as a dropdown 2 pixels below the clicked row and keeps it so the next
        // call or onPause can dismiss it.
        mPopWindow = new PopupHelper.Builder(this).setContentView(contentView).setSize(-2, -2).setSoftInputMode(3).setOutsideTouchable(true).setFocusable(true).build().showAsDropDown(clickView, 0, 2);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Rapid repeated taps are ignored according to AppUtils.isFastClick.
        if (AppUtils.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.activity_word_test_iv_back) {//返回
            finish();
        } else if (id == R.id.activity_word_test_pre_rl_version_wrapper) {//选择教材版本
            // The version list is rebuilt on every open, and the stored index refers to the list
            // built here.
            mAvailableVersionNodeList = getVersionList(Discipline.getStage());
            showSelectPopWindow(v, 0, mAvailableVersionNodeList, mSelectedVersionIndex);
        } else if (id == R.id.activity_word_test_pre_rl_grade_wrapper) {//选择对应版本的年级|学段
            // Grades come from the selected version, so opening them without one only shows a
            // toast.
            if (mSelectedVersionIndex == -1) {
                AppUtils.showToast(this, "请先选择教材版本");
                return;
            }
            // This field keeps the list last shown, which startCreateWordTest reads when building
            // the Bundle.
            mGradeNodeList = getGradeNameList(mSelectedVersionIndex);
            showSelectPopWindow(v, 1, mGradeNodeList, mSelectedGradeIndex);
        } else if (id == R.id.activity_word_test_pre_rl_unit_wrapper) {//选择对应版本的单元
            if (mSelectedGradeIndex == -1) {
                AppUtils.showToast(this, "请先选择学段");
                return;
            }
            mUnitNodeList = getUnitNodeList(mSelectedVersionIndex, mSelectedGradeIndex);
            showSelectPopWindow(v, 2, mUnitNodeList, mSelectedUnitIndex);
        } else if (id == R.id.activity_word_test_pre_tv_textbook_version) {
            // The primary-version list is not kept in a field; startCreateWordTest rebuilds it
            // when reading the choice.
            List<TextbookBean> lowVersionList = getVersionList("primary");
            showSelectPopWindow(v, 3, lowVersionList, mSelectedLowVersionIndex);
        } else if (id == R.id.activity_word_test_pre_tv_submit) {//进入测试准备页面
            startCreateWordTest();
        }
    }

    /**
     * Each check that fails shows a toast and returns without leaving the screen. Checks run in
     * order: version, grade, unit, scores, then the primary version for non-primary stages.
     */
    private void startCreateWordTest() {
        if (mSelectedVersionIndex == -1) {
            AppUtils.showToast(this, "请先选择教材版本");
            return;
        }

        if (mSelectedGradeIndex == -1) {
            AppUtils.showToast(this, "请先选择学段");
            return;
        }

        if (mSelectedUnitIndex == -1) {
            AppUtils.showToast(this, "请先选择章节");
            return;
        }

        // Both score fields are optional; only a non-empty last score is checked, for being
        // non-numeric or negative.
        try {
            if (mEtLastScore.getText() != null && !mEtLastScore.getText().toString().trim().isEmpty() && Float.parseFloat(mEtLastScore.getText().toString().trim()) < 0) {
                AppUtils.showToast(this, "请输入有效的英语成绩！");
                return;
            }
        } catch (NumberFormatException e) {
            AppUtils.showToast(this, "请输入有效的英语成绩！");
            return;
        }

        // Runs only when both scores are present: the full score must be non-negative and not
        // below the last score. Example: last 95, full 90 is rejected; last 85, full 100 passes.
        if (mEtFullScore.getText() != null && !mEtFullScore.getText().toString().trim().isEmpty() && mEtLastScore.getText() != null && !mEtLastScore.getText().toString().trim().isEmpty()) {
            try {
                float fullScore = Float.parseFloat(mEtFullScore.getText().toString().trim());
                float lastScore = Float.parseFloat(mEtLastScore.getText().toString().trim());
                if (fullScore < 0 || lastScore > fullScore) {
                    AppUtils.showToast(this, "请输入有效的英语满分！");
                    return;
                }
            } catch (NumberFormatException e) {
                AppUtils.showToast(this, "请输入有效的英语满分！");
                return;
            }
        }
        // Outside the primary stage a primary-school version is required before the test can
        // start.
        if (!TextUtils.equals("primary", Discipline.getStage()) && mSelectedLowVersionIndex == -1) {
            AppUtils.showToast(this, "请先选择小学教材版本！");
            return;
        }
        Intent intent = new Intent(this, WordTestPreActivity.class);
        Bundle bundle = new Bundle();
        // Reads from the lists built by the most recent popups for version and grade.
        bundle.putString("global_version", mAvailableVersionNodeList.get(mSelectedVersionIndex).globalversion);
        bundle.putString("pressName", mAvailableVersionNodeList.get(mSelectedVersionIndex).press);
        bundle.putString("gradeUri", mGradeNodeList.get(mSelectedGradeIndex).name);
        // The unit key prefers attribute.uri and falls back to ruleUri when uri is null or empty;
        // with no attribute the key is left out.
        TextbookNodeBean unitNodeBean = mUnitNodeList.get(mSelectedUnitIndex);
        if (unitNodeBean != null && unitNodeBean.attribute != null) {
            String unitUri = unitNodeBean.attribute.uri;
            if (unitUri == null || TextUtils.isEmpty(unitUri)) {
                unitUri = unitNodeBean.attribute.ruleUri;
            }
            bundle.putString("unitUri", unitUri);
        }
        // The rebuilt primary list is bounds-checked, and the key is left out when the stored
        // index no longer fits.
        if (mSelectedLowVersionIndex != -1) {
            List<TextbookBean> versionList = getVersionList("primary");
            if (versionList != null && !versionList.isEmpty() && versionList.size() > mSelectedLowVersionIndex) {
                bundle.putString("global_version_low", versionList.get(mSelectedLowVersionIndex).globalversion);
            }
        }
        if (mEtLastScore.getText() != null && !mEtLastScore.getText().toString().trim().isEmpty()) {
            // Validated above, so parsing cannot fail here. Only a positive score is passed, so 0
            // is treated the same as an empty field.
            float lastScore = Float.parseFloat(mEtLastScore.getText().toString().trim());
            if (lastScore > 0) bundle.putFloat("last_score", lastScore);
        }
        if (mEtFullScore.getText() != null && !mEtFullScore.getText().toString().trim().isEmpty()) {
            try {
                float fullScore = Float.parseFloat(mEtFullScore.getText().toString().trim());
                // Only a positive full score is passed. A full score entered without a last score
                // skipped the earlier check, so a bad value is caught here.
                if (fullScore > 0) bundle.putFloat("full_score", fullScore);
            } catch (NumberFormatException e) {
                AppUtils.showToast(this, "请输入有效的英语满分！");
                return;
            }
        }
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing means going back from the test screen does not return to this form.
        finish();
    }

    /**
     * Shows one row per item. Type 0 shows a TextbookBean's press, types 1 and 2 show a
     * TextbookNodeBean's name, and any other type shows an empty label. The row at mSelectedIndex
     * is highlighted.
     */
    public static class CustomAdapter<T> extends RecyclerView.Adapter<CustomViewHolder> {
        private final Context mContext;
        private final OnCustomItemClickListener mListener;
        private List<T> mDataList;

        private int mType;

        /**
         * Overwritten by the constructor's position; -1 highlights no row.
         */
        private int mSelectedIndex = 0;

        public CustomAdapter(Context context, int type, List<T> dataList, int position, OnCustomItemClickListener listener) {
            this.mContext = context;
            this.mType = type;
            this.mDataList = dataList;
            this.mSelectedIndex = position;
            this.mListener = listener;
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void upDateData(int type, List<T> dataList, int position) {
            this.mType = type;
            this.mDataList = dataList;
            this.mSelectedIndex = position;
            notifyDataSetChanged();
        }

        @SuppressLint({"UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
        @Override
        public void onBindViewHolder(CustomViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Items are cast by type, so the list's element class must match mType or binding
            // throws ClassCastException.
            T nodeBean = mDataList.get(position);
            String className = "";
            switch (mType) {
                case 0:
                    className = ((TextbookBean) nodeBean).press;
                    break;
                case 1:
                case 2:
                    className = ((TextbookNodeBean) nodeBean).name;
                    break;
            }
            holder.mTvItemName.setText(className);
            // The selected row gets the selected state and white text; others use black_9.
            holder.mTvItemName.setSelected(position == mSelectedIndex);
            holder.mTvItemName.setTextColor(mContext.getResources().getColor(position == mSelectedIndex ? R.color.white : R.color.black_9, mContext.getTheme()));
            // The listener hears of the tap before the highlight moves. In this screen the
            // listener dismisses the popup, so the redraw rarely shows.
            holder.mTvItemName.setOnClickListener(v -> {
                if (mListener != null) mListener.OnCustomItemClick(position);
                mSelectedIndex = position;
                notifyDataSetChanged();
            });
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_item_custom_test, parent, false);
            return new CustomViewHolder(itemView);
        }
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnCustomItemClickListener {
        void OnCustomItemClick(int position);
    }

    /**
     * Holds the row's single name label, looked up once when the row is created.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvItemName;

        public CustomViewHolder(View itemView) {
            super(itemView);
            mTvItemName = itemView.findViewById(R.id.rv_class_custom_test_name);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_test_condition);
        AppUtils.setFullScreen(getWindow());
        initView();
        initListener();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Releases the float menu and closes any open popup when the screen is left; onResume
        // shows the menu again.
        super.onPause();
        if (mFloatMenu != null) {
            mFloatMenu.release();
        }
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mFloatMenu is created in initData during onCreate, which always precedes onResume, so it
        // is set here.
        mFloatMenu.showView();
    }
}
