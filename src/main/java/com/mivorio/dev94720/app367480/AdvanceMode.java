package com.mivorio.dev94720.app367480;

/**
 * Why a playlist moves on: the user asked for the next track, or the current one ended.
 */
public enum AdvanceMode
{
    MANUAL, AUTOMATIC;
}
