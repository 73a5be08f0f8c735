package com.htc.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.htc.cs.util.model.ModelRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host for started services: runs the service that an app's started intent names, as
 * Android would (an IntentService handles each intent in a new instance; a plain service is
 * created once and kept running until it stops itself).
 */
public final class ServiceHost {
    private static final Map<Class<?>, ServiceController<? extends Service>> RUNNING = new HashMap<>();

    private ServiceHost() {
    }

    /** A new test: no service runs yet, and the app's user preference model kept from an earlier test's Application is dropped. */
    public static void reset(Application app) {
        RUNNING.clear();
        ModelRegistry.get(app).unregisterModel(ModelRegistry.APP_USER_PREFS);
    }

    /**
     * As in a new process of the app: the given singletons' static object fields (their instance and
     * what it cached) go back to null, since they keep the Application and settings of the test that made them.
     */
    public static void forgetSingletons(Class<?>... singletons) throws IllegalAccessException {
        for (Class<?> cls : singletons) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the next started service intent of the app (others belong to other apps); returns it, or null when none was started. */
    @SuppressWarnings("unchecked")
    public static Intent runNext(Application app) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null && intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            run((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
        }
        return intent;
    }

    /** Runs every started service intent, including those that the services start in turn. */
    public static void runAll(Application app) throws Exception {
        while (runNext(app) != null) {
        }
    }

    /** Delivers the intent to the service, as the host would. */
    @SuppressWarnings("unchecked")
    public static void run(Class<? extends Service> cls, Intent intent) throws Exception {
        if (IntentService.class.isAssignableFrom(cls)) {
            IntentService service = Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            ServiceController<? extends Service> service = RUNNING.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                RUNNING.put(cls, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                RUNNING.remove(cls).destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
