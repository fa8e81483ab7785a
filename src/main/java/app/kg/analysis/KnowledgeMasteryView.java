/*
 * Shows a student's mastery of each knowledge point twice: as a grouped bar chart of initial
 * versus current values, and as a scrollable list of rows with score text and bar widths. The
 * activity passed in owns every view, and the constructor looks them up once. showData then feeds
 * one node list through updateChart and updateList. Tapping a list row posts that node's uri to a
 * server endpoint; on a non-empty reply it opens another activity with the reply as a string
 * extra.
 */
package app.kg.analysis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.bean.StudentAnalysis;
import com.github.mikephil.charting.charts.BarChart;

import edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity;

import app.util.Logger;
import app.net.V3ApiClient;
import app.resid.ColorRes;
import app.resid.LayoutIds;
import app.resid.ViewIds;
import app.update.ActivityNavigator;
import app.update.TextbookManager;
import app.util.AppUtils;
import app.util.UserSession;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

// 【个人分析的-知识点掌握程度表格】视图
public class KnowledgeMasteryView {
    /**
     * Owning screen: every view below is found in its content hierarchy, and it also serves as the
     * Context for colours, inflation and the network call.
     */
    public StudyCaseActivity activity;
    public BarChart chart;
    public TextView startLabel;
    public TextView endLabel;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Null until the first updateList runs; each later call replaces it with a fresh instance.
     */
    public MasteryAdapter adapter;
    /**
     * Made visible by every showData and hidden only by hidePlaceholder, so callers decide when it
     * goes away.
     */
    public View placeholderView;

    /**
     * The activity's content view must already be set, because initViews looks views up at once; a
     * missing recycler id makes findViewById return null and setLayoutManager throw.
     */
    public KnowledgeMasteryView(StudyCaseActivity activity){
        this.activity = activity;
        initViews();
    }

    // 供回调中访问所属的 activity
    public static StudyCaseActivity getActivity(KnowledgeMasteryView view){
        return view.activity;
    }

    public void initViews(){
        // 初始化Bar chart
        chart = activity.findViewById(ViewIds.chartView);
        startLabel = activity.findViewById(ViewIds.startLabelView);
        endLabel = activity.findViewById(ViewIds.endLabelView);
        recyclerView = activity.findViewById(ViewIds.recyclerView);
        placeholderView = activity.findViewById(ViewIds.placeholderView);
        layoutManager = new LinearLayoutManager(activity,
                RecyclerView.VERTICAL,
                false
        );
        recyclerView.setLayoutManager(layoutManager);
    }
    /**
     * Returns 0 before updateList has run, otherwise the size of the name-filtered list.
     */
    public int getAdapterItemCount(){
        return adapter == null? 0 : adapter.getItemCount();
    }
    public RecyclerView getRecyclerView(){return recyclerView;}
    public void hidePlaceholder(){
        placeholderView.setVisibility(View.GONE);
    }

