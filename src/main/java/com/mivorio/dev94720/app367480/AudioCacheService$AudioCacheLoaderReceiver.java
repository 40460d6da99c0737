/*
 * Receives the results that AudioCacheLoader broadcasts and applies them to the owning
 * AudioCacheService. Only a reply whose FILENAME equals the service's loadingFileName is acted on;
 * other replies, and any reply without a FILENAME, are dropped. A LOADED reply swaps in the
 * parcelled AudioCacheMap as the service's cache, while CANCELLED and ERROR only forward the
 * outcome. Every matched reply clears loading and loadingFileName, so the next loadCache can start
 * cleanly.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (fileName == null)
            {
                return;
            }
            // Matching on the name discards stale replies. If a load of a.dat is overtaken by
            // loadCache("b.dat"), a late LOADED for a.dat leaves the current cache and flags
            // untouched.
            if (fileName.equals(service.loadingFileName))
            {
                service.loadedFileName = fileName;
                // The map in the reply replaces the whole cache, so anything written to the old
                // map since the load began is not carried over. Clearing pendingFileName ends a
                // selectAudio switch whose target has just arrived.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev94720.app367480.extra.AUDIO_CACHE");
                if (fileName.equals(service.pendingFileName))
                    service.pendingFileName = "";
                service.cache.addListener(new ReceiverCacheListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (fileName == null)
            {
                return;
            }
            if (fileName.equals(service.loadingFileName))
            {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (fileName == null)
            {
                return;
            }
            if (fileName.equals(service.loadingFileName))
            {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
}
