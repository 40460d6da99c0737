package com.mivorio.dev94720.app367480;

/**
 * Receives the title a live stream is playing, and the stream's own name to fall back on.
 */
public interface StreamTitleListener
{
    void onStreamTitle(String title, String fallbackTitle);
}