    /**
     * Each node becomes one group of two bars at x = index, with its name as the label under the
     * group. An empty list still draws one zero-height group with the no-data label. Any exception
     * is logged and swallowed, which leaves the chart as it was.
     */
    public final void updateChart(List<StudentAnalysis.kgNode> list){
       chart.setNoDataTextColor(Color.parseColor("#003B4C"));
       chart.setNoDataText("暂无考点掌握程度数据");
       List<BarEntry> barList = new ArrayList<>();
       List<BarEntry> lastList = new ArrayList<>();
       String[] labels;
       try{
           if (list.size() > 0) {
               labels = new String[list.size()];
               for (int i = 0; i < list.size(); i++) {
                   StudentAnalysis.kgNode node = list.get(i);
                   // Negative values mean untested (the list rows print them that way) and are
                   // plotted as 0, so -1 becomes a zero-height bar.
                   float curMastery = node.curMastery;
                   float lastMastery = node.lastMastery;
                   //kgName, curMastery, lastMastery
                   if (curMastery < 0) {
                       barList.add(new BarEntry(i, 0));
                   } else {
                       barList.add(new BarEntry(i, curMastery));
                   }
                   if (lastMastery < 0) {
                       lastList.add(new BarEntry(i, 0));
                   } else {
                       lastList.add(new BarEntry(i, lastMastery));
                   }
                   labels[i] = node.kgName;
               }
           } else {
               labels = new String[1];
               labels[0] = "暂无数据";
               barList.add(new BarEntry(0, 0));
               lastList.add(new BarEntry(0, 0));
           }

           BarDataSet curBarDataSet = new BarDataSet(barList, "当前");
           BarDataSet lastBarDataSet = new BarDataSet(lastList, "初始");
           curBarDataSet.setColor(activity.getColor(ColorRes.curBarColor));
           lastBarDataSet.setColor(activity.getColor(ColorRes.lastBarColor));
           // With these values one group is exactly 1 x unit wide: 0.3 + 2 × (0.35 + 0) = 1.0.
           // Once groupBars starts at 0, group i spans from i to i+1.
           float barWidth = 0.35f;
           float barSpace = 0f;
           float groupSpace = 0.3f;
           curBarDataSet.setDrawValues(false); // 是否绘制柱顶值
           lastBarDataSet.setDrawValues(false);
           // The initial set is passed first, so in each group it is drawn to the left of the
           // current one.
           BarData barData = new BarData(lastBarDataSet, curBarDataSet);
           barData.setBarWidth(barWidth);
           barData.groupBars(0f, groupSpace, barSpace);
//        设置数据
           XAxis xAxis = chart.getXAxis();
           // Fits n groups of width 1 that start at 0, so 4 nodes end the axis at 4; an empty list
           // gives 0 here while one group is still drawn.
           xAxis.setAxisMaximum(list.size());

           chart.setData(barData);
// 图表配置
           chart.getLegend().setEnabled(false);  // 图例
           // Minimum horizontal scale that fits about five groups across the chart: 10 nodes give
           // 2, so half of them show at a time; 3 nodes give 0.6.
           chart.setScaleMinima(barList.size() / 5f, 1f);
           // Pinch zoom is off in both directions, so the minimum scale set above stays the
           // working scale.
           chart.setScaleXEnabled(false);
           chart.setScaleYEnabled(false);
           chart.setHighlightPerDragEnabled(false);
           chart.setHighlightPerTapEnabled(false);
           Description desc = chart.getDescription();
           desc.setText("知识点掌握程度");
           desc.setYOffset(10f);
           // The description position is in pixels and changes only with the
           // UserSession.specialDevice flag.
           if (UserSession.specialDevice)
               desc.setPosition(147f, 20f);
           else
               desc.setPosition(176f, 20f);
           desc.setTextSize(12f);
           desc.setTextColor(Color.parseColor("#999999"));
           chart.setDescription(desc);
// X轴配置
           XAxis axisX = chart.getXAxis();
           YAxis axisLeft = chart.getAxisLeft();
           ComponentBase axisRight = chart.getAxisRight();
           axisX.setPosition(XAxis.XAxisPosition.BOTTOM);

           // Centres each label under its group rather than at the group's left edge at x = i.
           axisX.setCenterAxisLabels(true);
           axisX.setTextColor(Color.parseColor("#999999"));
           axisX.setTextSize(10f);
           axisLeft.setTextColor(Color.parseColor("#999999"));
           axisLeft.setTextSize(10f);
           // One label per node, together with granularity 1, keeps the index formatter from
           // repeating or skipping names.
           axisX.setLabelCount(labels.length, false);
           axisX.setGranularity(1f);
           axisX.setDrawGridLines(false);
           axisX.setValueFormatter(new IndexAxisValueFormatter(labels));
           axisRight.setEnabled(false);
           // A zero floor matches the clamping above, so untested bars sit on the baseline.
           axisLeft.setAxisMinimum(0f);
           chart.setDrawGridBackground(true);
           chart.setGridBackgroundColor(Color.parseColor("#F5F9FC"));
           chart.notifyDataSetChanged();
           chart.invalidate();
       }catch(Exception ex){
           Log.e("LearnApp","exception",ex);
       }
    }

