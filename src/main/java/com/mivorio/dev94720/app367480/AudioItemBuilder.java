/*
 * Mutable builder for AudioItem that starts either empty or as a copy of every field of an
 * existing item. Callers change fields and then call build. The fields are package-visible, so
 * callbacks in this package set them directly without setters.
 */
package com.mivorio.dev94720.app367480;

public final class AudioItemBuilder
{
    String title;
    String url;
    String artwork;
    AudioSourceType type;
    String format;
    String codec;
    String extra;
    int duration;
    String description;
    String pubDate;
    String album;
    String artist;

    public AudioItemBuilder()
    {
        this.title = "";
        this.url = "";
        this.artwork = "";
        // Every text field starts as an empty string, with zero duration and the URI source type,
        // so a built item has no null text fields.
        this.type = AudioSourceType.URI;
        this.format = "";
        this.codec = "";
        this.extra = "";
        this.duration = 0;
        this.description = "";
        this.pubDate = "";
        this.album = "";
        this.artist = "";
    }

    /**
     * item must not be null, because every field is read from it.
     */
    public AudioItemBuilder(AudioItem item)
    {
        this.title = item.title;
        this.url = item.url;
        this.artwork = item.artwork;
        this.type = item.type;
        this.format = item.format;
        this.codec = item.codec;
        this.extra = item.extra;
        this.duration = item.duration;
        this.description = item.description;
        this.pubDate = item.pubDate;
        this.album = item.album;
        this.artist = item.artist;
    }

    public final AudioItem build()
    {
        return new AudioItem(this);
    }
}
