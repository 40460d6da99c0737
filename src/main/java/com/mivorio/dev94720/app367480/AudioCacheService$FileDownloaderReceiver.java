package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts to item states in the service's cache. A reply with a null or
 * empty URI, or one for a URI absent from the map, is ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADING".equals(s))
        {
            String s1 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            // cache is used without a null check. That relies on onDestroy unregistering this
            // receiver before it sets cache to null.
            if (s1 != null && s1.length() > 0 && service.cache.hasFile(s1))
            {
                String s3 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.TO_PATH");
                service.cache.putState(s1, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(s1, s3);
            }
        }
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADED".equals(s))
        {
            String s2 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            if (s2 != null && s2.length() > 0 && service.cache.hasFile(s2))
            {
                String s4 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.TO_PATH");
                // The boolean set true here is the same flag deleteAudio sets false when the file
                // is already gone.
                service.cache.putBoolean(s2, true);
                service.cache.putState(s2, CacheStatus.DOWNLOADED);
                boolean flag = intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
                service.broadcastDownloaded(s2, s4, flag);
            }
        } else
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.CANCELLED".equals(s))
        {
            String s5 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            if (s5 != null && s5.length() > 0 && service.cache.hasFile(s5))
            {
                service.cache.putState(s5, CacheStatus.CANCELLED);
            }
        } else
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.ERROR".equals(s))
        {
            String s6 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            if (s6 != null && s6.length() > 0 && service.cache.hasFile(s6))
            {
                service.cache.putState(s6, CacheStatus.ERROR);
                String s7 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE");
                // A non-empty message goes out as the ERROR_MESSAGE extra of the ERROR broadcast. Otherwise
                // the generic ERROR with an empty FILE is sent.
                if (s7 != null && s7.length() > 0)
                {
                    service.broadcastFileError(s7);
                } else
                {
                    service.broadcastError();
                }
            }
        }
    }

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice)
    {
        super();
        service = audiocacheservice;
    }
}
