/*
 * Checks a stream-info result before playback. A missing, empty or offline stream, or a stop that
 * has already been requested, reports an error; otherwise playback is readied.
 */
package com.mivorio.dev94720.app367480;

final class StreamCallback
        implements StreamInfoListener
{
    final AudioService service;

    StreamCallback(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        if ((info == null) || (info == StreamInfo.empty())) {
            this.service.reportError(this.service.getString(R.string.error_accessing_audio_file));
        } else if (!info.isOnline()) {
            this.service.reportError(this.service.getString(R.string.shoutcast_stream_offline));
        } else if (!this.service.stopRequested) {
            // The resume is queued with a 100 ms delay rather than run directly, before the player
            // is reset to Stopped here.
            this.service.handler.postDelayed(this.service.resumeRunnable, 100L);
            this.service.player.reset();
            this.service.playbackState = PlaybackState.Stopped;
            this.service.onStreamReady();
        } else {
            this.service.reportError(this.service.getString(R.string.error_accessing_audio_file));
        }
    }
}
