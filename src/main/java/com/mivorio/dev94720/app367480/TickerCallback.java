package com.mivorio.dev94720.app367480;

import android.view.View;
import android.widget.TextView;

/**
 * Blinks the episode page's current time while playback is paused: each run shows or hides the
 * time and, while the ticker runs, posts itself again after the ticker's delay.
 */
final class TickerCallback
        implements Runnable
{
    final Podcast8724_Episode episode;

    TickerCallback(Podcast8724_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public final void run()
    {
        if (this.episode.timeCurrentText == null)
        {
            this.episode.timeCurrentText = (TextView) this.episode.findViewById(R.id.time_current);
        }
        TextView timeText = this.episode.timeCurrentText;
        if (timeText != null)
        {
            timeText.setVisibility(timeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }

        RepeatingTimer timer = this.episode.positionTicker;
        if (timer != null && timer.isRunning())
        {
            timer.handler.postDelayed(this, timer.delay);
        }
    }
}
