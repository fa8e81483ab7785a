/*
 * Drives a screen that lists a student's weak knowledge points and plan rows page by page, and
 * creates new plans from dialogs. onViewCreated builds the presenter, finds the views, requests
 * the first page of both tables and then attaches the listeners. Every load, push, save and delete
 * goes to the presenter, which answers through the PlanView callbacks with page counts, page
 * indexes, rows, failures and push success. Those callbacks move to the UI thread before they
 * touch the views. The two time dialogs share the startTime and endTime fields through the picker
 * listener classes, and each dialog resets both fields when it opens.
 */
package app.zalvelin.schedule;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.loper7.date_time_picker.DateTimePicker;

import edu.zenveza.learningmachineandroidapp.mine.R;
import edu.zenveza.learningmachineandroidapp.mine.zalvelin.ZalveLinActivity;
import edu.zenveza.shared.zalvelin.PlanBean;
import edu.zenveza.shared.zalvelin.WeaknessPointsBean;
import edu.zenveza.shared.zalvelin.autoPlanBean;

import app.cache.FullScreenDialog;

import app.zalvelin.api.PlanPresenter;
import app.zalvelin.api.PlanPresenterImpl;
import app.zalvelin.api.PlanRepositoryImpl;
import app.zalvelin.api.PlanView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Implements PlanView so the presenter built in onViewCreated, which receives this fragment, can
 * report its results back.
 */
public class ZalveLinFragment2 extends Fragment implements PlanView {

    /**
     * Set in initData from getActivity. It supplies studentUserId and the UI thread used by
     * showFailure and showPlans.
     */
    public ZalveLinActivity activity;
    /**
     * Created in onViewCreated. Every data method below forwards to it, so none of them may run
     * before the view is created.
     */
    public PlanPresenter presenter;

    // =============================================
    // UI成员
    // =============================================


    // 薄弱知识点表格
    public RecyclerView weaknessRecycler;

    // 计划表格
    public RecyclerView planRecycler;

    // 推送按钮
    public TextView pushButton;

    // 科目选择（数学/语文/英语等）
    public TabLayout subjectTabs;

    // 自动计划按钮
    public TextView autoPlanButton;

    // 页码切换按钮（表格1）
    public TextView prevPageView;
    public TextView nextPageView;

    // 页码切换按钮（表格2）
    public TextView prevPlanPageView;
    public TextView nextPlanPageView;


    // =============================================
    // 成员
    // =============================================

    // 适配器
    public WeaknessPointsAdapter weaknessAdapter;
    public PlanAdapter planAdapter;


    // 用户
    public String userId;

    /**
     * Server key of the selected subject tab. When a point is saved, it decides whether the
     * point's URI is sent as kgPoint or as chapter.
     */
    public String subject;

    // 年级
    public String level;

    // 表格1页码
    public int pageIndex = 0;
    public int pageSize = 10;

    /**
     * Stays 0 until the presenter calls setWeakPageCount. While it is 0, the next button requests
     * nothing.
     */
    public int pageCount = 0;

    // 表格2页码
    public int planPageIndex = 0;
    public int planPageSize = 10;
    /**
     * Same rule as pageCount, for the plan table, through setPageCount.
     */
    public int planPageCount = 0;

    // 要求的 context
    public Context context;

    // 自动计划参数
    public int selectedSubjectIndex = 0;
    /**
     * Both dialogs write these fields, in epoch milliseconds: each sets them to the times its
     * pickers show when it opens, and a picker's change then replaces its own.
     */
    public long startTime;
    public long endTime;



    // =============================================
    // 生命周期
    // =============================================

    public static ZalveLinFragment2 newInstance(String userId, String level) {
        return new ZalveLinFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_auto_plan_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter must exist before initData, because initData starts the first loads
        // through it.
        presenter = new PlanPresenterImpl(this,new PlanRepositoryImpl());

        // 初始化 UI 初始数据 监听器
        initView(view);
        // Order matters. initData adds tabs to the subjectTabs found by initView. The tab listener
        // is attached later in initListeners, so the tab that TabLayout selects when the first one
        // is added does not start an extra load.
        initData(view);
        initListeners(view);
    }

