package com.mivorio.dev94720.app367480;

/**
 * How PlaylistExpander orders the tracks: as given, or by title.
 */
public enum SortMethod
{
    MANUAL, TITLE;
}
