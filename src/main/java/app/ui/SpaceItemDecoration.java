/*
 * Spaces grid items in a RecyclerView by column, reading left_space, right_space, top_space and
 * bottom_space from the map. Columns come from adapter position modulo spanCount. reverse spreads
 * the left space from the opposite side and also applies a bottom inset, which the normal path
 * leaves unchanged.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        public int spanCount;
        public HashMap<String, Integer> offsets;
        public boolean reverse;

        public SpaceItemDecoration(int spanCount, HashMap<String, Integer> offsets, boolean reverse) {
            super();
            this.spanCount = spanCount;
            this.offsets = offsets;
            this.reverse = reverse;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            int position = parent.getChildAdapterPosition(view);
            // Normal layout with spanCount 3 and left and right 30: column 0 gets left 0, right
            // 20; column 1 left 10, right 10; column 2 left 20, right 0.
            int column = position % spanCount;
            if (reverse) {
                outRect.left = offsets.get("left_space") - column * offsets.get("left_space") / spanCount;
                outRect.right = (column + 1) * offsets.get("right_space") / spanCount;
                outRect.top = offsets.get("top_space");
                outRect.bottom = offsets.get("bottom_space");
            } else {
                outRect.left = column * offsets.get("left_space") / spanCount;
                outRect.right = offsets.get("right_space") - (column + 1) * offsets.get("right_space") / spanCount;

                outRect.top = offsets.get("top_space");
            }
        }
    }
