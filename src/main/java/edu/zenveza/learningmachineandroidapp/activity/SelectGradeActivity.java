/*
 * Lets the user pick a grade textbook within a publisher version and saves that choice. onCreate
 * calls initView. initView reads the stored grade and uri for the current textbook from the local
 * JSON config, builds a four-column grid, and sizes grid items once the background image has been
 * laid out. loadBookList then fills the grid with the current textbook's nodes and highlights the
 * stored grade. Picking a version in the dialog switches the textbook, reloads the grid and clears
 * FIRST_UPDATE. Tapping a grade saves it through updateSubject and closes the screen; the inner
 * adapters share the activity's grade, uri, height and selection fields.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.FullScreenDialog;
import app.util.AppUtils;
import com.ralvirix.common.CommonData.Discipline;
import com.bumptech.glide.Glide;

import app.update.TextbookManager;

import androidx.appcompat.app.AppCompatActivity;

import edu.zenveza.learningmachineandroidapp.word.R;
import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectGradeActivity extends AppCompatActivity {

    //选中年级
    private String grade = "";
    /**
     * Both start empty, and empty means "not known yet": updateSubject only falls back to the
     * local config for a value that is still empty.
     */
    private String uri = "";

    private TextView versionSelectText;
    private FullScreenDialog versionDialog;
    private ImageView imgBg;
    /**
     * Measured height of the background image, 0 until its first layout. Grid item margins and
     * heights are fractions of it, so items bound earlier get height 0 until the layout listener
     * rebinds them.
     */
    private float height = 0;
    /**
     * The base context (set in onCreate), used for TextbookManager lookups and Glide loads.
     */
    private Context mContext;
    private SubjectBookAdapter subjectAdapter;
    /**
     * Index of the highlighted grade node; loadBookList sets it to the last node whose name equals
     * grade.
     */
    private int subjectSelectPosition = 0;
    /**
     * True until a version is picked in the dialog. While true, binding the highlighted item only
     * updates grade and uri in memory and does not save them.
     */
    private boolean FIRST_UPDATE = true;

    /**
     * 出版社版本事件处理
     */
    private void dialogShow() {
        // A new dialog is built on the UI thread on every tap of the version text.
        runOnUiThread(() -> {
            versionDialog = new FullScreenDialog(this, R.style.mydialog);
            versionDialog.setContentView(R.layout.dialog_grade);
            RecyclerView recyclerView = versionDialog.findViewById(R.id.version_list);

            List<TextbookBean> tempList = TextbookManager.getTextbookList(mContext);

            // The highlighted row defaults to 0 and ends on the last textbook whose press equals
            // the cached press. For presses [A, B, C] with B cached, selectPos is 1.
            int selectPos = 0;
            String cachePress = TextbookManager.getPress(mContext, Discipline.getTextbook());
            for (int i = 0; i < tempList.size(); i++) {
                TextbookBean bean = tempList.get(i);
                if (cachePress.equals(bean.press)) {
                    selectPos = i;
                }
            }

            VersionAdapter bookAdapter = new VersionAdapter(tempList);
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(bookAdapter);
            // The selection is only read in onBindViewHolder and no notify follows, so it is set
            // before the dialog is shown and the rows bind.
            bookAdapter.setSelectPosition(selectPos);
            versionDialog.show();
        });
    }

    /**
     * Order matters: views and the grid adapter must exist before the config is read, and before
     * loadBookList hands data to subjectAdapter.
     */
    private void initView() {
        //返回按钮
        (findViewById(R.id.back)).setOnClickListener(view -> finish());
        versionSelectText = findViewById(R.id.versionSelectText);
        imgBg = (findViewById(R.id.img_bg));
        //版本文本点击事件
        versionSelectText.setOnClickListener(view -> dialogShow());
        RecyclerView recyclerView = findViewById(R.id.grade_book);
        subjectAdapter = new SubjectBookAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        // Scrolling is left to the surrounding NestedScrollView, which moves the grid with the
        // rest of the page.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(subjectAdapter);

        try {
            // The config is keyed by the current textbook id, and each key is checked before
            // reading. A missing "grade" or "uri" leaves the empty default, and malformed JSON is
            // only logged.
            JSONObject config = new JSONObject(TextbookManager.getLocalConfig(mContext));
            if (config.has(Discipline.getTextbook()) && config.getJSONObject(Discipline.getTextbook()).has("grade"))
                grade = config.getJSONObject(Discipline.getTextbook()).getString("grade");
            if (config.has(Discipline.getTextbook()) && config.getJSONObject(Discipline.getTextbook()).has("uri"))
                uri = config.getJSONObject(Discipline.getTextbook()).getString("uri");
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception", e);
        }

        // Runs once after the first layout, then removes itself. With an image height of 1000, the
        // scroll view gets a top margin of 100. Items are then rebound to size themselves at 235
        // high, with top and bottom margins of 43 and 30.
        imgBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                height = imgBg.getHeight();

                NestedScrollView imageView = findViewById(R.id.scroll);
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.topMargin = (int) (height * 0.1);
                imageView.setLayoutParams(layoutParams);
                subjectAdapter.notifyDataSetChanged();
                imgBg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        loadBookList();
    }

    /**
     * Called from initView and after a version pick. If no textbook or node list is found, the
     * adapter keeps its old data. If no node name matches grade, subjectSelectPosition keeps its
     * previous value.
     */
    private void loadBookList() {
        versionSelectText.setText(TextbookManager.getPress(mContext, Discipline.getTextbook()));
        String svalue = TextbookManager.getLevelOneUri(mContext, Discipline.getTextbook());
        TextbookBean textbook = TextbookManager.getCurrentTextbook(mContext, svalue);
        if (textbook != null && textbook.nodes != null) {
            for (int i = 0; i < textbook.nodes.size(); i++) {
                if (TextUtils.equals(textbook.nodes.get(i).name, grade)) {
                    subjectSelectPosition = i;
                }
            }
            subjectAdapter.setData(textbook.nodes);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_grade);
        // The base context, not the activity itself, is what mContext holds.
        mContext = getBaseContext();
        initView();
        AppUtils.setFullScreen(this.getWindow());
    }

    /**
     * Fills each still-empty value from the per-textbook object, or from the top-level object if
     * that key is absent, then saves the pair. If "grade" or "uri" is missing, getString throws;
     * this is logged, the value stays empty, and saveGradeUri still runs.
     */
    private void updateSubject() {
        if ("".equals(grade)) {
            try {
                JSONObject config = new JSONObject(TextbookManager.getLocalConfig(mContext));
                if (config.has(Discipline.getTextbook()))
                    config = config.getJSONObject(Discipline.getTextbook());
                grade = config.getString("grade");
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
            }
        }
        if ("".equals(uri)) {
            try {
                JSONObject config = new JSONObject(TextbookManager.getLocalConfig(mContext));
                if (config.has(Discipline.getTextbook()))
                    config = config.getJSONObject(Discipline.getTextbook());
                uri = config.getString("uri");
            } catch (JSONException e) {
                Log.e("AxsEdu", "exception", e);
            }
        }
        TextbookManager.saveGradeUri(mContext, grade, uri);
    }

    /**
     * 年级课本选择adapter
     */
    public class SubjectBookAdapter extends RecyclerView.Adapter<SubjectBookViewHolder> {

        /**
         * Starts as an empty list so the grid shows nothing before setData. setData replaces the
         * reference with the caller's list.
         */
        private List<TextbookNodeBean> nodes;

        public SubjectBookAdapter() {
            this.nodes = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return nodes.size();
        }

        public void setData(List<TextbookNodeBean> data) {
            nodes = data;
            notifyDataSetChanged();
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public void onBindViewHolder(SubjectBookViewHolder holder, @SuppressLint("RecyclerView") int position) {
            TextbookNodeBean book = nodes.get(position);
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            // Sizes follow the image height: with 1000, the margins are 22/43/22/30 and the item
            // is 235 high.
            layoutParams.setMargins(22, (int) (height * 0.043), 22, (int) (height * 0.03));
            layoutParams.height = (int) (height * 0.235);
            // Pulls the selection back to the last node when a newly loaded textbook has fewer
            // grades, and adopts that node's name and rule uri. For example, index 5 with 3 nodes
            // becomes 2.
            if (subjectSelectPosition > nodes.size() - 1) {
                subjectSelectPosition = nodes.size() - 1;
                TextbookNodeBean book1 = nodes.get(subjectSelectPosition);
                grade = book1.name;
                uri = book1.attribute.ruleUri;
            }
            // Only items with a cover get the image and the highlight treatment; the rest lose
            // their background and any pending Glide load on the recycled view.
            if (book.cover != null) {
                Glide.with(mContext).load(book.cover).into((ImageView) holder.itemView);
                // The highlighted item copies its name and rule uri into grade and uri. After a
                // version change, every bind of that item also saves them through updateSubject.
                if (subjectSelectPosition == position) {

                    holder.itemView.setPadding(8, 14, 8, 14);
                    holder.itemView.setBackgroundResource(R.drawable.corner_5_blue_2_transparent);
                    grade = book.name;
                    uri = book.attribute.ruleUri;
                    if (!FIRST_UPDATE) {
                        updateSubject();
                    }
                } else {
                    holder.itemView.setPadding(0, 0, 0, 0);
                    holder.itemView.setBackground(null);
                }
            } else {

                holder.itemView.setBackground(null);
                Glide.with(mContext).clear(holder.itemView);
            }

            holder.itemView.setLayoutParams(layoutParams);
            // The node is looked up at click time; its grade and uri are saved, a toast confirms,
            // and the screen closes.
            holder.itemView.setOnClickListener(view -> {
                grade = nodes.get(position).name;
                uri = nodes.get(position).attribute.ruleUri;
                updateSubject();
                AppUtils.showToast(SelectGradeActivity.this, "已选择:" + grade);
                finish();
            });
        }

        @Override
        public SubjectBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_grade_book, parent, false);
            return new SubjectBookViewHolder(view);
        }
    }

    /**
     * 版本选择adapter
     */
    public class VersionAdapter extends RecyclerView.Adapter<SubjectBookViewHolder> {
        /**
         * Held as passed in; the list is not copied.
         */
        private final List<TextbookBean> data;
        /**
         * Defaults to 0 until dialogShow sets it.
         */
        private int selectPosition;

        public VersionAdapter(List<TextbookBean> data) {
            this.data = data;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public void setSelectPosition(int selectPosition) {
            this.selectPosition = selectPosition;
        }

        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public void onBindViewHolder(SubjectBookViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            TextbookBean bookBean = data.get(position);
            holder.subjectVersion.setText(bookBean.press);
            if (selectPosition == position) {
                holder.itemView.setBackgroundResource(R.drawable.corner_10_littleblued);
            } else {
                holder.itemView.setBackgroundResource(R.color.white);
            }

            holder.itemView.setOnClickListener(view -> {
                // Clearing the flag makes the next bind of the highlighted grade save it. The
                // textbook is switched before loadBookList so the reload reads the new version;
                // the press is cached under the current subject.
                FIRST_UPDATE = false;
                Discipline.setTextbook(mContext, data.get(position).globalversion);
                TextbookManager.cachePress(Discipline.getSubject(), data.get(position).press);
                loadBookList();
                versionDialog.dismiss();
            });
        }

        @Override
        public SubjectBookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_grade_version, parent, false);
            return new SubjectBookViewHolder(view);
        }
    }

    /**
     * Shared by both adapters; only VersionAdapter reads subjectVersion, while grade items use the
     * item view itself as an ImageView.
     */
    public static class SubjectBookViewHolder extends RecyclerView.ViewHolder {
        public TextView subjectVersion;

        public SubjectBookViewHolder(View itemView) {
            super(itemView);

            subjectVersion = itemView.findViewById(R.id.subject_version);
        }
    }
}
