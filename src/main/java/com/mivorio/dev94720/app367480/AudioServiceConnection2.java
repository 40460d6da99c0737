package com.mivorio.dev94720.app367480;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode page's binding to AudioService. On connect the page takes its seek bar, buttons,
 * status and menu from the service's state.
 */
final class AudioServiceConnection2
        implements ServiceConnection
{
    final Podcast8724_Episode episode;

    AudioServiceConnection2(Podcast8724_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        this.episode.serviceBound = true;
        this.episode.serviceBindRequested = false;
        if (!(binder instanceof ServiceBinder))
        {
            return;
        }
        AudioService service = (AudioService) ((ServiceBinder) binder).getService();
        this.episode.audioService = service;

        // Position, total time, play/pause buttons and the seek updater.
        this.episode.updateSeekBar();

        // A STATE_CHANGED sent before the page was bound is not repeated, so the state of the
        // displayed track is shown here.
        if (this.episode.isCurrentTrackActive())
        {
            if (service.isPlaying())
            {
                this.episode.stopTicker();
                this.episode.showStatus(this.episode.statusOrDefault(this.episode.getCurrentFileUrl(),
                        CacheStatus.PLAYING));
            }
            else if (service.isPaused())
            {
                this.episode.startTicker();
                this.episode.showStatus(CacheStatus.PAUSED);
            }
        }

        this.episode.updateGotoMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        this.episode.serviceBound = false;
        this.episode.serviceBindRequested = false;
        this.episode.audioService = null;
    }
}
