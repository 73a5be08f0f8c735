/*
 * Keeps typed, parsed copies of the authorization and config state held by CoreConfigModel and
 * announces each change to them on the model bus. Subclasses supply the two parse methods. The
 * update methods parse the JSON, mark the model available and pass the result to the set methods.
 * The set methods compare old and new values against the defaults to pick an add, change or remove
 * event. Two inner handlers turn core bus events into those calls, and onFetch syncs once from the
 * core model and can optionally block until both add events have been seen. The configID field is
 * shared by both sides, so whichever set call ran last decides its value.
 */
package com.htc.cs.dm.config.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.htc.cs.dm.config.DMException;
import com.htc.cs.dm.config.TimeoutException;
import com.htc.cs.dm.config.UnavailableException;
import com.htc.cs.dm.config.model.event.CoreAuthorizationAddEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationChangeEvent;
import com.htc.cs.dm.config.model.event.CoreAuthorizationRemoveEvent;
import com.htc.cs.dm.config.model.event.CoreConfigAddEvent;
import com.htc.cs.dm.config.model.event.CoreConfigChangeEvent;
import com.htc.cs.dm.config.model.event.CoreConfigRemoveEvent;
import com.htc.cs.dm.config.model.event.DataBindingAuthorizationAddEvent;
import com.htc.cs.dm.config.model.event.DataBindingAuthorizationChangeEvent;
import com.htc.cs.dm.config.model.event.DataBindingAuthorizationRemoveEvent;
import com.htc.cs.dm.config.model.event.DataBindingBaseEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigAddEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigChangeEvent;
import com.htc.cs.dm.config.model.event.DataBindingConfigRemoveEvent;
import com.htc.cs.util.model.BaseModelCollection;
import com.htc.cs.util.model.Model;
import com.htc.cs.util.model.ModelHandlerTask;
import com.htc.cs.util.model.event.ModelBusProvider;
import com.squareup.otto.Subscribe;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConfigBindingType is whatever parseConfigRepresentation returns and AuthorizationDataBindingType
 * whatever parseAuthorizationDataRepresentation returns; the model never looks inside either.
 */
public abstract class DataBindingConfigModel<ConfigBindingType, AuthorizationDataBindingType> extends BaseModelCollection {

    /**
     * Waiting is off unless the caller puts true under OPTIONS_WAIT_UNTIL_AVAILABLE in the fetch
     * options.
     */
    public static final boolean DEFAULT_WAIT_UNTIL_AVAILABLE = false;

    /**
     * Seconds, because waitUntilAvailable awaits with TimeUnit.SECONDS.
     */
    public static final int DEFAULT_WAIT_UNTIL_AVAILABLE_TIMEOUT = 30;

    static final Logger LOGGER = LoggerFactory.getLogger(DataBindingConfigModel.class);

    /**
     * Bundle keys read by onFetch; a missing key falls back to the DEFAULT_ values above.
     */
    public static final String OPTIONS_WAIT_UNTIL_AVAILABLE = "waitUntilAvailable";

    public static final String OPTIONS_WAIT_UNTIL_AVAILABLE_TIMEOUT = "waitUntilAvailableTimeout";

    private static final boolean SECURITY_DEBUG_BUILD = false;

    private static final String UNDEFINED_CONFIG_ID = "undefined";

    /**
     * Holds a boxed Integer; the constructor sets it to the default code, so get().intValue() in
     * setAuthorizationBinding does not unbox null after construction.
     */
    private AtomicReference<Integer> authorizationCodeBinding;

    private String authorizationDataJson;

    private AtomicReference<AuthorizationDataBindingType> authorizationDataBinding;

    protected Context appContext;

    private AtomicReference<ConfigBindingType> configBinding;

    /**
     * Written by both setAuthorizationBinding and setConfigBinding, and reset to "undefined" by
     * either remove path.
     */
    private String configID;

    private String configJson;

    private CoreConfigModel coreConfigModel;

    /**
     * The three defaults act as "nothing bound" sentinels. The set methods compare them with ==,
     * so a parser returning an equal but distinct object counts as real data.
     */
    AuthorizationDataBindingType defaultAuthorizationDataBinding;

    int defaultAuthorizationCode;

    ConfigBindingType defaultConfigBinding;

    private AuthorizationEventHandler authorizationEventHandler;

    private ConfigEventHandler configEventHandler;

