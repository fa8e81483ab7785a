/*
 * Fetches one list of quality-development courses from a V3 endpoint and shows it through three
 * period tabs, a label list and a three-column course grid. onCreate builds the views and tabs,
 * then initData starts the async request. loadSpecialList groups the response by period and then
 * by label into labelMap and newSpecialCourseBeanMap, and posts a message to QualityHandler, which
 * calls loadQualityExpand. Failures post an error code that loadQualityExpandError turns into a
 * message. Tab and label taps redraw from the cached maps without a new request, using the shared
 * period and label fields. A delayed mSlowHint runnable shows a slow-network text unless either
 * load path cancels it first.
 */
package edu.zenveza.learningmachineandroidapp.activity;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.util.AppUtils;
import app.net.v3.V3ApiClient;

import app.core.common.bean.SpecialCourse;
import app.update.ActivityNavigator;
import app.feedback.FloatMenu;
import app.ui.SpaceItemDecoration;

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

public class QualityExpandActivity extends AppCompatActivity {
    /**
     * Also sent as the "type" value in the bundle that opens the video screen.
     */
    private static final String TAG = "QualityExpandActivity";
    /**
     * Period key to its label names, taken from the keySet of each period's label grouping and
     * filled by loadSpecialList.
     */
    private Map<String, List<String>> labelMap;
    /**
     * Period key to label to courses; loadQualityExpand reads the current period and label from
     * it.
     */
    private Map<String, Map<String, List<SpecialCourse>>> newSpecialCourseBeanMap;
    /**
     * Tab titles; index i matches index i of mPeriodList, and onTabSelected relies on the same
     * order.
     */
    private List<String> mPeriodNameList;
    private List<String> mPeriodList;
    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity; onDestroy sets it to null and every sender checks for that.
     */
    private QualityHandler mHandler = new QualityHandler(this);
    /**
     * Starting period; initView pre-selects the tab whose key equals it.
     */
    private String period = Discipline.getStage();
    /**
     * Current label, rewritten by loadLabel and used as the second key into
     * newSpecialCourseBeanMap.
     */
    private String label = "";
    private ListView mLvLabel;
    private LabelViewAdapter mLvAdapter;
    private ImageView mIvBack;
    private RecyclerView mRvExpand;
    private QualityExpandAdapter mQualityExpandAdapter;
    private static final String QUALITY_DEVELOPMENT = "qualityDevelopment";
    private static final String KINDERGARTEN = "kindergarten";
    private static final String PRIMARY = "primary";
    private static final String MIDDLE = "middle";
    /**
     * Message what codes handled by QualityHandler.
     */
    private static final int REQUEST_QUALITY_EXPAND_DATA = 101;
    private static final int REQUEST_QUALITY_EXPAND_DATA_ERROR = 102;
    private ImageView mIvError;
    private TextView mTvEmpty;
    private ImageView mIvWait;
    private TabLayout mTlPeriod;
    private RelativeLayout mRlList;

     /**
      * Error codes carried as the Integer obj of an error message and mapped to texts in
      * loadQualityExpandError.
      */
     private static final int ERR_EMPTY = 0;      // 无课 → "暂无内容"
     private static final int ERR_NETWORK = 1;    // 网络异常 → "网络异常，请检查网络后重试"
     private static final int ERR_SERVER = 2;     // 服务异常 → "加载失败，请稍后重试"

