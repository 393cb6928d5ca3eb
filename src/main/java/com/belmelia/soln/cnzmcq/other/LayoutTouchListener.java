/*
 * Turns a touch sequence on a view into swipe callbacks. ACTION_DOWN records the start point, and
 * ACTION_UP measures how far the finger travelled. Travel past MIN_DISTANCE pixels reports a
 * horizontal swipe to the OnSwipeListener, while vertical swipes reach only empty hooks.
 * setOnSwipeListener must be called before any horizontal swipe, because the left and right hooks
 * call the listener directly.
 */
package com.belmelia.soln.cnzmcq.other;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class LayoutTouchListener implements View.OnTouchListener {
    final static String logTag = "ActivitySwipeDetector";
    /**
     * Distance in MotionEvent pixels that a swipe must exceed; exactly 100 does not count.
     */
    static final int MIN_DISTANCE = 100;
    private Activity activity;
    private float downX, downY, upX, upY;
    private OnSwipeListener listener;

    public void setOnSwipeListener(OnSwipeListener swipeListener) {
        listener = swipeListener;
    }

    public LayoutTouchListener(Activity activity) {
        this.activity = activity;
    }

    public void onRightToLeftSwipe() {
        listener.onSwipeLeft();
    }

    public void onLeftToRightSwipe() {
        listener.onSwipeRight();
    }

    public void onTopToBottomSwipe() {
    }

    public void onBottomToTopSwipe() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true consumes the down event, which keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Start minus end, so a rightward move is negative: down at x=300 and up at x=120
                // gives 180, a right-to-left swipe.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // swipe horizontal?
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        // The horizontal branch returns before the vertical test, so a diagonal
                        // swipe past the threshold on both axes is reported only as horizontal.
                        this.onLeftToRightSwipe();
                        return true;
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe();
                        return true;
                    }
                } else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long horizontally, need at least " + MIN_DISTANCE);
                }

                // swipe vertical?
                if (Math.abs(deltaY) > MIN_DISTANCE) {
                    // top or down
                    if (deltaY < 0) {
                        this.onTopToBottomSwipe();
                        return true;
                    }
                    if (deltaY > 0) {
                        this.onBottomToTopSwipe();
                        return true;
                    }
                } else {
                    Log.i(logTag, "Swipe was only " + Math.abs(deltaY) + " long vertically, need at least " + MIN_DISTANCE);

                }

                return false; // no swipe horizontally and no swipe vertically
            }// case ACTION_UP
        }
        // Move, cancel and other actions are not consumed.
        return false;
    }

    public interface OnSwipeListener {
        void onSwipeLeft();

        void onSwipeRight();
    }
}
