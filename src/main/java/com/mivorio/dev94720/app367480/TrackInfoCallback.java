package com.mivorio.dev94720.app367480;

/**
 * Receives the tags MetadataTask or UriMetadataTask read for the track info dialog of the list
 * screen: fills the dialog's fields, closes the progress dialog and shows the track info. When
 * nothing could be read the error runnable is posted instead.
 */
final class TrackInfoCallback
        implements MetadataListener
{
    final Podcast8724 podcast;
    final AudioItem item;

    TrackInfoCallback(Podcast8724 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata)
    {
        this.podcast.currentTask = null;

        if (isEmpty(metadata))
        {
            this.podcast.trackInfoItem = null;
            new TrackInfoErrorRunnable(this.podcast, this.item).run();
            return;
        }

        String title = metadata.getTitle();
        if (isBlank(title))
        {
            title = this.item.getTitle();
        }
        show(this.podcast, title, metadata.getArtist(), metadata.getAlbum(), metadata.getYear(), null,
                this.item.getDescription());
    }

    /**
     * Puts the fields into the screen, closes the progress dialog and shows the track info dialog.
     * Also used by StreamInfoCallback.
     */
    static void show(Podcast8724 podcast, String title, String artist, String album, String year, String stream, String description)
    {
        podcast.trackInfoTitle = title;
        podcast.trackInfoArtist = artist;
        podcast.trackInfoAlbum = album;
        podcast.trackInfoYear = year;
        podcast.trackInfoShoutcast = stream;
        podcast.trackInfoDescription = description;
        podcast.trackInfoScrollY = 0;
        // The request is answered, so a recreated screen does not ask again.
        podcast.trackInfoItem = null;

        new GetInfoDismissRunnable(podcast).run();

        if (!podcast.isFinishing())
        {
            podcast.showingTrackInfo = true;
            podcast.showDialog(Podcast8724.DIALOG_TRACK_INFO);
        }
    }

    /**
     * True for no metadata, or metadata in which every field is empty.
     */
    static boolean isEmpty(AudioMetadata metadata)
    {
        return metadata == null
                || (isBlank(metadata.getTitle()) && isBlank(metadata.getArtist()) && isBlank(metadata.getAlbum())
                        && isBlank(metadata.getYear()) && isBlank(metadata.getDuration())
                        && isBlank(metadata.getGenre()));
    }

    static boolean isBlank(String text)
    {
        return text == null || text.length() == 0;
    }
}
