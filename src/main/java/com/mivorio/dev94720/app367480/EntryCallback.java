/*
 * When metadata other than the empty sentinel arrives, sets both the extra and artist fields of
 * AudioService's current item to the metadata artist, then refreshes the now-playing text and
 * metadata.
 */
package com.mivorio.dev94720.app367480;

final class EntryCallback
        implements MetadataListener
{
    final AudioService service;

    EntryCallback(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadata)
    {
        if ((metadata != null) && (metadata != AudioMetadata.empty()))
        {
            AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);
            builder.extra = metadata.getArtist();
            builder.artist = metadata.getArtist();
            this.service.currentItem = builder.build();
            this.service.updateNowPlaying(this.service.getNowPlayingText());
            this.service.updateMetadata();
        }
        // This is called whether or not the metadata was usable.
        this.service.onMetadataRead();
    }
}
