package com.mivorio.dev94720.app367480;

import android.widget.Toast;

/**
 * Ends a track info request that failed: closes the progress dialog and tells the user that no
 * info could be read for the track.
 */
final class TrackInfoErrorRunnable
        implements Runnable
{
    final Podcast8724 podcast;
    final AudioItem item;

    TrackInfoErrorRunnable(Podcast8724 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.podcast.currentTask = null;
        this.podcast.trackInfoItem = null;

        new GetInfoDismissRunnable(this.podcast).run();

        String title = this.item != null ? this.item.getTitle() : null;
        if (title == null || title.length() == 0)
        {
            title = this.item != null && this.item.getUrl() != null ? this.item.getUrl() : "";
        }
        Toast.makeText(this.podcast, this.podcast.getString(R.string.unable_to_get_track_info, title),
                Toast.LENGTH_LONG).show();
    }
}