    public final void initView(View view){

        weaknessRecycler = view.findViewById(R.id.activity_learning_plan_rv_weakness_points);
        planRecycler = view.findViewById(R.id.activity_learning_plan_rv_plan);
        pushButton = view.findViewById(R.id.activity_learning_plan_tv_push);
        subjectTabs = view.findViewById(R.id.fragment_auto_plan_tab_subject);
        autoPlanButton = view.findViewById(R.id.activity_learning_plan_tv_automatic_plan);
        prevPageView = view.findViewById(R.id.activity_learning_plan_tv_pre_index);
        nextPageView = view.findViewById(R.id.activity_learning_plan_tv_next_index);
        prevPlanPageView = view.findViewById(R.id.activity_learning_plan_tv_pre_plan_index);
        nextPlanPageView = view.findViewById(R.id.activity_learning_plan_tv_next_plan_index);

    }

    public final void initData(View w){

        // The cast assumes the host is ZalveLinActivity. The student id is read from it once,
        // here.
        activity = (ZalveLinActivity)getActivity();
        userId=activity.studentUserId;
        context=getContext();

        // The point table restarts at page 0 with 10 rows. The plan table keeps its field
        // defaults, which are also page 0 and 10 rows.
        pageIndex = 0;
        pageSize = 10;

        // 科目选择
        subjectTabs.addTab(subjectTabs.newTab().setText("数学"));
        subjectTabs.addTab(subjectTabs.newTab().setText("英语"));
        subjectTabs.addTab(subjectTabs.newTab().setText("语文"));
        subjectTabs.addTab(subjectTabs.newTab().setText("物理"));
        subjectTabs.addTab(subjectTabs.newTab().setText("化学"));

        // 表格数据更新
        subject = "math";
        level = "middle";
        // Both tables start loading here. Their rows, counts and indexes arrive later through the
        // PlanView callbacks.
        loadWeaknessPoints(context,subject,level,userId,pageIndex,pageSize);
        loadPlans(planPageIndex,planPageSize);
    }

    public final void initListeners(View w){
        // 推送按钮
        pushButton.setOnClickListener((v)->{
            // Pushing does nothing until bindPlans has run once and created planAdapter.
            if(planAdapter!=null){
                pushUserPlans(userId);
            }
        });

        autoPlanButton.setOnClickListener((v)->{
            onAutoPlanClick(v);
        });

        subjectTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The cases must match the tab texts added in initData exactly. Text that matches
                // no case leaves subject unchanged. The new subject loads from its first page.
                String title = tab.getText().toString();

                switch (title) {
                    case "数学":
                        subject = "math";
                        break;
                    case "英语":
                        subject = "english";
                        break;
                    case "语文":
                        subject = "chinese";
                        break;
                    case "物理":
                        subject = "physics";
                        break;
                    case "化学":
                        subject = "chemistry";
                        break;
                }

                // Page 0 of the new subject is requested, but pageIndex keeps its old value until
                // the presenter calls setWeakPageIndex.
                loadWeaknessPoints(context,subject,level,userId,0,pageSize);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        prevPageView.setOnClickListener((v)->{
            onPrevPageClick(v);
        });

        nextPageView.setOnClickListener((v)->{
            onNextPageClick(v);
        });

        prevPlanPageView.setOnClickListener((v)->{
            onPrevPlanPageClick(v);
        });

        nextPlanPageView.setOnClickListener((v)->{
            onNextPlanPageClick(v);
        });
    }


    // 设置薄弱知识点表格当前页索引
    @Override
    public void setWeakPageIndex(int data) {
        // After initData, this is the only place pageIndex changes, so the page buttons act on the
        // index the presenter reported last.
        pageIndex = data;
    }

    // 设置薄弱知识点表格的页数
    @Override
    public void setWeakPageCount(int data) {
        pageCount = data;
    }

    // 加载薄弱知识点
    @Override
    public void showWeakPoints(ArrayList<WeaknessPointsBean> arr) {
        // getActivity returns null once the fragment is detached, and the rows are then dropped.
        // runOnUiThread lets the presenter answer from a background thread.
        FragmentActivity host = getActivity();
        if (host == null) {
            return;
        }
        host.runOnUiThread(()->{showWeaknessPoints(arr);});
    }

