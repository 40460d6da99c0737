/*
 * Contract for a cache record store keyed by strings such as URLs. It offers typed getters and
 * setters, item and state lookup, file presence and readiness checks, and registration of
 * listeners for state changes.
 */
package com.mivorio.dev94720.app367480;

public interface CacheStore
{
	int getInt(String key);

    boolean hasFile(String url);

    boolean isReady(String url);

    CacheStatus getState(String url);

    String getPath(String key);

    String getDirectory();

    String getName(String key);

    String getUrl(String key);

    void putBoolean(String key, boolean value);
    void putInt(String key, int value);
    void putItem(String url, int positionInList, CacheStatus state);
    void putState(String key, CacheStatus status);
    void putString(String key, String value);

    CacheItem getItem(String url);

    void addListener(CacheListener listener);
}
