package com.mivorio.dev94720.app367480;

/**
 * Why a playlist manager request failed; an ERROR broadcast carries its name.
 */
public enum PlaylistStatus
{
    ERROR_EXPANDING, ERROR_SAVING;
}