    /**
     * The create methods run inside this constructor, before a subclass's own field initializers,
     * so overrides should not depend on subclass fields.
     */
    protected DataBindingConfigModel(Context appContext, String modelID) {
        super(appContext, modelID);

        this.authorizationCodeBinding = new AtomicReference<Integer>();
        this.authorizationDataBinding = new AtomicReference<AuthorizationDataBindingType>();

        this.configBinding = new AtomicReference<ConfigBindingType>();

        // Only the application context is stored, which is what AvailabilityHandler later uses to
        // find the main looper.
        this.appContext = appContext.getApplicationContext();

        this.coreConfigModel = CoreConfigModel.get(appContext);
        // Registers the core model as a member of this collection.
        addModel(this.coreConfigModel);

        this.defaultAuthorizationCode = createDefaultAuthorizationCode();
        this.defaultAuthorizationDataBinding = createDefaultAuthorizationDataBinding();
        this.defaultConfigBinding = createDefaultConfigBinding();

        this.configID = UNDEFINED_CONFIG_ID;
        this.authorizationDataJson = null;
        this.configJson = null;

        // Bindings start at the sentinels, so the first real data from the core model produces add
        // events, not change events.
        this.authorizationCodeBinding.set(this.defaultAuthorizationCode);
        this.authorizationDataBinding.set(this.defaultAuthorizationDataBinding);

        this.configBinding.set(this.defaultConfigBinding);

        // Both handlers stay registered on the bus until onDispose unregisters them.
        authorizationEventHandler = new AuthorizationEventHandler(this);
        ModelBusProvider.get().register(authorizationEventHandler);

        configEventHandler = new ConfigEventHandler(this);
        ModelBusProvider.get().register(configEventHandler);
    }

    /**
     * With the default null binding, the pair (null, -1) is what setAuthorizationBinding treats as
     * "no authorization".
     */
    protected int createDefaultAuthorizationCode() {
        return -1;
    }

    protected AuthorizationDataBindingType createDefaultAuthorizationDataBinding() {
        return null;
    }

    protected ConfigBindingType createDefaultConfigBinding() {
        return null;
    }

    /**
     * Each public getter calls checkAvailable first; isAvailable is set to true by the update
     * methods.
     */
    public int getAuthorizationCode() {
        checkAvailable();
        return this.authorizationCodeBinding.get();
    }

    public AuthorizationDataBindingType getAuthorizationData() {
        checkAvailable();
        return this.authorizationDataBinding.get();
    }

    public ConfigBindingType getConfig() {
        checkAvailable();
        return this.configBinding.get();
    }

    public String getConfigID() {
        checkAvailable();
        return this.configID;
    }

    protected int getDefaultAuthorizationCode() {
        return defaultAuthorizationCode;
    }

    protected AuthorizationDataBindingType getDefaultAuthorizationDataBinding() {
        return defaultAuthorizationDataBinding;
    }

    protected ConfigBindingType getDefaultConfigBinding() {
        return defaultConfigBinding;
    }

    @Override
    public void onDispose(Bundle options) {
        LOGGER.trace("model={}, options={}", this, options);

        // Nulling each handler after unregistering means a second dispose skips the unregister
        // calls.
        if (authorizationEventHandler != null) {
            ModelBusProvider.get().unregister(authorizationEventHandler);
            authorizationEventHandler = null;
        }

        if (configEventHandler != null) {
            ModelBusProvider.get().unregister(configEventHandler);
            configEventHandler = null;
        }

        super.onDispose(options);
    }

