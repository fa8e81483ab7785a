/*
 * RecyclerView adapter for a day's plan schedule: each row shows a position number, subject,
 * knowledge name, start date, previous and current mastery, a derived effect and a fixed reminder
 * label. The effect compares the two mastery strings as percentages; updatePlans and setData both
 * swap the whole list and redraw.
 */
package app.zalvelin.schedule;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.mine.R;
import edu.zenveza.shared.zalvelin.PlanBean;

import java.util.ArrayList;

public class ScheduleAdapter2 extends RecyclerView.Adapter<ScheduleAdapter2.ScheduleViewHolder> {

    public Context context;

    public LayoutInflater inflater;

    public ArrayList<PlanBean> plans;

    public ScheduleAdapter2(Context context, ArrayList<PlanBean> plans) {
        this.context = context;
        this.plans = plans;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.plan_schedule_item, parent, false);
        return new ScheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        // The index column is zero-based, so the first row shows 0.
        holder.indexView.setText(String.valueOf(holder.getAbsoluteAdapterPosition()));
        holder.subjectView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getSubject());
        holder.knowledgeView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getName());
        holder.timeView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getStartDate());
        holder.historyMasteryView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getHistoryMastery());
        holder.masteryView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getMastery());

        // If either mastery holds the marker string, the effect is unchanged without parsing; a
        // null mastery string makes equals throw a NullPointerException.
        if (plans.get(holder.getAbsoluteAdapterPosition()).getMastery().equals("未练习")
                || plans.get(holder.getAbsoluteAdapterPosition()).getHistoryMastery().equals("未练习")) {
            holder.effectView.setText("保持不变");
        }else {
            // Both values are parsed after removing "%": "45%" and "60%" give 45.0 and 60.0, so 60
            // > 45 marks progress; any other non-numeric text throws NumberFormatException.
            double mastery1 = Double.parseDouble(plans.get(holder.getAbsoluteAdapterPosition()).getHistoryMastery().replace("%", ""));
            double mastery2 = Double.parseDouble(plans.get(holder.getAbsoluteAdapterPosition()).getMastery().replace("%", ""));

            // Exact double comparison, so "60%" and "60.0%" parse equal and count as unchanged.
            if (mastery2 == mastery1) {
                holder.effectView.setText("保持不变");
            } else {
                holder.effectView.setText(mastery2 > mastery1 ? "进步" : "退步");
            }
        }

        holder.handleView.setText("提醒学习");
    }

    /**
     * Stores the caller's list by reference and redraws every row; the list must not be null since
     * getItemCount reads its size.
     */
    public void updatePlans(ArrayList<PlanBean> plans) {
        this.plans = plans;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<PlanBean> plans) {
        updatePlans(plans);
    }

    @Override
    public int getItemCount() {
        // Logs the size on each call, which RecyclerView makes repeatedly during layout.
        Log.d("dev", "getItemCount: " + plans.size());
        return plans.size();
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {

        public TextView indexView;

        public TextView subjectView;

        public TextView knowledgeView;

        public TextView timeView;

        public TextView historyMasteryView;

        public TextView masteryView;

        public TextView effectView;

        public TextView handleView;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.plan_schedule_item_tv_index);
            subjectView = itemView.findViewById(R.id.plan_schedule_item_tv_subject);
            knowledgeView = itemView.findViewById(R.id.plan_schedule_item_tv_kg);
            timeView = itemView.findViewById(R.id.plan_schedule_item_tv_time);
            historyMasteryView = itemView.findViewById(R.id.plan_schedule_item_tv_history_mastery);
            masteryView = itemView.findViewById(R.id.plan_schedule_item_tv_mastery);
            effectView = itemView.findViewById(R.id.plan_schedule_item_tv_effect);
            handleView = itemView.findViewById(R.id.plan_schedule_item_tv_handle);
        }
    }
}
