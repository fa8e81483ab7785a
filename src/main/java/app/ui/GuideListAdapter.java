/*
 * Backs a list view with one row per element of a JSON array, each row showing a collapsible
 * ExpandTextView. The constructor derives the text width from the activity's display. getView
 * reuses rows through a ViewHolder stored as the view tag and reconfigures the text view on every
 * bind. Every row receives the same fixed passage, so the array only decides the row count, and
 * getItem returns null.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.zenveza.learningmachineandroidapp.components.ExpandTextView;
import edu.zenveza.learningmachineandroidapp.word.R;

import org.json.JSONArray;

public class GuideListAdapter extends BaseAdapter {

    public Context context;
    public JSONArray items;
    public int maxWidth;
    public Activity activity;

    public GuideListAdapter(Context context, JSONArray items, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.items = items;
        WindowManager wm = this.activity.getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        // A quarter of the screen width minus 20 dp: width 1080 gives 1080 / 10 = 108 by integer
        // division, 108 * 2.5 = 270, then 270 minus 20 dp in pixels.
        maxWidth = (int) (width / 10 * 2.5) - dpToPx(this.context, 20);
    }

    /**
     * Rounds half away from zero: at density 2.75, 3 dp gives 8.25 + 0.5 truncated to 8, and -3 dp
     * gives -8, keeping negative results symmetric.
     */
    public static int dpToPx(Context context, float dpVal) {
        float scale = context.getResources().getDisplayMetrics().density;
        if (dpVal < 0) {
            return -(int) (-dpVal * scale + 0.5f);
        } else {
            return (int) (dpVal * scale + 0.5f);
        }
    }

    @Override
    public int getCount() {
        return items.length();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is built on every call but replaced by the tagged one when a row is
        // recycled.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // Inflating with a null parent drops any layout params declared on the item's root.
            convertView = LayoutInflater.from(context).inflate(R.layout.guide_list_item, null);
            holder.content = convertView.findViewById(R.id.etv_content);
            holder.videoTime = convertView.findViewById(R.id.video_time);
            holder.textNum = convertView.findViewById(R.id.text_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All settings are applied on each bind, recycled rows included, before refresh is called.
        holder.content.setMaxLines(2);
        holder.content.initWidth(maxWidth);
        holder.content.setHasAnimation(true);
        holder.content.setCloseInNewLine(true);
        holder.content.setOpenSuffixColor(context.getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.grey));
        holder.content.setCloseSuffixColor(context.getColor(edu.zenveza.learningmachineandroidapp.mine.R.color.grey));
        holder.content.setOriginalText("世界上总有一些人的出生是不被期待的。在那个年代如火如荼的计划生育中，总有一两条漏网之鱼。南方的春天阴雨绵绵，空气中弥漫着浓郁的湿气，让人不由得觉得烦躁，难受。一个女人挺着大肚子，东躲西藏，四处打听，吃尽了闭门羹。所幸皇天不负有心人， 几番周折后，她终于在临盆前的一天找到了愿意接生的医生。");
        holder.content.refresh();
        return convertView;
    }


    /**
     * Non-static inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder {
        public ExpandTextView content;
        public TextView videoTime;
        public TextView textNum;

    }
}
