/*
 * RecyclerView adapter that shows each plan's subject, start date and name, with a delete action
 * per row. Deletion is passed by plan id to the ZalveLinFragment2 listener; setData swaps in a new
 * list and redraws every row.
 */
package app.zalvelin.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import edu.zenveza.learningmachineandroidapp.mine.R;
import edu.zenveza.shared.zalvelin.PlanBean;

import java.util.ArrayList;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {

    public Context context;

    public LayoutInflater inflater;

    public ArrayList<PlanBean> plans;

    /**
     * Receives deletePlan calls from the row buttons; it must be non-null or a delete click
     * throws.
     */
    public ZalveLinFragment2 listener;

    public PlanAdapter(Context context, ArrayList<PlanBean> plans, ZalveLinFragment2 listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.plans = plans;
        this.listener = listener;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.plan_item, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        holder.subjectView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getSubject());
        holder.timeView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getStartDate());
        holder.courseView.setText(plans.get(holder.getAbsoluteAdapterPosition()).getName());
        holder.handleView.setText("删除");
        holder.handleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time rather than captured at bind time, since rows may
                // have moved; NO_POSITION while a row is being removed or laid out makes the click
                // do nothing.
                int pos = holder.getAbsoluteAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Only the id is passed on and this adapter's list is not changed here, so
                // notifyDataSetChanged rebinds the same rows until setData supplies a new list.
                listener.deletePlan(plans.get(pos).getId());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    public void setData(ArrayList<PlanBean> planList) {
        // Keeps the caller's list by reference; it must be non-null because getItemCount reads its
        // size.
        this.plans = planList;
        notifyDataSetChanged();
    }

    public static class PlanViewHolder extends RecyclerView.ViewHolder {
        public TextView timeView;

        public TextView courseView;

        public TextView subjectView;

        public TextView handleView;

        public PlanViewHolder(View itemView) {
            super(itemView);
            subjectView = itemView.findViewById(R.id.plan_item_tv_subject);
            timeView = itemView.findViewById(R.id.plan_item_tv_learning_time);
            courseView = itemView.findViewById(R.id.plan_item_tv_course_name);
            handleView = itemView.findViewById(R.id.plan_item_tv_handle);
        }
    }
}
