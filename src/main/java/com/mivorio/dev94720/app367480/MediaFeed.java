package com.mivorio.dev94720.app367480;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A podcast's RSS 2.0 feed: the channel title and one MediaEntry per item, in feed order. Each
 * entry gets the item's title, description, publication date, audio enclosure url, iTunes
 * author (as artist), iTunes duration (in seconds), categories (as tags) and the channel title
 * (as album).
 */
final class MediaFeed
{
    /**
     * The iTunes namespace without its scheme, so http and https forms both match.
     */
    private static final String ITUNES_NAMESPACE = "itunes.com/dtds/podcast-1.0.dtd";

    private final List<MediaEntry> entries = new ArrayList<MediaEntry>();
    private String title = "";

    private MediaFeed()
    {
    }

    /**
     * Reads a whole feed; the stream's encoding comes from its XML declaration. A document that
     * is not well-formed XML, has no RSS channel or ends inside it throws IOException.
     */
    static MediaFeed parse(InputStream in) throws IOException
    {
        MediaFeed feed = new MediaFeed();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            boolean channel = false;
            boolean channelClosed = false;
            MediaEntry entry = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    boolean itunes = isItunes(parser.getNamespace());
                    boolean plain = parser.getNamespace() == null || parser.getNamespace().length() == 0;
                    if (plain && "channel".equals(name))
                    {
                        channel = true;
                    } else if (!channel)
                    {
                        // Elements before the channel, such as the rss root, hold no entries.
                    } else if (plain && "item".equals(name))
                    {
                        entry = new MediaEntry(feed);
                    } else if (entry == null)
                    {
                        if (plain && "title".equals(name) && feed.title.length() == 0)
                            feed.title = readText(parser);
                        else
                            skip(parser);
                    } else if (plain && "title".equals(name))
                    {
                        entry.title = readText(parser);
                    } else if (plain && "description".equals(name))
                    {
                        entry.description = readText(parser);
                    } else if (plain && "pubDate".equals(name))
                    {
                        entry.pubDate = readText(parser);
                    } else if (plain && "category".equals(name))
                    {
                        String tag = readText(parser);
                        if (tag.length() > 0)
                            entry.tags.add(tag);
                    } else if (plain && "enclosure".equals(name))
                    {
                        String url = parser.getAttributeValue(null, "url");
                        String type = parser.getAttributeValue(null, "type");
                        if (entry.url.length() == 0 && url != null && url.trim().length() > 0
                                && (type == null || type.trim().toLowerCase(Locale.US).startsWith("audio/")))
                            entry.url = url.trim();
                        skip(parser);
                    } else if (itunes && "author".equals(name))
                    {
                        entry.artist = readText(parser);
                    } else if (itunes && "duration".equals(name))
                    {
                        entry.duration = parseDuration(readText(parser));
                    } else
                    {
                        skip(parser);
                    }
                } else if (event == XmlPullParser.END_TAG && entry != null && "item".equals(parser.getName()))
                {
                    feed.entries.add(entry);
                    entry = null;
                } else if (event == XmlPullParser.END_TAG && entry == null && "channel".equals(parser.getName()))
                {
                    channelClosed = true;
                }
                event = parser.next();
            }
            if (!channel)
                throw new IOException("Not an RSS feed");
            if (!channelClosed)
                throw new IOException("Feed ends early");
        }
        catch (XmlPullParserException e)
        {
            throw new IOException("Unable to read feed: " + e.getMessage(), e);
        }
        for (MediaEntry entry : feed.entries)
        {
            if (entry.album.length() == 0)
                entry.album = feed.title;
        }
        return feed;
    }

    List<MediaEntry> getEntries()
    {
        return this.entries;
    }

    /**
     * Seconds from an iTunes duration: "h:mm:ss", "mm:ss" or a number of seconds. Anything else
     * gives 0.
     */
    static int parseDuration(String text)
    {
        if (text == null || text.trim().length() == 0)
            return 0;
        String[] parts = text.trim().split(":");
        if (parts.length > 3)
            return 0;
        try
        {
            double seconds = 0;
            for (String part : parts)
            {
                double value = Double.parseDouble(part.trim());
                if (value < 0)
                    return 0;
                seconds = seconds * 60 + value;
            }
            return (int) Math.min(seconds, Integer.MAX_VALUE);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static boolean isItunes(String namespace)
    {
        return namespace != null && namespace.toLowerCase(Locale.US).contains(ITUNES_NAMESPACE);
    }

    /**
     * The text inside the current element, ending on its end tag. Text of nested elements is
     * kept, their tags dropped.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0)
        {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG)
                depth++;
            else if (event == XmlPullParser.END_TAG)
                depth--;
            else if (event == XmlPullParser.TEXT)
                text.append(parser.getText());
            else if (event == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("Unexpected end of feed");
        }
        return text.toString().trim();
    }

    /**
     * Moves past the current element and everything in it, ending on its end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        readText(parser);
    }
}
