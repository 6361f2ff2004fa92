/*
 * Repeats a Runnable on the main looper. start() posts repeater once, and each run calls tick and
 * posts itself again for as long as running stays true.
 */
package com.zallerel.gheayoubi;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms from start() until stop(). */
public class BlinkController
{
    private static final long INTERVAL_MILLIS=500;

    private final Handler handler=new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater=new Runnable()
    {
        @Override
        public void run()
        {
            if(!running) return;

            tick.run();
            handler.postDelayed(this,INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick)
    {
        this.tick=tick;
    }

    /** Starting a running controller changes nothing. */
    public void start()
    {
        if(running) return;

        running=true;
        // The first tick comes one interval after start(), not at once.
        handler.postDelayed(repeater,INTERVAL_MILLIS);
    }

    public void stop()
    {
        running=false;
        // Clearing running also stops a run that was already taken off the queue.
        handler.removeCallbacks(repeater);
    }
}
