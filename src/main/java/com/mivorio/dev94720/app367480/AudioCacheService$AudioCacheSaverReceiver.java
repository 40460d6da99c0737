package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver replies for the save in flight. A saved, cancelled or failed save all go
 * on to load the pending file chosen in selectAudio, so a failed save never blocks switching cache
 * files.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String s = intent.getAction();
        if ("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.SAVED".equals(s))
        {
            String s1 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (s1 == null)
            {
                return;
            }
            if (s1.equals(service.savingFileName))
            {
                service.broadcastSaved(s1);
                // The in-flight save is cleared before loadCache so the service no longer counts
                // the save as running when the next load starts.
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    // Also cleared here because loadCache returns early without clearing it when
                    // that name is already loading.
                    service.pendingFileName = "";
                    return;
                }
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.CANCELLED".equals(s))
        {
            String s2 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (s2 == null)
            {
                return;
            }
            if (s2.equals(service.savingFileName))
            {
                service.broadcastCancelled(s2);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                    return;
                }
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.ERROR".equals(s))
        {
            String s3 = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (s3 == null)
            {
                return;
            }
            if (s3.equals(service.savingFileName))
            {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                    return;
                }
            }
        }
    }

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
    {
        super();
        service = audiocacheservice;
    }
}