    @Override
    public void onFetch(ModelHandlerTask task, Bundle options) throws DMException, InterruptedException {
        LOGGER.trace("model={}, options={}", this, options);

        // Captured before super.onFetch runs, so the sync below depends on the core model's state
        // at the start of this fetch.
        final boolean isCoreConfigModelAvailable = coreConfigModel.isAvailable();

        final boolean waitUntilAvailable = options.getBoolean(OPTIONS_WAIT_UNTIL_AVAILABLE, DEFAULT_WAIT_UNTIL_AVAILABLE);

        final int waitUntilAvailableTimeout = options.getInt(OPTIONS_WAIT_UNTIL_AVAILABLE_TIMEOUT, DEFAULT_WAIT_UNTIL_AVAILABLE_TIMEOUT);

        AvailabilityHandler availabilityHandler = null;

        // Registered before super.onFetch so that add events posted during the fetch already count
        // down the latch.
        if (waitUntilAvailable) {
            availabilityHandler = new AvailabilityHandler(appContext);
            availabilityHandler.observe();
        }

        try {
            super.onFetch(task, options);
        } catch (UnavailableException e) {
            int reasonCode = e.getReasonCode();
            String reasonJson = e.getReasonJson();
            LOGGER.debug("Config content unavailable: code={}, data={}", reasonCode, reasonJson);

            // Without waiting, the UnavailableException reaches the caller. With waiting, the call
            // blocks until both add events arrive or the timeout throws TimeoutException.
            if (!waitUntilAvailable) {
                throw e;
            }

            availabilityHandler.waitUntilAvailable(waitUntilAvailableTimeout);
        } finally {
            // Runs on success too; dispose is harmless after waitUntilAvailable has already
            // disposed the handler, because the latch is then null.
            if (availabilityHandler != null) {
                availabilityHandler.dispose();
            }
        }

        // Example: if the core model was available with ID "a", code 1 and some authorization
        // JSON, both bindings are parsed, and from the initial defaults this posts an
        // authorization add event and a config add event.
        if (isCoreConfigModelAvailable) {
            LOGGER.debug("Syncing data from CoreConfigModel...");

            updateAuthorizationBinding(coreConfigModel.getConfigID(), coreConfigModel.getAuthorizationCode(), coreConfigModel.getAuthorizationDataJson());

            updateConfigBinding(coreConfigModel.getConfigID(), coreConfigModel.getConfigJson());

        } else {
            LOGGER.debug("Nothing to sync from CoreConfigModel");
        }

    }

    @Override
    public void onReset(Model.ResetType resetType, Bundle options) {
        LOGGER.trace("model={}, type={}, options={}", this, resetType, options);

        super.onReset(resetType, options);

        // Returns both sides to the sentinels with the "undefined" ID; a remove event is posted
        // only for a side that held real data.
        setAuthorizationBinding(UNDEFINED_CONFIG_ID, defaultAuthorizationCode, null, defaultAuthorizationDataBinding);

        setConfigBinding(UNDEFINED_CONFIG_ID, null, defaultConfigBinding);
    }

    protected abstract AuthorizationDataBindingType parseAuthorizationDataRepresentation(String configID, int authorizationCode, String authorizationJson);

    protected abstract ConfigBindingType parseConfigRepresentation(String configID, String configJSON);

    /**
     * Chooses the event from two flags: default to default posts nothing, default to real posts
     * Add, real to default posts Remove, real to real posts Change. Example: old (null, -1) and
     * new (binding X, 1) gives an Add event carrying newConfigID, 1 and X.
     */
    protected void setAuthorizationBinding(String newConfigID, int newAuthorizationCode, String newDocument, AuthorizationDataBindingType newBinding) {
        final boolean isNewAuthorizationDefault;

        // Both the binding and the code must equal their defaults; a default binding with code 1
        // still counts as authorized.
        if ((newBinding == this.defaultAuthorizationDataBinding) && (newAuthorizationCode == this.defaultAuthorizationCode)) {
            isNewAuthorizationDefault = true;
        } else {
            isNewAuthorizationDefault = false;
        }

        final boolean isOldAuthorizationDefault = ((this.authorizationDataBinding.get() == this.defaultAuthorizationDataBinding) && (this.authorizationCodeBinding.get().intValue() == this.defaultAuthorizationCode));

        final DataBindingBaseEvent event;

        // we have no authorization...
        if (isOldAuthorizationDefault) {

            // ...and still no auth, dont make an empty authorize change event
            if (isNewAuthorizationDefault) {
                event = null;
            }

            // ...now get new auth, make authorize add event
            else
            {
                event = new DataBindingAuthorizationAddEvent<AuthorizationDataBindingType>(this, newConfigID, newAuthorizationCode, newBinding);
            }

        }

        // we have auth...
        else
        {
            // ...now dont, make deauthorize change event
            if (isNewAuthorizationDefault)
            {
                event = new DataBindingAuthorizationRemoveEvent(this);
            }

            // ...switching auth, make authorize change event
            else
            {
                // old values first, then the new ones
                event = new DataBindingAuthorizationChangeEvent<AuthorizationDataBindingType>(this, this.configID, this.authorizationCodeBinding.get(), this.authorizationDataBinding.get(), newConfigID, newAuthorizationCode, newBinding);
            }

        }

        // The fields are updated before postEvent, so the model already holds the new values when
        // the event goes out; the Change event captured the old values above.
        this.configID = newConfigID;
        this.authorizationDataJson = newDocument;
        this.authorizationCodeBinding.set(newAuthorizationCode);
        this.authorizationDataBinding.set(newBinding);

        if (event != null) {
            postEvent(event);
        }
    }

