/*
 * Lists the auto plan rows that the user builds in the auto plan dialog, one row per subject key
 * with its start and end text. The adapter owns its list. addPlan appends a row and redraws, and
 * getPlans hands that same list to the dialog's confirm handler, so the rows on screen are exactly
 * the rows that get submitted.
 */
package app.zalvelin.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.mine.R;
import edu.zenveza.shared.zalvelin.autoPlanBean;

import java.util.ArrayList;

public class AutoPlanAdapter extends RecyclerView.Adapter<AutoPlanAdapter.AutoPlanViewHolder> {

    public Context context;
    public ArrayList<autoPlanBean> plans;
    public LayoutInflater inflater ;
    /**
     * The list starts empty, so every dialog that creates this adapter opens with no rows.
     */
    public AutoPlanAdapter(Context context){
        this.context=context;
        this.plans = new ArrayList<>();
        this.inflater = LayoutInflater.from(this.context);
    }

    public static class AutoPlanViewHolder extends RecyclerView.ViewHolder {

        public TextView subjectView;
        public TextView startTimeView;
        public TextView endTimeView;

        public AutoPlanViewHolder(View itemView){
            super(itemView);
            subjectView = itemView.findViewById(R.id.auto_plan_item_subject);
            startTimeView = itemView.findViewById(R.id.auto_plan_item_start_time);
            endTimeView = itemView.findViewById(R.id.auto_plan_item_end_time);
        }
    }
    /**
     * notifyDataSetChanged redraws every row, not only the new one at the end.
     */
    public void addPlan(autoPlanBean bean){
        this.plans.add(bean);
        notifyDataSetChanged();
    }
    /**
     * Returns the live list, not a copy, so later additions also change what the caller holds.
     */
    public ArrayList<autoPlanBean> getPlans(){
        return this.plans;
    }
    @Override
    public AutoPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.auto_plan_item,parent,false);
        return new AutoPlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AutoPlanViewHolder holder, int position) {
            // Texts are shown as stored: the subject key and the already formatted start and end
            // strings.
            holder.subjectView.setText(plans.get(position).getSubject());
            holder.startTimeView.setText(plans.get(position).getStartTime());
            holder.endTimeView.setText(plans.get(position).getEndTime());
    }


    @Override
    public int getItemCount() {
        return plans.size();
    }


}
