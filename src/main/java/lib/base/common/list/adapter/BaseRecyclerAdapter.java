/*
 * Adapter in which every item inflates the same layout without attaching it to the parent, is
 * wrapped in a ViewHolder, and has its item at that position passed to the subclass's bindData.
 */
package lib.base.common.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lib.base.common.list.ViewHolder;

/**
 * A RecyclerView adapter over a list of T whose items all use the layout layoutId; subclasses
 * fill each item in bindData.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context mContext;
    protected List<T> mData;
    protected final int mLayoutId;

    public BaseRecyclerAdapter(Context context, List<T> data, int layoutId) {
        this.mContext = context;
        // A null list becomes an empty ArrayList, so binding and counting start from a real list.
        this.mData = data == null ? new ArrayList<>() : data;
        this.mLayoutId = layoutId;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        bindData(holder, mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        // mData is protected and not final, so a subclass may still set it to null; the count then
        // falls back to 0.
        return mData == null ? 0 : mData.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter what the
     * adapter shows.
     */
    public List<T> getMData() {
        return mData;
    }

    public abstract void bindData(ViewHolder holder, T data, int position);
}
