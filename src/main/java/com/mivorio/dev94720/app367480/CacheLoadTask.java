package com.mivorio.dev94720.app367480;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs after the list screen's cache file is loaded: checks off the main thread that each track
 * the cache calls ready still has its file, marks the ones whose file is gone as not downloaded,
 * then redraws the list.
 */
final class CacheLoadTask
        extends AsyncTask
{
    private final Podcast8724 podcast;
    private final CacheStore cache;
    private final List<AudioItem> items;

    /**
     * Takes the screen's playlist and cache service as they are when the task is made, on the
     * main thread.
     */
    CacheLoadTask(Podcast8724 podcast)
    {
        this.podcast = podcast;
        this.cache = podcast.audioCacheService;
        this.items = new ArrayList<AudioItem>();
        if (podcast.playlist != null)
            this.items.addAll(podcast.playlist.getItems());
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        if (this.cache == null)
            return null;
        for (AudioItem item : this.items)
        {
            if (isCancelled())
                break;
            String url = item.getUrl();
            if (url == null || url.length() == 0 || !this.cache.isReady(url))
                continue;
            String path = this.cache.getPath(url);
            if (path == null || path.length() == 0 || !(new File(path)).exists())
            {
                this.cache.putBoolean(url, false);
                this.cache.putState(url, CacheStatus.READY);
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
