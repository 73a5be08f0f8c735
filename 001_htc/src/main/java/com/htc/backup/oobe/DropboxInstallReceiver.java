/*
 * Posts a notification once the Dropbox package has been installed, so the user can resume
 * provisioning. onReceive accepts only package-added broadcasts for that package. It disables its
 * own component, so it gets no further broadcasts until the component is enabled again. The
 * notification's tap target is picked by createIntentForNotification from the stored
 * ProvisioningStatus origin and goal. That intent carries a restart flag, which
 * EnableHTCBackup.isRestart reads so the stored status is kept instead of being reset.
 */
package com.htc.backup.oobe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.htc.backup.R;
import com.htc.backup.provisioning.ProvisioningStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropboxInstallReceiver extends BroadcastReceiver {
    public static final String INTENT_ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    public static final String EXTRA_RESTART_FROM_NOTIFICATION = "restart_from_notification";
    public static final int DROPBOX_NOTIFICATION = 111;
    private static final Logger LOGGER = LoggerFactory
            .getLogger(DropboxInstallReceiver.class);
    private static final String PACKAGE_DROPBOX = "com.dropbox.android";

    /**
     * Origins CONTEXTUAL and LAUNCHER mark the intent non-OOBE and then fall through to the OOBE
     * goal switch. For example, origin LAUNCHER with goal RESTORE gives StartRestore with NonOobe
     * true, while any origin outside the three listed gives the provisioning intent with NonOobe
     * false.
     */
    private Intent createIntentForNotification(final Context ctx) {
        final ProvisioningStatus status = new ProvisioningStatus(ctx);

        LOGGER.debug("returned from Dropbox install, picking point to resume: {}", status);

        Intent ret;
        boolean nonOobe = false;
        switch (status.getOrigin()) {
        case CONTEXTUAL:
        case LAUNCHER:
            nonOobe = true;
            // FALL THRU
        case OOBE:
            // Back to the thick of the action
            switch (status.getGoal()) {
            case RESTORE:
                ret = new Intent(ctx, StartRestore.class);
                break;
            case SCHEDULE:
                ret = new Intent(ctx, BackupSettings.class);
                break;
            default:
                LOGGER.warn("unexpected goal " + status.getGoal());
                ret = OobeUtilities.createProvisioningIntent(ctx, null);
                break;
            }
            break;
        default:
            ret = OobeUtilities.createProvisioningIntent(ctx, null);
            break;
        }
        ret.putExtra("NonOobe", nonOobe); // extra for enable HTC backup indicating nonOobe
        ret.putExtra(EXTRA_RESTART_FROM_NOTIFICATION, true); // extra indicating restarting from notification
        // NEW_TASK is needed because the intent fires from a notification rather than from an
        // activity; CLEAR_TOP drops any activities above an existing instance of the target.
        ret.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return ret;
    }

    private void showDropboxInstalledNotification(Context ctx) {
        // The target intent is built now, so it reflects the provisioning status at the moment the
        // package was added, not when the notification is tapped.
        final PendingIntent pi = PendingIntent.getActivity(ctx, 1, createIntentForNotification(ctx), 0);

        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder nb = new Notification.Builder(ctx)
                .setAutoCancel(true).setContentTitle(ctx.getString(R.string.backupdialog_dropbox_provisioning_title))
                .setContentText(ctx.getString(R.string.backupdialog_dropbox_provisioning_message))
                .setTicker(ctx.getString(R.string.backupdialog_dropbox_provisioning_title))
                .setSmallIcon(R.drawable.setup_ic_icon_backup)
                .setContentIntent(pi);

        // The fixed id DROPBOX_NOTIFICATION makes a repeat post replace the earlier notification,
        // and auto-cancel removes it once tapped.
        final Notification n = nb.getNotification();
        nm.notify(DROPBOX_NOTIFICATION, n);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Uri uri = intent.getData();
        final String action = intent.getAction();
        // The package name is the scheme-specific part of the broadcast's package: URI; both it
        // and the action must match before anything happens.
        if (uri.getSchemeSpecificPart().matches(PACKAGE_DROPBOX) &&
                action.matches(DropboxInstallReceiver.INTENT_ACTION_PACKAGE_ADDED)) {
            LOGGER.debug("PackageInstallReceiver: Dropbox package added");
            final ComponentName cn = new ComponentName(context, DropboxInstallReceiver.class);
            // DONT_KILL_APP stops further broadcasts reaching this receiver without killing the
            // running app process.
            context.getPackageManager().setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            showDropboxInstalledNotification(context);
        }
    }

}
