package com.mivorio.dev94720.app367480;

/**
 * Order in which a playlist's tracks follow each other.
 */
public enum PlaybackOrder
{
    SEQUENTIAL, SHUFFLE;
}
