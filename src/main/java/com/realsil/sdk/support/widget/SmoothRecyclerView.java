/*
 * Smoothly scrolls a list so a chosen item position ends at its top edge. smoothMoveToPosition
 * picks a strategy from the layout positions of the first and last attached children. For a target
 * beyond the last child it scrolls once and stores the position, and the scroll listener
 * registered by every constructor repeats the call once scrolling goes idle.
 */
package com.realsil.sdk.support.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SmoothRecyclerView extends RecyclerView {

    private boolean pendingSmoothScroll;
    private int pendingScrollPosition;

    private boolean smoothScrolling;

    public SmoothRecyclerView(Context context) {
        super(context);
        initialize();
    }

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SmoothRecyclerView(Context context, @Nullable AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                smoothScrolling = false;
                // Once the first scroll has settled, finish moving the target item to the top.
                if (pendingSmoothScroll && newState == SCROLL_STATE_IDLE) {
                    pendingSmoothScroll = false;
                    smoothMoveToPosition(pendingScrollPosition);
                }
            }
        });
    }

    public void smoothMoveToPosition(int position) {
        smoothScrolling = true;

        int firstItem = getChildLayoutPosition(getChildAt(0));
        int lastItem = getChildLayoutPosition(getChildAt(getChildCount() - 1));
        if (position < firstItem) {
            smoothScrollToPosition(position);
        } else if (position <= lastItem) {
            // Children are indexed from the first attached one, so with first item 10 and target
            // 12 the child index is 2.
            int targetIndex = position - firstItem;
            if (targetIndex >= 0 && targetIndex < getChildCount()) {
                // Scrolling vertically by the child's top offset brings that edge to the list's
                // top.
                smoothScrollBy(0, getChildAt(targetIndex).getTop());
            }
        } else {
            // The target is not attached yet, so its offset is unknown; the flag below requests a
            // second aligning pass.
            smoothScrollToPosition(position);
            pendingScrollPosition = position;
            pendingSmoothScroll = true;
        }
    }
}
