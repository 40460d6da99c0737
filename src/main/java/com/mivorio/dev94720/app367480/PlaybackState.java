/*
 * Playback states used by AudioService; for example, the state is set to Stopped after a player
 * reset.
 */
package com.mivorio.dev94720.app367480;

enum PlaybackState
{
    Stopped, Preparing, Playing, Paused;
}
