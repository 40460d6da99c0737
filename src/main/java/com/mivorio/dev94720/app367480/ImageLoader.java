package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Sets a screen's image from a drawable resource without decoding it on the main thread: the
 * drawables of loader_drawables go through a shared DrawableLoader and its cache.
 */
public final class ImageLoader
{
    private static DrawableLoader loader;

    private ImageLoader()
    {
    }

    /**
     * The drawable is set on imageView when it is delivered. A drawable that is not in
     * loader_drawables is set at once.
     */
    public static void loadImage(ImageView imageView, Resources resources, int resId)
    {
        if (imageView == null)
        {
            return;
        }
        int index = DrawableLoader.indexOf(resources, resId);
        if (index < 0)
        {
            imageView.setImageResource(resId);
            return;
        }
        getLoader(imageView.getContext()).load(index, new ImageViewCallback(imageView));
    }

    /**
     * The shared loader, made anew when the application it was made for is gone.
     */
    static synchronized DrawableLoader getLoader(Context context)
    {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (loader == null || loader.getContext() != appContext)
        {
            loader = new DrawableLoader(appContext);
        }
        return loader;
    }

    /**
     * Puts the delivered drawable into the view, unless the view has been collected.
     */
    static final class ImageViewCallback implements DrawableCallback
    {
        private final WeakReference<ImageView> viewRef;

        ImageViewCallback(ImageView imageView)
        {
            this.viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void onDrawableLoaded(Drawable drawable)
        {
            ImageView imageView = viewRef.get();
            if (imageView != null)
            {
                imageView.setImageDrawable(drawable);
            }
        }
    }
}
