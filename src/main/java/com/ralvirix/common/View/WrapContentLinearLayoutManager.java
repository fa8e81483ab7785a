/*
 * A LinearLayoutManager that does the normal child layout but catches any
 * IndexOutOfBoundsException thrown during it. The exception is logged and not rethrown, so that
 * layout pass ends early instead of crashing.
 */
package com.ralvirix.common.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        //捕获布局时的IndexOutOfBoundsException
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("AxsEdu", "exception", e);
        }
    }
}
