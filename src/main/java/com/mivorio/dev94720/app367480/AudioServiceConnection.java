/*
 * Bind callbacks that publish the AudioCacheService instance and a bound flag on AudioService, and
 * clear both when the connection drops.
 */
package com.mivorio.dev94720.app367480;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
        implements ServiceConnection
{
    final AudioService service;

    AudioServiceConnection(AudioService service)
    {
        this.service = service;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The binder must be a ServiceBinder whose getService returns an AudioCacheService;
        // otherwise these casts throw ClassCastException.
        this.service.cacheService = ((AudioCacheService)((ServiceBinder)binder).getService());
        this.service.cacheServiceBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        this.service.cacheServiceBound = false;
        this.service.cacheService = null;
    }
}
