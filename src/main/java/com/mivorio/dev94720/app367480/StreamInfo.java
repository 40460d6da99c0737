package com.mivorio.dev94720.app367480;

/**
 * What a live stream's server tells of it: whether it is on the air, its ICY name, genre,
 * and description, its bit rate, and the title playing now.
 */
public final class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo(false, "", "", "", "", 0);

    private final boolean online;
    private final String name;
    private final String genre;
    private final String description;
    private final String currentTitle;
    private final int bitrate;

    public StreamInfo(boolean online, String name, String genre, String description, String currentTitle, int bitrate)
    {
        this.online = online;
        this.name = name;
        this.genre = genre;
        this.description = description;
        this.currentTitle = currentTitle;
        this.bitrate = bitrate;
    }

    /**
     * The shared instance that stands for "no stream info".
     */
    public static StreamInfo empty()
    {
        return EMPTY;
    }

    public final boolean isOnline() { return this.online; }

    public final String getName() { return this.name; }

    public final String getGenre() { return this.genre; }

    public final String getDescription() { return this.description; }

    public final String getCurrentTitle() { return this.currentTitle; }

    public final int getBitrate() { return this.bitrate; }
}