    /**
     * Same four-way choice as setAuthorizationBinding, but only the binding's identity against
     * defaultConfigBinding decides it.
     */
    protected void setConfigBinding(String newConfigID, String newDocument, ConfigBindingType newBinding) {
        final boolean isNewConfigDefault;

        if (newBinding == this.defaultConfigBinding) {
            isNewConfigDefault = true;
        } else {
            isNewConfigDefault = false;
        }

        final boolean isOldConfigDefault;

        if (this.configBinding.get() == this.defaultConfigBinding) {
            isOldConfigDefault = true;
        } else {
            isOldConfigDefault = false;
        }

        final DataBindingBaseEvent event;

        // we have no config...
        if (isOldConfigDefault) {

            // ...and still no config, dont make an empty add event
            if (isNewConfigDefault) {
                event = null;
            }

            // ...now get new config, make config add event
            else
            {
                event = new DataBindingConfigAddEvent<ConfigBindingType>(this, newConfigID, newBinding);
            }

        }

        // we have config...
        else
        {
            // ...now dont, make config remove event
            if (isNewConfigDefault)
            {
                event = new DataBindingConfigRemoveEvent(this);
            }

            // ...switching config, make config change event
            else
            {
                // old values first, then the new ones
                event = new DataBindingConfigChangeEvent<ConfigBindingType>(this, this.configID, this.configBinding.get(), newConfigID, newBinding);
            }

        }

        // The new ID overwrites any ID set by the authorization side.
        this.configID = newConfigID;
        this.configJson = newDocument;
        this.configBinding.set(newBinding);

        if (event != null) {
            postEvent(event);
        }
    }

    /**
     * The model becomes available even when the parser returns the default binding; in that case
     * setAuthorizationBinding may post no event at all.
     */
    protected void updateAuthorizationBinding(String configID, int authorizationStatus, String authorizationJSON) {
        AuthorizationDataBindingType binding = parseAuthorizationDataRepresentation(configID, authorizationStatus, authorizationJSON);
        this.isAvailable = true;
        setAuthorizationBinding(configID, authorizationStatus, authorizationJSON, binding);
    }

    protected void updateConfigBinding(String configID, String configJSON) {
        this.configJson = configJSON;

        // The parser receives the raw JSON as given, which may be null if the event carried none.
        ConfigBindingType binding = parseConfigRepresentation(configID, configJSON);
        this.isAvailable = true;
        setConfigBinding(configID, configJSON, binding);
    }

    /**
     * Add and change events from the core both go through updateAuthorizationBinding, so the
     * outgoing event type depends on the model's current state. A core add can therefore come out
     * as a change if authorization data was already bound.
     */
    private class AuthorizationEventHandler {

        final DataBindingConfigModel<ConfigBindingType, AuthorizationDataBindingType> model;

        AuthorizationEventHandler(DataBindingConfigModel<ConfigBindingType, AuthorizationDataBindingType> model) {
            this.model = model;
        }

        @Subscribe
        public void onCoreAuthorizationAdd(CoreAuthorizationAddEvent event) {
            LOGGER.trace("event={}", event);

            model.updateAuthorizationBinding(event.getConfigID(), event.getAuthorizationCode(), event.getAuthorizationDataJson());
        }

        @Subscribe
        public void onCoreAuthorizationChange(CoreAuthorizationChangeEvent event) {
            LOGGER.trace("event={}", event);

            model.updateAuthorizationBinding(event.getConfigID(), event.getAuthorizationCode(), event.getAuthorizationDataJson());
        }

        @Subscribe
        public void onCoreAuthorizationRemove(CoreAuthorizationRemoveEvent event) {
            LOGGER.trace("event={}", event);

            // Uses the model's own sentinels, so the "already default" check in
            // setAuthorizationBinding matches by identity.
            model.setAuthorizationBinding(UNDEFINED_CONFIG_ID, model.defaultAuthorizationCode, null, model.defaultAuthorizationDataBinding);
        }

    }

