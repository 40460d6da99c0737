/*
 * Builder for CacheItem that starts blank, with path "" and no state, or copies the four fields of
 * an existing item.
 */
package com.mivorio.dev94720.app367480;

public final class CacheItemBuilder
{
    int position;
    CacheStatus state;
    boolean ready;
    String path = "";

    public CacheItemBuilder() { }

    public CacheItemBuilder(CacheItem item) {
        position = item.position;
        state = item.state;
        ready = item.ready;
        path = item.path;
    }

    public final CacheItem build() { return new CacheItem(this); }
}
