package com.mivorio.dev94720.app367480;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the session/analytics hooks the screens call at each step of their lifecycle; no
 * job depends on them. It only counts the screens that are started and logs each call.
 */
public final class AppSession
{
    private static final String TAG = "AppSession";

    /**
     * Screens started and not yet stopped.
     */
    private static int startedActivities = 0;

    private AppSession()
    {
    }

    public static void onActivityCreated()
    {
        Log.d(TAG, "created");
    }

    public static synchronized void onActivityStarted()
    {
        startedActivities++;
        Log.d(TAG, "started (" + startedActivities + " started)");
    }

    public static void onActivityRestarted()
    {
        Log.d(TAG, "restarted");
    }

    public static void onActivityResumed(Activity activity)
    {
        Log.d(TAG, "resumed " + (activity != null ? activity.getClass().getSimpleName() : ""));
    }

    public static void beforeActivityPaused()
    {
        Log.d(TAG, "pausing");
    }

    public static void onActivityPaused()
    {
        Log.d(TAG, "paused");
    }

    public static synchronized void onActivityStopped()
    {
        if (startedActivities > 0)
        {
            startedActivities--;
        }
        Log.d(TAG, "stopped (" + startedActivities + " started)");
    }

    public static void onActivityDestroyed()
    {
        Log.d(TAG, "destroyed");
    }

    public static void onActivityBackPressed(Activity activity)
    {
        Log.d(TAG, "back pressed in " + (activity != null ? activity.getClass().getSimpleName() : ""));
    }
}
