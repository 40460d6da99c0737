package com.mivorio.dev94720.app367480;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Immutable: AudioItemBuilder copies it, changes fields and builds a new
 * one. The url is the track's location (remote url, asset path below the playlist folder, or file
 * path) and keys it in the audio cache.
 */
public final class AudioItem
        implements Parcelable
{
    public static final Parcelable.Creator CREATOR = new AudioItemCreator();

    final String title;
    final String url;
    final String artwork;
    final AudioSourceType type;
    final String format;
    final String codec;
    final String extra;
    final int duration;
    final String description;
    final String pubDate;
    final String album;
    final String artist;

    AudioItem(AudioItemBuilder builder)
    {
        this.title = builder.title;
        this.url = builder.url;
        this.artwork = builder.artwork;
        this.type = builder.type;
        this.format = builder.format;
        this.codec = builder.codec;
        this.extra = builder.extra;
        this.duration = builder.duration;
        this.description = builder.description;
        this.pubDate = builder.pubDate;
        this.album = builder.album;
        this.artist = builder.artist;
    }

    AudioItem(Parcel parcel)
    {
        this.title = parcel.readString();
        this.url = parcel.readString();
        this.artwork = parcel.readString();
        this.type = AudioSourceType.fromName(parcel.readString());
        this.format = parcel.readString();
        this.codec = parcel.readString();
        this.extra = parcel.readString();
        this.duration = parcel.readInt();
        this.description = parcel.readString();
        this.pubDate = parcel.readString();
        this.album = parcel.readString();
        this.artist = parcel.readString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(this.title);
        parcel.writeString(this.url);
        parcel.writeString(this.artwork);
        parcel.writeString(this.type.name());
        parcel.writeString(this.format);
        parcel.writeString(this.codec);
        parcel.writeString(this.extra);
        parcel.writeInt(this.duration);
        parcel.writeString(this.description);
        parcel.writeString(this.pubDate);
        parcel.writeString(this.album);
        parcel.writeString(this.artist);
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    public final String getTitle() { return this.title; }

    public final String getUrl() { return this.url; }

    public final String getUri() { return this.url; }

    public final String getSource() { return this.url; }

    public final String getDescription() { return this.description; }

    public final String getPubDate() { return this.pubDate; }

    public final String getDate() { return this.pubDate; }

    public final String getAlbum() { return this.album; }

    public final String getArtist() { return this.artist; }

    /**
     * Now-playing text beside the title: a live stream's current title or an asset's artist tag.
     */
    public final String getExtra() { return this.extra; }

    public final int getDurationSeconds() { return this.duration; }

    public final AudioSourceType getTrackType() { return this.type; }

    public final boolean isAsset() { return this.type == AudioSourceType.ASSET; }

    public final boolean isLocalFile() { return this.type == AudioSourceType.ASSET || this.type == AudioSourceType.FILE; }

    public final boolean isLive() { return this.type == AudioSourceType.STREAM; }

    public final boolean isStreamOnly() { return this.type == AudioSourceType.STREAM; }

    public final boolean isRemote() { return this.type == AudioSourceType.URI || this.type == AudioSourceType.STREAM; }

    /**
     * Only remote files can be downloaded to the cache.
     */
    public final boolean isCacheable() { return this.type == AudioSourceType.URI; }

    /**
     * A feed entry is not played itself; it stands for the episodes it expands into.
     */
    public final boolean isExternal() { return this.type == AudioSourceType.FEED; }

    /**
     * Same location and type; titles and now-playing text may differ.
     */
    public final boolean isSameItem(AudioItem other)
    {
        return other != null && this.type == other.type && this.url.equals(other.url);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a == null ? b == null : a.isSameItem(b);
    }
}
