/*
 * Hands a freshly loaded Drawable to the request's callback when the task runs on the handler.
 * Nothing happens if the request has no callback.
 */
package com.mivorio.dev94720.app367480;

import android.graphics.drawable.Drawable;

final class DeliverDrawableTask
        implements Runnable
{
    final LoadRequest request;
    final Drawable drawable;
    final LoaderTask parent;

    DeliverDrawableTask(LoaderTask parent, LoadRequest request, Drawable drawable)
    {
        this.parent = parent;
        this.request = request;
        this.drawable = drawable;
    }

    @Override
    public final void run()
    {
        if (this.request.callback != null) {
            this.request.callback.onDrawableLoaded(this.drawable);
        }
    }
}
