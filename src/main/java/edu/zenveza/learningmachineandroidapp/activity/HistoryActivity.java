/*
 * Shows the current subject's correction history as a three-column grid, and lets the user open
 * one record or select several and delete them on the server. On create it requests the list and
 * converts each result that has original image paths into a smaller JSON object in historyArray.
 * The adapter reads that same array through adapterData. Network callbacks report back by sending
 * numbered messages to MyHandler, which runs on the main looper and switches between the list, the
 * empty view and delete mode. Selected rows are kept in deleteMap by adapter position, and
 * deleteModule decides whether a tap selects a row or opens it.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.CommonData.Discipline;
import com.makeramen.roundedimageview.RoundedImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;
import app.net.V3ApiClient;
import app.cache.FullScreenDialog;
import app.ui.loading.LoadingDialog;
import app.prefs.UserSession;
import app.resid.ColorRes;
import feature.learn.correct.res.DrawableRes;
import app.resid.LayoutIds;
import feature.learn.correct.res.StringIds;
import app.resid.StyleIds;
import app.resid.ViewIds;
import app.feedback.view.FeedbackDialog;
import app.update.ActivityNavigator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity
{
    private HistoryAdapter historyAdapter;
    /**
     * Holds the converted records. initView hands this same instance to the adapter, which stores
     * it in adapterData, so appends here and removals there act on one array.
     */
    private final JSONArray historyArray = new JSONArray();
    private RecyclerView historyRecyclerview;
    private RelativeLayout historyNull;
    private MyHandler handler;
    private LinearLayout deleteAll;
    private TextView delete_history;
    private TextView handle;
    /**
     * Set to this activity in onCreate before initView, because the adapter and deleteBtnStatus
     * read colors through it.
     */
    public Context context;
    public String userId;
    private FullScreenDialog dialog;
    private ImageView wait;
    private ViewGroup waitBg;
    /**
     * When true, tapping a row toggles its selection, and the selection marks, delete button and
     * select-all control are shown. When false, tapping a row opens the record.
     */
    private boolean deleteModule = false;

    /**
     * Applies UI changes requested by network callbacks. Code 0 shows the filled list, 2 shows the
     * empty view, 3 handles a failed load, 4 leaves delete mode after a deletion, and 5 shows a
     * LoadingDialog.
     */
    public static class MyHandler extends Handler
    {
        /**
         * Weak, so a queued message does not keep a finished activity alive; messages that arrive
         * after it is collected are dropped.
         */
        private final WeakReference<HistoryActivity> content;

        private MyHandler(HistoryActivity activity)
        {
            // Bound to the main looper, so handleMessage may touch views even when the message was
            // sent from a callback on another thread.
            super(activity.getMainLooper());
            content = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            HistoryActivity activity = content.get();

            if (activity != null)
            {
                switch (msg.what)
                {
                    case 0:
                    {

                        // Code 0 also brings back the edit toggle, which the empty view hides.
                        activity.handle.setVisibility(View.VISIBLE);
                        activity.historyNull.setVisibility(View.GONE);
                        activity.historyRecyclerview.setVisibility(View.VISIBLE);

                        if (activity.historyAdapter != null)
                        {
                            activity.historyAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 2:
                        activity.historyNull.setVisibility(View.VISIBLE);
                        activity.historyRecyclerview.setVisibility(View.GONE);
                        activity.handle.setVisibility(View.GONE);
                        break;
                    case 3:
                        // obj is 0 when the load failed with code -1 and 1 otherwise. Code 2 is
                        // queued to switch to the empty view before the dialog or toast is chosen.
                        int state = (int) msg.obj;
                        sendEmptyMessage(2);

                        if (state == 0)
                        {
                            new LoadingDialog(activity);
                        } else
                        {
                            AppUtils.showToast(activity, "请求失败");
                        }
                        break;
                    case 4:
                    {
                        // Resetting delete mode through the handler keeps these view changes on
                        // the main thread after a deletion succeeds.
                        if (activity.deleteModule)
                        {
                            activity.deleteModule = false;
                            activity.delete_history.setVisibility(View.GONE);
                            activity.deleteAll.setVisibility(View.GONE);
                            activity.deleteAll.setSelected(false);
                            activity.handle.setText("编辑");
                        }

                        if (activity.historyAdapter != null)
                        {
                            activity.historyAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 5:
                        new LoadingDialog(activity);
                        break;
                }
            }
        }
    }

    /**
     * 页面初始化
     */
    private void initView()
    {
        ImageView back = findViewById(ViewIds.history_back);
        historyRecyclerview = findViewById(ViewIds.history_recyclerview);
        // Three items per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getBaseContext(), 3);
        // context must already be set, because the adapter uses it for colors and inflation.
        historyAdapter = new HistoryAdapter(context, historyArray);
        historyRecyclerview.setLayoutManager(layoutManager);
        historyRecyclerview.setAdapter(historyAdapter);
        back.setOnClickListener(onClickListener);

        deleteAll = findViewById(ViewIds.delete_all);
        deleteAll.setOnClickListener(onClickListener);

        delete_history = findViewById(ViewIds.delete_history);
        handle = findViewById(ViewIds.handle);
        historyNull = findViewById(ViewIds.history_null);
        delete_history.setOnClickListener(onClickListener);
        handle.setOnClickListener(onClickListener);
        waitBg = findViewById(ViewIds.wait_bg);
        wait = findViewById(ViewIds.wait);
        findViewById(ViewIds.history_close).setOnClickListener(onClickListener);

        TextView textView=findViewById(ViewIds.history_title);
        Resources resources = getResources();
        // The title is the format string filled in with the display name of the current subject.
        String s=resources.getString(StringIds.history_title_format, Discipline.subjectName(Discipline.getSubject()));

        textView.setText(s);
    }

    /**
     * 用来控制页面点击监听
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int id = view.getId();
            if (id == ViewIds.history_back) {
                // Back first closes an open confirm dialog; it finishes the activity only when no
                // dialog is showing.
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                } else
                {
                    finish();
                }
            } else if (id == ViewIds.history_close) {
                finish();
            } else if (id == ViewIds.delete_history) {

                // The confirm dialog opens only when at least one row is selected.
                if (deleteMap != null && deleteMap.size() > 0)
                {

                    showConfirmDialog();
                } else
                {
                    AppUtils.showToast(HistoryActivity.this, "请先选择需要删除的记录");
                }
            } else if (id == ViewIds.delete_all) {

                try
                {
                    // Selection restarts from empty, so turning select-all off leaves nothing
                    // selected. Turning it on maps every position to its suitesessionid; for
                    // example, 3 rows give keys 0, 1 and 2.
                    deleteMap = new HashMap<>();
                    if (deleteAll.isSelected())
                    {
                        deleteAll.setSelected(false);

                    } else
                    {
                        for (int i = 0; i < adapterData.length(); i++)
                        {
                            deleteMap.put(i, adapterData.getJSONObject(i).getString("suitesessionid"));
                        }
                        deleteAll.setSelected(true);
                    }
                    deleteBtnStatus();

                    if (historyAdapter != null)
                    {
                        historyAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e)
                {
                    Log.e("StudyApp", "exception", e);
                }
            }

            else if(id == ViewIds.handle)
                {
                // Leaving delete mode drops the whole selection. Entering it keeps the current map
                // and restyles the delete button to match it.
                if (deleteModule)
                {
                    handle.setText("编辑");
                    deleteMap = new HashMap<>();
                    deleteModule = false;
                    delete_history.setVisibility(View.GONE);
                    deleteAll.setVisibility(View.GONE);
                    deleteAll.setSelected(false);
                } else
                {
                    handle.setText("取消");
                    deleteModule = true;
                    delete_history.setVisibility(View.VISIBLE);

                    deleteAll.setVisibility(View.VISIBLE);
                    deleteBtnStatus();
                }

                // Rebinding every row shows or hides the selection marks to match the new mode.
                if (historyAdapter != null)
                {
                    historyAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * 根据选中状态设置删除按钮样式
     */
    private void deleteBtnStatus()
    {

        // The enabled look is used only when the map has at least one entry. It only changes
        // style; the click handler checks the map itself.
        if (deleteMap != null && deleteMap.size() > 0)
        {
            delete_history.setBackgroundResource(DrawableRes.delete_enabled_bg);
            delete_history.setTextColor(context.getColor(ColorRes.delete_enabled_text));
        } else
        {
            delete_history.setBackgroundResource(DrawableRes.delete_disabled_bg);
            delete_history.setTextColor(context.getColor(ColorRes.delete_disabled_text));
        }
    }

    /**
     * 历史记录删除
     */
    private void deleteHistory()
    {
        // Sends the suitesessionid of every selected row as one array in the body of a DELETE
        // request.
        JSONObject json = new JSONObject();
        try
        {
            JSONArray jsonArray = new JSONArray();
            for (Integer integer : deleteMap.keySet())
            {
                jsonArray.put(deleteMap.get(integer));
            }

            json.put("suitesessionid", jsonArray);
        } catch (JSONException e)
        {
            Log.e("StudyApp", "exception", e);
        }
        V3ApiClient.send(context, "DELETE", "/uni/v3/edu/study-history", json, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code,String msg) {
                        if (handler != null) {
                    // On failure, code 5 shows a LoadingDialog and both the selection and the list
                    // stay as they were.
                    handler.sendEmptyMessage(5);
                }
            }

            @Override
            public void onSuccess(Object response)
            {
                // Keys are sorted ascending and removed from the highest down, so each removal
                // leaves the lower positions still waiting in place. For a selection of {1, 4},
                // row 4 is removed first, then row 1.
                List<Integer> deleteKeyList = deleteMap.keySet().stream().sorted().collect(Collectors.toList());

                for (int i = deleteKeyList.size()
                        ; i > 0; i--)
                {
                    adapterData.remove(deleteKeyList.get(i - 1));
                }

                if (handler != null)
                {
                    // Code 4 refreshes the grid and leaves delete mode. If the array is now empty,
                    // code 2 follows to show the empty view.
                    handler.sendEmptyMessage(4);

                    if (adapterData.length() == 0)
                    {
                        handler.sendEmptyMessage(2);
                    }
                }

                // The old positions no longer match the smaller array, so the selection is
                // cleared.
                deleteMap = new HashMap<>();
            }
        });
    }

    /**
     * 数据校验
     */
    private void disposeHistoryData(JSONArray response)
    {
        try
        {
            // Only records that carry originalimgpaths are kept. Each becomes a new object holding
            // just the fields the adapter and navigation read: finishcorrecttime is reformatted
            // into time, and correctissuccess is parsed into a boolean success.
            for (int i = 0; i < response.length(); i++)
            {
                JSONObject curOne = response.getJSONObject(i);
                if (curOne.has("originalimgpaths"))
                {
                    // An anonymous JSONObject subclass whose initializer block copies the fields.
                    // A JSONException thrown there ends the whole loop through the outer catch,
                    // and no message is sent.
                    JSONObject jsonObject = new JSONObject()
                    {
                        {
                            if (curOne.has("originalimgpaths"))
                            {
                                put("originalimgpaths", curOne.getString("originalimgpaths"));
                            } else if (curOne.has("originalimgpath"))
                            {
                                put("originalimgpath", curOne.getString("originalimgpath"));
                            }

                            if (curOne.has("thumbnailpath"))
                            {
                                put("thumbnailpath", curOne.getString("thumbnailpath"));
                            }

                            if (curOne.has("finishcorrecttime"))
                            {
                                put("time", changeTimeFormat(curOne.getString("finishcorrecttime")));
                            }

                            if (curOne.has("correctissuccess"))
                            {
                                // Boolean.parseBoolean gives true only for the text true, ignoring
                                // case; any other value, such as 1, becomes false.
                                put("success", Boolean.parseBoolean(curOne.getString("correctissuccess")));
                            }
                            if (curOne.has("suitesessionid"))
                            {
                                put("suitesessionid", curOne.getString("suitesessionid"));
                            }
                            if (curOne.has("userid"))
                            {
                                put("userid", curOne.getString("userid"));
                            }
                            if (curOne.has("isdelete"))
                            {
                                put("isdelete", curOne.getString("isdelete"));
                            }
                            if (curOne.has("subtypeccmd"))
                            {
                                put("subtypeccmd", curOne.getString("subtypeccmd"));
                            }
                        }
                    };
                    // Records are appended after whatever the array already holds.
                    historyArray.put(jsonObject);
                }
            }

            // Code 0 shows the list when at least one record survived the filter; otherwise code 2
            // shows the empty view.
            if (handler != null)
            {
                if (historyArray.length() > 0)
                {
                    handler.sendEmptyMessage(0);
                } else
                {
                    handler.sendEmptyMessage(2);
                }
            }
        } catch (JSONException e)
        {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * @param data 点击单个
     */
    private void disposeHistoryOne(JSONObject data)
    {
        try
        {
            // Opens the correction screen for one record by class name, passing its original image
            // paths and session id, with stem index 0 and history as the mark. A record missing
            // either field throws, and nothing opens.
            Bundle bundle = new Bundle();
            bundle.putString("imagePath", data.getString("originalimgpaths"));
            bundle.putString("suitesessionid", data.getString("suitesessionid"));
            bundle.putInt("stemindex", 0);
            bundle.putString("mark", "history");
            ActivityNavigator.startActivity(getApplicationContext(), "edu.zenveza.learningmachineandroidapp.activity.FastCorrectActivity", bundle);
        } catch (JSONException e)
        {
            Log.e("StudyApp", "exception", e);
        }
    }

    /**
     * 调用历史记录列表查询
     *
     * @param userId 用户ID
     */
    private void findHistory(String userId)
    {
        // The overlay with the loading animation stays up until one of the callbacks hides it.
        waitBg.setVisibility(View.VISIBLE);

        // 加载等待图片
        Glide.with(this).asGif().override(300, 300).load(DrawableRes.loading).centerCrop().into(wait);


        String schema=  Discipline.getSubject();


         // The current subject goes into the discipline query parameter.
         V3ApiClient.get(context, "/uni/v3/edu/study-history?discipline="+schema, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int code,String msg) {
                // runOnUiThread runs the hide at once on the UI thread, or posts it there when the
                // callback runs on another thread.
                runOnUiThread(() -> waitBg.setVisibility(View.GONE));
                if (handler != null)
                {
                    // Code -1 maps to state 0, which makes the handler show a LoadingDialog; any
                    // other code maps to 1 and a failure toast.
                    Message message = handler.obtainMessage(3, code == -1 ? 0 : 1);
                    handler.sendMessage(message);
                }
            }

            @Override
            public void onSuccess(Object response)
            {
                runOnUiThread(() -> waitBg.setVisibility(View.GONE));
                try
                {
                    // Only a JSONObject with a non-empty results array is converted. Every other
                    // shape, including an empty results array, goes straight to the empty view.
                    if (response instanceof JSONObject) {

                        if (((JSONObject) response).has("results"))
                        {
                            if(((JSONObject) response).getJSONArray("results").length()>0) {
                                JSONArray jsonArray =  ((JSONObject) response).getJSONArray("results");
                                disposeHistoryData(jsonArray);
                            }
                            else
                            {
                                if (handler != null)
                                {handler.sendEmptyMessage(2);}
                            }
                        }
                        else
                        {
                            if (handler != null)
                            {handler.sendEmptyMessage(2);}
                        }
                    } else
                    {
                        if (handler != null)
                        {handler.sendEmptyMessage(2);}


                    }
                } catch (JSONException e)
                {
                    Log.e("StudyApp", "exception", e);
                }
            }
        });
    }

    /**
     * 显示单个对话框
     */
    private void showConfirmDialog()
    {
        // A new dialog replaces the field on each call, so the back button and onDestroy act on
        // the latest one.
        dialog = new FullScreenDialog(this, StyleIds.confirm_dialog_style);
        // Not cancelable, so only its two buttons or the activity's back button close it.
        dialog.setCancelable(false);
        dialog.setContentView(LayoutIds.confirm_dialog);

        ((TextView) dialog.findViewById(ViewIds.dialog_cancel_text)).setText("取消");
        ((TextView) dialog.findViewById(ViewIds.dialog_confirm_text)).setText("确认删除");
        ((TextView) dialog.findViewById(ViewIds.dialog_message)).setText("确认删除吗？");

        // Both buttons dismiss the dialog. Confirm also starts the deletion, unless
        // AppUtils.isFastClick reports a repeated tap.
        View.OnClickListener onClickListener = view -> {
            if (view.getId() == ViewIds.dialog_confirm)
            {
                if (!AppUtils.isFastClick())
                {
                    deleteHistory();
                }
            }
            dialog.dismiss();
        };

        dialog.findViewById(ViewIds.dialog_cancel).setOnClickListener(onClickListener);
        dialog.findViewById(ViewIds.dialog_confirm).setOnClickListener(onClickListener);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_history);
        AppUtils.setFullScreen(getWindow());
        // context and handler must exist before initView and findHistory, because both use them.
        context = this;
        handler = new MyHandler(this);
        initView();
        userId = UserSession.getUserId(context);
        findHistory(userId);
        new FeedbackDialog(this).showView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (dialog != null)
        {
            dialog.dismiss();
        }

        if (handler != null)
        {
            // Pending messages are dropped and the handler is set to null. Later network callbacks
            // check for null before sending, so they skip their UI messages.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // Hides the loading overlay when the user returns to this screen.
        if (waitBg != null)
        {
            waitBg.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The bundle is emptied after the superclass has filled it, so a recreated activity
        // receives none of the saved state.
        outState.clear();
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder
    {
        public TextView time;
        public TextView correctStatusText;
        public ImageView statusPoint;
        public RoundedImageView historyImg;
        public ImageView del_img;
        public ImageView img_select;

        public HistoryViewHolder(View itemView)
        {
            super(itemView);
            this.time = itemView.findViewById(ViewIds.item_time);
            this.correctStatusText = itemView.findViewById(ViewIds.item_correct_status);
            this.historyImg = itemView.findViewById(ViewIds.item_history_img);
            this.img_select = itemView.findViewById(ViewIds.item_img_select);
            this.statusPoint = itemView.findViewById(ViewIds.item_status_point);
            this.del_img = itemView.findViewById(ViewIds.item_del_img);
        }
    }

    /**
     * Replaced through the adapter constructor in initView by historyArray. Field initializers run
     * before onCreate, so this empty array is only the starting value.
     */
    private JSONArray adapterData = new JSONArray();
    /**
     * Maps adapter position to that row's suitesessionid for each selected row. The positions stay
     * valid only until the array changes.
     */
    private Map<Integer, String> deleteMap = new HashMap<>();

    public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder>
    {
        private final Context context;

        /**
         * Besides storing the context, points the activity's adapterData at the given array.
         */
        public HistoryAdapter(Context context, JSONArray datas)
        {
            adapterData = datas;
            this.context = context;
        }

        @Override
        public int getItemCount()
        {
            return adapterData.length();
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public void onBindViewHolder(HistoryViewHolder holder, @SuppressLint("RecyclerView") final int position)
        {
            try
            {
                JSONObject curOne = adapterData.getJSONObject(position);
                if (curOne.has("time"))
                {
                    // A time of exactly null null is shown as blank padding. A record without time
                    // keeps whatever text the reused holder already had.
                    if (!"null null".equals(curOne.getString("time")))
                    {
                        holder.time.setText(curOne.getString("time"));
                    } else
                    {
                        holder.time.setText("       ");
                    }
                }

                holder.correctStatusText.setTextColor(context.getColor(ColorRes.status_text));
                // The thumbnail is used only when it ends in jpg. Otherwise, or when it is missing
                // and imgUrl stays empty, the original image paths are loaded instead; for
                // example, a png thumbnail falls back to originalimgpaths.
                String imgUrl = "";
                if (curOne.has("thumbnailpath"))
                {
                    imgUrl = curOne.getString("thumbnailpath");
                }
                if (!(curOne.has("originalimgpaths") && !imgUrl.endsWith("jpg")))
                {
                } else
                {
                    imgUrl = curOne.getString("originalimgpaths");
                }

                // 加载记录图片
                Glide.with(context).load(imgUrl).apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(10))).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(holder.historyImg);

                // Records without success keep the status text and dot from the holder's previous
                // binding.
                if (curOne.has("success"))
                {
                    if (curOne.getBoolean("success"))
                    {
                        holder.correctStatusText.setText("批改成功");
                        holder.statusPoint.setBackgroundResource(DrawableRes.status_point_success);
                    } else
                    {
                        holder.correctStatusText.setText("批改失败");
                        holder.statusPoint.setBackgroundResource(DrawableRes.status_point_fail);
                    }
                }
            } catch (JSONException e)
            {
                Log.e("StudyApp", "exception", e);
            }

            // The mark's selected state is rebuilt from deleteMap on every bind, because holders
            // are reused across positions.
            if (deleteModule)
            {
                holder.img_select.setVisibility(View.VISIBLE);
                holder.img_select.setSelected(deleteMap.containsKey(position));
            } else
            {
                holder.img_select.setVisibility(View.GONE);
            }

            // Both listeners capture the position at bind time and are replaced each time the row
            // is rebound.
            holder.del_img.setOnClickListener((View v) -> {
                try
                {
                    if (deleteModule)
                    {
                        if (holder.img_select.isSelected())
                        {
                            holder.img_select.setSelected(false);
                            deleteMap.remove(position);
                        } else
                        {
                            holder.img_select.setSelected(true);
                            deleteMap.put(position, adapterData.getJSONObject(position).getString("suitesessionid"));
                        }
                        deleteBtnStatus();
                    } else
                    {
                        // Outside delete mode, the delete icon replaces any selection with just
                        // this row and asks for confirmation.
                        deleteMap = new HashMap<>();
                        deleteMap.put(position, adapterData.getJSONObject(position).getString("suitesessionid"));
                        showConfirmDialog();
                    }

                } catch (JSONException e)
                {
                    Log.e("StudyApp", "exception", e);
                }
            });

            holder.itemView.setOnClickListener((View v) -> {
                try
                {
                    if (deleteModule)
                    {
                        if (holder.img_select.isSelected())
                        {
                            holder.img_select.setSelected(false);
                            deleteMap.remove(position);
                            // Deselecting any row clears select-all. Selecting a row sets
                            // select-all once the map size equals the item count.
                            deleteAll.setSelected(false);
                        } else
                        {
                            holder.img_select.setSelected(true);
                            deleteMap.put(position, adapterData.getJSONObject(position).getString("suitesessionid"));

                            if (deleteMap.size() == adapterData.length())
                            {
                                deleteAll.setSelected(true);
                            }
                        }
                        deleteBtnStatus();
                    } else
                    {
                        // Outside delete mode, a tap opens this record's correction screen.
                        disposeHistoryOne(adapterData.getJSONObject(position));

                    }
                } catch (JSONException e)
                {
                    Log.e("StudyApp", "exception", e);
                }
            });
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            View view = View.inflate(context, LayoutIds.item_history, null);
            return new HistoryViewHolder(view);
        }
    }

    /**
     * Keeps the first space-separated part and appends the last part with dashes turned into
     * colons; for example, D 10-20-30 becomes D 10:20:30. Text without a space is repeated, so
     * 10-20 becomes 10-20 10:20.
     */
    private String changeTimeFormat(String finishcorrecttime)
    {
        String[] times = finishcorrecttime.split(" ");
        String time = times[times.length - 1].replaceAll("-", ":");
        return times[0] + " " + time;
    }
}