    private static final long SLOW_HINT_DELAY_MS = 8000L;
    /**
     * At most one hint is kept; it is replaced on retry and removed by both loadQualityExpand and
     * loadQualityExpandError.
     */
    private Runnable mSlowHint;
    /**
     * Returns the index of the first entry equal to label, or 0 when there is none; with ["a","b"]
     * and "c" the first row is highlighted.
     */
    private int getSelect(List<String> list,String label){
        for (int i = 0; i < list.size(); i++){
            if(TextUtils.equals(label,list.get(i))){
                return i;
            }
        }
        return 0;
    }
    /**
     * Starts or restarts a load: shows the wait gif, hides the status text, schedules the slow
     * hint and sends the request. A tap on mTvEmpty calls it again as a retry.
     */
    private void getSpecialCourseData(){
        Glide.with(getBaseContext())
                .asGif()
                .load(R.drawable.wait)
                .centerInside()
                .into(mIvWait);
        mIvWait.setVisibility(View.VISIBLE);
        if (mTvEmpty != null) {
            mTvEmpty.setVisibility(View.GONE);
            // 初次默认文案
            mTvEmpty.setText("暂无内容，点击重试");
        }
        if (mHandler != null) {
            // Drops any hint left from an earlier attempt so retries do not stack delayed hints.
            if (mSlowHint != null) mHandler.removeCallbacks(mSlowHint);
            mSlowHint = () -> {
                TextView tv = mTvEmpty;
                // The hint appears only while the wait gif is still visible, i.e. neither load
                // path has finished.
                if (tv != null && mIvWait != null && mIvWait.getVisibility() == View.VISIBLE) {
                    tv.setText("网络较慢，仍在加载…（点左上角返回可取消）");
                    tv.setVisibility(View.VISIBLE);
                }
            };
            mHandler.postDelayed(mSlowHint, SLOW_HINT_DELAY_MS);
        }
        try {
            // The period parameter is sent empty, so one response has to carry the courses of
            // every period; encode can throw, hence the try.
            String jchUrl = "/uni/v3/edu/special-resources?subject=" + java.net.URLEncoder.encode(QUALITY_DEVELOPMENT, "UTF-8") + "&period=" + "&fromId=-1";
            V3ApiClient.getAsync(this, jchUrl, new V3ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(java.lang.Object sourceJson) {
                    // Any payload other than a JSONObject counts as a server error.
                    if (sourceJson instanceof org.json.JSONObject) {
                        Log.d("getSpecialCourseData: ", sourceJson.toString());
                        loadSpecialList((JSONObject) sourceJson);
                    } else {
                        sendExpandMessage(REQUEST_QUALITY_EXPAND_DATA_ERROR, ERR_SERVER);
                    }
                }
                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    Log.e("MathFragment", "网络请求失败 code=" + statusCode);
                    // Status -1 maps to the network message; every other status maps to the server
                    // message.
                    sendExpandMessage(REQUEST_QUALITY_EXPAND_DATA_ERROR, statusCode == -1 ? ERR_NETWORK : ERR_SERVER);
                }
            });
        } catch (Exception e) {
            Log.e("StudyApp", "exception", e);
        }
    }
    /**
     * 根据年级获取label和View
     */

    private View getTabView(int position, boolean isSelect) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_old_exam_test, null);
        TextView title = (TextView) view.findViewById(R.id.layout_old_exam_test_tab);
        title.setText(mPeriodNameList.get(position));
        setTvTabType(title, isSelect);
        return view;
    }
    /**
     * The maps must exist before the response arrives: loadSpecialList puts into them, and
     * loadLabel returns early while labelMap is null.
     */
    private void initData() {
        newSpecialCourseBeanMap = new HashMap<>();
        labelMap = new HashMap<>();
        getSpecialCourseData();
    }

    private void initListener() {
        mIvBack.setOnClickListener((v) -> {
            this.onClick(v);
        });
    }
    /**
     * Position 0 is kindergarten, 1 primary, 2 middle, in both lists.
     */
    private void initStringList() {
        mPeriodNameList = new ArrayList<>();
        mPeriodList = new ArrayList<>();
        mPeriodNameList.add(0, "启蒙教育");
        mPeriodNameList.add(1, "小学教育");
        mPeriodNameList.add(2, "初中教育");
        mPeriodList.add(0, KINDERGARTEN);
        mPeriodList.add(1, PRIMARY);
        mPeriodList.add(2, MIDDLE);
    }
    private void initView() {
        mIvBack = findViewById(R.id.activity_quality_iv_back);
        mRvExpand = this.findViewById(R.id.activity_quality_rv_expand);
        // 占位ImageView
        this.mIvError = this.findViewById(R.id.activity_quality_iv_error);
        this.mTvEmpty = this.findViewById(R.id.activity_quality_tv_empty);
        if (mTvEmpty != null) {
            mTvEmpty.setOnClickListener(v -> getSpecialCourseData());
        }
        this.mIvWait = this.findViewById(R.id.activity_iv_wait);
        mLvLabel = findViewById(R.id.activity_quality_lv_label);
        mTlPeriod = findViewById(R.id.activity_quality_tl_title);//年级选择tab
        mRlList = findViewById(R.id.activity_rl_list_layout);
        initStringList();
        // addTab(tab, select) selects only the tab whose key equals the starting period.
        if (mPeriodList.size() > 0) {
            for (int i = 0; i < mPeriodList.size(); i++) {
                boolean select = false;
                if (!TextUtils.isEmpty(period) && period.equals(mPeriodList.get(i))) {
                    select = true;
                }
                mTlPeriod.addTab(mTlPeriod.newTab().setCustomView(getTabView(i, select)), select);
            }
        }
        // Registered after the tabs are added, so the initial selection does not trigger a load;
        // the first display comes from the handler message instead.
        mTlPeriod.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabSelected position: " + tab.getPosition());
                View tabView = tab.getCustomView();
                if (tabView == null) {
                    return;
                }
                TextView tvName = (TextView) tabView.findViewById(R.id.layout_old_exam_test_tab);
                tvName.setSelected(true);
                setTvTabType(tvName, true);
                tvName.invalidate();
                // Stores the new period and redraws from cache with an empty label, so loadLabel
                // picks that period's first label.
                switch (tab.getPosition()) {
                    case 0:
                        period = KINDERGARTEN;
                        loadQualityExpand(QualityExpandActivity.this, period,"");
                        break;
                    case 1:
                        period = PRIMARY;
                        loadQualityExpand(QualityExpandActivity.this, period, "");
                        break;
                    case 2:
                        period = MIDDLE;
                        loadQualityExpand(QualityExpandActivity.this, period, "");
                        break;

                }


            }

            // Restyles the tab that lost selection back to the normal look.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.i(TAG, "onTabUnselected position: " + tab.getPosition());
                View tabView = tab.getCustomView();
                if (tabView == null) {
                    return;
                }
                TextView tvName = (TextView) tabView.findViewById(R.id.layout_old_exam_test_tab);
                tvName.setSelected(false);
                setTvTabType(tvName, false);
                tvName.invalidate();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }
    /**
     * Shows the label list for period and sets this.label: an empty label becomes the period's
     * first label, any other is taken as given. With labels ["x","y"] and "" the label becomes "x"
     * at index 0.
     */
    private void loadLabel(Context context, String period, String label){
        if(labelMap == null){
            return;
        }
        List<String> list = labelMap.get(period);
        // A period with no labels, including one absent from the response, hides the label panel
        // and leaves this.label unchanged.
        if(list == null || list.size() == 0) {
            mRlList.setVisibility(View.GONE);
            return;
        }
        if(TextUtils.isEmpty(label)){
            if(labelMap.size() > 0 ){
                this.label = labelMap.get(period).get(0);
            }
        }else{
            this.label = label;
        }
        // The adapter is created on the first call and updated on later ones.
        if(mLvAdapter == null){
            mLvAdapter = new LabelViewAdapter(context, list, getSelect(list, this.label));

            mLvLabel.setAdapter(mLvAdapter);
        }else{
            mLvAdapter.setData(list);
            // setSelect does not notify on its own; the refresh requested by setData runs on a
            // later layout pass and reads the new index.
            mLvAdapter.setSelect(getSelect(list, this.label));
        }
        mRlList.setVisibility(View.VISIBLE);
    }
    /**
     * Cancels the slow hint, hides the wait gif, updates the label list, then shows the courses
     * for the current period and label sorted by getSort.
     */
    private void loadQualityExpand(Context context, String period, String label){
        if (mHandler != null && mSlowHint != null) mHandler.removeCallbacks(mSlowHint);
        mIvWait.setVisibility(View.GONE);
        loadLabel(context, period,  label);
        // Before the response has filled the maps, only the label step runs and the grid is left
        // as it was.
        if(newSpecialCourseBeanMap ==null || newSpecialCourseBeanMap.get(period) == null){
            return;
        }
        List<SpecialCourse> list = newSpecialCourseBeanMap.get(period).get(this.label);
        // A label with no courses shows the empty message in place of the grid.
        if(list == null || list.size() == 0){
            loadQualityExpandError(ERR_EMPTY);
            return;
        }
        // Produces a new sorted list in ascending order; sort values 3, 1, 2 come out as 1, 2, 3.
        list = list.stream().sorted(Comparator.comparing(SpecialCourse::getSort)).collect(Collectors.toList());
        if (mQualityExpandAdapter == null) {
            // Spacing values for SpaceItemDecoration, keyed by side; its column count of 3 matches
            // the grid span.
            HashMap<String, Integer> stringIntegerHashMap = new HashMap<>();
            stringIntegerHashMap.put("top_space", 15);
            stringIntegerHashMap.put("bottom_space", 15);
            stringIntegerHashMap.put("left_space", 30);
            stringIntegerHashMap.put("right_space", 30);
                // The decoration is added only in this branch, so reloads do not stack extra
                // spacing.
                mQualityExpandAdapter = new QualityExpandAdapter(context, list);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
            mRvExpand.addItemDecoration(new SpaceItemDecoration(3, stringIntegerHashMap, true));
            mRvExpand.setLayoutManager(layoutManager);
            mRvExpand.setAdapter(mQualityExpandAdapter);
            mRvExpand.setVisibility(View.VISIBLE);
            mIvError.setVisibility(View.GONE);
                if (mTvEmpty != null) mTvEmpty.setVisibility(View.GONE);;
        } else {
            // Later loads swap the list and show the grid again. The layout manager and decoration
            // set up above are reused.
            mQualityExpandAdapter.setmSpecialCourseBeanList(list);
            mRvExpand.setVisibility(View.VISIBLE);
            mIvError.setVisibility(View.GONE);
            if (mTvEmpty != null) mTvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * 加载错误数据
     */
    private void loadQualityExpandError(int errorCode) {
        if (mHandler != null && mSlowHint != null) mHandler.removeCallbacks(mSlowHint);
        mIvWait.setVisibility(View.GONE);
        mRvExpand.setVisibility(View.GONE);
        mIvError.setVisibility(View.VISIBLE);
        TextView tv = mTvEmpty;
        if (tv != null) {
            if (errorCode == ERR_NETWORK) {
                tv.setText("网络异常，请检查网络后重试");
            } else if (errorCode == ERR_SERVER) {
                tv.setText("加载失败，请稍后重试");
            } else { // ERR_EMPTY / 兜底
                tv.setText("暂无内容，点击重试");
            }
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the back button is handled; it closes the activity.
     */
    @SuppressLint({"NonConstantResourceId"})
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.activity_quality_iv_back) {
            this.finish();
        }

    }
    /**
     * Parses specialSourceList with Gson, groups it by period and then by label, and stores the
     * groups for the three known periods. Periods outside those three are not kept.
     */
    private void loadSpecialList(JSONObject payload) {
        // 成功就拿 specialSourceList；否则至少标个“加载失败”，别一直转
        if (payload != null && payload.has("specialSourceList")) {
            JSONArray data = null;
            try {
                // A failed read leaves data null, which is then reported as empty content.
                data = payload.getJSONArray("specialSourceList");
            } catch (JSONException e) {
                Log.e("StudyApp", "exception", e);
            }
            if (data != null && data.length() > 0) {
                String arrayJson = data.toString();
                Gson gson = new Gson();
                // Gson maps the array JSON straight onto SpecialCourse objects.
                SpecialCourse[] newSpecialCourseBeans = gson.fromJson(arrayJson, SpecialCourse[].class);
                Map<String, List<SpecialCourse>> periodListMap = Arrays.stream(newSpecialCourseBeans)
                        .collect(Collectors.groupingBy(SpecialCourse::getPeriod));
                // A period missing from the response gets an empty list, so it stores an empty
                // label map and an empty label list.
                Map<String, List<SpecialCourse>> kindergartenListMap=periodListMap.getOrDefault(KINDERGARTEN, new ArrayList<>()).stream().collect(Collectors.groupingBy(SpecialCourse::getLabel));
                labelMap.put(KINDERGARTEN, new ArrayList<>(kindergartenListMap.keySet()));
                newSpecialCourseBeanMap.put(KINDERGARTEN,kindergartenListMap);
                Map<String, List<SpecialCourse>> primaryListMap=periodListMap.getOrDefault(PRIMARY, new ArrayList<>()).stream().collect(Collectors.groupingBy(SpecialCourse::getLabel));
                labelMap.put(PRIMARY, new ArrayList<>(primaryListMap.keySet()));
                newSpecialCourseBeanMap.put(PRIMARY,primaryListMap);
                Map<String, List<SpecialCourse>> middleListMap=periodListMap.getOrDefault(MIDDLE, new ArrayList<>()).stream().collect(Collectors.groupingBy(SpecialCourse::getLabel));
                labelMap.put(MIDDLE, new ArrayList<>(middleListMap.keySet()));
                newSpecialCourseBeanMap.put(MIDDLE,middleListMap);
                // The display step is sent as a message, so the views are updated through the
                // handler and not inside the network callback.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(REQUEST_QUALITY_EXPAND_DATA);
                }
            } else {
                // An empty array shows the empty message, while a missing specialSourceList key
                // shows the server message.
                sendExpandMessage(REQUEST_QUALITY_EXPAND_DATA_ERROR, ERR_EMPTY);
            }
        } else {
            sendExpandMessage(REQUEST_QUALITY_EXPAND_DATA_ERROR, ERR_SERVER);
        }
    }

    /**
     * Selected tabs are bold and use the selected size and colour; unselected tabs use normal
     * style, size and colour.
     */
    private void setTvTabType(TextView tab, boolean select) {
        tab.setTypeface(Typeface.defaultFromStyle(select ? Typeface.BOLD : Typeface.NORMAL));
        float size = getResources().getDimension(select ? R.dimen.dp_quality_tab_selected : R.dimen.dp_quality_tab_unselected);
        // getDimension returns pixels, so the size is applied in pixel units to avoid scaling it a
        // second time.
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        tab.setTextColor(getColor(select ? R.color.tab_selected_text : R.color.textblack3));


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * initView has to run before initData, because getSpecialCourseData uses mIvWait and mTvEmpty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_quality_expand);
        AppUtils.setupWindow(this.getWindow());

        this.initView();
        this.initListener();
        (new FloatMenu(this)).show();
        this.initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Drops pending messages and the slow hint; once mHandler is null, any callback that
            // arrives later sends nothing.
            mHandler.removeCallbacksAndMessages(null); // 快速清掉队列
            mHandler = null;
        }
    }

    /**
     * Boxes content as the message obj; handleMessage reads it back as an Integer.
     */
    private void sendExpandMessage(int id, int content) {
        if (this.mHandler != null) {
            Message message = this.mHandler.obtainMessage(id, Integer.valueOf(content));
            this.mHandler.sendMessage(message);
        }

    }

    /**
     * An inner class, so row clicks can read the activity's period and call loadQualityExpand;
     * select is the highlighted row index.
     */
    public class LabelViewAdapter extends BaseAdapter {
        private int select;
        private List<String> data;
        private Context mContext;
        public LabelViewAdapter(Context mContext, List<String> data, int select){
            this.mContext = mContext;
            this.data = data;
            this.select = select;
        }

        public void setData(List<String> data) {
            this.data = data;
            this.notifyDataSetChanged();
        }

        public void setSelect(int select) {
            this.select = select;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read their text directly from data in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every bind resets the text, colour and underline in both
            // branches and a reused row never keeps an old highlight.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_guality_label, parent, false);
            }
            TextView label = convertView.findViewById(R.id.lv_label_text);
            View line = convertView.findViewById(R.id.lv_line);
            String value = data.get(position);
            label.setText(value);
            //没选中的颜色
            label.setTextColor(parent.getContext().getColor(R.color.textblack3));
            if(position == select){
                label.setTextColor(parent.getContext().getColor(R.color.tab_selected_text));
                line.setVisibility(View.VISIBLE);
            }else{
                line.setVisibility(View.INVISIBLE);
            }
            // The listener is set again on each bind so it captures this row's position and value;
            // tapping the already selected row does nothing.
            convertView.setOnClickListener((v)->{
                if(position != select){
                loadQualityExpand(mContext, period,value);}
            });
            return convertView;
        }



    }

    /**
     * Holds the course image and name views of one grid cell.
     */
    public static class QualityExpandViewHolder extends QualityViewHolder{
        public ImageView mIvQCImage;
        public TextView mTvQCName;
        public QualityExpandViewHolder(@NonNull View itemView) {
            super(itemView);
            mIvQCImage = itemView.findViewById(R.id.rv_quality_class_iv_img);
            mTvQCName = itemView.findViewById(R.id.rv_quality_class_tv_name);
        }
    }

    /**
     * Static adapter for the course grid; setmSpecialCourseBeanList replaces the list and redraws
     * all items.
     */
    public static class QualityExpandAdapter extends RecyclerView.Adapter<QualityExpandActivity.QualityViewHolder> {
        private final Context mContext;
        private List<SpecialCourse> mNewSpecialCourseBeanList;

        public QualityExpandAdapter(Context context, List<SpecialCourse> beanList) {
            this.mContext = context;
            this.mNewSpecialCourseBeanList = beanList;
        }

        @Override
        public int getItemCount() {
            return this.mNewSpecialCourseBeanList.size();
        }

        public void setmSpecialCourseBeanList(List<SpecialCourse> mNewSpecialCourseBeanList) {
            this.mNewSpecialCourseBeanList = mNewSpecialCourseBeanList;
            this.notifyDataSetChanged();
        }

        @Override
        @SuppressLint({"UseCompatLoadingForDrawables"})
        public void onBindViewHolder(@NonNull QualityExpandActivity.QualityViewHolder holder, @SuppressLint({"RecyclerView"}) int position) {
            SpecialCourse bean = mNewSpecialCourseBeanList.get(position);

            // The cast holds because onCreateViewHolder only creates QualityExpandViewHolder.
            QualityExpandViewHolder qualityExpandViewHolder = (QualityExpandActivity.QualityExpandViewHolder) holder;
            qualityExpandViewHolder.mTvQCName.setText(bean.getName());
            // Glide shows the placeholder until the course image loads.
            Glide.with(mContext)
                    .load(bean.getImageUrl())
                    .placeholder(R.mipmap.quality_v)
                    .into(qualityExpandViewHolder.mIvQCImage);
            // Opens the video screen by class name, passing the course id, name, subject key, an
            // empty period, TAG as type and a description prefixed with 素质拓展.
            holder.itemView.setOnClickListener((v)->{
                Bundle bundle = new Bundle();
                bundle.putLong("id",bean.getId());
                bundle.putString("subject", QUALITY_DEVELOPMENT);
                bundle.putString("name",bean.getName());
                bundle.putString("period", "");
                bundle.putString("type", TAG);
                bundle.putString("description", "素质拓展:" + bean.getName());
                ActivityNavigator.startActivity(this.mContext, "edu.zenveza.knowledgegraph.VideoActivity", bundle, Intent.FLAG_ACTIVITY_NEW_TASK);

            });
        }

        @Override
        public QualityExpandActivity.QualityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_quality_class_horizontal, parent, false);

            return new QualityExpandViewHolder(inflate);
        }
    }
    /**
     * Base holder type named in the adapter's generic signature.
     */
    public static  class QualityViewHolder extends RecyclerView.ViewHolder{
        public QualityViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps the activity through a WeakReference, so queued messages do not hold a finished
     * activity; a cleared reference drops the message.
     */
    public static class QualityHandler extends Handler {
        private final WeakReference<AppCompatActivity> mContext;

        public QualityHandler(AppCompatActivity context) {
            this.mContext = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            QualityExpandActivity activity = (QualityExpandActivity)this.mContext.get();
            if (activity != null) {
                switch(msg.what) {
                    case REQUEST_QUALITY_EXPAND_DATA:
                        // Redraws the current period with an empty label, which selects that
                        // period's first label.
                        activity.loadQualityExpand(activity, activity.period, "");
                        break;
                    case REQUEST_QUALITY_EXPAND_DATA_ERROR:
                        Object o = msg.obj;
                        // A missing or non-Integer obj is treated as empty content.
                        int code = (o instanceof Integer) ? (Integer) o : ERR_EMPTY;
                        activity.loadQualityExpandError(code);
                        break;
                }
            }
        }
    }
}
