package com.mivorio.dev94720.app367480;

import android.widget.SeekBar;

/**
 * The episode page's seek bar. A move by the user seeks the service when the displayed track is
 * the active one, else it becomes the track's saved position in the cache. The seek updater
 * pauses while the bar is held.
 */
final class SeekBarListener
        implements SeekBar.OnSeekBarChangeListener
{
    final Podcast8724_Episode episode;

    SeekBarListener(Podcast8724_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (!fromUser)
        {
            return;
        }
        if (this.episode.isCurrentTrackActive())
        {
            this.episode.audioService.seekTo(progress);
        }
        else if (this.episode.audioCache != null && this.episode.playlist != null
                && this.episode.playlist.getItem(this.episode.trackIndex) != null)
        {
            this.episode.audioCache.putInt(this.episode.getCurrentFileUrl(), progress);
        }
        this.episode.setTimeCurrent(Formatter.formatMillis(progress));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
        seekBar.removeCallbacks(this.episode.seekUpdater);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
        if (this.episode.audioService != null && this.episode.audioService.isPlaying())
        {
            seekBar.postDelayed(this.episode.seekUpdater, 1000);
        }
    }
}
