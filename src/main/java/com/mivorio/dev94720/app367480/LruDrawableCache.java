/*
 * Drawable cache backed by Picasso's LruCache of Bitmaps, keyed by the decimal string of the id.
 * On put, any Drawable that is not a BitmapDrawable is rasterized to a bitmap. On get, the stored
 * Bitmap is wrapped in a new BitmapDrawable, using resources from a weakly held Context.
 */
package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 *  A cache that stores Drawables as Bitmaps in an LRU cache.
 *  Each Drawable is identified by an int id.
 */
public final class LruDrawableCache implements DrawableCache
{
    private final LruCache cache;
    private WeakReference<Context> contextRef = null;

    /**
     *  Instantiates a new {@link Drawable} cache.
     *
     *  @param context The current Context.
     */
    public LruDrawableCache(Context context)
    {
        this.cache = new LruCache(context);
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    public final Drawable get(int resId)
    {
        Bitmap bitmap = (this.cache.get(Integer.toString(resId)));
        Drawable drawable = null;
        Context context = null;
        Resources resources = null;
        // If the Context has been collected, get returns null even for a cached bitmap, so
        // contains can be true while get returns null.
        if (this.contextRef != null && (context = this.contextRef.get()) != null)
            resources = context.getResources();
        if (bitmap != null && resources != null)
            drawable = new BitmapDrawable(resources, bitmap);
        return drawable;
    }

    @Override
    public final void put(int resId, Drawable drawable)
    {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        else
        {
            int width = drawable.getIntrinsicWidth();
            // A Drawable without an intrinsic size reports a non-positive value, which becomes 1,
            // so such a Drawable is stored as a 1x1 bitmap.
            if (width <= 0) width = 1;
            int height = drawable.getIntrinsicHeight();
            if (height <= 0) height = 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // setBounds changes the bounds of the caller's Drawable as a side effect of
            // rasterizing it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        // A BitmapDrawable that has no bitmap leaves nothing stored.
        if (bitmap != null)
            this.cache.set(Integer.toString(resId), bitmap);
    }

    @Override
    public final boolean contains(int resId)
    {
        return this.cache.get(Integer.toString(resId)) != null;
    }
}
