package com.mivorio.dev94720.app367480;

import android.app.Service;
import android.os.Binder;

/**
 * Binder of a local service: a bound client takes the service itself from it.
 */
public final class ServiceBinder
        extends Binder
{
    private final Service service;

    public ServiceBinder(Service service)
    {
        this.service = service;
    }

    public final Service getService()
    {
        return this.service;
    }
}
