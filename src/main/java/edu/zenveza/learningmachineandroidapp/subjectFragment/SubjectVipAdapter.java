/*
 * Lists special courses by their knowType and opens a video screen for the tapped one. setBeanData
 * replaces the list and redraws, onBindViewHolder hands each item to its holder's bind, and the
 * holder's click listener reads the item last bound to it.
 */
package edu.zenveza.learningmachineandroidapp.subjectFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import edu.zenveza.learningmachineandroidapp.word.R;

import app.update.ActivityNavigator;
import app.update.bean.SpecialCourseResponse;
import app.util.UserSession;

import java.util.ArrayList;
import java.util.List;

public class SubjectVipAdapter extends RecyclerView.Adapter<SubjectVipAdapter.SpecialCourseViewHolder> {
    private List<SpecialCourseResponse> beanData = new ArrayList<>();

    @Override
    public int getItemCount() {
        return this.beanData.size();
    }

    /**
     * Stores the reference as given; it must not be null, since getItemCount calls size on it.
     */
    public void setBeanData(List<SpecialCourseResponse> list) {
        this.beanData = list;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SpecialCourseViewHolder specialCourseViewHolder, int i) {
        specialCourseViewHolder.bind(this.beanData.get(i));
    }

    @Override
    public SpecialCourseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SpecialCourseViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_vip_video, viewGroup, false));
    }

    public static class SpecialCourseViewHolder extends RecyclerView.ViewHolder {
        private SpecialCourseResponse bean;
        private final TextView tvCourseName;

        public SpecialCourseViewHolder(View view) {
            super(view);
            this.tvCourseName = (TextView) view.findViewById(R.id.tv_course_name);
            // Registered once per holder, so it uses whatever bean the most recent bind set; bean
            // stays null until the first bind.
            view.setOnClickListener(clickedView -> {
                Log.e("SubjectVipAdapter", "SpecialCourseViewHolder: " + bean.toString());
                Context context = clickedView.getContext();
                // Signed-in users go to the video screen with courseData serialized to JSON under
                // "vipVideoUrl" and knowType under "kgname"; others go to login.
                if (UserSession.initialized) {
                    Bundle bundle = new Bundle();
                    bundle.putString("vipVideoUrl", new Gson().toJson(bean.courseData));
                    bundle.putString("kgname", bean.knowType);
                    ActivityNavigator.startActivityWithFlags(context, "edu.zenveza.knowledgegraph.VideoActivity", bundle, 268435456);
                    return;
                }
                ActivityNavigator.startActivity(context, "edu.zenveza.learningmachineandroidapp.user.LoginActivity", null);
            });
        }

        public void bind(SpecialCourseResponse specialCourseResponse) {
            this.bean = specialCourseResponse;
            this.tvCourseName.setText(specialCourseResponse.knowType);
        }
    }
}
