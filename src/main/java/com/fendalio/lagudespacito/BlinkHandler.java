/*
 * The tick reposts itself: each run calls the action and then schedules itself 500 ms later, so
 * the chain continues until removeCallbacks breaks it.
 */
package com.fendalio.lagudespacito;

import android.os.Handler;
import android.os.Looper;

/**
 * Flashes the current-time view while playback is paused: runs the given action at once and then
 * every half second on the main thread, until stop().
 */
public class BlinkHandler extends Handler
{
    private static final long TICK_MILLIS = 500;

    private final Runnable action;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            action.run();
            // Reposting after the action means a slow action delays the next tick rather than
            // letting ticks pile up.
            postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkHandler(Runnable action)
    {
        // The main looper makes the action run on the UI thread, whatever thread creates the
        // handler.
        super(Looper.getMainLooper());
        this.action = action;
    }

    /**
     * Starts ticking; a running blink starts over, so it never ticks twice as fast.
     */
    public void start()
    {
        removeCallbacks(tick);
        post(tick);
    }

    /**
     * Stops ticking; the view is left as the last tick set it.
     */
    public void stop()
    {
        removeCallbacks(tick);
    }
}
