package com.mivorio.dev94720.app367480;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The list screen's binding to AudioCacheService. On connect the rows get the cache as their
 * store, the cache loads this podcast's file and the list is refreshed.
 */
final class AudioCacheServiceConnection
        implements ServiceConnection
{
    /**
     * The cache file of this podcast; the list's receiver starts CacheLoadTask when it is LOADED.
     */
    static final String CACHE_FILENAME = "Podcast8724_cache.dat";

    final Podcast8724 podcast;

    AudioCacheServiceConnection(Podcast8724 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        this.podcast.audioCacheBound = true;
        this.podcast.audioCacheBinding = false;
        if (!(binder instanceof ServiceBinder))
        {
            return;
        }
        AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.podcast.audioCacheService = cacheService;

        PodcastListAdapter adapter = (PodcastListAdapter) this.podcast.getListAdapter();
        if (adapter != null)
        {
            adapter.setCacheStore(cacheService);
        }

        cacheService.selectAudio(CACHE_FILENAME);

        // With a playlist, refreshList also puts the cache into a newly made adapter.
        if (this.podcast.playlist != null)
        {
            this.podcast.refreshList(this.podcast.getListView());
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        PodcastListAdapter adapter = (PodcastListAdapter) this.podcast.getListAdapter();
        if (adapter != null)
        {
            adapter.setCacheStore(null);
        }
        this.podcast.audioCacheBound = false;
        this.podcast.audioCacheBinding = false;
        this.podcast.audioCacheService = null;
    }
}
