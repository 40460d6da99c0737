/*
 * Handles each stream-title lookup for AudioService. A usable title updates the current item's
 * extra text, while a missing one tries the fallback title and counts as a retry. Either way, the
 * pending task is cleared and the next lookup is scheduled.
 */
package com.mivorio.dev94720.app367480;

import android.text.format.DateUtils;

final class TitleCallback
        implements StreamTitleListener
{
    final AudioService service;

    TitleCallback(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onStreamTitle(String title, String fallbackTitle)
    {
        // On success the poll delay is at least 10 s; for example, a poll interval of 5000 ms is
        // raised to 10000 ms.
        long minDelay = 10000L;
        boolean fast = NetworkUtils.isFastConnection(this.service);
        long delay = fast ? AudioService.TITLE_POLL_INTERVAL_FAST : AudioService.TITLE_POLL_INTERVAL_SLOW;
        if (delay < minDelay) {
            delay = minDelay;
        }
        // An empty string, or "unspecified" in any letter case, counts as no title.
        if ((title != null) && (!"".equals(title)) && (!"unspecified".equalsIgnoreCase(title)))
        {
            if ((this.service.currentItem == null) || (!title.equals(this.service.currentItem.getExtra())))
            {
                AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                builder.extra = title;
                this.service.currentItem = builder.build();
                this.service.updateNowPlaying(this.service.getNowPlayingText());
                this.service.updateMetadata();
            }
            this.service.onStreamTitleFound();
        }
        else
        {
            // The fallback title is applied under the same rules, but the lookup still counts as a
            // retry.
            if ((fallbackTitle != null) && (!"".equals(fallbackTitle)) && (!"unspecified".equalsIgnoreCase(fallbackTitle)) && ((this.service.currentItem == null) || (!fallbackTitle.equals(this.service.currentItem.getExtra()))))
            {
                AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
                builder.extra = fallbackTitle;
                this.service.currentItem = builder.build();
                this.service.updateNowPlaying(this.service.getNowPlayingText());
                this.service.updateMetadata();
            }
            this.service.titleRetryCount += 1;
            // The retry delay replaces the poll delay, so the 10 s floor does not apply here, and
            // the delay is capped at one minute.
            delay = fast ? AudioService.TITLE_RETRY_INTERVAL_FAST : AudioService.TITLE_RETRY_INTERVAL_SLOW;
            if (delay > DateUtils.MINUTE_IN_MILLIS) {
                delay = DateUtils.MINUTE_IN_MILLIS;
            }
        }
        this.service.clearTitleTask();
        int maxRetries = fast ? AudioService.MAX_TITLE_RETRIES_FAST : AudioService.MAX_TITLE_RETRIES_SLOW;
        // Once titleRetryCount reaches the limit, or with no current item to fetch for, no further
        // fetch is scheduled.
        if ((this.service.titleRetryCount < maxRetries) && (this.service.currentItem != null)) {
            this.service.fetchStreamTitleDelayed(this.service.currentItem.getSource(), delay);
        }
        // This is called on every result, whether or not a new lookup was scheduled.
        this.service.onStreamTitleChecked();
    }
}
