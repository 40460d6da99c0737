/*
 * Minimal contract for something that can report whether it is running and can be stopped.
 */
package com.mivorio.dev94720.app367480;

public interface Playback
{
    boolean isRunning();

    void stop();
}
