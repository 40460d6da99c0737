package com.mivorio.dev94720.app367480;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

/**
 * Static checks of the network and of external storage, asked before downloads and when choosing
 * how often live stream titles are polled.
 */
final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * True when the active network is connected. The application context is taken from the
     * running process; without it, or without a connectivity service, the network is taken as
     * available and the request itself reports any failure.
     */
    static boolean isAvailable()
    {
        Context context = ActivityThread.currentApplication();
        if (context == null)
            return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True on a connected wifi, ethernet or wimax network, or on a mobile network of 3G speed or
     * better.
     */
    static boolean isFastConnection(Context context)
    {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        switch (info.getType())
        {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                return isFastMobile(info.getSubtype());
            default:
                return false;
        }
    }

    private static boolean isFastMobile(int subtype)
    {
        switch (subtype)
        {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
