/*
 * Each setter stores its value, with null turned into "", and returns this so calls chain. build()
 * passes the builder to AudioMetadata, which copies the six fields. A field never set stays "", so
 * a partial set of tags still yields no nulls.
 */
package com.mivorio.dev94720.app367480;

/**
 * Collects tags for an AudioMetadata; a null tag is kept as "".
 */
public final class AudioMetadataBuilder
{
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String duration = "";
    String genre = "";

    public final AudioMetadataBuilder title(String value) { this.title = orEmpty(value); return this; }

    public final AudioMetadataBuilder artist(String value) { this.artist = orEmpty(value); return this; }

    public final AudioMetadataBuilder album(String value) { this.album = orEmpty(value); return this; }

    public final AudioMetadataBuilder year(String value) { this.year = orEmpty(value); return this; }

    public final AudioMetadataBuilder duration(String value) { this.duration = orEmpty(value); return this; }

    public final AudioMetadataBuilder genre(String value) { this.genre = orEmpty(value); return this; }

    /**
     * Can be called again after more setters; metadata built earlier keeps the values it copied.
     */
    public final AudioMetadata build()
    {
        return new AudioMetadata(this);
    }

    private static String orEmpty(String value)
    {
        return value != null ? value : "";
    }
}
