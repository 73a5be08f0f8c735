package com.htc.BiLogClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.bilog.BiLogServer;

@RunWith(RobolectricTestRunner.class)
public class BiLogUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SSLSocketFactory defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory();
    private BiLogServer server;

    @Before
    public void setUp() throws Exception {
        server = new BiLogServer();
        // The device trusts the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.socketFactory());
        app.getSharedPreferences(BiLogUploadService.SHAREDPREF_NAME, 0).edit()
                .putString(BiLogUploadService.SERVER_URL, server.url()).commit();
        // Charging, on Wi-Fi, screen off: the conditions for a scheduled upload.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    }

    @After
    public void tearDown() {
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets);
        BiLogUploadService.setAlarm(app, false);
    }

    /** Logs two events and runs the service for what that started. */
    private void logTwoEvents() {
        BiLogger.log("BACKUP").addData("BACKUP_STATUS", true).send();
        BiLogger.log("RESTORE").addData("RESTORE_STATUS", false).send();
        runStartedServices();
    }

    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            runService(intent);
        }
    }

    private void fireTheAlarm() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        runService(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
    }

    private void runService(Intent intent) {
        if (BiLogUploadService.class.getName().equals(intent.getComponent().getClassName())) {
            Robolectric.buildIntentService(BiLogUploadService.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private long storedLogs() {
        try (BiLogDBHandler store = new BiLogDBHandler(app)) {
            return DatabaseUtils.queryNumEntries(store.getReadableDatabase(), BiLogDBHandler.TABLE_TRANS);
        }
    }

    @Test
    public void loggedEventsReachTheServerAndLeaveTheStore() throws Exception {
        logTwoEvents();
        fireTheAlarm();
        List<String> categories = new ArrayList<>();
        for (String line : server.logs()) {
            categories.add(new JSONObject(line).getString("category"));
        }
        assertEquals(List.of("BACKUP", "RESTORE"), categories);
        assertEquals(0, storedLogs());
    }

    @Test
    public void aLogLongerThanTheLoadedPackageSizeIsStillSentAlone() {
        // stored under a larger package size than the server's config then sets
        ReflectionHelpers.setStaticField(BiLogUploadService.class, "packageSize", 40000);
        BiLogger.log("BACKUP").addData("DETAIL", "x".repeat(30000)).send();
        runStartedServices();
        BiLogger.flush();
        runStartedServices();
        assertEquals(0, storedLogs());
        assertEquals(1, server.logs().size());
    }

    @Test
    public void eventsStayStoredWhileTheServerIsDown() {
        server.stop();
        logTwoEvents();
        fireTheAlarm();
        assertEquals(2, storedLogs());
    }

    @Test
    public void aScheduledUploadWaitsForTheScreenToGoOffButAFlushDoesNot() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        logTwoEvents();
        fireTheAlarm();
        assertEquals(2, storedLogs());
        assertEquals(0, server.logs().size());

        BiLogger.flush();
        runStartedServices();
        assertEquals(0, storedLogs());
        assertEquals(2, server.logs().size());
    }

    @Test
    public void withoutTheUsersAgreementNothingIsStored() {
        BiLogger.init(app, 1, false);
        logTwoEvents();
        assertEquals(0, storedLogs());
    }
}
