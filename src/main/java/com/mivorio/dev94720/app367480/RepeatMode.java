package com.mivorio.dev94720.app367480;

/**
 * How a playlist goes on when a track ends: stop at the end, repeat the track, or wrap around.
 */
public enum RepeatMode
{
    OFF, ONE_TRACK, ALL_TRACKS;
}