    /**
     * Builds a new adapter on each call. setData then swaps in a copy without nameless nodes, so
     * for the same input the list can have fewer rows than the chart has groups.
     */
    public final void updateList(List<StudentAnalysis.kgNode> list){
        adapter = new MasteryAdapter(activity,list);
        recyclerView.setAdapter(adapter);
        adapter.setData(list);
    }
    /**
     * Holds one row's views so each bind skips the lookups; every id here is searched in the item
     * layout the adapter inflates.
     */
    public class MasteryViewHolder extends RecyclerView.ViewHolder {
        public TextView rowView;
        public View curBar,lastBar;
        public TextView nameView,curScoreView,lastScoreView;
        public MasteryViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView.findViewById(ViewIds.rowView);
            this.nameView = itemView.findViewById(ViewIds.nameView);
            this.curScoreView = itemView.findViewById(ViewIds.curScoreView);
            this.lastScoreView = itemView.findViewById(ViewIds.lastScoreView);
            this.curBar = itemView.findViewById(ViewIds.curBarView);
            this.lastBar = itemView.findViewById(ViewIds.lastBarView);
        }
    }

    // 知识点掌握的适配器
    public class MasteryAdapter extends RecyclerView.Adapter<MasteryViewHolder>{
        /**
         * After setData this is a filtered copy, not the list the caller passed in.
         */
        public List<StudentAnalysis.kgNode> nodes; public Context context;
        public MasteryAdapter(Context context,List<StudentAnalysis.kgNode> nodes){
            this.nodes = nodes; this.context = context;
        }
        @Override
        public MasteryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false so the RecyclerView attaches the row itself, while the parent
            // still supplies layout params.
            View holderView = inflater.inflate(LayoutIds.knowledgeMasteryItem,parent,false);
            return new MasteryViewHolder(holderView);
        }

        private void onNodeClicked(StudentAnalysis.kgNode node,View view){
            openKnowledgeGraph(node.kgUri);
        }
        @Override
        public void onBindViewHolder(MasteryViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Positions index the filtered list, so every node reached here has a non-empty name.
            StudentAnalysis.kgNode node = nodes.get(position);
            if(!TextUtils.isEmpty(node.kgName))
                holder.nameView.setText(node.kgName);
            //kgName,curMastery,lastMastery,kgUri
            if(node.curMastery < 0)
                holder.curScoreView.setText("未测试");
            else
                holder.curScoreView.setText(node.curMastery + "%");
            // Scores print as the raw float with a percent sign, so 75 shows as 75.0%; negative
            // values print the untested text instead.
            if(node.lastMastery < 0){
                holder.lastScoreView.setText("未测试");
            }
            else {
                holder.lastScoreView.setText(node.lastMastery + "%" );
            }

            try {
                // The cast needs both bars' parent to be a LinearLayout; otherwise the exception
                // is logged and the bars keep the widths of the recycled row.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.lastBar.getLayoutParams();
                // The width is the rounded mastery times two, in pixels, or 0 when untested. For
                // example, 75.4 becomes 150.
                param.width = Math.max(0, Math.round(node.lastMastery) * 2);
                holder.lastBar.setLayoutParams(param);
                param = (LinearLayout.LayoutParams) holder.curBar.getLayoutParams();
                param.width = Math.max(0, Math.round(node.curMastery) * 2);
                holder.curBar.setLayoutParams(param);
            }catch(Exception ex){
                Log.e("LearnApp","exception",ex);
            }

            // The lambda captures this node, so a recycled holder is given a listener for its
            // current item on each bind.
            holder.rowView.setOnClickListener(view -> onNodeClicked(node,view));
        }

        @Override
        public int getItemCount() {
            return nodes == null? 0 : nodes.size();
        }

        /**
         * Replaces the list with a copy that drops nodes whose name is null or empty; a null
         * argument throws from stream(). No change notification is sent here.
         */
        public void setData(List<StudentAnalysis.kgNode> nodes) {
            this.nodes = nodes.stream()
                    .filter(item -> !TextUtils.isEmpty(item.kgName))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Sends the uri together with the current textbook version. Only a successful reply produces
     * user feedback; a failure is just logged.
     */
    public void openKnowledgeGraph(String superiorUri) {
        // 打开对应的知识点页面
        try {
            // A JSONException from put is caught below and logged, and then no request is sent.
            JSONObject body = new JSONObject();
            body.put("superioruri", superiorUri);
            body.put("pressname", TextbookManager.getCurrentVersion(activity));
            V3ApiClient.post(activity, "/uni/v3/edu/kg/personal-kno-order", body, new V3ApiClient.ApiCallback() {
                @Override
                public void onFailure(int code, String message) {
                    Log.e(Logger.logTag, "网络出现异常!");
                }

                @Override
                public void onSuccess(Object response) {
                    // A reply that is not a JSONObject is ignored without feedback.
                    if (response instanceof JSONObject) {
                        JSONObject content = (JSONObject) response;
                        // A message or msg key is taken to mean there is no linked knowledge
                        // point, and it wins over any other content in the reply.
                        if (content.has("message") || content.has("msg")) {
                            AppUtils.showToast(getActivity(KnowledgeMasteryView.this), "当前暂无关联知识点");
                        } else if (content.length() > 0) {
                            // The whole reply is passed on as a string under kgcontent, and the
                            // activity flag is set only after the target activity has been
                            // started.
                            Bundle bundle = new Bundle();
                            bundle.putString("kgcontent", content.toString());
                            ActivityNavigator.startActivity(getActivity(KnowledgeMasteryView.this), "edu.zenveza.knowledgegraph.NewKGActivity", bundle);
                            getActivity(KnowledgeMasteryView.this).setWhetherEnterKnowledgeGraph(true);
                        } else {
                            AppUtils.showToast(getActivity(KnowledgeMasteryView.this), "根据该知识点获取图谱位置失败!");
                        }
                    }
                }
            });
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }
    }

    /**
     * time picks the period labels: only day and week set them, and any other value leaves the
     * previous text. The chart and the list are then filled from the same kgNodes.
     */
    public void showData(List<StudentAnalysis.kgNode> kgNodes,String time){
        placeholderView.setVisibility(View.VISIBLE);
// 绘图前初始化设置
        if("day".equals(time)){
            startLabel.setText("昨天");
            endLabel.setText("今天");
        }
        if("week".equals(time)){
            startLabel.setText("上周");
            endLabel.setText("本周");
        }

        updateChart(kgNodes);
        updateList(kgNodes);
    }
}
