/*
 * Shows a paged list of the user's problem feedback and a detail view for one entry, both in one
 * fragment layout, and switches between them by toggling visibility. V3ApiClient callbacks fill
 * the list, which the adapter shares, and then post numbered messages to a Handler that the host
 * passes in through newInstance. updateUI and updateUI2 apply results to the views. Opening an
 * entry fetches its full picture and replies only when they are missing, and marking the replies
 * as viewed starts a new viewed-state query. Callbacks check the handler before posting, and
 * onDestroy clears it.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import edu.zenveza.shared.PagingRecyclerView;

import app.util.AppUtils;
import app.net.V3ApiClient;
import lib.image.loader.ImageLoader;
import app.image.bitmap.BitmapUtils;
import app.executor.ThreadChecks;
import app.update.bean.ChapterBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the back button's click listener and as PagingRecyclerView's bottom-reached listener;
 * initView registers both.
 */
public class ProblemFeedbackFragment extends Fragment implements View.OnClickListener, PagingRecyclerView.OnReachBottomListener {

    /**
     * Inflated once and kept across onCreateView calls, so a recreated view hierarchy reuses the
     * same tree instead of inflating again.
     */
    private View view;
    private Context mContext;
    /**
     * Receives the numbered result messages. Only the private constructor sets it, and onDestroy
     * clears it, so callbacks that finish late post nothing.
     */
    private Handler handler;

    /**
     * Shown until list data arrives; updateUI cases 0 and 2 hide it.
     */
    private LinearLayout linearLayout;
    private PagingRecyclerView classRecycler;
    private NestedScrollView classScrollView;
    private TextView back;
    /**
     * Despite its prefix, an ImageView that shows the status icon on the detail page.
     */
    private ImageView tv_state;
    private TextView tv_reply_from_manufacturer;
    private TextView tv_describe;
    private TextView tv_detail_describe;
    private TextView tv_time;
    /**
     * Detail-page container; switchInterface always sets it to the opposite visibility of
     * classRecycler.
     */
    private LinearLayout label;
    private ImageView iv_picture;

    //适配器
    private ProblemFeedbackAdapter problemFeedbackAdapter;

    // 标记是否正在获取问题反馈列表
    private boolean isViewInitiated = false;

    // 问题反馈列表数据
    private List<ChapterBean.ChapterItem> list = new LinkedList<>();

    // 当前页码
    private int currentNumberPages = 1;

    /**
     * Leaves handler null, so initView skips the first list request and no callback result is ever
     * posted.
     */
    public ProblemFeedbackFragment() {
    }

    /**
     * Binds the views, connects the recycler to an adapter built over the shared list, then
     * requests page currentNumberPages, which onCreateView has just reset to 1.
     */
    private void initView() {

        //初始化控件
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
        classRecycler = (PagingRecyclerView) view.findViewById(R.id.classRecycler);
        classScrollView = (NestedScrollView) view.findViewById(R.id.classScrollView);
        back = (TextView) view.findViewById(R.id.back);
        tv_state = (ImageView) view.findViewById(R.id.tv_state);
        tv_reply_from_manufacturer = (TextView) view.findViewById(R.id.tv_reply_from_manufacturer);
        tv_describe = (TextView) view.findViewById(R.id.tv_describe);
        tv_detail_describe = (TextView) view.findViewById(R.id.tv_detail_describe);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        iv_picture = (ImageView) view.findViewById(R.id.iv_picture_view);
        label = (LinearLayout) view.findViewById(R.id.label);
        // 适配器
        problemFeedbackAdapter = new ProblemFeedbackAdapter(list);
        // Vertical, non-reversed layout, so rows appear in list order from the top.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        // 底部监听器
        classRecycler.setBottomMonitor(this);
        //绑定布局管理器
        classRecycler.setLayoutManager(layoutManager);
        //绑定适配器
        classRecycler.setAdapter(problemFeedbackAdapter);

        // 监听器
        //返回按钮监听器
        back.setOnClickListener(this::onClick);

        // 调用问题反馈列表接口，获取问题反馈
        if (handler != null) {
            // viewed=false makes a successful response append its entries to the list instead of
            // only reporting the viewed state.
            queryProblemFeedbackList(String.valueOf(currentNumberPages), false);
        }
    }

