package com.mivorio.dev94720.app367480;

import android.widget.BaseAdapter;

/**
 * Redraws the list screen's rows after a change of playback or cache state.
 */
final class PlaybackUpdateRunnable
        implements Runnable
{
    final Podcast8724 podcast;

    PlaybackUpdateRunnable(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
}
