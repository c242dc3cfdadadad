package com.dorrazo.gus.azmi.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, which runs no service by itself: creates each service the app
 * binds or starts, hands it the started intents, and waits for the work they queue.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    ServiceHost() {
        // The support library keeps one LocalBroadcastManager for the process: start without the
        // receivers of an earlier test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Lets a bindService with this intent reach the real service. */
    ServiceHost bindable(Intent bindIntent) {
        Service service = controller(bindIntent.getComponent().getClassName()).get();
        bindIntents.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(),
                service.onBind(bindIntent));
        return this;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        return (S) controller(serviceClass.getName()).get();
    }

    /** Delivers every started intent to its service and waits for the work, until none is left. */
    void run() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idleServices();
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) return;
                continue;
            }
            if (isBind(intent)) continue;
            start(intent);
            idleServices();
        }
        throw new AssertionError("the services keep starting each other");
    }

    /** Hands every started intent to its service, without waiting for the work it queues. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!isBind(intent)) start(intent);
        }
    }

    private void start(Intent intent) {
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Robolectric lists each bound intent as started too; a plain bind asks for no start. */
    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) return true;
        }
        return false;
    }

    private void idleServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                try {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    Looper serviceLooper = (Looper) looper.get(controller.get());
                    if (serviceLooper != null) shadowOf(serviceLooper).idle();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }
}
