package com.mivorio.dev94720.app367480;

import android.widget.TextView;

/**
 * Timer task of the list screen: while the service plays this screen's list, it moves the seek
 * bar and the current time to the service's position.
 */
final class ProgressUpdater
        implements Runnable
{
    final Podcast8724 podcast;

    ProgressUpdater(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        AudioService service = this.podcast.audioService;
        if (service == null || this.podcast.seekBar == null || !this.podcast.isPlaylistPlaying())
        {
            return;
        }

        int position = service.getPosition();
        this.podcast.seekBar.setProgress(position);

        if (this.podcast.timeCurrentView == null)
        {
            this.podcast.timeCurrentView = (TextView) this.podcast.findViewById(R.id.time_current);
        }
        if (this.podcast.timeCurrentView != null)
        {
            this.podcast.timeCurrentView.setText(Formatter.formatMillis(position));
        }
    }
}
