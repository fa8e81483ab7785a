/*
 * Adds the same dp spacing to all four sides of each item, but only when the RecyclerView uses a
 * GridLayoutManager; dp values are converted to pixels on every offset query.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final Context mContext;
    private final int mWSpace; //dp
    private final int mHSpace; //dp

    public SpaceItemDecoration(Context context, int horizontalSpaceDp, int verticalSpaceDp) {
        mContext = context;
        mWSpace = horizontalSpaceDp;
        mHSpace = verticalSpaceDp;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)) {
            return;
        }

        // Each side gets the full amount, so neighbours are separated twice over: 8 dp gives 16 dp
        // between two columns.
        outRect.set(AppUtils.dpToPx(mContext, mWSpace), AppUtils.dpToPx(mContext, mHSpace),
                AppUtils.dpToPx(mContext, mWSpace), AppUtils.dpToPx(mContext, mHSpace));
    }
}
