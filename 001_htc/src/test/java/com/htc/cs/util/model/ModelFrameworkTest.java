package com.htc.cs.util.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.htc.backup.provider.SettingsModel;
import com.htc.cs.backup.service.model.AppModel;
import com.htc.cs.util.model.event.FetchEvent;
import com.htc.cs.util.model.event.ModelBusProvider;
import com.htc.cs.util.model.event.ResetEvent;
import com.htc.cs.util.model.event.SaveEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelFrameworkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Listens on the models' bus as the app's listeners do. */
    public static class Listener {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onFetch(FetchEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onSave(SaveEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onReset(ResetEvent event) {
            events.add(event);
        }
    }

    @Test
    public void settingWrittenThroughSettingsModelIsReadBackAfterARestart() throws Exception {
        new SettingsModel(context).setBackupOverMobile(true);
        AppModel before = AppModel.get(context);
        // A restart of the app: the registry no longer holds the model, which is built anew.
        ModelRegistry.get(context).unregisterModel(ModelRegistry.APP_USER_PREFS);
        AppModel after = AppModel.get(context);

        assertNotSame(before, after);
        assertTrue(after.isAlwaysAllowMobile());
        assertTrue(new SettingsModel(context).backupOverMobile());
    }

    @Test
    public void fetchSaveAndResetPostTheirEvents() throws Exception {
        AppModel model = AppModel.get(context);
        Listener listener = new Listener();
        ModelBusProvider.get().register(listener);
        try {
            // Waiting on a model task is for worker threads, as in the app.
            Executors.newSingleThreadExecutor().submit(() -> {
                Bundle force = new Bundle();
                force.putBoolean(Model.OPTIONS_FORCE_LOAD, true);
                model.fetch(force, null).get(10, TimeUnit.SECONDS);
                // An available model is not fetched again unless forced.
                model.fetch(null, null).get(10, TimeUnit.SECONDS);
                model.save(null, null).get(10, TimeUnit.SECONDS);
                model.reset(null);
                return null;
            }).get(30, TimeUnit.SECONDS);
        } finally {
            ModelBusProvider.get().unregister(listener);
        }
        assertEquals(3, listener.events.size());
        assertTrue(listener.events.get(0) instanceof FetchEvent);
        assertTrue(listener.events.get(1) instanceof SaveEvent);
        assertTrue(listener.events.get(2) instanceof ResetEvent);
        assertFalse(model.isAvailable());
    }
}
