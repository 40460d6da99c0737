/*
 * Receives FileDownloader progress broadcasts, records each outcome as a CacheStatus in the
 * service's cache, and relays most of them as AudioCache broadcasts. Every branch needs a
 * non-empty FROM_URI that the cache already holds, so a download not started through the cache
 * changes nothing. DOWNLOADING and DOWNLOADED are forwarded with their paths, and CANCELLED is
 * only recorded. ERROR is recorded and then reported with or without a message.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // This first test stands alone rather than heading the else-if chain. Because an intent
        // has one action, at most one branch still runs.
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            // service.cache is used without a null check. This relies on onDestroy unregistering
            // this receiver before it sets the cache to null.
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasFile(fromUri))
            {
                String toPath = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.TO_PATH");
                service.cache.putState(fromUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasFile(fromUri))
            {
                String toPath = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.TO_PATH");
                // The boolean under the URI key is set to true before the state becomes
                // DOWNLOADED; deleteAudio sets the same flag back to false when the file is
                // missing.
                service.cache.putBoolean(fromUri, true);
                service.cache.putState(fromUri, CacheStatus.DOWNLOADED);
                // AUTOPLAY defaults to false when the downloader's reply lacks it, and it is
                // passed on unchanged.
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasFile(fromUri))
            {
                // No AudioCache broadcast follows a cancellation here; the change shows only in
                // the entry's state.
                service.cache.putState(fromUri, CacheStatus.CANCELLED);
            }
        } else
        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.hasFile(fromUri))
            {
                // The ERROR state is stored before any broadcast, so a listener reacting to the
                // broadcast already sees it in the cache.
                service.cache.putState(fromUri, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE");
                // A non-empty message goes out as the ERROR_MESSAGE extra of the ERROR broadcast. Otherwise
                // the generic ERROR with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    service.broadcastFileError(errorMessage);
                } else
                {
                    service.broadcastError();
                }
            }
        }
    }

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
}
