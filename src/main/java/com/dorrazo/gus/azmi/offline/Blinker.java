/*
 * Calls the given tick on the main thread every 500 ms while running. start schedules the first
 * tick one interval later, run reposts itself after each tick, and stop clears the flag and
 * removes pending posts.
 */
package com.dorrazo.gus.azmi.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class Blinker implements Runnable {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this guard, a second start would post a second chain of runs and double the tick
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