    /**
     * Mirrors AuthorizationEventHandler for the config side; a core change onto a default-bound
     * model comes out as an add event.
     */
    private class ConfigEventHandler {

        final DataBindingConfigModel<ConfigBindingType, AuthorizationDataBindingType> model;

        ConfigEventHandler(DataBindingConfigModel<ConfigBindingType, AuthorizationDataBindingType> model) {
            this.model = model;
        }

        @Subscribe
        public void onCoreConfigAdd(CoreConfigAddEvent event) {
            LOGGER.trace("event={}", event);

            model.updateConfigBinding(event.getConfigID(), event.getConfigJson());
        }

        @Subscribe
        public void onCoreConfigChange(CoreConfigChangeEvent event) {
            LOGGER.trace("event={}", event);

            model.updateConfigBinding(event.getConfigID(), event.getConfigJson());
        }

        @Subscribe
        public void onCoreConfigRemove(CoreConfigRemoveEvent event) {
            LOGGER.trace("event={}", event);

            // Clears the config back to its sentinel, posting a remove event only if a real
            // binding was held.
            model.setConfigBinding(UNDEFINED_CONFIG_ID, null, model.defaultConfigBinding);
        }

    }

    /**
     * Lives for one onFetch: observe registers it and creates the latch, the two add events count
     * it down, and dispose unregisters it and drops the latch.
     */
    private static class AvailabilityHandler {

        private Context context;

        private CountDownLatch countDownLatch;

        public AvailabilityHandler(Context context) {
            this.context = context;
        }

        /**
         * Looper.myLooper is null on threads without a looper, and those pass; only the thread
         * whose looper is the main looper is rejected.
         */
        private void ensureNotOnMainThread(Context context) {
            Looper myLooper = Looper.myLooper();

            if ((myLooper != null) && (myLooper == context.getMainLooper())) {
                IllegalStateException ise = new IllegalStateException("calling this from your main thread can lead to deadlock");

                LOGGER.error("calling this from your main thread can lead to deadlock and/or ANRs", ise);

                throw ise;
            }
        }

        /**
         * A null latch means observe was never called or dispose already ran, so repeated calls
         * unregister at most once per observe.
         */
        public void dispose() {
            if (this.countDownLatch == null) {
                return;
            }

            LOGGER.trace("unregistering handler");

            ModelBusProvider.get().unregister(this);

            this.countDownLatch = null;
        }

        public void observe() {
            LOGGER.trace("registering handler");

            // released once both the authorization and the config add events have arrived
            this.countDownLatch = new CountDownLatch(2);

            // The latch is created before registering, so an event delivered right after
            // registration finds it set.
            ModelBusProvider.get().register(this);
        }

        /**
         * Any authorization add event posted on the bus counts, whichever model posted it.
         */
        @Subscribe
        public void onDataBindingAuthorizationAdd(DataBindingAuthorizationAddEvent<Model> event) {
            LOGGER.trace("onDataBindingAuthorizationAdd: event={}", event);

            this.countDownLatch.countDown();
        }

        /**
         * Like the authorization case, a second config add would count down too, so two of one
         * kind also release the latch.
         */
        @Subscribe
        public void onDataBindingConfigAdd(DataBindingConfigAddEvent<Model> event) {
            LOGGER.trace("onDataBindingConfigAdd: event={}", event);

            this.countDownLatch.countDown();
        }

        /**
         * Blocks for up to the given seconds. Example: with 30, if only the config add event
         * arrives, the count stays at 1, await returns false after 30 seconds, and
         * TimeoutException is thrown.
         */
        public void waitUntilAvailable(int seconds) throws InterruptedException {
            LOGGER.trace("timeout={} seconds", seconds);

            // Checked before the latch, so a main-thread caller gets the IllegalStateException
            // even if observe was called.
            ensureNotOnMainThread(this.context);

            if (this.countDownLatch == null) {
                throw new IllegalStateException("You must call \"observe\" prior to waiting for availability.");
            }

            // The finally block disposes on timeout, interruption and success alike, so this
            // handler cannot wait twice.
            try {
                if (!this.countDownLatch.await(seconds, TimeUnit.SECONDS)) {
                    LOGGER.trace("timeout");
                    throw new TimeoutException();
                }

                LOGGER.trace("available");
            } finally {
                dispose();
            }

        }

    }

}
