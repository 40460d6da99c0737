package com.mivorio.dev94720.app367480;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the session/analytics hooks: the per-screen set-up call at the end of onCreate;
 * no job depends on it. It only counts and logs the calls.
 */
public final class ActivityInitializer
{
    private static final String TAG = "ActivityInitializer";

    private static int initializedCount = 0;

    private ActivityInitializer()
    {
    }

    public static synchronized void initialize(Activity activity)
    {
        initializedCount++;
        Log.d(TAG, "initialize " + (activity != null ? activity.getClass().getSimpleName() : "")
                + " (" + initializedCount + ")");
    }
}
