/*
 * Binds the episode page to the audio cache service. On connect it marks the page bound, keeps the
 * service, has it load the page's cache file, then refreshes the displayed track's views and the
 * download menu. On disconnect it clears the same fields.
 */
package com.mivorio.dev94720.app367480;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode page's binding to AudioCacheService. On connect the cache loads the page's cache
 * file, and the displayed track's status, saved position and download menu are shown.
 */
final class CacheServiceConnection
        implements ServiceConnection
{
    final Podcast8724_Episode episode;

    CacheServiceConnection(Podcast8724_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        this.episode.cacheBound = true;
        this.episode.cacheBindRequested = false;
        // The flags are set first, so a binder of another kind still counts as bound but leaves
        // audioCache unchanged.
        if (!(binder instanceof ServiceBinder))
        {
            return;
        }
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.episode.audioCache = cache;

        // Comes before the refreshes below, so they read the page's cache file.
        cache.selectAudio(Podcast8724_Episode.CACHE_FILENAME);

        Playlist playlist = this.episode.playlist;
        // Skipped when there is no playlist or trackIndex has no item, as there is then no track
        // url.
        if (playlist != null && playlist.getItem(this.episode.trackIndex) != null)
        {
            String url = this.episode.getCurrentFileUrl();
            this.episode.updateStatus(url);
            this.episode.updateProgress(url);
            this.episode.updateSeekBar();
        }
        this.episode.updateDownloadMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        this.episode.cacheBound = false;
        this.episode.cacheBindRequested = false;
        this.episode.audioCache = null;
    }
}
