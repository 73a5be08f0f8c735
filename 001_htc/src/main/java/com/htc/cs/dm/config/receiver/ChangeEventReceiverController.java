/*
 * Keeps one process-wide controller that owns at most one dynamically registered
 * ChangeEventReceiver on the application context. The receiver listens for the two change actions.
 * It takes broadcasts only from senders holding the SEND_CHANGE_EVENT permission. Callers must
 * pair registerReceiver with unregisterReceiver, because registering twice without unregistering
 * throws.
 */
package com.htc.cs.dm.config.receiver;

import android.content.Context;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEventReceiverController {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ChangeEventReceiverController.class);

    /**
     * Created lazily in get() under the class lock, so concurrent first calls still yield a single
     * instance.
     */
    private static ChangeEventReceiverController sInstance = null;

    private Context appContext = null;

    private ChangeEventReceiver receiver = null;

    private ChangeEventReceiverController(Context context) {
        // Keeps the application context instead of the caller's, so the long-lived singleton does
        // not hold on to an Activity or another short-lived context.
        appContext = context.getApplicationContext();
    }

    public static ChangeEventReceiverController get(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }

        synchronized (ChangeEventReceiverController.class) {
            if (sInstance == null) {
                sInstance = new ChangeEventReceiverController(context);
                LOGGER.debug("Created new instance: {}", sInstance);
            }

            return sInstance;
        }
    }

    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.htc.cs.dm.intent.action.AUTHORIZATION_CHANGE");
        intentFilter.addAction("com.htc.cs.dm.intent.action.CONFIG_CHANGE");

        return intentFilter;
    }

    public void registerReceiver() {
        LOGGER.trace("enter");

        synchronized (this) {
            if (receiver != null) {
                throw new IllegalStateException("A receiver has already been registered!");
            }

            LOGGER.debug("Registering new receiver...");

            receiver = new ChangeEventReceiver();
            IntentFilter intentFilter = makeIntentFilter();

            // The permission argument limits who may send, and the null scheduler makes onReceive
            // run on the main thread.
            appContext.registerReceiver(receiver, intentFilter,
                    "com.htc.cs.dm.permission.SEND_CHANGE_EVENT", null);
        }
    }

    public void unregisterReceiver() {
        LOGGER.trace("enter");

        synchronized (this) {
            // When nothing is registered this does nothing, so repeated calls are harmless.
            if (receiver != null) {
                LOGGER.debug("Existing receiver being unregistered");

                appContext.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }
}
