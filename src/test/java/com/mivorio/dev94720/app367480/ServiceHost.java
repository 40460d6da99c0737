package com.mivorio.dev94720.app367480;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: the bound services are real instances whose
 * binders bindService hands over, and every started service intent reaches a real instance of its
 * service (created on first use) through onStartCommand.
 */
final class ServiceHost
{
    private final Application app;
    private final ShadowApplication shadowApp;
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    ServiceHost(Application app)
    {
        this.app = app;
        this.shadowApp = shadowOf(app);
        // The cache service first: the audio service binds it when it is created. Robolectric
        // matches a bind by its intent (action and component), so each action the app binds with
        // is registered.
        bindable(AudioCacheService.class, "com.mivorio.dev94720.app367480.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.dev94720.app367480.audio.action.START",
                "com.mivorio.dev94720.app367480.audio.action.PLAY");
    }

    private void bindable(Class<? extends Service> type, String... actions)
    {
        for (String action : actions)
        {
            Intent intent = new Intent(action, null, app, type);
            Service service = instance(type.getName(), intent);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    private Service instance(String className, Intent intent)
    {
        Service service = services.get(className);
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService((Class<? extends Service>)Class.forName(className), intent).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    <T extends Service> T get(Class<T> type)
    {
        return type.cast(instance(type.getName(), new Intent(app, type)));
    }

    /** Runs the main looper and hands started intents to their services until both are quiet. */
    void pump()
    {
        Intent intent;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowApp.getNextStartedService();
            if (intent != null && intent.getComponent() != null)
            {
                instance(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, ++startId);
            }
        }
        while (intent != null);
    }

    /**
     * Lets the playlist manager finish what the test started (its busy state and hand-off are
     * static, so they would reach the next test) and clears the hand-off.
     */
    void finish()
    {
        runUntil(() -> !Podcast8724_PlaylistManager.isActive(app), 30000);
        Podcast8724_PlaylistManager.setPlaylist(null);
    }

    /** Pumps until the condition holds (background work such as IntentServices finishes meanwhile). */
    void runUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        pump();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            pump();
        }
    }
}
