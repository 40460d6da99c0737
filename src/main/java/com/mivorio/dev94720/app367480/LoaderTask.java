/*
 * Background worker that drains DrawableLoader's request queue. It loads each requested Drawable
 * from a TypedArray into the shared cache and posts delivery to the owner's handler. The owner
 * holds the Context and the TypedArray weakly, so both are read again for each request, and the
 * array is reloaded when it has been collected. A request that fails any check is dropped without
 * a callback.
 */
package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class LoaderTask
        implements Runnable
{
    final DrawableLoader owner;

    LoaderTask(DrawableLoader owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Locking on this task keeps two runs of the same LoaderTask from draining the queue at
        // the same time.
        synchronized (this)
        {
            while (this.owner.requests.size() > 0)
            {
                // Requests are taken from the front, so they are served in the order they were
                // added.
                LoadRequest request = this.owner.requests.remove(0);
                if (request == null)
                    continue;
                // Already cached: deliver the cached Drawable on the handler's thread.
                if ((this.owner.cache.contains(request.index)) && (this.owner.cache.get(request.index) != null))
                {
                    this.owner.handler.post(new DeliverCachedTask(this, request));
                    continue;
                }
                Context context = null;
                if (this.owner.contextRef != null) {
                    context = this.owner.contextRef.get();
                }
                TypedArray drawables = null;
                if (this.owner.drawablesRef != null) {
                    drawables = this.owner.drawablesRef.get();
                }
                if ((drawables == null) && (context != null)) {
                    this.owner.loadDrawables(context.getResources());
                    if (this.owner.drawablesRef != null) {
                        drawables = this.owner.drawablesRef.get();
                    }
                }
                if ((context != null) && (drawables != null) && (request != null) && (request.index >= 0) && (request.index < 16777215) && (request.index < drawables.length())) {
                    try
                    {
                        // A missing resource throws Resources.NotFoundException, which is
                        // swallowed below, so that request is dropped.
                        Drawable drawable = drawables.getDrawable(request.index);
                        if (drawable != null)
                        {
                            this.owner.cache.put(request.index, drawable);
                            this.owner.handler.post(new DeliverDrawableTask(this, request, drawable));
                        }
                    }
                    catch (Resources.NotFoundException ignored)
                    {
                    }
                }
            }
        }
    }
}
