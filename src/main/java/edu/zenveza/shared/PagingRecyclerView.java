/*
 * Extends RecyclerView to notify a listener when a downward scroll comes to rest at the bottom of
 * the list. onScrolled records whether the latest movement was downward. Once scrolling turns
 * idle, onScrollStateChanged checks that flag, a gap of more than 50 ms since the last
 * notification, and that the list cannot scroll further down, then calls the listener.
 */
package edu.zenveza.shared;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class PagingRecyclerView extends RecyclerView {
    public final String tag = "PagingRecyclerView";

    public boolean scrolledDown = false;
    public long lastLoadTime = 0;

    // 到底部监控
    public OnReachBottomListener bottomMonitor;

    // 50毫秒间隔
    public final long throttleMillis = 50;

    public interface OnReachBottomListener {
        void onReachBottom();
    }

    public PagingRecyclerView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initScrollListener();
    }

    public PagingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollListener();
    }

    public boolean scrolling = false;

    public final void initScrollListener() {
        // Starting the timer at construction means no notification can fire in the first 50 ms.
        lastLoadTime = System.currentTimeMillis();

        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滑动结束
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                } else {
                    scrolling = true;
                }

                long currentTimeMillis = System.currentTimeMillis();
                // scrolling is false only when the new state is idle, so this can fire only when a
                // scroll settles, never while dragging or flinging.
                if (currentTimeMillis - lastLoadTime > throttleMillis && scrolledDown && !scrolling) {
                    // 是否滚动到底部
                    if (!recyclerView.canScrollVertically(1)) {
                        scrolling = true;

                        // Only a notification updates the timestamp, so the 50 ms gap is measured
                        // from the last call to onReachBottom.
                        lastLoadTime = currentTimeMillis;
                        if (bottomMonitor != null) {
                            bottomMonitor.onReachBottom();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Overwritten on every scroll step, so only the last delta counts; a final step
                // with a dy of 0 or an upward one clears the flag and blocks the notification.
                scrolledDown = dy > 0;
            }
        });
    }

    public void setBottomMonitor(OnReachBottomListener onReachBottomListener) {
        this.bottomMonitor = onReachBottomListener;
    }

}
