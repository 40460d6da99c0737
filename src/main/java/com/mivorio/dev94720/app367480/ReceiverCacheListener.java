/*
 * Same relay as for direct cache changes, reached through the loader receiver's service: it
 * broadcasts the state change, then notifies the service's cacheListener if one is set.
 */
package com.mivorio.dev94720.app367480;

final class ReceiverCacheListener
        implements CacheListener
{
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    ReceiverCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void onStateChanged(String url, CacheStatus state)
    {
        this.receiver.service.broadcastStatusChange(url, state);
        if (this.receiver.service.cacheListener != null) {
            this.receiver.service.cacheListener.onStateChanged(url, state);
        }
    }
}
