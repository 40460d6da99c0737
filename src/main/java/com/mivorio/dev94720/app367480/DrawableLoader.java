package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads the drawables of the loader_drawables array off the main thread. Requests are queued
 * and drained by a LoaderTask on a background thread; results are kept in an LruDrawableCache and
 * delivered to the request's callback on the main thread.
 */
final class DrawableLoader
{
    /**
     * One background thread for every loader, so queued requests are served in order.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "DrawableLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Pending LoadRequests, taken from the front by LoaderTask.
     */
    final List<LoadRequest> requests = Collections.synchronizedList(new ArrayList<LoadRequest>());
    final DrawableCache cache;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The application context, held weakly.
     */
    WeakReference<Context> contextRef;
    /**
     * The TypedArray of loader_drawables, held weakly; LoaderTask rebuilds it through
     * loadDrawables when it has been collected.
     */
    WeakReference<TypedArray> drawablesRef;

    DrawableLoader(Context context)
    {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.contextRef = new WeakReference<Context>(appContext);
        this.cache = new LruDrawableCache(appContext);
    }

    /**
     * The context this loader was made for, or null once collected.
     */
    Context getContext()
    {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * (Re)builds the TypedArray of the drawables this loader serves.
     */
    synchronized void loadDrawables(Resources resources)
    {
        TypedArray drawables = resources.obtainTypedArray(R.array.loader_drawables);
        this.drawablesRef = new WeakReference<TypedArray>(drawables);
    }

    /**
     * The index of the drawable resource resId in loader_drawables, or -1.
     */
    static int indexOf(Resources resources, int resId)
    {
        TypedArray drawables = resources.obtainTypedArray(R.array.loader_drawables);
        try
        {
            for (int i = 0; i < drawables.length(); i++)
            {
                if (drawables.getResourceId(i, 0) == resId)
                {
                    return i;
                }
            }
        }
        finally
        {
            drawables.recycle();
        }
        return -1;
    }

    /**
     * Queues the drawable at index of loader_drawables; callback gets it on the main thread.
     */
    void load(int index, DrawableCallback callback)
    {
        LoadRequest request = new LoadRequest(this);
        request.index = index;
        request.callback = callback;
        requests.add(request);
        EXECUTOR.execute(new LoaderTask(this));
    }
}
