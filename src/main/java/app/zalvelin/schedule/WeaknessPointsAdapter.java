/*
 * Shows one page of weak knowledge points as rows: a running number, the name, mastery, resource
 * name and type, the formatted learning time and an Add button. The list comes from the fragment,
 * first through the constructor and then through setData, which swaps the list and redraws every
 * row. Tapping Add finds the row's current position and asks the owning ZalveLinFragment2 to open
 * its time dialog for that point.
 */
package app.zalvelin.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.mine.R;
import edu.zenveza.shared.zalvelin.WeaknessPointsBean;

import java.util.ArrayList;

public class WeaknessPointsAdapter extends RecyclerView.Adapter<WeaknessPointsAdapter.WeaknessPointsViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public ArrayList<WeaknessPointsBean> weaknessPoints;
    public ZalveLinFragment2 fragment;

    /**
     * Keeps the caller's list itself. Changes made to that list appear only after a notify call,
     * such as the one in setData.
     */
    public WeaknessPointsAdapter(Context context , ZalveLinFragment2 fragment ,ArrayList<WeaknessPointsBean> weaknessPoints){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.weaknessPoints = weaknessPoints;
        this.fragment = fragment;
    }
    @Override
    public WeaknessPointsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.weakness_points_item,parent,false);
        return new WeaknessPointsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WeaknessPointsViewHolder holder, int position) {
        // The number is the adapter position plus one, so every page starts again at 1 rather than
        // continuing from earlier pages.
        holder.indexView.setText(String.valueOf(holder.getAbsoluteAdapterPosition()+1));
        holder.weaknessPointView.setText(weaknessPoints.get(holder.getAbsoluteAdapterPosition()).getKgName());
        holder.masteryView.setText(weaknessPoints.get(holder.getAbsoluteAdapterPosition()).getMastery());
        holder.resourceNameView.setText(weaknessPoints.get(holder.getAbsoluteAdapterPosition()).getResourceName());
        // Only synchronyLearning gets a label. Any other type clears the text, which matters
        // because holders are reused and could otherwise show an older row's label.
        if(weaknessPoints.get(holder.getAbsoluteAdapterPosition()).getResourceType().equals("synchronyLearning")){
            holder.resourceTypeView.setText("AI同步学");
        } else {
            holder.resourceTypeView.setText("");
        }
        StringBuilder uiTime = new StringBuilder();
        // The value is treated as seconds. For example, 3725 gives 1小时2分钟 (1 hour with 125 seconds
        // left, which is 2 whole minutes), exactly 3600 gives just 1小时, and 59 gives 0分钟.
        long learningTime = weaknessPoints.get(holder.getAbsoluteAdapterPosition()).getLearningTime();

        if (learningTime >= 3600) {
            uiTime.append(learningTime / 3600)
                    .append("小时");
            long remainingSeconds = (learningTime % 3600);
            // Less than a full minute after the hours is dropped, so a zero-minute part never
            // appears after the hours.
            if (remainingSeconds>= 60) {

                uiTime.append(remainingSeconds / 60).append("分钟");
            }
        } else {
            // Below an hour the % 3600 changes nothing, and the seconds are floored to whole
            // minutes.
            long minutes = (learningTime % 3600) / 60;
            uiTime.append(minutes).append("分钟");
        }
        holder.learningTimeView.setText(uiTime.toString());

        holder.handleView.setText("添加");
        // The listener is set again on every bind, replacing the one from the holder's previous
        // row, so a reused view never keeps an older row's click.
        holder.handleView.setOnClickListener((v)->{
            onAddClicked(holder,v);
        });
    }

    private void onAddClicked(WeaknessPointsViewHolder holder,View w){
        // The position is read when the tap happens, not when the row was bound, because rows may
        // have moved since. NO_POSITION during a pending layout ends the tap with no dialog.
        int pos = holder.getBindingAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        fragment.showWeaknessPlanDialog(
                "math",  // 科目
                weaknessPoints.get(pos) // 薄弱知识点

        );
    }

    @Override
    public int getItemCount() {
        return weaknessPoints.size();
    }

    /**
     * All seven views are looked up once per holder, so binding does no view lookups.
     */
    public static class WeaknessPointsViewHolder extends RecyclerView.ViewHolder {

        public TextView indexView;
        public TextView weaknessPointView;
        public TextView masteryView;
        public TextView resourceNameView;
        public TextView resourceTypeView;
        public TextView learningTimeView;
        public TextView handleView;
        public WeaknessPointsViewHolder(View itemView){
            super(itemView);
            indexView = itemView.findViewById(R.id.weakness_points_item_tv_index);
            weaknessPointView = itemView.findViewById(R.id.weakness_points_item_tv_weakness_point);
            masteryView = itemView.findViewById(R.id.weakness_points_item_tv_mastery);
            resourceNameView = itemView.findViewById(R.id.weakness_points_item_tv_resource_name);
            resourceTypeView = itemView.findViewById(R.id.weakness_points_item_tv_resource_type);
            learningTimeView = itemView.findViewById(R.id.weakness_points_item_tv_learning_time);
            handleView = itemView.findViewById(R.id.weakness_points_item_tv_handle);
        }
    }

    public void setData(ArrayList<WeaknessPointsBean> weaknessPoints){
        // Replaces the list reference instead of copying into the old one, so each new page fully
        // replaces the previous rows.
        this.weaknessPoints=weaknessPoints;
        notifyDataSetChanged();
    }
}
