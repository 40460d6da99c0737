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

/**
 * Service that owns the audio cache map and forwards every CacheStore call to it. It drives
 * downloads, saving and loading through the FileDownloader, AudioCacheSaver and AudioCacheLoader
 * services, and reports progress as AudioCache broadcasts.
 */
public class AudioCacheService extends Service
    implements CacheStore
{

    /**
     * An empty loadedFileName means no cache file is loaded yet, so the first selectAudio loads
     * instead of saving first.
     */
    public AudioCacheService()
    {
        loadedFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();
        handler = new Handler();
    }

    /**
     * cache becomes null in onDestroy. Each delegating method therefore checks it and falls back
     * to an empty item, "", false, -1, NONE or no action.
     */
    @Override
    public final CacheItem getItem(String s)
    {
        if (cache != null)
            return cache.getItem(s);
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
    public final void addListener(CacheListener cachelistener)
    {
        cacheListener = cachelistener;
    }

    @Override
    public final void putInt(String s, int i)
    {
        if (cache != null)
            cache.putInt(s, i);
    }

    @Override
    public final void putItem(String s, int i, CacheStatus cachestatus)
    {
        if (cache != null)
            cache.putItem(s, i, cachestatus);
    }

    @Override
    public final void putState(String s, CacheStatus cachestatus)
    {
        if (cache != null)
            cache.putState(s, cachestatus);
    }

    @Override
    public final void putString(String s, String s1)
    {
        if (cache != null)
            cache.putString(s, s1);
    }

    final void broadcastDownloaded(String s, String s1, boolean flag)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", s1);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", flag);
        sendBroadcast(intent);
    }

    @Override
    public final void putBoolean(String s, boolean flag)
    {
        if (cache != null)
            cache.putBoolean(s, flag);
    }

    /**
     * s is the source URI and cache key, flag skips the already-cached check, and flag1 is passed
     * through as AUTOPLAY. Returns true when the item was served from the cache or a download was
     * started. Returns false for no cache, a null or empty key, or no network.
     */
    public final boolean downloadAudio(String s, boolean flag, boolean flag1)
    {
        if (cache != null && s != null && s.length() > 0)
        {
            // Reuse the file already in the cache unless overwriting was requested
            if (!flag && cache.isReady(s))
            {
                String s1 = cache.getPath(s);
                // The map can report ready while the file is gone from storage; that case falls
                // through to a fresh download.
                if ((new File(s1)).exists())
                {
                    cache.putState(s, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", s);
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", s1);
                    intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", flag1);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable())
            {
                // The item stays QUEUED until FileDownloader reports DOWNLOADING to the downloader
                // receiver.
                cache.putState(s, CacheStatus.QUEUED);
                String s2 = cache.getDirectory();
                (new File(s2)).mkdirs();
                String s1 = cache.getUrl(s);
                cache.putString(s, s1);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", s);
                s1 = cache.getPath(s);
                intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", s1);
                // Only audio is requested, and text/html is listed as unacceptable so an HTML page
                // is not kept as the audio file.
                intent.putExtra("com.mivorio.dev94720.app367480.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", flag1);
                // OVERWRITE is always false here, even when flag is true; flag only bypasses the
                // cache check above.
                intent.putExtra("com.mivorio.dev94720.app367480.extra.OVERWRITE", false);
                ArrayList<String> arraylist = new ArrayList<String>();
                arraylist.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev94720.app367480.extra.UNACCEPTABLE_MIME_TYPES", arraylist);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra, used when no file name or message is known.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String s, CacheStatus cachestatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status travels as the enum name, so receivers turn it back with CacheStatus.valueOf.
        intent.putExtra("com.mivorio.dev94720.app367480.extra.STATUS", cachestatus.name());
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILE", s);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasFile(String s)
    {
        if (cache != null)
            return cache.hasFile(s);
        else
            return false;
    }

    final void broadcastDeleted(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", s);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.TO_PATH", s1);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isReady(String s)
    {
        if (cache != null)
            return cache.isReady(s);
        else
            return false;
    }

    @Override
    public final int getInt(String s)
    {
        if (cache != null)
            return cache.getInt(s);
        else
            return -1;
    }

    /**
     * All three error broadcasts share the ERROR action; receivers can only tell them apart by the
     * extras present.
     */
    final void broadcastErrorMessage(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE", s1);
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILE", s);
        sendBroadcast(intent);
    }

    @Override
    public final CacheStatus getState(String s)
    {
        if (cache != null)
            return cache.getState(s);
        else
            return CacheStatus.NONE;
    }

    @Override
    public final String getPath(String s)
    {
        if (cache != null)
            return cache.getPath(s);
        else
            return "";
    }

    @Override
    public final String getName(String s)
    {
        if (cache != null)
            return cache.getName(s);
        else
            return "";
    }

    @Override
    public final String getUrl(String s)
    {
        if (cache != null)
            return cache.getUrl(s);
        else
            return "";
    }

    /**
     * Only one save per file name is in flight. A repeat request for the name in savingFileName is
     * dropped until the saver's SAVED, CANCELLED or ERROR reply clears it. A null or empty name,
     * or no cache, does nothing.
     */
    final void saveCache(String s)
    {
        if (s != null && s.length() > 0 && cache != null)
        {
            if (s.equals(savingFileName))
                return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is passed as a parcelable, so this cast throws ClassCastException if cache
            // is another CacheStore type.
            intent.putExtra("com.mivorio.dev94720.app367480.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", s);
            saving = true;
            savingFileName = s;
            startService(intent);
            return;
        }
    }

    /**
     * Same single-flight rule as saveCache, keyed on loadingFileName.
     */
    final void loadCache(String s)
    {
        if (s != null && s.length() > 0 && cache != null)
        {
            if (s.equals(loadingFileName))
                return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", s);
            loading = true;
            loadingFileName = s;
            startService(intent);
            // Starting the load of the pending file fulfils that pending request, so it is
            // cleared.
            if (s.equals(pendingFileName))
                pendingFileName = "";
            return;
        }
    }

    /**
     * With nothing loaded, s is loaded directly. With another file loaded, that file is saved
     * first and s is loaded when the saver replies. Selecting the loaded file again drops any
     * pending switch. A null or empty name is ignored.
     */
    public final void selectAudio(String s)
    {
        if (s == null || s.length() <= 0)
            return;
        if (loadedFileName != null && loadedFileName.length() != 0)
        {
            if (!s.equals(loadedFileName))
            {
                // The new cache file is loaded once the current one has been saved
                pendingFileName = s;
                saveCache(loadedFileName);
                return;
            } else
            {
                pendingFileName = "";
                return;
            }
        } else
        {
            loadCache(s);
            return;
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a cancel request; queued and other states are left
     * unchanged.
     */
    public final void cancelDownload(String s)
    {
        if (cache == null || s == null || s.length() <= 0)
            return;
        CacheStatus cachestatus = cache.getState(s);
        if (cachestatus != CacheStatus.QUEUED && cachestatus == CacheStatus.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev94720.app367480.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev94720.app367480.extra.FROM_URI", s);
            startService(intent);
        }
        return;
    }

    /**
     * Returns false with no cache, an empty key, no network or an item that is not ready. Deletion
     * runs asynchronously in DeleteFileTask and its outcome goes to DeleteCallback. If the file is
     * already gone, only the map is updated. An empty path returns true with nothing changed.
     */
    public final boolean deleteAudio(String s)
    {
        if (cache == null)
            return false;
        if (s == null || s.length() <= 0)
            return false;
        boolean flag = NetworkUtils.isAvailable();
        if (!flag)
            return false;
        flag = cache.isReady(s);
        if (flag)
        {
            String s1 = cache.getPath(s);
            if (s1 != null && s1.length() > 0)
            {
                flag = (new File(s1)).exists();
                if (flag)
                {
                    DeleteFileTask deletefiletask = new DeleteFileTask(new DeleteCallback(this, s, s1));
                    String as[] = new String[1];
                    as[0] = s1;
                    deletefiletask.execute(as);
                } else
                {
                    cache.putBoolean(s, false);
                    cache.putState(s, CacheStatus.READY);
                }
            }
        } else
        {
            return false;
        }
        return true;
    }

    final void broadcastSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder(this);
    }

    /**
     * Each receiver is registered only when its field is unset. Registering the saver or loader
     * receiver also resets the matching in-flight state, so the new receiver starts with no
     * request pending.
     */
    @Override
    public void onCreate()
    {
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Connects map changes to this service.
        cache.addListener(new AudioCacheListener(this));
        if (downloaderReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADED");
            intentfilter.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADING");
            intentfilter.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.CANCELLED");
            intentfilter.addAction("com.mivorio.dev94720.app367480.FileDownloader.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentfilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.SAVED");
            intentfilter1.addAction("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.CANCELLED");
            intentfilter1.addAction("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, intentfilter1);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.LOADED");
            intentfilter2.addAction("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.CANCELLED");
            intentfilter2.addAction("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, intentfilter2);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * The exported-flag overload exists from API 33. RECEIVER_NOT_EXPORTED stops other apps'
     * broadcasts reaching these receivers. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * The saving state is reset before saveCache so a stale savingFileName cannot block the final
     * save. saveCache must run before cache is set to null, because it sends the current map. The
     * save reply can no longer reach this instance once the receivers are unregistered.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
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
        saveCache(loadedFileName);
        if (cache != null)
            cache.addListener(null);
        cache = null;
    }

    /**
     * Every path returns 2, which is START_NOT_STICKY, so the system does not restart the service
     * after killing it. A missing or empty FILENAME falls back to the default cache file name.
     * START and SET_ITEM only keep the service started.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        String s;
        s = intent.getAction();
        if (!s.equals("com.mivorio.dev94720.app367480.AudioCache.action.START"))
        {
            if (s.equals("com.mivorio.dev94720.app367480.AudioCache.action.SAVE_CACHE"))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
                if (s2 == null || s2.length() == 0)
                    s2 = "com.mivorio.dev94720.app367480_cache.dat";
                saveCache(s2);
                return 2;
            }
            if (s.equals("com.mivorio.dev94720.app367480.AudioCache.action.LOAD_CACHE"))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
                if (s1 == null || s1.length() == 0)
                    s1 = "com.mivorio.dev94720.app367480_cache.dat";
                loadCache(s1);
                return 2;
            }
            if (s.equals("com.mivorio.dev94720.app367480.AudioCache.action.SET_ITEM"))
                return 2;
            if (s.equals("com.mivorio.dev94720.app367480.AudioCache.action.DOWNLOAD"))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
                boolean flag = intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.OVERWRITE", false);
                boolean flag1 = intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
                downloadAudio(s3, flag, flag1);
                return 2;
            }
            if (s.equals("com.mivorio.dev94720.app367480.AudioCache.action.DELETE"))
            {
                String s4 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
                deleteAudio(s4);
                return 2;
            }
        }
        return 2;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    final void broadcastCancelled(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.FILENAME", s);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE", s);
        sendBroadcast(intent);
    }

    CacheListener cacheListener;
    /**
     * Null after onDestroy; replaced by the loader receiver when a cache file finishes loading.
     */
    CacheStore cache;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    boolean loading;
    /**
     * Empty when no cache file has been loaded.
     */
    String loadedFileName;
    /**
     * Name of the load in flight, or empty when none; loader replies for other names are ignored.
     */
    String loadingFileName;
    boolean saving;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty when none; saver replies for other names are ignored.
     */
    String savingFileName;
    /**
     * File to load once the current save reports back, or empty when none.
     */
    String pendingFileName;
    final private Handler handler;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
}
