/*
 * Mutable record for one entry of a MediaFeed, whose text fields start as empty strings, with an
 * empty tag list and zero duration.
 */
package com.mivorio.dev94720.app367480;

import java.util.ArrayList;
import java.util.List;

final class MediaEntry
{
    /**
     * The feed this entry belongs to.
     */
    final MediaFeed owner;

    String title;
    String artist;
    String album;
    String url;
    List tags;
    String description;
    String pubDate;
    /**
     * Length in seconds, 0 when the feed does not give it.
     */
    int duration;

    MediaEntry(MediaFeed owner)
    {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.url = "";
        this.tags = new ArrayList();
        this.description = "";
        this.pubDate = "";
    }
}
