/*
 * Shows special-topic courses one subject at a time, grouped by label: a tab row picks the
 * subject, a label list picks a group, and a three-column grid lists that group's courses.
 * getSpecialCourseData requests a subject asynchronously, loadSpecialList groups the reply into
 * subjectMap and labelMap, and a QualityHandler message brings loadQualityClassroom onto the main
 * thread, where loadLabel picks the label and the grid is filled. Picking a tab whose subject is
 * already cached redraws from the maps without a new request. The static qualityClassSubject names
 * the subject on screen; replies for any other subject are cached but not shown, and their errors
 * are dropped. While a request runs, a waiting GIF shows, and an eight-second delayed runnable
 * replaces it with a slow-network hint unless a result or error cancels it first.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import com.bumptech.glide.Glide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.CommonData.Discipline;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.util.AppUtils;
import app.net.v3.V3ApiClient;

import app.update.TextbookManager;
import app.update.ActivityNavigator;
import app.feedback.FloatMenu;
import app.ui.SpaceItemDecoration;
import app.core.update.bean.SpecialCourseBean;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualityClassActivity extends AppCompatActivity {

    private static final String TAG = "QualityClassActivity";


    /**
     * Static, so its value outlives a single instance; initView resets it from
     * Discipline.getSubject() on every creation. The handler and sendQualityError compare replies
     * against it to decide whether they belong to the subject on screen.
     */
    private static String qualityClassSubject = "";
    private List<String> mSubjectList;
    /**
     * Cache per subject, mapping each label to its courses as grouped in loadSpecialList. Null
     * until initData runs, cleared in onDestroy.
     */
    private HashMap<String, Map<String, List<SpecialCourseBean>>> subjectMap = null;
    /**
     * Per subject, the labels in the grouped map's key order; loadLabel uses the first one as the
     * default selection.
     */
    private Map<String, List<String>> labelMap;
    /**
     * Label whose courses the grid shows; set by loadLabel and used as the second key into
     * subjectMap.
     */
    private String label = "";

    /**
     * Data-ready messages carry the subject string in obj; error messages carry one of the ERR_
     * codes in obj.
     */
    private static final int REQUEST_QUALITY_CLASS_DATA = 101;
    private static final int REQUEST_QUALITY_CLASS_DATA_ERROR = 102;
    /**
     * Sent as the "type" extra whenever a course is opened.
     */
    private static String QUALITY_CLASS_SUBJECT = "qualityClassSubject";

    private QualityHandler mHandler = new QualityHandler(this);
    /**
     * Delay before the slow-network hint replaces the waiting state, measured from the start of
     * each request.
     */
    private static final long SLOW_HINT_DELAY_MS = 8000;
    /**
     * The pending hint runnable, kept so each new request, result or error can remove it before it
     * fires.
     */
    private Runnable mSlowHint;
    private static final int ERR_EMPTY = 0;   // data empty
    private static final int ERR_NETWORK = 1;   // network error
    private static final int ERR_SERVER = 2;   // server error

    public static class QualityHandler extends Handler {
        private final WeakReference<AppCompatActivity> mContext;

        public QualityHandler(AppCompatActivity context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            QualityClassActivity activity = (QualityClassActivity) mContext.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case REQUEST_QUALITY_CLASS_DATA:
                    // Shown only if the user has not switched subjects since the request. The
                    // empty label selects the subject's first label. Otherwise the data stays in
                    // subjectMap and is drawn from there when its tab is chosen again.
                    if (TextUtils.equals((String) msg.obj, qualityClassSubject)) {
                        activity.loadQualityClassroom(activity, (String) msg.obj, "");
                    }
                    break;
                case REQUEST_QUALITY_CLASS_DATA_ERROR:
                    // Any obj that is not an Integer falls back to the empty-content message.
                    int code = msg.obj instanceof Integer ? (int) msg.obj : ERR_EMPTY;
                    activity.loadQualityClassroomError(code);
                    break;
            }
        }
    }

    private ImageView mIvBack;
    private TabLayout mTlSubject;
    private RecyclerView mRvClassroom;
    private ImageView mIvError;
    private TextView mTvEmpty;
    private ImageView mIvWait;
    private ListView mLvLabel;
    private RelativeLayout mRlList;
    private LabelViewAdapter mLvAdapter;
    private QualityClassAdapter mQualityClassAdapter;

    private void initListener() {
        mIvBack.setOnClickListener(this::onClick);
    }

    private void initData() {
        // Both maps must exist before the first request, since loadSpecialList writes into them
        // when the reply arrives.
        subjectMap = new HashMap();
        labelMap = new HashMap();
        getSpecialCourseData(Discipline.getSubject());
    }

    /**
     * Returns the index of label in labelList, or 0 when it is absent, so the first row is
     * highlighted by default. For example, with ["A","B"], "B" gives 1 and "C" gives 0.
     */
    private int getSelect(List labelList, String label) {
        for (int i = 0; i < labelList.size(); i++) {
            if (TextUtils.equals(label, (CharSequence) labelList.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The tab's text is the subject's display name from Discipline.subjectName, styled by
     * setTvTabType for the selected or unselected state.
     */
    private View getTabView(int position, boolean selected) {
        View tabView = LayoutInflater.from(this).inflate(R.layout.layout_tab_old_exam_test, null);
        TextView tabTV = tabView.findViewById(R.id.layout_old_exam_test_tab);
        tabTV.setText(Discipline.subjectName(mSubjectList.get(position)));
        setTvTabType(tabTV, selected);
        return tabView;
    }

    /**
     * Precondition: subjectMap already holds subject. Callers check this with containsKey, or only
     * reach it after loadSpecialList has stored the subject. loadLabel runs first so that label
     * becomes newLabel, or the subject's first label when newLabel is empty. When the subject has
     * no labels, label keeps its previous value, and a missing group leads to the empty-content
     * error.
     */
    private void loadQualityClassroom(Context context, String subject, String newLabel) {
        loadLabel(context, subject, newLabel);
        List<SpecialCourseBean> specialBeanList = subjectMap.get(subject).get(label);
        // Cancel "slow" hint
        if (mHandler != null && mSlowHint != null) {
            mHandler.removeCallbacks(mSlowHint);
        }
        mIvWait.setVisibility(View.GONE);
        if (specialBeanList == null || specialBeanList.size() == 0) {
            // Not found
            loadQualityClassroomError(ERR_EMPTY);
        } else {
            // Sorting by getOrder builds a new list, so the cached list in subjectMap keeps its
            // arrival order.
            specialBeanList = specialBeanList.stream()
                    .sorted(Comparator.comparing(SpecialCourseBean::getOrder))
                    .collect(Collectors.toList());

            // The adapter, layout manager and spacing decoration are created only on the first
            // successful load. Adding the decoration again would stack a second set of offsets, so
            // later loads only swap the adapter's list.
            if (mQualityClassAdapter == null) {
                mQualityClassAdapter = new QualityClassAdapter(context, specialBeanList);

                // Three columns, matching the span count given to SpaceItemDecoration.
                GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
                mRvClassroom.setLayoutManager(layoutManager);
                mRvClassroom.setAdapter(mQualityClassAdapter);

                // Per-side spacing handed to SpaceItemDecoration by key name.
                HashMap<String, Integer> gridConfigs = new HashMap<>();
                gridConfigs.put("top_space", 15);
                gridConfigs.put("bottom_space", 15);
                gridConfigs.put("left_space", 30);
                gridConfigs.put("right_space", 30);
                mRvClassroom.addItemDecoration(new SpaceItemDecoration(3, gridConfigs, true));
            } else {
                mQualityClassAdapter.setmSpecialCourseBeanList(specialBeanList);
            }

            mRvClassroom.setVisibility(View.VISIBLE);
            mIvError.setVisibility(View.GONE);
            // mTvEmpty is null-checked at every use, so each path here works whether or not the
            // view was found.
            if (mTvEmpty != null) mTvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the grid and waiting GIF and shows the error image. The text is chosen by code:
     * ERR_NETWORK gives a check-your-network message, ERR_SERVER a load-failed message, and any
     * other code the no-content, tap-to-retry message. Tapping that text starts a new request, as
     * set up in initView.
     */
    private void loadQualityClassroomError(int errCode) {
        // Cancel "slow" hint
        if (mHandler != null && mSlowHint != null) {
            mHandler.removeCallbacks(mSlowHint);
        }
        mIvWait.setVisibility(View.GONE);
        mRvClassroom.setVisibility(View.GONE);
        mIvError.setVisibility(View.VISIBLE);
        if (mTvEmpty != null) {
            if (errCode == ERR_NETWORK) {
                mTvEmpty.setText("网络异常，请检查网络后重试");
            } else if (errCode == ERR_SERVER) {
                mTvEmpty.setText("加载失败，请稍后重试");
            } else {
                mTvEmpty.setText("暂无内容，点击重试");
            }
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does no view work. It only fills the maps and passes display to QualityHandler through a
     * message, so it does not depend on which thread the reply arrives on.
     */
    private void loadSpecialList(JSONObject jsonObject, String subject) {
        // A missing key counts as a server error, while a present but empty array counts as empty
        // content.
        if (jsonObject == null || !jsonObject.has("specialSourceList")) {
            sendQualityError(subject, ERR_SERVER);
            return;
        }
        JSONArray arrSpecialList = null;
        try {
            arrSpecialList = jsonObject.getJSONArray("specialSourceList");
        } catch (JSONException e) {
            // A parse failure leaves arrSpecialList null, so it takes the empty-content path
            // below.
            Log.e("AxsEdu", "exception", e);
        }
        if (arrSpecialList == null || arrSpecialList.length() <= 0) {
            sendQualityError(subject, ERR_EMPTY);
            return;
        }
        String strSpecialList = arrSpecialList.toString();
        SpecialCourseBean[] array = new Gson().fromJson(strSpecialList, SpecialCourseBean[].class);

        // Groups the courses by getLabel; for example, labels A, B, A give A with two courses and
        // B with one. groupingBy throws if any course maps to a null label.
        Map<String, List<SpecialCourseBean>> mapSpecialList = Arrays.stream(array).collect(Collectors.groupingBy(SpecialCourseBean::getLabel));
        // The copied key set fixes the label order used by the list and by getSelect. It follows
        // the grouping HashMap's iteration order, not the order of the reply.
        labelMap.put(subject, new ArrayList<>(mapSpecialList.keySet()));
        subjectMap.put(subject, mapSpecialList);
        // The subject travels in obj so the handler can check that it is still the current one.
        sendQualityMessage(REQUEST_QUALITY_CLASS_DATA, subject);
    }

    /**
     * Sets label for subject and refreshes the label list. An empty newLabel selects the subject's
     * first label, and a non-empty one is used as given. When the subject has no labels, the list
     * is hidden and label is left unchanged.
     */
    private void loadLabel(Context context, String subject, String newLabel) {
        List<String> labelList = labelMap.get(subject);
        if (labelList == null || labelList.size() == 0) {
            mRlList.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(newLabel)) {
                if (labelMap.size() > 0)
                    label = labelMap.get(subject).get(0);
            } else
                label = newLabel;

            // The adapter is built once; later calls replace its rows and highlighted index.
            if (mLvAdapter == null) {
                mLvAdapter = new LabelViewAdapter(context, labelList, getSelect(labelList, label));
                mLvLabel.setAdapter(mLvAdapter);
            } else {
                mLvAdapter.setData(labelList);
                // setSelect itself does not call notifyDataSetChanged, so it relies on the refresh
                // that setData requested just before it.
                mLvAdapter.setSelect(getSelect(labelList, label));
            }
            mRlList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on tab selection and does nothing if subject is already current. A cached subject is
     * drawn at once. Otherwise qualityClassSubject is updated before the request, so the reply
     * passes the current-subject checks.
     */
    private void needGetData(String subject) {
        if (!qualityClassSubject.equals(subject)) {
            if (subjectMap.containsKey(subject)) {
                loadQualityClassroom(this, subject, "");
                this.qualityClassSubject = subject;
            } else {
                this.qualityClassSubject = subject;
                getSpecialCourseData(subject);
            }
        }
    }

    /**
     * Shows the waiting GIF, resets the text to its default, arms the slow hint and fires the
     * request. The result comes back through loadSpecialList or sendQualityError. The retry tap on
     * the empty text also calls this.
     */
    private void getSpecialCourseData(String subject) {

        Glide.with(getBaseContext()).asGif()
                .load(R.drawable.wait).centerInside().into(mIvWait);
        // 重置UI
        mIvWait.setVisibility(View.VISIBLE);
        if (mTvEmpty != null) { mTvEmpty.setVisibility(View.GONE); mTvEmpty.setText("暂无内容，点击重试"); }
        // 8s 后提示“网络较慢，仍在加载…（点左上角返回可取消）”
        if (mHandler != null) {
            // Removing the previous hint first leaves at most one pending, so a retry restarts the
            // eight-second count.
            if (mSlowHint != null) mHandler.removeCallbacks(mSlowHint);
            mSlowHint = () -> {
                // Shows the hint only while the GIF is still visible, which means no result or
                // error has arrived yet.
                if (mTvEmpty != null && mIvWait != null && mIvWait.getVisibility() == View.VISIBLE) {
                    mTvEmpty.setText("网络较慢，仍在加载…（点左上角返回可取消）");
                    mTvEmpty.setVisibility(View.VISIBLE);
                }
            };
            mHandler.postDelayed(mSlowHint, SLOW_HINT_DELAY_MS);
        }
        // Fetch data via V3ApiClient
        try {
            // Subject and stage are URL-encoded as UTF-8. URLEncoder.encode declares a checked
            // exception, so the call sits inside the try.
            V3ApiClient.getAsync(this,
                    "/uni/v3/edu/special-resources"
                            + "?subject=" + URLEncoder.encode(subject, "UTF-8")
                            + "&period=" + URLEncoder.encode(Discipline.getStage(), "UTF-8")
                            + "&fromId=-1",
                    new V3ApiClient.ResponseCallback() {
                        @Override
                        public void onFailure(int code, String message) {
                            Log.e("MathFragment", "网络请求失败 code=" + code);
                            // A code of -1 maps to the network message, and any other failure code
                            // to the server message.
                            QualityClassActivity.this.sendQualityError(subject, code == -1 ? ERR_NETWORK : ERR_SERVER);
                        }
                        @Override
                        public void onSuccess(Object data) {
                            // Only a JSONObject payload is parsed; any other type counts as a
                            // server error.
                            if (!(data instanceof JSONObject)) {
                                QualityClassActivity.this.sendQualityError(subject, ERR_SERVER);
                                return;
                            }
                            Log.d("getSpecialCourseData: ", data.toString());
                            QualityClassActivity.this.loadSpecialList((JSONObject) data, subject);
                        }
                    });
        } catch (Exception e) {
            Log.e("AxsEdu", "exception", e);
        }
    }

    private void initView() {
        // Runs before the tabs are built, so the tab matching the default subject starts selected.
        qualityClassSubject = Discipline.getSubject();
        mTlSubject = findViewById(R.id.activity_quality_tl_subject);
        mSubjectList = TextbookManager.getSubjects();
        if (mSubjectList.size() > 0) {
            for (int i = 0; i < mSubjectList.size(); i++) {
                // A tab starts selected only when its subject equals the current one; an empty
                // current subject selects none.
                boolean select = (!TextUtils.isEmpty(qualityClassSubject))
                        && qualityClassSubject.equals(mSubjectList.get(i));
                mTlSubject.addTab(mTlSubject.newTab()
                        .setCustomView(getTabView(i, select)), select);
            }
        }
        // Registered after the tabs are added, so the initial selection fires no callback and
        // requests nothing; initData makes the first request.
        mTlSubject.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabSelected position: " + tab.getPosition());
                View itemView = tab.getCustomView();
                if (itemView == null) {
                    return;
                }
                TextView tabTV = itemView.findViewById(R.id.layout_old_exam_test_tab);
                tabTV.setSelected(true);
                setTvTabType(tabTV, true);
                tabTV.invalidate();
                // Maps each tab position to a fixed subject key, separately from mSubjectList;
                // positions above 4 load nothing.
                switch (tab.getPosition()) {
                    case 0:
                        needGetData("math");
                        break;
                    case 1:
                        needGetData("english");
                        break;
                    case 2:
                        needGetData("chinese");
                        break;
                    case 3:
                        needGetData("physics");
                        break;
                    case 4:
                        needGetData("chemistry");
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabUnselected position: " + tab.getPosition());
                View itemView = tab.getCustomView();
                if (itemView == null) {
                    return;
                }
                TextView tabTV = itemView.findViewById(R.id.layout_old_exam_test_tab);
                tabTV.setSelected(false);
                setTvTabType(tabTV, false);
                tabTV.invalidate();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mIvBack = findViewById(R.id.activity_quality_iv_back);
        mRvClassroom = findViewById(R.id.activity_quality_rv_classroom);
        mIvError = findViewById(R.id.activity_quality_iv_error);
        mTvEmpty = findViewById(R.id.activity_quality_tv_empty);
        // Tapping the text retries the current subject, or the default subject when none is set.
        if (mTvEmpty != null) {
            mTvEmpty.setOnClickListener(v ->
                    getSpecialCourseData(TextUtils.isEmpty(qualityClassSubject)
                            ? Discipline.getSubject()
                            : qualityClassSubject));
        }
        mIvWait = findViewById(R.id.activity_iv_wait);
        mLvLabel = findViewById(R.id.activity_quality_lv_label);
        mRlList = findViewById(R.id.activity_rl_list_layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.activity_quality_iv_back) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quality_class);
        AppUtils.apply(getWindow());

        initView();
        initListener();
        // 延迟显示悬浮工具条
        getWindow().getDecorView().post(() -> {
            if (!isFinishing() && !isDestroyed()) {
                new FloatMenu(this).show();
            }
        });
        // Must follow initView, because getSpecialCourseData uses mIvWait and mTvEmpty and the
        // tabs must already reflect the default subject.
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all queued messages and the slow hint stops them from touching views after
        // destruction. A null mHandler makes later send calls and the hint-cancel checks skip.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (null != subjectMap) {
            subjectMap.clear();
        }
    }

    private void sendQualityMessage(int code) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(code);
        }
    }

    /**
     * obtainMessage stores obj in msg.obj, which the handler reads back as a subject or an error
     * code.
     */
    private void sendQualityMessage(int code, Object obj) {
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(code, obj));
        }
    }

    /** An error reply for a subject the user has left is dropped. */
    private void sendQualityError(String subject, int error) {
        // Example: a tab switch from math to english during a math request makes any math error
        // skip this message.
        if (TextUtils.equals(subject, qualityClassSubject)) {
            sendQualityMessage(REQUEST_QUALITY_CLASS_DATA_ERROR, error);
        }
    }

    private void setTvTabType(TextView tv, boolean bSelected) {
        // For defaultFromStyle, 1 is bold and 0 is normal. The size is read in pixels from the
        // dimension resource.
        tv.setTypeface(Typeface.defaultFromStyle(bSelected ? 1 : 0));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                bSelected ? R.dimen.dp_quality_tab_selected : R.dimen.dp_quality_tab_unselected));
        tv.setTextColor(getColor(bSelected
                ? R.color.tab_selected_text
                : R.color.textblack3
        ));
    }

    /**
     * An inner class because its row clicks read the activity's subjectMap and qualityClassSubject
     * and call loadQualityClassroom. select is the index of the highlighted row.
     */
    public class LabelViewAdapter extends BaseAdapter {
        private final Context mContext;
        private List<String> data;
        private int select;

        public LabelViewAdapter(Context context, List<String> data, int select) {
            this.mContext = context;
            this.data = data;
            this.select = select;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.listview_guality_label, viewGroup, false);
            }
            TextView tvTextLabel = view.findViewById(R.id.lv_label_text);
            View viewLine = view.findViewById(R.id.lv_line);
            String label = data.get(i);
            tvTextLabel.setText(label);
            // The color is reset on every bind because row views are recycled; without this, a row
            // that was once highlighted would keep the highlight color.
            tvTextLabel.setTextColor(viewGroup.getContext().getColor(R.color.textblack3));
            if (i == select) {
                tvTextLabel.setTextColor(viewGroup.getContext().getColor(R.color.tab_selected_text));
                viewLine.setVisibility(View.VISIBLE);
            } else {
                viewLine.setVisibility(View.INVISIBLE);
            }

            // Tapping another row reloads the grid with that row's label, and loadLabel moves the
            // highlight. Tapping the highlighted row, or tapping before the current subject is
            // cached, does nothing.
            view.setOnClickListener(v -> {
                if (i != select && subjectMap.containsKey(qualityClassSubject)) {
                    loadQualityClassroom(mContext, qualityClassSubject, label);
                }
            });
            return view;
        }

        public void setData(List<String> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public void setSelect(int select) {
            this.select = select;
        }
    }

    /**
     * Static, so it keeps no link to the activity beyond mContext. Course taps read the static
     * qualityClassSubject for the subject extra.
     */
    public static class QualityClassAdapter extends RecyclerView.Adapter<QualityClassViewHolder> {
        private final Context mContext;
        private List<SpecialCourseBean> mSpecialCourseBeanList;

        public QualityClassAdapter(Context context, List<SpecialCourseBean> courseList) {
            this.mContext = context;
            this.mSpecialCourseBeanList = courseList;
        }

        @Override
        public QualityClassViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_item_quality_class_horizontal, viewGroup, false);
            return new QualityClassViewHolder(item);
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onBindViewHolder(QualityClassViewHolder qualityClassViewHolder, @SuppressLint("RecyclerView") int i) {
            SpecialCourseBean courseBean = mSpecialCourseBeanList.get(i);
            qualityClassViewHolder.mTvQCName.setText(courseBean.getName());
            Glide.with(mContext).load(courseBean.getImageUrl()).placeholder(R.mipmap.quality_v).into(qualityClassViewHolder.mIvQCImage);
            // The bundle carries the course id, current subject, type marker, name,
            // Discipline.getStage() as period, and a description made of a fixed prefix plus the
            // course name. It is passed with FLAG_ACTIVITY_NEW_TASK to start VideoActivity by its
            // class name.
            qualityClassViewHolder.itemView.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putLong("id", courseBean.getId());
                bundle.putString("subject", qualityClassSubject);
                bundle.putString("type", QUALITY_CLASS_SUBJECT);
                bundle.putString("name", courseBean.getName());
                bundle.putString("period", Discipline.getStage());
                bundle.putString("description", "精品专题课:" + courseBean.getName());
                ActivityNavigator.startActivityWithFlags(mContext, "edu.zenveza.knowledgegraph.VideoActivity", bundle, Intent.FLAG_ACTIVITY_NEW_TASK);
            });
        }

        @Override
        public int getItemCount() {
            return mSpecialCourseBeanList.size();
        }

        /**
         * set data
         *
         * @param specialCourseBeanList course list
         */
        public void setmSpecialCourseBeanList(List<SpecialCourseBean> specialCourseBeanList) {
            // The new list replaces the old one outright, and every bound item is redrawn.
            this.mSpecialCourseBeanList = specialCourseBeanList;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the image and name views, looked up once per inflated item.
     */
    public static class QualityClassViewHolder extends RecyclerView.ViewHolder {
        public ImageView mIvQCImage;
        public TextView mTvQCName;

        public QualityClassViewHolder(View view) {
            super(view);
            mIvQCImage = view.findViewById(R.id.rv_quality_class_iv_img);
            mTvQCName = view.findViewById(R.id.rv_quality_class_tv_name);
        }
    }
}