    // 显示错误信息
    @Override
    public void showFailure(JSONObject failure) {
        // Uses the activity cached in initData instead of calling getActivity again.
        activity.runOnUiThread(()->{
              showMessage(failure);
        });

    }

    // 设置本周计划表格的页数
    @Override
    public void setPageCount(int count){
        planPageCount = count;
    }


    // 设置本周计划表格的现在所在的页索引
    @Override
    public void setPageIndex(int Index) {
        planPageIndex = Index;
    }

    // 加载本周计划
    @Override
    public void showPlans(ArrayList<PlanBean> arr) {
        activity.runOnUiThread(()->{
            bindPlans(arr);
        });
    }

    // 计划更新成功
    @Override
    public void refreshPlans() {
        FragmentActivity host = getActivity();
        if (host == null) {
            return;
        }
        // Only shows the push success dialog. The plan table is not reloaded here.
        host.runOnUiThread(this::showPushSuccessDialog);
    }


    // 设置薄弱知识点数据

    private void showWeaknessPoints(ArrayList<WeaknessPointsBean> weak){
        // The first delivery wraps the received list in a new adapter and sets up the recycler.
        // Later deliveries only replace the list through setData.
        if(weaknessAdapter==null){
            weaknessAdapter = new WeaknessPointsAdapter(context,this,weak);
            weaknessRecycler.setLayoutManager(new LinearLayoutManager(context));
            // setHasFixedSize tells the recycler that its own size does not depend on the
            // adapter's contents.
            weaknessRecycler.setHasFixedSize(true);
            weaknessRecycler.setAdapter(weaknessAdapter);
        }else{
            weaknessAdapter.setData(weak);
        }
    }


    // 设置本周计划数据
    private void bindPlans(ArrayList<PlanBean> plans){
        if(planAdapter==null){
            // The adapter starts empty, so the first page reaches it through the same setData call
            // that later pages use.
            planAdapter = new PlanAdapter(context,new ArrayList<>(),this);
            planRecycler.setLayoutManager(new LinearLayoutManager(context));
            planRecycler.setAdapter(planAdapter);
        }
        planAdapter.setData(plans);
    }

    // 设置信息
    private void showMessage(JSONObject message) {
        try {
            // A failure object with no "message" key throws JSONException. The exception is logged
            // and no toast is shown.
            String msg = message.getString("message");
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Log.e("Brightwell", "exception", e);
        }
    }

    private void showPushSuccessDialog(){
        // A new dialog is built for each push success, and its button dismisses it through
        // PushSuccessDismissListener.
        FullScreenDialog dialog = new FullScreenDialog(context, R.style.mydialog);
        dialog.setContentView(R.layout.dialog_plan_push_success);
        dialog.findViewById(R.id.dialog_plan_push_success_tv).setOnClickListener(new PushSuccessDismissListener(this, dialog));
        dialog.show();
    }

    // 页面点击事件
    private void onPrevPageClick(View w){

        // A click only requests the previous page, and pageIndex itself moves when the presenter
        // reports it. At page 0 nothing is requested.
        if(pageIndex>0){
            loadWeaknessPoints(context,subject,level,userId,pageIndex-1,pageSize);
        }
    }

    private void onNextPageClick(View w){
        // For example, with pageCount 3 and pageIndex 2, the check 2 < 2 fails and no request is
        // made. With pageCount 0, 0 < -1 fails as well.
        if(pageIndex<pageCount-1) {
            loadWeaknessPoints(context,subject,level,userId,pageIndex+1,pageSize);
        }
    }

    private void onPrevPlanPageClick(View w){

        // Same rule as the point table, using planPageIndex, which only setPageIndex updates.
        if(planPageIndex>0){
            loadPlans(planPageIndex-1,planPageSize);
        }
    }

    private void onNextPlanPageClick(View w){
        if(planPageIndex<planPageCount-1) {
            loadPlans(planPageIndex+1,planPageSize);
        }
    }


    // 1. 自动加载本周计划表的 数据
    @Override
    public void loadPlans(int pageIndex,int pageSize){
        // The parameter names hide the point table's page fields. Only the values passed in are
        // used, together with the fragment's userId.
        this.presenter.previewPlans(userId,context,pageIndex,pageSize);
    }

