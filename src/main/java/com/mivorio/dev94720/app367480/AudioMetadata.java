/*
 * Holds six tag strings copied once from an AudioMetadataBuilder; the fields are final, and the
 * builder turns any null into "". empty() hands out one shared instance built from a fresh
 * builder.
 */
package com.mivorio.dev94720.app367480;

/**
 * Tags read from an audio file or stream. Unknown fields are "".
 */
public final class AudioMetadata
{
    /**
     * Built from an untouched builder, so all six fields are "".
     */
    private static final AudioMetadata EMPTY = new AudioMetadataBuilder().build();

    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    AudioMetadata(AudioMetadataBuilder builder)
    {
        this.title = builder.title;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.duration = builder.duration;
        this.genre = builder.genre;
    }

    /**
     * The shared instance that stands for "nothing could be read".
     */
    public static AudioMetadata empty()
    {
        return EMPTY;
    }

    public final String getTitle() { return this.title; }

    public final String getArtist() { return this.artist; }

    public final String getAlbum() { return this.album; }

    public final String getYear() { return this.year; }

    /**
     * Kept as the text it was read as; nothing here parses it into a number.
     */
    public final String getDuration() { return this.duration; }

    public final String getGenre() { return this.genre; }
}
