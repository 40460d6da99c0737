/*
 * Handles each stream-info result for AudioService. A usable title updates the current item and
 * schedules the next poll; any other result switches to fetching the stream title instead.
 */
package com.mivorio.dev94720.app367480;

final class MetadataCallback
        implements StreamInfoListener
{
    final AudioService service;

    MetadataCallback(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        // The finished task is cleared before any new fetch is scheduled.
        this.service.clearMetadataTask();
        String title;

        if ((info != null) && (info != StreamInfo.empty()))
        {
            title = info.getCurrentTitle();
            if ((title != null) && (!"".equals(title)))
            {
                // The item is rebuilt only when the title differs, so an unchanged title does not
                // refresh the now-playing text.
                if ((this.service.currentItem == null) || (!title.equals(this.service.currentItem.getExtra())))
                {
                    AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                    builder.extra = title;
                    this.service.currentItem = builder.build();
                    this.service.updateNowPlaying(this.service.getNowPlayingText());
                    this.service.updateMetadata();
                }
                // Polling continues at the fast or slow interval for as long as titles keep
                // arriving.
                long delay = NetworkUtils.isFastConnection(this.service) ? AudioService.METADATA_POLL_INTERVAL_FAST : AudioService.METADATA_POLL_INTERVAL_SLOW;
                this.service.fetchStreamMetadataDelayed(this.service.currentItem.getSource(), delay);
                return;
            }
        }
        // No usable stream info: fall back to reading the stream title.
        if (this.service.currentStream != null) {
            this.service.fetchStreamTitle(this.service.currentStream.getUrl());
        }
    }
}
