package com.mivorio.dev94720.app367480;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 as in RSS ("Tue, 02 Jan 2024 10:00:00 +0000", with
 * zone names such as "GMT" or "EST", without seconds or without the day name) and ISO 8601 as in
 * Atom ("2024-01-02T10:00:00Z", with or without fractions and offsets, or a plain date).
 */
public final class DateParser
{
    /**
     * Tried in this order; the whole text must match a pattern. The day name of RFC 822 dates is
     * taken off before, as feeds often give a wrong one.
     */
    private static final String[] PATTERNS = {
        "dd MMM yyyy HH:mm:ss Z",
        "dd MMM yyyy HH:mm:ss z",
        "dd MMM yyyy HH:mm Z",
        "dd MMM yyyy HH:mm z",
        "dd MMM yyyy HH:mm:ss",
        "dd MMM yyyy HH:mm",
        "dd MMM yyyy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd",
    };

    private DateParser()
    {
    }

    /**
     * Returns null for null, empty or unreadable text. Text without a zone is read in the
     * device's zone.
     */
    public static Date parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        // Example: "Tue,  2 Jan 2024 10:00 GMT" becomes "2 Jan 2024 10:00 GMT".
        String value = text.trim().replaceAll("\\s+", " ").replaceFirst("^[A-Za-z]+, ?", "");
        if (value.length() == 0)
        {
            return null;
        }

        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length())
            {
                return date;
            }
        }
        return null;
    }
}
