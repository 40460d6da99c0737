package com.mivorio.dev94720.app367480;

/**
 * Receives a live stream's info, or StreamInfo.empty() when it could not be read.
 */
public interface StreamInfoListener
{
    void onStreamInfo(StreamInfo info);
}
