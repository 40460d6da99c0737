package com.mivorio.dev94720.app367480;

/**
 * Outcome of a playlist manager request; an ERROR broadcast carries its name.
 */
public enum PlaylistStatus
{
    OK, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING;
}
