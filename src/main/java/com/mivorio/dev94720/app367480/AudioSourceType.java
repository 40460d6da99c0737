package com.mivorio.dev94720.app367480;

/**
 * Where a track comes from: an asset of the app, a local file, a remote file, a live stream, or a
 * podcast feed that the playlist manager expands into episodes.
 */
public enum AudioSourceType
{
    ASSET, FILE, URI, STREAM, FEED;

    public final boolean isLiveStream()
    {
        return this == STREAM;
    }

    /**
     * Reads a type name as the track type arrays and saved playlists give it, in any case. An
     * unknown or missing name is a remote file.
     */
    public static AudioSourceType fromName(String name)
    {
        if (name != null)
        {
            for (AudioSourceType type : values())
            {
                if (type.name().equalsIgnoreCase(name.trim()))
                    return type;
            }
        }
        return URI;
    }
}
