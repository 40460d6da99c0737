/*
 * Receives AudioCacheSaver results for the owning AudioCacheService and completes the save half of
 * a cache-file switch. A reply counts only when its FILENAME equals savingFileName; the outcome is
 * then rebroadcast and the saving state is cleared. All three outcomes (SAVED, CANCELLED and
 * ERROR) go on to load pendingFileName when one is waiting. A failed or cancelled save therefore
 * still lets selectAudio reach its new file.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (fileName == null)
            {
                return;
            }
            // A reply for any file other than the one currently being saved is ignored, and that
            // also skips the pending load.
            if (fileName.equals(service.savingFileName))
            {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFileName = "";
                // Example: with a.dat loaded, selectAudio("b.dat") sets pending to b.dat and saves
                // a.dat. SAVED for a.dat lands here and loadCache("b.dat") starts the loader.
                // Pending is then emptied so a later reply cannot start that load again.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                    return;
                }
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (fileName == null)
            {
                return;
            }
            if (fileName.equals(service.savingFileName))
            {
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFileName = "";
                // A cancelled save still moves on to the waiting file, exactly as a completed one
                // does.
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                    return;
                }
            }
        } else
        if ("com.mivorio.dev94720.app367480.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            if (fileName == null)
            {
                return;
            }
            if (fileName.equals(service.savingFileName))
            {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                // An error in saving does not block the switch either; the pending file is loaded
                // even though the old one may not have been written.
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

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }
}
