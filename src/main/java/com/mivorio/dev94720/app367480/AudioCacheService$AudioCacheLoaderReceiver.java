package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader replies. A reply without FILENAME, or for a name other than the load in
 * flight, is ignored, so stale or duplicate replies change nothing.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if ("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.LOADED".equals(s))
        {
            String s1 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (s1 == null)
            {
                return;
            }
            if (s1.equals(service.loadingFileName))
            {
                service.loadedFileName = s1;
                // The loaded map replaces the service's cache. The listener must be attached to
                // the new map, because the old map's listener does not carry over.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev94720.app367480.extra.AUDIO_CACHE");
                if (s1.equals(service.pendingFileName))
                    service.pendingFileName = "";
                service.cache.addListener(new ReceiverCacheListener(this));
                service.broadcastLoaded(s1);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.CANCELLED".equals(s))
        {
            String s2 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (s2 == null)
            {
                return;
            }
            if (s2.equals(service.loadingFileName))
            {
                // A cancelled or failed load leaves the previous map and loadedFileName in place.
                service.broadcastCancelled(s2);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.ERROR".equals(s))
        {
            String s3 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (s3 == null)
            {
                return;
            }
            if (s3.equals(service.loadingFileName))
            {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
    {
        super();
        service = audiocacheservice;
    }
}
