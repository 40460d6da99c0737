package com.mivorio.dev94720.app367480;

import android.graphics.drawable.Drawable;

/**
 *  A cache of Drawables.
 *  Each Drawable is identified by an int id.
 */
public interface DrawableCache
{
    /**
     * Retrieves the Drawable identified by the <code>resId</code>, or null if not cached.
     *
     * @param resId The id of the Drawable to get.
     * @return The cached Drawable, or null if not cached.
     */
    Drawable get(int resId);

    /**
     * Adds a Drawable to the cache, identified by <code>resId</code>.
     *
     * @param resId the id of the drawable.
     * @param drawable the Drawable to add to the cache.
     */
    void put(int resId, Drawable drawable);

    /**
     * Determines if a Drawable is currently cached.
     *
     * @param resId the id of the Drawable.
     * @return true if a Drawable is currently cached and not evicted; else false.
     */
    boolean contains(int resId);
}
