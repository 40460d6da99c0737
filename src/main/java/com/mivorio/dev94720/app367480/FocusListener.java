/*
 * Receives focus gains and losses; canDuck tells whether playback may continue at lower volume.
 */
package com.mivorio.dev94720.app367480;

public interface FocusListener
{
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
