package com.htc.cs.appupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppUpdateManager.get(app).unregisterReceiver();
    }

    @Test
    public void updaterAnswersReachTheHandler() {
        final List<String> calls = new ArrayList<>();
        AppUpdateHandler handler = (AppUpdateHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppUpdateHandler.class}, (proxy, method, args) -> {
                    Object detail = args.length < 2 ? "" : args[1] instanceof Intent
                            ? ((Intent) args[1]).getStringExtra(AppUpdateHandler.APP_CALLBACK_UPDATE_DETAIL_EXTRA_KEY) : args[1];
                    calls.add(method.getName() + " " + args[0] + " " + detail);
                    return null;
                });
        AppUpdateManager.get(app).checkForUpdateAndApply(handler);

        // Stand-in for the updater app: reads the query, answers that an update is ready, then fails it.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent query = sent.get(sent.size() - 1);
        assertEquals("com.htc.updater.FOTA_SETTING_INDIVIDUAL", query.getAction());
        assertEquals(true, query.getBooleanExtra("show_download_dialog", false));
        String packageName = query.getStringExtra("package_name");
        app.sendBroadcast(new Intent("com.htc.checkin.APP_UPDATE").putExtra("package_name", packageName)
                .putExtra(AppUpdateHandler.APP_CALLBACK_UPDATE_DETAIL_EXTRA_KEY, "2.0"));
        app.sendBroadcast(new Intent("com.htc.checkin.APPUPDATE_FAIL").putExtra("package_name", packageName)
                .putExtra("ErrCode", 7));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("updateAvailable com.htc.backup 2.0", "updateFailed com.htc.backup 7"), calls);
    }
}