    // 2. 释放本周计划
    public void pushUserPlans(String studentUserId){
        // The push button passes the fragment's userId. A successful push comes back through
        // refreshPlans.
        this.presenter.releasePlan(context,studentUserId);
    }

    // 3. 自动计划
    private void onAutoPlanClick(View w){
        showAutoPlanDialog();
    }


    public void deletePlan(String planId){
        // No row is removed locally. The table changes only when the presenter delivers rows
        // through showPlans.
        this.presenter.deletePlan(context,planId);
    }

    public void savePlans(Context context,ArrayList<PlanBean> plans,String userId){
        // The context parameter hides the field. The plan dialog's confirm handler passes the
        // field's value.
        this.presenter.createPlans(context,plans,userId);
    }

    public void uploadAutoPlans(ArrayList<autoPlanBean> plans){
        this.presenter.autoCreatePlans(context,plans,userId);
    }

    /**
     * The parameters hide the fields of the same names. initData, the tab listener and both page
     * buttons all load through this method.
     */
    public void loadWeaknessPoints(Context context,String subject,String level,String userId,int pageIndex,int pageSize){
        this.presenter.loadWeakPoints(context,subject,level,userId,pageIndex,pageSize);
    }


    /**
     * Called by the Add button of a row in the point table.
     */
    public void showWeaknessPlanDialog(String subject, WeaknessPointsBean point) {
        int[] displayTypes = new int[]{0, 1, 2, 3, 4};

        // A new dialog is built on every call, and opening it resets startTime and endTime from
        // its own pickers, replacing values left by an earlier dialog.
        FullScreenDialog dialog = new FullScreenDialog(context, R.style.mydialog);
        dialog.setContentView(R.layout.dialog_select_data_and_time);
        DateTimePicker dateTimePicker = dialog.findViewById(R.id.dialog_select_data_and_time_start);
        DateTimePicker dateTimePicker2 = dialog.findViewById(R.id.dialog_select_data_and_time_end);
        TextView confirm = dialog.findViewById(R.id.dialog_select_data_and_time_confirm);

        dateTimePicker.setDisplayType(displayTypes);
        dateTimePicker2.setDisplayType(displayTypes);

        // Picker changes go straight into startTime and endTime, which confirm reads. They start
        // at the times the pickers show, for an untouched picker.
        startTime = dateTimePicker.getMillisecond();
        endTime = dateTimePicker2.getMillisecond();
        // These listeners write through onStartTimeChanged and onEndTimeChanged below.
        dateTimePicker.setOnDateTimeChangedListener(new StartTimeListener(this));
        dateTimePicker2.setOnDateTimeChangedListener(new EndTimeListener(this));

        // 添加计划
        confirm.setOnClickListener((v)->{
            // Confirm saves one plan built from the point and the current times, then closes the
            // dialog.
            addWeaknessToPlan(point,dialog,v);
        });

        dialog.show();
    }

    public void showAutoPlanDialog(){

        int[] displayTypes = new int[]{0, 1, 2, 3, 4};


        FullScreenDialog dialog = new FullScreenDialog(context, R.style.mydialog);
        dialog.setContentView(R.layout.dialog_auto_plan);
        DateTimePicker start = dialog.findViewById(R.id.dialog_select_data_and_time_start);
        DateTimePicker end = dialog.findViewById(R.id.dialog_select_data_and_time_end);
        TextView confirm = dialog.findViewById(R.id.dialog_select_data_and_time_confirm);
        TextView add = dialog.findViewById(R.id.dialog_select_data_and_time_add);
        RecyclerView rv_points = dialog.findViewById(R.id.dialog_select_data_and_time_end_rv_plan);
        Spinner select = dialog.findViewById(R.id.dialog_select_data_and_time_spinner);

        // 自动计划变量
        final String[] subjectKeys = new String[] {"math","english","chinese","physics","chemistry"};
        // Parallel arrays: the spinner shows subjects[i] and addAutoPlan sends subjectKeys[i], so both
        // must keep the same order.
        final String[] subjects = new String[]{"数学","英语","语文","物理","化学"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, subjects);
        select.setAdapter(adapter);
        select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // addAutoPlan uses this index into subjectKeys. It stays within 0 to 4 because the
                // spinner offers exactly the five entries of subjects.
                selectedSubjectIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 配置自动计划表格
        AutoPlanAdapter autoPlanAdapter= new AutoPlanAdapter(context);
        rv_points.setLayoutManager(new LinearLayoutManager(context));
        rv_points.setAdapter(autoPlanAdapter);

        start.setDisplayType(displayTypes);
        end.setDisplayType(displayTypes);

        // These are the same shared fields as in the plan time dialog, now reset from this
        // dialog's pickers.
        startTime = start.getMillisecond();
        endTime = end.getMillisecond();
        start.setOnDateTimeChangedListener(new AutoPlanStartListener(this));
        end.setOnDateTimeChangedListener(new AutoPlanEndListener(this));

        // 添加进适配器里面
        add.setOnClickListener((v)->{

            // Each tap adds one row from the current subject and times. Tapping twice without
            // changes adds a duplicate row.
            addAutoPlan(subjectKeys,autoPlanAdapter,v);
        });

        // 提交自动计划
        confirm.setOnClickListener((v)->{
            // Confirm uploads every row added so far, even when there are none, then closes the
            // dialog.
            submitAutoPlans(autoPlanAdapter,dialog,v);
        });

        dialog.show();
    }

