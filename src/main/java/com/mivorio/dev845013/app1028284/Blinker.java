/*
 * Repeats a task on the main thread by having a Runnable post itself again with a delay. The
 * running flag keeps start from queuing a second loop, and stop removes the pending tick.
 */
package com.mivorio.dev845013.app1028284;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second while started. */
public class Blinker {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick reposts itself after running the task, so the period counts from the end of
            // each run.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starting a running blinker keeps its one loop. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one period after start, not at once.
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending tick ends the loop; stopping a stopped blinker does nothing.
        handler.removeCallbacks(tick);
    }
}
