package com.mivorio.dev94720.app367480;

/**
 * What play does with a remote track that is not in the cache: stream it, or download it and play the file.
 */
public enum PlayMode
{
    STREAM, DOWNLOAD;
}
