/*
 * Runs the timer's task and reposts itself after timer.delay, repeating until stopped; with no
 * task, nothing runs or repeats.
 */
package com.mivorio.dev94720.app367480;

final class TimerTick
        implements Runnable
{
    final RepeatingTimer timer;

    TimerTick(RepeatingTimer timer)
    {
        this.timer = timer;
    }

    @Override
    public final void run()
    {
        if (this.timer.task != null)
        {
            this.timer.task.run();
            this.timer.handler.postDelayed(this.timer.tickRunnable, this.timer.delay);
        }
    }
}
