/*
 * Decides, gesture by gesture, whether the refresh layout may take the touch. The down event
 * records where the finger started. Each move then compares how far it has travelled along each
 * axis. Once a drag is judged horizontal, every later move of that gesture is refused, so a child
 * can scroll sideways. Up and cancel clear the flag, and all other cases fall through to the base
 * layout's own decision.
 */
package com.belmelia.soln.cnzmcq.other;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Leaves horizontal drags to the pagers inside; only a vertical pull refreshes.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    /**
     * Distance in pixels a finger must travel before a move counts as a drag, scaled for the
     * screen's density.
     */
    private int touchSlop;
    private float startX;
    private float startY;
    private boolean horizontal;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                horizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a gesture has been ruled horizontal, its remaining moves skip the slop
                // test and go straight to the children.
                if (horizontal)
                    return false;
                float dx = Math.abs(event.getX() - startX);
                float dy = Math.abs(event.getY() - startY);
                if (dx > touchSlop && dx > dy) {
                    horizontal = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                horizontal = false;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
