package com.mivorio.dev94720.app367480;

import android.os.Handler;

/**
 * Runs a task repeatedly on the constructing thread, every delay ms, 500 by default.
 */
public final class RepeatingTimer
        implements Playback
{
    boolean running;
    int delay;
    Runnable task;
    Runnable tickRunnable;
    Handler handler;

    public RepeatingTimer(Runnable task)
    {
        this.delay = 500;
        if (task != null)
        {
            this.task = task;
            this.tickRunnable = new TimerTick(this);
        }
        // new Handler() needs a Looper on the constructing thread, or it throws.
        this.handler = new Handler();
    }

    @Override
    public final boolean isRunning()
    {
        return this.running;
    }

    /**
     * Drops the pending run of the task and of the tick, so nothing runs until it is posted again.
     */
    @Override
    public final void stop()
    {
        this.handler.removeCallbacks(this.task);
        this.handler.removeCallbacks(this.tickRunnable);
        this.running = false;
    }
}
