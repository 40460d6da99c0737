/*
 * Relays each cache state change as a broadcast from AudioCacheService first, then to the
 * service's cacheListener when one is set.
 */
package com.mivorio.dev94720.app367480;

final class AudioCacheListener
        implements CacheListener
{
    final AudioCacheService service;

    AudioCacheListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public final void onStateChanged(String url, CacheStatus state)
    {
        this.service.broadcastStatusChange(url, state);
        if (this.service.cacheListener != null) {
            this.service.cacheListener.onStateChanged(url, state);
        }
    }
}
