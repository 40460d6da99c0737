package com.mivorio.dev94720.app367480;

/**
 * Receives the tags a metadata task read, or AudioMetadata.empty().
 */
public interface MetadataListener
{
    void onMetadataLoaded(AudioMetadata metadata);
}
