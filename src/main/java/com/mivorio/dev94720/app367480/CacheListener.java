/*
 * Callback that receives the URL and the new CacheStatus whenever a cache entry changes state.
 */
package com.mivorio.dev94720.app367480;

public interface CacheListener
{
    void onStateChanged(String url, CacheStatus state);
}
