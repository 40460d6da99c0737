package com.mivorio.dev94720.app367480;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * The list screen's binding to AudioService. On connect the screen gets the service, hands it
 * its playlist (the service keeps its own when it plays another list) and redraws.
 */
final class PodcastAudioServiceConnection
        implements ServiceConnection
{
    final Podcast8724 podcast;

    PodcastAudioServiceConnection(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        this.podcast.serviceBound = true;
        this.podcast.serviceBinding = false;
        if (!(binder instanceof ServiceBinder))
        {
            return;
        }
        this.podcast.audioService = (AudioService) ((ServiceBinder) binder).getService();

        if (this.podcast.playlist != null)
        {
            this.podcast.syncServicePlaylist(this.podcast.playlist);
        }

        // A playback requested before the service was bound is started by refreshList.
        if (this.podcast.pendingPlaybackSync)
        {
            this.podcast.refreshList(this.podcast.getListView());
        }
        else
        {
            BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        this.podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        this.podcast.serviceBound = false;
        this.podcast.serviceBinding = false;
        this.podcast.audioService = null;
    }
}
