package com.mivorio.dev94720.app367480;

/**
 * Receives a live stream's info from StreamingMetadataTask for the track info dialog of the list
 * screen: the stream's name becomes the title, its genre and bit rate the stream field, and the
 * title playing now (else the stream's description) the description. An offline stream, or one
 * of which nothing could be read, posts the error runnable.
 */
final class StreamInfoCallback
        implements StreamInfoListener
{
    final Podcast8724 podcast;
    final AudioItem item;

    StreamInfoCallback(Podcast8724 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        this.podcast.currentTask = null;

        if (info == null || !info.isOnline())
        {
            this.podcast.trackInfoItem = null;
            new TrackInfoErrorRunnable(this.podcast, this.item).run();
            return;
        }

        String title = info.getName();
        if (TrackInfoCallback.isBlank(title))
        {
            title = this.item.getTitle();
        }

        // Example: genre "Jazz" and 128 kbps give "Jazz, 128 kbps".
        String stream = TrackInfoCallback.isBlank(info.getGenre()) ? "" : info.getGenre();
        if (info.getBitrate() > 0)
        {
            if (stream.length() > 0)
            {
                stream += ", ";
            }
            stream += this.podcast.getString(R.string.stream_bitrate, info.getBitrate());
        }

        String description = info.getCurrentTitle();
        if (TrackInfoCallback.isBlank(description))
        {
            description = info.getDescription();
        }
        if (TrackInfoCallback.isBlank(description))
        {
            description = this.item.getDescription();
        }

        TrackInfoCallback.show(this.podcast, title, null, null, null, stream, description);
    }
}