    private void addWeaknessToPlan(WeaknessPointsBean point,FullScreenDialog dialog,View w){
        ArrayList<PlanBean> plans = new ArrayList<>();
        PlanBean bean = new PlanBean();
        // 薄弱知识点--> Action:"SynchronyLearning"

        if(point.getResourceType().equals("synchronyLearning")){
            bean.setName("AI同步学-"+point.getKgName());
        }

        // The pattern drops seconds, and SimpleDateFormat uses the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date start = new Date(startTime);
        Date end = new Date(endTime);

        // 数学物理化学
        if(subject.equals("math") || subject.equals("physics") || subject.equals("chemistry") ){
            bean.setKgPoint(point.getKgUri());
        }else{
            bean.setChapter(point.getKgUri());
        }

        // format accepts the long millisecond value directly as a Number.
        bean.setStartDate(simpleDateFormat.format(startTime));
        bean.setEndDate(simpleDateFormat.format(endTime));
        bean.setCreateType(1);
        bean.setActionType("synchronyLearning");
        bean.setSubject(subject);
        plans.add(bean);

        // Sends a list with one element. The dialog closes as soon as the save call returns,
        // whatever its outcome.
        savePlans(context,plans,userId);
        dialog.dismiss();
    }


    public Unit onStartTimeChanged(Long timestamp){
        // Runs on every change of the start picker, and the dialog's confirm reads the stored
        // value.
        startTime = timestamp;
        return null;
    }

    public Unit onEndTimeChanged(Long timestamp){
        endTime = timestamp;
        return null;
    }

    // 添加自动计划
    private void addAutoPlan(String[] subjectKeys ,AutoPlanAdapter adapter,View w){
        // For example, a start picked at ten past nine in the morning becomes "… 09:10", with the
        // date part first as the pattern gives.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date start = new Date(startTime);
        Date end = new Date(endTime);

        autoPlanBean plan = new autoPlanBean();
        // The index was last set by the spinner, and the row stores the server key at that index,
        // not the shown label.
        plan.setSubject(subjectKeys[selectedSubjectIndex]);
        plan.setStartTime(simpleDateFormat.format(start));
        plan.setEndTime(simpleDateFormat.format(end));
        // addPlan redraws the whole list, so the new row appears at once.
        adapter.addPlan(plan);
    }

    // 提交自动计划
    private void submitAutoPlans(AutoPlanAdapter adapter,FullScreenDialog dialog,View w){
        // The adapter's own list is handed on, not a copy.
        ArrayList<autoPlanBean> plans = adapter.getPlans();
        uploadAutoPlans(plans);
        dialog.dismiss();
    }

    public Unit onAutoPlanStartChanged(Long timestamp) {
        // Written by AutoPlanStartListener, and read by addAutoPlan when the next row is added.
        startTime = timestamp;
        return null;
    }

    public Unit onAutoPlanEndChanged(Long timestamp) {
        // Written by AutoPlanEndListener, and read by addAutoPlan when the next row is added.
        endTime = timestamp;
        return null;
    }



}
