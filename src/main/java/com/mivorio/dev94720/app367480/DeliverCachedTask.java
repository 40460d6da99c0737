/*
 * Delivers an already cached Drawable to a request's callback. The cache is read again when the
 * task runs, so a null callback, or an entry that is gone by then, means nothing is delivered.
 */
package com.mivorio.dev94720.app367480;

import android.graphics.drawable.Drawable;

final class DeliverCachedTask
        implements Runnable
{
    final LoadRequest request;
    final LoaderTask parent;

    DeliverCachedTask(LoaderTask parent, LoadRequest request)
    {
        this.parent = parent;
        this.request = request;
    }

    @Override
    public final void run()
    {
        Drawable drawable;
        if (this.request.callback != null)
        {
            drawable = this.parent.owner.cache.get(this.request.index);
            if (drawable != null) {
                this.request.callback.onDrawableLoaded(drawable);
            }
        }
    }
}
