/*
 * Runs as an Android service that owns the audio cache map and exposes it through the CacheStore
 * methods. Each of those methods forwards to cache, or returns a fixed default once onDestroy has
 * set cache to null. Work goes by intent to three other services: FileDownloader fetches files,
 * AudioCacheSaver writes the map to a named file, and AudioCacheLoader reads one back. Their
 * replies reach the three receivers registered in onCreate, which update the cache and the shared
 * loading, saving, pending and loaded file-name fields, then rebroadcast results as AudioCache
 * actions. Switching cache files is done save-then-load: selectAudio parks the target in
 * pendingFileName until the save reply for the current file arrives.
 */
package com.mivorio.dev94720.app367480;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
    implements CacheStore
{

    /**
     * loadingFileName and savingFileName stay null until onCreate sets them to the empty string.
     * An empty loadedFileName means no cache file has been loaded yet.
     */
    public AudioCacheService()
    {
        loadedFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    @Override
    public final CacheItem getItem(String url)
    {
        // A null cache means the service has been destroyed; callers then get an empty item
        // instead of an exception.
        if (cache != null)
            return cache.getItem(url);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        else
            return "";
    }

    @Override
    public final void addListener(CacheListener listener)
    {
        // The listener is only kept in cacheListener and is not attached to the map, whose
        // listener onCreate sets to an AudioCacheListener.
        cacheListener = listener;
    }

    @Override
    public final void putInt(String key, int value)
    {
        if (cache != null)
            cache.putInt(key, value);
    }

    @Override
    public final void putItem(String url, int positionInList, CacheStatus state)
    {
        if (cache != null)
            cache.putItem(url, positionInList, state);
    }

    @Override
    public final void putState(String key, CacheStatus status)
    {
        if (cache != null)
            cache.putState(key, status);
    }

    @Override
    public final void putString(String key, String value)
    {
        if (cache != null)
            cache.putString(key, value);
    }

    /**
     * Relays a FileDownloader DOWNLOADED reply under the AudioCache action, keeping FROM_URI and
     * TO_PATH and the AUTOPLAY flag that the request carried.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    @Override
    public final void putBoolean(String key, boolean value)
    {
        if (cache != null)
            cache.putBoolean(key, value);
    }

    /**
     * url is the source URI and cache key, overwrite skips the already-cached check, and autoplay
     * is passed through as AUTOPLAY. Returns true when the item was served from the cache or a
     * download was started. Returns false for no cache, a null or empty key, or no network.
     */
    public final boolean downloadAudio(String url, boolean overwrite, boolean autoplay)
    {
        if (cache != null && url != null && url.length() > 0)
        {
            // Reuse the file already in the cache unless overwriting was requested
            if (!overwrite && cache.isReady(url))
            {
                String path = cache.getPath(url);
                // An entry marked ready whose file is gone from disk falls through to a fresh
                // download instead of reporting ALREADY_IN_CACHE.
                if ((new File(path)).exists())
                {
                    cache.putState(url, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", path);
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Without a network nothing is queued and false is returned, with the entry's state
            // left as it was.
            if (NetworkUtils.isAvailable())
            {
                // The entry is marked QUEUED before the downloader starts; the downloader receiver
                // later moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.putState(url, CacheStatus.QUEUED);
                String directory = cache.getDirectory();
                (new File(directory)).mkdirs();
                // The mkdirs call above ensures the directory exists before the downloader writes
                // into it; its return value, false for an existing directory, is ignored. The
                // value from getUrl is stored back under the same key.
                String downloadPath = cache.getUrl(url);
                cache.putString(url, downloadPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.mivorio.dev94720.app367480.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", autoplay);
                // OVERWRITE is always false here, even when overwrite is true; overwrite only
                // bypasses the cache check above.
                intent.putExtra("com.mivorio.dev94720.app367480.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev94720.app367480.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Three broadcasts share the ERROR action. This one carries an empty FILE and no
     * ERROR_MESSAGE, broadcastFileError carries only a message, and broadcastErrorMessage carries
     * both.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String url, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, a plain String extra.
        intent.putExtra("com.mivorio.dev94720.app367480.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILE", url);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasFile(String url)
    {
        if (cache != null)
            return cache.hasFile(url);
        else
            return false;
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isReady(String url)
    {
        if (cache != null)
            return cache.isReady(url);
        else
            return false;
    }

    @Override
    public final int getInt(String key)
    {
        // With no cache the result is -1 rather than 0.
        if (cache != null)
            return cache.getInt(key);
        else
            return -1;
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final CacheStatus getState(String url)
    {
        if (cache != null)
            return cache.getState(url);
        else
            return CacheStatus.NONE;
    }

    @Override
    public final String getPath(String key)
    {
        if (cache != null)
            return cache.getPath(key);
        else
            return "";
    }

    @Override
    public final String getName(String key)
    {
        if (cache != null)
            return cache.getName(key);
        else
            return "";
    }

    @Override
    public final String getUrl(String key)
    {
        if (cache != null)
            return cache.getUrl(key);
        else
            return "";
    }

    final void saveCache(String fileName)
    {
        // Nothing happens for a null or empty name, or after onDestroy has cleared cache.
        if (fileName != null && fileName.length() > 0 && cache != null)
        {
            // A second request for the file already being saved is dropped. A different name
            // starts another save and replaces savingFileName, so only the newest save's reply is
            // matched by the saver receiver.
            if (fileName.equals(savingFileName))
                return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires cache to be an AudioCacheMap, which is what the constructor,
            // onCreate and the loader receiver install.
            intent.putExtra("com.mivorio.dev94720.app367480.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", fileName);
            // The flags are set before startService, so the reply finds savingFileName already
            // equal to its FILENAME.
            saving = true;
            savingFileName = fileName;
            startService(intent);
            return;
        }
    }

    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null)
        {
            // Follows the same duplicate rule as saveCache. Reloading the file already in flight
            // is ignored, while a new name takes over loadingFileName and the earlier load's reply
            // is then discarded.
            if (fileName.equals(loadingFileName))
                return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Clearing a matching pending name stops the saver receiver from starting this same
            // load a second time.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
            return;
        }
    }

    /**
     * With nothing loaded, fileName is loaded directly. With another file loaded, that file is
     * saved first and fileName is loaded when the saver replies. Selecting the loaded file again
     * drops any pending switch. A null or empty name is ignored.
     */
    public final void selectAudio(String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (loadedFileName != null && loadedFileName.length() != 0)
        {
            if (!fileName.equals(loadedFileName))
            {
                // The new cache file is loaded once the current one has been saved
                pendingFileName = fileName;
                // Example: with a.dat loaded, selectAudio("b.dat") sets pending to b.dat and saves
                // a.dat. The SAVED reply for a.dat calls loadCache("b.dat"), and the LOADED reply
                // for b.dat replaces the cache and sets loadedFileName to b.dat.
                saveCache(loadedFileName);
                return;
            } else
            {
                // A save started by an earlier switch keeps running; only the load that would
                // follow it is dropped.
                pendingFileName = "";
                return;
            }
        } else
        {
            // With nothing loaded yet there is nothing to save, so the load starts at once.
            loadCache(fileName);
            return;
        }
    }

    public final void cancelDownload(String url)
    {
        if (cache == null || url == null || url.length() <= 0)
            return;
        CacheStatus status = cache.getState(url);
        // Only an entry in DOWNLOADING gets a CANCEL intent, and QUEUED or any other state is left
        // as is. The state changes only when the downloader replies CANCELLED.
        if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev94720.app367480.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", url);
            startService(intent);
        }
        return;
    }

    public final boolean deleteAudio(String url)
    {
        if (cache == null)
            return false;
        if (url == null || url.length() <= 0)
            return false;
        // Network availability is required even though the deletion itself is local.
        if (!NetworkUtils.isAvailable())
            return false;
        if (cache.isReady(url))
        {
            String path = cache.getPath(url);
            // An empty stored path does nothing, yet the method still returns true below.
            if (path != null && path.length() > 0)
            {
                if ((new File(path)).exists())
                {
                    // An existing file is passed to DeleteFileTask, whose DeleteCallback holds
                    // both the URL and the path. True is returned whatever that task's outcome.
                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteCallback(this, url, path));
                    deleteTask.execute(path);
                } else
                {
                    // If the file is already gone, the entry's flag is cleared and its state is
                    // set to READY.
                    cache.putBoolean(url, false);
                    cache.putState(url, CacheStatus.READY);
                }
            }
        } else
        {
            return false;
        }
        return true;
    }

    final void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        // The map is replaced when it is missing or is the shared EMPTY instance, so the listener
        // below is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.addListener(new AudioCacheListener(this));
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field again.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                // Registering also resets the in-flight save state, since replies sent before
                // registration never reach this receiver.
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From TIRAMISU on, a dynamically registered receiver must state whether it is exported.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and older versions
        // take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no reply can change the fields while the service
        // shuts down.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFileName lets the final saveCache below proceed even if a save of
            // the same file was in flight. Its reply goes unhandled, because the saver receiver is
            // gone.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This must run before cache is set to null, because saveCache does nothing without a
        // cache; an empty loadedFileName also skips the save.
        saveCache(loadedFileName);
        if (cache != null)
            cache.addListener(null);
        // After this, every CacheStore method returns its default and downloadAudio, deleteAudio
        // and cancelDownload return early.
        cache = null;
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service after
     * killing it. A missing or empty FILENAME falls back to the default cache file name.
     * START and SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START matches none of the branches and only keeps the service running. getAction is
        // dereferenced, so every start intent needs an action.
        if (!action.equals("com.mivorio.dev94720.app367480.AudioCache.action.START"))
        {
            if (action.equals("com.mivorio.dev94720.app367480.AudioCache.action.SAVE_CACHE"))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.mivorio.dev94720.app367480_cache.dat";
                saveCache(fileName);
                return START_NOT_STICKY;
            }
            if (action.equals("com.mivorio.dev94720.app367480.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.mivorio.dev94720.app367480_cache.dat";
                loadCache(fileName);
                return START_NOT_STICKY;
            }
            if (action.equals("com.mivorio.dev94720.app367480.AudioCache.action.SET_ITEM"))
                return START_NOT_STICKY;
            if (action.equals("com.mivorio.dev94720.app367480.AudioCache.action.DOWNLOAD"))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
                // OVERWRITE and AUTOPLAY default to false, and the result of downloadAudio is not
                // reported back to the sender.
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
                downloadAudio(fromUri, overwrite, autoplay);
                return START_NOT_STICKY;
            }
            if (action.equals("com.mivorio.dev94720.app367480.AudioCache.action.DELETE"))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
                // The result of deleteAudio is dropped in the same way; the outcome shows only
                // through broadcasts and cache state.
                deleteAudio(fromUri);
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * Load and save cancellations both use this broadcast, and FILENAME is its only extra.
     * Receivers therefore cannot tell from it which of the two was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    CacheListener cacheListener;
    /**
     * Null only after onDestroy; every CacheStore method checks for that, and the loader receiver
     * replaces it after a successful load.
     */
    CacheStore cache;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    /**
     * loading and saving mark an in-flight loader or saver request; the matching name field holds
     * that request's file and is empty when idle.
     */
    boolean loading;
    String loadedFileName;
    String loadingFileName;
    boolean saving;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    String savingFileName;
    /**
     * Holds the target of a save-then-load switch from selectAudio, or empty when none is waiting;
     * loadCache, selectAudio and both file receivers clear it.
     */
    String pendingFileName;
    final private Handler handler;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
}