    /**
     * 用来更新详情页与列表页的显示状态；
     * 1.show == true：列表页：gone、详情页：visible；
     * 2.show == false: 列表页：visible、详情页：gone；
     */
    private void switchInterface(boolean show, int position) {
        // position indexes the shared list and must be valid when clicked. The hide branch never
        // reads it, which is why onClick passes -1.
        if (show) {
            ChapterBean.ChapterItem chapterItem = list.get(position);
            // 详情页：显示返回按钮、隐藏列表
            back.setVisibility(View.VISIBLE);
            //  更新列表页与详情面布局容器的显示通道；
            classRecycler.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);

            //  初始化当前页面位置
            classScrollView.scrollTo(0, 0);

            //  设置问题反馈详情页的布局展示数据
            updateUI2(chapterItem);
        } else {
            // 列表页：隐藏返回按钮、显示列表
            back.setVisibility(View.INVISIBLE);
            //  更新列表页与详情面布局容器的显示通道
            classRecycler.setVisibility(View.VISIBLE);
            // In the list state back is INVISIBLE rather than GONE, so it keeps its layout space
            // while hidden.
            label.setVisibility(View.GONE);
        }
    }

    /**
     * Goes through the private constructor so the host's Handler is stored. The Bundle is empty,
     * so no arguments are read later.
     */
    public static ProblemFeedbackFragment newInstance(Handler handler) {
        //Bundle是一个数据载体，可以为Fragment传递参数
        Bundle bundle = new Bundle();
        ProblemFeedbackFragment fragment = new ProblemFeedbackFragment(handler);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //碎片的布局加载
        //避免重复加载
        if (view == null) {
            // Inflates only on the first call; later calls return the cached view.
            view = inflater.inflate(R.layout.fragment_problem_feedback, container, false);
        }
        // 清空列表
        list.clear();
        // Together with clearing the list, this makes each onCreateView reload from page 1 rather
        // than continue paging into an empty list.
        currentNumberPages = 1;
        mContext = getContext();
        initView();
        return view;
    }

    // 销毁Fragment时候，释放对Activity的消息Handler引用
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host Handler so in-flight requests that finish after destruction post no
        // messages.
        handler = null;
    }

    // 离开当前Fragment时候，查询问题反馈的查看状态
    @Override
    public void onPause() {
        super.onPause();
        // Runs a viewed-state query (page 1, viewed=true) only when no list request is in flight.
        // Its result is reported as message 7 and leaves the list unchanged.
        if (!isViewInitiated) {
            queryProblemFeedbackList("1", true);
        }
    }

    /**
     * 点击事件入口：只有一个：详情页的返回按钮；
     * 1.点击返回上一级按钮，隐藏详情页；显示列表页；
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the back button is registered with this listener; it returns to the list page.
            case R.id.back:
                // 隐藏“问题反馈详情页面”、展示“问题反馈列表页面”；
                switchInterface(false, -1);
                break;
            default:
                break;
        }
    }

    // 底部监听器：加载下一页的问题反馈列表
    @Override
    public void onReachBottom() {
        // Pages hold 10 entries, so a size that is a multiple of 10 means the last page was full.
        // For example, 20 entries request page 3, while 15 entries mean the last page was short
        // and nothing more is loaded.
        if (ThreadChecks.isNotEmpty(list) && list.size() % 10 == 0) {
            if (!isViewInitiated) {
                // The pre-increment advances the page before the request is built, so page 2
                // follows page 1.
                queryProblemFeedbackList(String.valueOf(++currentNumberPages), false);
            }
        }
    }

    /**
     * Cases 0 and 2 hide the loading container and rebind every row from the shared list. Cases 3
     * and 4 parse data as a decimal index into list, the same string form the picture and reply
     * callbacks put into message.obj.
     */
    public void updateUI(int i,String data) {
        int i1;
        switch (i) {
            case 0:
                linearLayout.setVisibility(View.GONE);
                classRecycler.setVisibility(View.VISIBLE);
                problemFeedbackAdapter.setList(list);
                problemFeedbackAdapter.notifyDataSetChanged();
                break;
            case 2:
                linearLayout.setVisibility(View.GONE);
                classRecycler.setVisibility(View.VISIBLE);
                problemFeedbackAdapter.setList(list);
                problemFeedbackAdapter.notifyDataSetChanged();
                break;
            case 3:
                // Integer.valueOf throws for non-numeric data, and the index must still be inside
                // list.
                i1 = Integer.valueOf(data);
                Bitmap scaled = list.get(i1).thumbnail;
                // Sizes the view to the bitmap's aspect ratio before loading the image into it.
                resize(scaled);
                ImageLoader.with(mContext).load(scaled).into(iv_picture);
                break;
            case 4:
                i1 = Integer.valueOf(data);
                tv_reply_from_manufacturer.setText(list.get(i1).name);
                // Reads item.ids, which queryReplyManufacturer fills, so that query must already
                // have succeeded for this entry.
                updateManufacturerReply(list.get(i1));
                break;
            default:
                break;
        }
    }

    /**
     * Fills the detail page from one entry. The reply and the full picture are fetched only when
     * the entry does not already hold them.
     */
    public void updateUI2(ChapterBean.ChapterItem chapterItem) {
        // The url field carries the status text. Only the exact text 已解决 gets the resolved icon;
        // empty or any other text gets the in-progress icon.
        if (TextUtils.isEmpty(chapterItem.url)) {
            tv_state.setImageDrawable(getResources().getDrawable(R.mipmap.img_jiejuez));
        } else if ("已解决".equals(chapterItem.url)) {
            tv_state.setImageDrawable(getResources().getDrawable(R.mipmap.img_yjiejue));
        } else {
            tv_state.setImageDrawable(getResources().getDrawable(R.mipmap.img_jiejuez));
        }
        tv_describe.setText(chapterItem.title);
        tv_detail_describe.setText(chapterItem.path);
        tv_time.setText(AppUtils.formatDateTime(chapterItem.time));
        // An empty reply clears any text left from a previously opened entry, then fetches the
        // reply for this one.
        if (TextUtils.isEmpty(chapterItem.name)) {
            tv_reply_from_manufacturer.setText("");
            queryReplyManufacturer(chapterItem.id);
        } else
            tv_reply_from_manufacturer.setText(chapterItem.name);

        Bitmap scaled = chapterItem.thumbnail;
        if (scaled == null) {
            // Shows ImageLoader's default image until queryOriginalPicture stores a bitmap in
            // thumbnail.
            ImageLoader.with(mContext).asBitmap().apply(ImageLoader.DEFAULT).build().into(iv_picture);
            queryOriginalPicture(chapterItem.id);
        } else {
            resize(scaled);
            ImageLoader.with(mContext).load(chapterItem.thumbnail).into(iv_picture);
        }
    }

    /**
     * Posts a one-id array and reads the replies at result[0].feedbackProblemMessages.
     */
    private void queryReplyManufacturer(String id) {
        JSONObject payload = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(id);
            payload.put("feedbackProblemIds", array);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        V3ApiClient.post(mContext, "/uni/v3/edu/feedbacks/messages", payload, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onSuccess(final Object result) {
                if (handler == null) {
                    return;
                }
                if (result instanceof JSONObject) {
                    try {
                        JSONArray array = ((JSONObject) result).getJSONArray("result")
                                .getJSONObject(0).getJSONArray("feedbackProblemMessages");
                        // With no messages, name stays empty, so opening the entry again repeats
                        // the query.
                        if (array.length() == 0) {
                            return;
                        }
                        // Matches the entry by id rather than by position, because the list may
                        // have changed since the request was sent. If no entry matches, nothing is
                        // posted.
                        for (int i = 0; i < list.size(); i++) {
                            if (id.equals(list.get(i).id)) {
                                ChapterBean.ChapterItem item = list.get(i);
                                // The first message's operateMessage becomes the displayed reply,
                                // but the ids of all messages are kept so that they can all be
                                // marked viewed.
                                item.name = array.getJSONObject(0).getString("operateMessage");
                                final List<Long> ids = new ArrayList<>();
                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject obj = array.getJSONObject(j);
                                    ids.add(obj.getLong("id"));
                                }
                                item.ids = ids;
                                // Message 6 carries the entry's index as a string, for example "4"
                                // for the fifth entry.
                                Message message = handler.obtainMessage(6);
                                message.obj = i + "";
                                handler.sendMessage(message);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key or wrong type in the response is reported as message 3.
                        handler.sendEmptyMessage(3);
                    }
                }
            }

        });
    }

    /**
     * Posts a one-id array and expects the full picture as the first base64 string in problemImgs.
     */
    private void queryOriginalPicture(String id) {
        JSONObject payload = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            array.put(id);
            payload.put("feedbackProblemIds", array);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        V3ApiClient.post(mContext, "/uni/v3/edu/feedbacks/images", payload, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onSuccess(final Object result) {
                if (handler == null) {
                    return;
                }
                if (result instanceof JSONObject) {
                    try {
                        JSONArray array = ((JSONObject) result).getJSONArray("problemImgs");
                        for (int i = 0; i < list.size(); i++) {
                            if (id.equals(list.get(i).id)) {
                                // Storing the decoded bitmap in thumbnail lets updateUI2 use it
                                // directly the next time this entry is opened.
                                list.get(i).thumbnail = BitmapUtils.base64ToBitmap(array.getString(0));
                                Message message = handler.obtainMessage(5);
                                message.obj = i + "";
                                handler.sendMessage(message);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        // Parse errors here are only logged; no message is posted.
                        Log.w("AxsEdu", "swallowed JSONException", e);
                    }
                }
            }
        });
    }

    /**
     * viewed=false loads a page into the list; viewed=true only reports through message 7 whether
     * the result is non-empty.
     */
    private void queryProblemFeedbackList(String pageNumber, boolean viewed) {
        // Marks a request as in flight. onReachBottom and onPause skip their queries while it is
        // set, and every callback path clears it.
        isViewInitiated = true;
        // For pageNumber "2" and viewed false, the path is
        // /uni/v3/edu/feedbacks?pageNum=2&pageSize=10&userViewed=false. The page size must match
        // the 10 in onReachBottom.
        V3ApiClient.get(mContext, "/uni/v3/edu/feedbacks?pageNum=" + pageNumber + "&pageSize=10" + "&userViewed=" + viewed, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                isViewInitiated = false;
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onSuccess(Object result) {
                JSONObject object;
                try {
                    if (result instanceof JSONObject) {
                        object = (JSONObject) result;
                        Gson gson = new Gson();
                        // Gson maps the whole response onto ChapterBean; selectedIndex and
                        // chapters are the fields read below.
                        ChapterBean chapterBean = gson.fromJson(object.toString(), ChapterBean.class);
                        // With selectedIndex 0 and viewed false, neither branch runs: nothing is
                        // appended and no message is sent, so paging simply stops.
                        if (chapterBean.selectedIndex == 0 && viewed && handler != null) {
                            Message message = handler.obtainMessage(7);
                            message.obj = false;
                            handler.sendMessage(message);
                            isViewInitiated = false;
                            return;
                        } else if (chapterBean.selectedIndex > 0 && handler != null) {
                            if (viewed) {
                                Message message = handler.obtainMessage(7);
                                message.obj = true;
                                handler.sendMessage(message);
                            } else {
                                // Appends the page, then requests thumbnails for the whole list,
                                // earlier pages included, before posting message 2.
                                list.addAll(chapterBean.chapters);
                                queryThumbnail(list);
                                handler.sendEmptyMessage(2);
                            }
                        }
                        isViewInitiated = false;
                    } else {
                        isViewInitiated = false;
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(3);
                    }
                    isViewInitiated = false;
                }
            }
        });
    }

    /**
     * Sends the ids of every entry. problemSmallImgs is read by position, so element i must belong
     * to list entry i.
     */
    private void queryThumbnail(List<ChapterBean.ChapterItem> list) {
        JSONObject payload = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (ChapterBean.ChapterItem item : list) {
                array.put(item.id);
            }
            payload.put("feedbackProblemIds", array);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        V3ApiClient.post(mContext, "/uni/v3/edu/feedbacks/thumbnails", payload, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onSuccess(final Object result) {
                try {
                    JSONArray array;
                    if (handler != null && result instanceof JSONObject) {
                        array = ((JSONObject) result).getJSONArray("problemSmallImgs");
                        for (int i = 0; i < list.size(); i++) {
                            // Message 4 is sent once per entry, so 20 entries produce 20 messages.
                            // A shorter array throws partway, leaving the covers decoded so far
                            // and posting message 3.
                            list.get(i).cover = BitmapUtils.base64ToBitmap(array.getString(i));
                            // 通知UI，更新视图
                            handler.sendEmptyMessage(4);
                        }
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.sendEmptyMessage(3);
                    }
                }
            }
        });
    }

    /**
     * Keeps the view's current width and derives the height from the bitmap's ratio. For example,
     * a 600-wide view and a 400×300 bitmap give 600 / 1.333 = 450.
     */
    private void resize(Bitmap scaled) {
        int width = iv_picture.getWidth();
        int height = (int) (width / ((float) scaled.getWidth() / scaled.getHeight()));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv_picture.getLayoutParams();
        params.height = height;
        params.width = width;
        iv_picture.setLayoutParams(params);
    }

    /**
     * Sets a fixed 328 by 328 size; LayoutParams sizes are in pixels.
     */
    private void resize() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv_picture.getLayoutParams();
        params.height = 328;
        params.width = 328;
        iv_picture.setLayoutParams(params);
    }

    /**
     * Marks all reply messages collected in item.ids as viewed. Only the exact result text 更新成功
     * starts the follow-up viewed-state query; any other text does nothing.
     */
    private void updateManufacturerReply(ChapterBean.ChapterItem item) {
        JSONObject payload = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Long id : item.ids) {
                array.put(id);
            }
            payload.put("feedbackProblemMessageIds", array);
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }
        V3ApiClient.post(mContext, "/uni/v3/edu/feedbacks/messages/viewed", payload, new V3ApiClient.ApiCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                if (handler != null) {
                    handler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onSuccess(final Object result) {
                if (handler != null && result instanceof JSONObject) {
                    try {
                        String res = ((JSONObject) result).getString("result");
                        if ("更新成功".equals(res))
                            queryProblemFeedbackList("1", true);
                    } catch (JSONException e) {
                        Log.w("AxsEdu", "swallowed JSONException", e);
                    }
                }
            }
        });
    }

    /**
     * 问题反馈列表 - 适配器
     */
    public class ProblemFeedbackAdapter extends RecyclerView.Adapter<ProblemFeedbackHolder> {
        /**
         * Starts as the fragment's own list object, so entries appended by the callbacks appear
         * after notifyDataSetChanged without being copied.
         */
        private List<ChapterBean.ChapterItem> list;

        // 问题反馈适配器初始化
        public ProblemFeedbackAdapter(List<ChapterBean.ChapterItem> list) {
            //数据源
            this.list = list;
        }

        //创建子项的视图持有者
        @Override
        public ProblemFeedbackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //加载布局资源id
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_problem_feedback_item, parent, false);
            return new ProblemFeedbackHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows rather than throwing.
            return list == null ? 0 : list.size();
        }

        /**
         * Replaces the reference only; the caller must call notifyDataSetChanged to redraw.
         */
        public void setList(List<ChapterBean.ChapterItem> list) {
            this.list = list;
        }

        //进行View中控件的赋值
        @Override
        public void onBindViewHolder(final ProblemFeedbackHolder holder, @SuppressLint("RecyclerView") final int position) {
            //将位置参数和子项数据对应
            final ChapterBean.ChapterItem chapterItem = list.get(position);

            // Same status rule as updateUI2, shown here as text and colours instead of an icon.
            if (TextUtils.isEmpty(chapterItem.url)) {
                holder.tv_state_1.setText("解决中");
                holder.tv_state_1.setTextColor(Color.parseColor("#E05353"));
                holder.tv_state_1.setBackgroundColor(Color.parseColor("#FFF4F4"));
            } else if ("已解决".equals(chapterItem.url)) {
                holder.tv_state_1.setText("已解决");
                holder.tv_state_1.setTextColor(Color.parseColor("#578CFE"));
                holder.tv_state_1.setBackgroundColor(Color.parseColor("#EBF1FF"));
            } else {
                holder.tv_state_1.setText("解决中");
                holder.tv_state_1.setTextColor(Color.parseColor("#E05353"));
                holder.tv_state_1.setBackgroundColor(Color.parseColor("#FFF4F4"));
            }

            holder.tv_problem_description.setText(chapterItem.title);
            holder.tv_problem_particulars.setText(chapterItem.path);
            holder.tv_problem_time.setText("提出时间：" + AppUtils.formatDateTime(chapterItem.time));
            // Covers arrive later from queryThumbnail. Until then, a recycled row keeps whatever
            // image it last displayed.
            if (chapterItem.cover != null) {
                holder.iv_picture.setImageBitmap(chapterItem.cover);
            }

            // 1.绑定列表页的单项点击事件
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                // Opens the detail page using the position captured when this row was bound.
                @Override
                public void onClick(View v) {
                    //  隐藏“列表页面”、展示“详情页面”
                    switchInterface(true, position);
                }
            });
        }
    }

    /**
     * 问题反馈列表 - 持有者
     */
    public class ProblemFeedbackHolder extends RecyclerView.ViewHolder {
        private TextView tv_state_1;
        private TextView tv_problem_description;
        private TextView tv_problem_time;
        private TextView tv_problem_particulars;
        private ImageView iv_picture;
        private LinearLayout linearLayout;

        /**
         * Looks up the row's views once, so binding does not search the hierarchy again.
         */
        public ProblemFeedbackHolder(View itemView) {
            super(itemView);
            tv_state_1 = (TextView) itemView.findViewById(R.id.tv_state_1);
            tv_problem_description = (TextView) itemView.findViewById(R.id.tv_problem_description);
            tv_problem_time = (TextView) itemView.findViewById(R.id.tv_problem_time);
            tv_problem_particulars = (TextView) itemView.findViewById(R.id.tv_problem_particulars);
            iv_picture = (ImageView) itemView.findViewById(R.id.iv_picture);
            // The row body is the click target that opens the detail page.
            linearLayout = (LinearLayout) itemView.findViewById(R.id.body_user_info);
        }
    }

    /**
     * Stores the host Handler and starts with an empty list on page 1; newInstance is the only
     * caller shown.
     */
    private ProblemFeedbackFragment(Handler handler) {
        this.handler = handler;
        list = new LinkedList<>();
        currentNumberPages = 1;
    }
}
