package com.mivorio.dev94720.app367480;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the offset saved before the screen was recreated.
 */
final class TrackInfoScrollRunnable
        implements Runnable
{
    final Podcast8724 podcast;
    final ScrollView scrollView;

    TrackInfoScrollRunnable(Podcast8724 podcast, ScrollView scrollView)
    {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public final void run()
    {
        this.scrollView.scrollTo(0, this.podcast.trackInfoScrollY);
    }
}
