package lib.base.common.list.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import lib.base.common.list.ViewHolder;

/**
 * RecyclerView adapter over a list of beans; every item is inflated from one layout and filled
 * by bindData.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context mContext;
    protected ArrayList<T> mData;
    protected final int mLayoutId;

    public BaseRecyclerAdapter(Context context, ArrayList<T> dataList, int layoutId) {
        this.mContext = context;
        this.mData = dataList != null ? dataList : new ArrayList<>();
        this.mLayoutId = layoutId;
    }

    public abstract void bindData(ViewHolder holder, T data, int position);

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
        return mData.size();
    }
}
