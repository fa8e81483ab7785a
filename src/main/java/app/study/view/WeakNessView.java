package app.study.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirix.common.bean.StudentAnalysis;

import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.learningmachineandroidapp.activity.StudyCaseActivity;

import app.kg.analysis.KnowledgeMasteryView;

import java.util.List;

/**
 * 学情报告里的“薄弱知识点”部分：标题、图例、柱状图、表头和每个知识点一行的列表，
 * 由 KnowledgeMasteryView 填充；没有数据时只显示一行提示。
 * The activity's content view must already be set, as for KnowledgeMasteryView.
 */
public class WeakNessView {
    public StudyCaseActivity activity;
    public KnowledgeMasteryView masteryView;
    public TextView messageText;
    public View[] sectionViews;

    public WeakNessView(StudyCaseActivity activity) {
        this.activity = activity;
        this.masteryView = new KnowledgeMasteryView(activity);
        this.messageText = activity.findViewById(R.id.weak_message);
        // 标题、图例、柱状图、表头和列表
        this.sectionViews = new View[]{
                activity.findViewById(R.id.y1),
                activity.findViewById(R.id.A1),
                activity.findViewById(R.id.x1),
                activity.findViewById(R.id.d),
                masteryView.getRecyclerView()
        };
    }

    /** Each row of the list is one child of this container. */
    public ViewGroup getContainer() {
        return masteryView.getRecyclerView();
    }

    /** Number of knowledge points listed, 0 before the first showWeakNodes. */
    public int getWeakCount() {
        return masteryView.getAdapterItemCount();
    }

    /** Hides the whole part, message included. */
    public void hide() {
        setSectionVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
    }

    /** Shows only the message, without chart and list. */
    public void showMessage(String message) {
        setSectionVisibility(View.GONE);
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    /** period is "day" or "week", as for KnowledgeMasteryView.showData. */
    public void showWeakNodes(List<StudentAnalysis.kgNode> kgNodes, String period) {
        messageText.setVisibility(View.GONE);
        setSectionVisibility(View.VISIBLE);
        masteryView.showData(kgNodes, period);
        masteryView.hidePlaceholder();
    }

    private void setSectionVisibility(int visibility) {
        for (View view : sectionViews) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
