/*
 * Repeats a task on the main looper every 500 ms between start and stop. The running flag is
 * checked before each run, so stop takes effect even for a tick already posted.
 */
package com.mivorio.dev781143.app1017844;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start while running is ignored, so ticks never double up; the first run comes
        // one interval after start.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
