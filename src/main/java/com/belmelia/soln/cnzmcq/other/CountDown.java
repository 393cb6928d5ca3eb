/*
 * Countdown on the main looper that can be paused. start() fixes a deadline from the time left,
 * and a Runnable calls onTick until the deadline passes, then calls onFinish. pause() removes the
 * Runnable and stores the remaining time for the next start(). Repeated start or pause calls are
 * ignored.
 */
package com.belmelia.soln.cnzmcq.other;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A CountDownTimer that can be paused: start() after pause() resumes from the time left.
 */
public abstract class CountDown {
    private final long countDownInterval;
    private long millisLeft;
    private long stopTime = 0L;
    private boolean running = false;
    private Handler customHandler = new Handler(Looper.getMainLooper());

    private Runnable tickThread = new Runnable() {

        public void run() {
            // Uses uptimeMillis, which does not advance while the device is in deep sleep.
            long left = stopTime - SystemClock.uptimeMillis();
            if (left <= 0) {
                running = false;
                millisLeft = 0;
                onFinish();
            } else {
                onTick(left);
                // The next tick waits the interval or the time left, whichever is smaller, so the
                // final check lands at the deadline.
                customHandler.postDelayed(this, Math.min(countDownInterval, left));
            }
        }

    };

    public CountDown(long millisInFuture, long countDownInterval) {
        this.millisLeft = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public void start() {
        if (running)
            return;
        running = true;
        stopTime = SystemClock.uptimeMillis() + millisLeft;
        customHandler.post(tickThread);
    }

    public void pause() {
        if (!running)
            return;
        running = false;
        customHandler.removeCallbacks(tickThread);
        // Clamped at zero, so pausing after the deadline resumes into an immediate onFinish.
        millisLeft = Math.max(0, stopTime - SystemClock.uptimeMillis());
    }
}
