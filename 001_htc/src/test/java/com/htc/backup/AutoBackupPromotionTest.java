package com.htc.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.htc.backup.oobe.BackupSettings;
import com.htc.backup.receiver.AutoBackupPromotionReceiver;
import com.htc.cs.backup.service.model.DMConfigModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The auto-backup promotion (AutoBackupNotificationScheduler), from the setup wizard's broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupPromotionTest {
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Settings.System.putInt(app.getContentResolver(), "setup_wizard_has_run", 1);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private void broadcastAndRunServices(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.runAll(app);
    }

    private ShadowAlarmManager.ScheduledAlarm promotionAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.htc.backup.scheduleAutoBackupNotification".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private int promotionReceiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, AutoBackupPromotionReceiver.class));
    }

    /** On an Android L phone (the host's version set to 22) the promotion runs its whole course. */
    @Test
    public void promotionShowsAfterItsIntervalAndStopsAfterNever() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        long start = System.currentTimeMillis();
        broadcastAndRunServices("com.htc.intent.action.SETUP_WIZARD_FINISHED");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, promotionReceiverState());
        ShadowAlarmManager.ScheduledAlarm alarm = promotionAlarm();
        long interval = DMConfigModel.getInstance().getBackupPromotionNotificationInterval();
        assertEquals(interval, alarm.interval);
        assertTrue(alarm.triggerAtTime >= start + interval && alarm.triggerAtTime <= System.currentTimeMillis() + interval);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(CommonUtil.AUTOBACKUP_PROMOTION_NOTIFICATION_ID));
        alarms.fireAlarm(alarm);
        ServiceHost.runNext(app);
        Notification promotion = shadowOf(nm).getNotification(CommonUtil.AUTOBACKUP_PROMOTION_NOTIFICATION_ID);
        assertNotNull("promotion after its interval", promotion);
        Intent now = shadowOf(promotion.contentIntent).getSavedIntent();
        assertEquals(BackupSettings.class.getName(), now.getComponent().getClassName());
        assertEquals(CommonUtil.INTENT_ACTION_USER_CLICKED_NOW, now.getAction());

        promotion.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.htc.backup.neverShowAutoBackupNotification", ServiceHost.runNext(app).getAction());
        assertNull(shadowOf(nm).getNotification(CommonUtil.AUTOBACKUP_PROMOTION_NOTIFICATION_ID));
        assertNull("alarm cancelled after never", promotionAlarm());

        broadcastAndRunServices(Intent.ACTION_BOOT_COMPLETED);
        assertNull("no timer after a reboot either", promotionAlarm());
        assertNull(shadowOf(nm).getNotification(CommonUtil.AUTOBACKUP_PROMOTION_NOTIFICATION_ID));
    }

    /** On Android M and up (Robolectric's SDK 35) the scheduler skips every promotion action. */
    @Test
    public void promotionIsOffOnAndroidM() throws Exception {
        broadcastAndRunServices("com.htc.intent.action.SETUP_WIZARD_FINISHED");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, promotionReceiverState());
        assertNull(promotionAlarm());
        ServiceHost.run(AutoBackupNotificationScheduler.class, new Intent("com.htc.backup.scheduleAutoBackupNotification"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(CommonUtil.AUTOBACKUP_PROMOTION_NOTIFICATION_ID));
    }
}
