/*
 * Stands in for the system around the app's services in Robolectric tests. Each Host keeps one
 * instance per service class and registers the AudioService and AudioCacheService binders when it
 * is constructed. run() then feeds queued started-service intents to those same instances on the
 * calling thread, idling the main looper between them. Tests therefore see started, bound and
 * broadcast work finished, and in order.
 */
package com.SolsaZa.HatemEraqi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does for the app and Robolectric leaves to the test: it runs the services that
 * the app starts and binds, and tells MediaPlayer that every data source is a 3 s track.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The binder comes from the instance that service() keeps, so bound calls and started
        // calls reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        // The cache service binds only for this exact intent, with its START action and class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.SolsaZa.HatemEraqi.AudioCache.action.START", null, app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Built and created lazily, once per class name; later calls return the stored instance,
        // whose type matches T because the key is T's name.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T)service;
    }

    /**
     * Hands each started service its intents, and runs the main thread, until all is done.
     */
    void run() throws Exception {
        // Idling first lets work already posted, for example from onCreate, start its services
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns. Services started while one intent
        // is handled join the queue, so the loop ends only when none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // onHandleIntent is called directly so the work finishes before run returns.
                // getDeclaredMethod finds it only if the concrete class itself declares it.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 0);
            }
            // Idling after each intent delivers its posted work and broadcasts before the next
            // intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
