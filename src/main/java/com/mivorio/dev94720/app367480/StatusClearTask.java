package com.mivorio.dev94720.app367480;

/**
 * Takes the "deleted" note off the episode page's status line a while after a deletion: the
 * track's cache state is shown again (blank when it is ready), or nothing without a cache.
 */
final class StatusClearTask
        implements Runnable
{
    final Podcast8724_Episode$AudioCacheServiceReceiver receiver;

    StatusClearTask(Podcast8724_Episode$AudioCacheServiceReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        Podcast8724_Episode episode = this.receiver.episode;
        if (episode.audioCache != null && episode.playlist != null
                && episode.playlist.getItem(episode.trackIndex) != null)
        {
            episode.updateStatus(episode.getCurrentFileUrl());
        }
        else
        {
            episode.setStatusText("");
        }
    }
}
