/*
 * Item holder that finds each child view by id on first use and keeps it in a SparseArray for
 * later binds; setText and setOnItemClickListener return the holder so calls can be chained.
 */
package lib.base.common.list;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item holder of {@link lib.base.common.list.adapter.BaseRecyclerAdapter}: finds the item's views
 * by id once and keeps them.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        // An id that findViewById cannot find is stored as null, so the lookup runs again on the
        // next call and the result stays null.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        // Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
        // result, not here.
        return (T) view;
    }

    public <T extends ViewGroup> T getViewGroup(int id) {
        return getView(id);
    }

    public ViewHolder setText(int id, CharSequence text) {
        TextView textView = getView(id);
        textView.setText(text);
        return this;
    }

    /** Taps on the whole item. */
    public ViewHolder setOnItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
        return this;
    }
}
