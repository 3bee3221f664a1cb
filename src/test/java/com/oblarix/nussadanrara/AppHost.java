/*
 * Test helper that plays the part of the system's service scheduler for Robolectric tests. Tests
 * call runServices after anything that may start a service. It drains Robolectric's record of
 * started intents in order and delivers each to a ServiceController kept per service class. It
 * also idles loopers so that handlers and broadcasts run before the next intent. service hands
 * tests the same instance that runServices uses, and the static state is reset whenever the test
 * application changes.
 */
package com.oblarix.nussadanrara;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android's host that Robolectric leaves out: it runs the services the app starts.
 * Each started-service intent goes through its service's onStartCommand, one instance a service
 * class kept until it stops itself, as Android keeps a started service; an IntentService's worker
 * then handles it.
 */
final class AppHost {

    /**
     * The application whose services are in the map; a different one means a new test has begun.
     */
    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Static and never reset, so start ids keep rising across tests and each start gets an id
     * larger than every earlier one.
     */
    private static int startId;

    private AppHost() {
    }

    /**
     * Runs every recorded service start, idling the main looper after each, until the app is quiet.
     */
    static void runServices() {
        ShadowApplication shadowApplication = shadowOf(RuntimeEnvironment.getApplication());
        // Runs work already posted, such as an activity's start calls, so that its service starts
        // are recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services may start further services while handling an intent; those starts are appended
        // and handled in this same loop.
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            // Every started intent must name its component explicitly, since getComponent is used
            // without a check.
            ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
            controller.withIntent(intent).startCommand(0, ++startId);
            Service service = controller.get();
            if (service instanceof IntentService) {
                // Waits until the worker thread has handled what onStartCommand queued.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            if (shadowOf(service).isStoppedBySelf()) {
                // Nothing else is queued for it, so a service that stopped itself is destroyed.
                controller.destroy();
                services.remove(service.getClass());
            }
            // Delivers what the handling posted, such as local broadcasts, before the next intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The instance kept for a service class, created on first use.
     */
    static <T extends Service> T service(Class<T> serviceClass) {
        // Creating a controller here runs onCreate but not onStartCommand.
        return serviceClass.cast(controller(serviceClass.getName()).get());
    }

    private static ServiceController<? extends Service> controller(String className) {
        // Each test has an application of its own, and its own services: the last test's are
        // destroyed, so that they no longer take broadcasts.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
            services.clear();
        }
        try {
            // An unknown class name surfaces below as IllegalStateException.
            Class<? extends Service> serviceClass = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass).create();
                services.put(serviceClass, controller);
            }
            return controller;
        }
        catch (ClassNotFoundException exc) {
            throw new IllegalStateException(exc);
        }
    }
}
