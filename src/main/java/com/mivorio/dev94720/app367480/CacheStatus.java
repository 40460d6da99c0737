package com.mivorio.dev94720.app367480;

import android.content.Context;

/**
 * State of one track in the audio cache, from download through playback. The name travels in
 * broadcasts, so receivers read it back with valueOf.
 */
public enum CacheStatus
{
    NONE(R.string.status_none),
    READY(R.string.status_ready),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error),
    PLAYING(R.string.status_playing),
    STREAMING(R.string.status_streaming),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped);

    private final int labelId;

    CacheStatus(int labelId)
    {
        this.labelId = labelId;
    }

    public final String getLabel(Context context)
    {
        return context.getString(this.labelId);
    }
}
