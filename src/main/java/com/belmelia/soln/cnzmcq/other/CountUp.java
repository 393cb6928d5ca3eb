/*
 * Stopwatch that adds elapsed uptime to a starting buffer and refreshes updatedTime by reposting a
 * Runnable on a Handler with zero delay while running. pause folds the current run into the buffer
 * and start resumes from it. TotalTime reads the last refreshed total, and stop clears every
 * counter.
 */
package com.belmelia.soln.cnzmcq.other;

import android.os.Handler;
import android.os.SystemClock;

public class CountUp {
    private long startTime = 0L;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so CountUp must be built
     * on a thread that has one, such as the main thread.
     */
    private Handler customHandler = new Handler();

    private long timeInMilliseconds = 0L;
    private long timeSwapBuff = 0L;
    private long updatedTime = 0L;

    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Reposts itself with no delay, so the total refreshes on every pass of the looper
            // until pause or stop removes the callback.
            customHandler.postDelayed(this, 0);
        }

    };

    public CountUp(long time_buffer) {
        // For example, CountUp(5000) followed by 2 s of running gives a TotalTime of about 7000
        // ms.
        timeSwapBuff = time_buffer;
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    public void pause() {
        // Folds the current run into the buffer so the next start() continues from it; the run is
        // then spent, so a second pause before the next start adds nothing.
        timeSwapBuff += timeInMilliseconds;
        timeInMilliseconds = 0L;
        customHandler.removeCallbacks(updateTimerThread);
    }

    public long TotalTime() {
        // Returns the value from the last timer pass; after pause it keeps the total reached
        // before pausing.
        return updatedTime;
    }

    public void stop() {
        if (customHandler != null) {
            try {
                customHandler.removeCallbacks(updateTimerThread);
            } catch (Exception e) {
                e.printStackTrace();
            }

            startTime = 0L;
            timeInMilliseconds = 0L;
            timeSwapBuff = 0L;
            updatedTime = 0L;
        }
    }
}
