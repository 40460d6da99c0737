package com.mivorio.dev94720.app367480;

import android.widget.SeekBar;

/**
 * Moves the episode page's seek bar and current time with playback: while the displayed track
 * plays it reads the service's position and runs again a second later.
 */
final class SeekUpdater
        implements Runnable
{
    final Podcast8724_Episode episode;

    SeekUpdater(Podcast8724_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public final void run()
    {
        SeekBar seekBar = this.episode.seekBar;
        AudioService service = this.episode.audioService;
        if (seekBar == null || service == null || !service.isPlaying() || !this.episode.isCurrentTrackActive())
        {
            return;
        }

        if (service.isDurationKnown())
        {
            seekBar.setMax(service.getDuration());
        }
        int position = service.getPosition();
        seekBar.setProgress(position);
        this.episode.setTimeCurrent(Formatter.formatMillis(position));

        // Removing first keeps a single chain when updateSeekBar posted this runnable again.
        seekBar.removeCallbacks(this);
        seekBar.postDelayed(this, 1000);
    }
}
