/*
 * Runs the backup-and-restore entry screen opened from the app icon, with one button to set up or
 * change backup and one to start a restore. On each resume it re-registers a broadcast receiver,
 * shows button text and state cached in a private preferences file, and starts InitTask. InitTask
 * makes sure the app's DM config model is available in the background; on success it registers a
 * content observer on the state URI and runs UpdateCurrentState. UpdateCurrentState reads the
 * state string, relabels and enables the buttons, and replays any button press made before that
 * point. On Android M the screen also asks for runtime permissions, hides the backup button and
 * shows a linked notice; owner and backup-service checks can raise warning dialogs, and dismissing
 * or cancelling any of them finishes the activity.
 */
package com.htc.backup.oobe;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.htc.backup.provider.SettingsModel;
import com.htc.cs.backup.Utility;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcRimButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements DialogFragmentResponseCallback so the warning dialogs can report back to it; both
 * callbacks finish the activity whatever the tag.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Launcher extends OobeBase implements DialogFragmentResponseCallback {
    static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);
    
    /**
     * UpdateCurrentState reads the "value" column of the first row here, and the observer is
     * registered for this exact URI only (no descendants).
     */
    static final Uri STATE_URI = Uri.parse("content://com.htc.backup.provider/settings/current_state");
    
    private static final int REGION_CODE_GLOBAL = 0;
    /**
     * Compared in isChina; the region reading falls back to REGION_CODE_GLOBAL when the setting is
     * absent, so that case counts as not China.
     */
    private static final int REGION_CODE_CHINA = 3;
    /**
     * Private preferences file that caches button text and state across pauses, so the last known
     * labels show before the asynchronous state refresh finishes.
     */
    private static final String UI_STATE_FILE = "ui_launcher_state";
    public static final String PREF_RESTORE_STATE = "restore_state";
    private static final String PREF_RESTORE_TEXT = "restore_text";
    private static final String PREF_BACKUP_TEXT = "backup_text";
    private static final String PREF_NOTE_STATE = "note_state";
    
    /**
     * Values for savedButtonPress; a press made before initialization is stored here and replayed
     * once by dispatchSavedButtonPress.
     */
    private static final int NO_SAVED_PRESS = -1;
    private static final int BACKUP_PRESSED = 1;
    private static final int RESTORE_PRESSED = 2;
    /**
     * Static, so it is shared by every instance; set by setClearData and consumed at most once by
     * doRestore on Android M, which then resets it.
     */
    static boolean clearData = false;

    /**
     * State string from the provider, or "unknown" when no row is returned; updateButtonStates
     * acts only on "ready", "restore" and "backup".
     */
    String currentState;
    /**
     * True only after UpdateCurrentState has delivered a state during the current resume; onPause
     * sets it back to false, so presses before that point are deferred.
     */
    boolean initialized = false;
    /**
     * Lets InitTask skip registering the observer when its result arrives after the activity has
     * been paused.
     */
    boolean resumed = false;
    int savedButtonPress = NO_SAVED_PRESS;
    
    /**
     * Mirrors whether backup is enabled in SettingsModel; together with sign-in it decides both
     * the backup button label and what doEnableBackup opens.
     */
    private boolean backupButtonIsChangeSettings = false;
    private SharedPreferences uiState;
    private HtcRimButton    backupButton;
    HtcRimButton            restoreButton;
    private TextView note;
    private DialogFragment warningDialog;
    private DismissPlayLauncherReceiver dismissPlayLauncherReceiver;
    private IntentFilter filter;
    /**
     * Tracks receiver registration, because both onPause and finish may unregister it and a second
     * unregister would throw.
     */
    boolean isRegistered = false;
    boolean isAndroidM = false;

    Dialog waitDialog;
    /**
     * Clears the slot before dispatching so a press is replayed at most once; the handlers receive
     * a null view.
     */
    final void dispatchSavedButtonPress() {
        final int buttonPressed = savedButtonPress;
        savedButtonPress = NO_SAVED_PRESS;
        switch(buttonPressed) {
        case BACKUP_PRESSED:
            doEnableBackup(null);
            break;
        case RESTORE_PRESSED:
            doRestore(null);
            break;
        default:
            //ignore
        }
    }
    
    /**
     * Always returns null here.
     */
    @Override
    public String returnCallingActivityIntension(){
        return null;
    }
    
    @Override
    public void doBack(View v) {
        finish();
    }
    
    @Override
    public void doNext(View v) {
        
    }
    
    /**
     * Reads the integer "region" from the "System" customization catalog, defaulting to 0; only
     * the value 3 counts as China.
     */
    private boolean isChina() {
        final String catalog = "System";
        final String filename = "region";
        final int regionId = new HtcWrapCustomizationManager()
                .getCustomizationReader(catalog, 1, false)
                .readInteger(filename, REGION_CODE_GLOBAL);
        
        LOGGER.debug("regionId={}", regionId);
        return (regionId ==  REGION_CODE_CHINA);
    }
    
    /**
     * Each change notification starts a fresh UpdateCurrentState read; this is called only from
     * InitTask and is undone in onPause.
     */
    final void registerStateListener() {
        getContentResolver().registerContentObserver(STATE_URI, false, observer);
    }
    private static final int REQUEST_PERMISSIONS = 100;
    /**
     * Runtime permissions checked on Android M; any that are missing are requested together under
     * REQUEST_PERMISSIONS.
     */
    private static final String[] PERMISSIONS = new String[] {
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
	public static final List<String> PERMISSION_GROUPS = new ArrayList<String>(
			Arrays.asList(new String[]{
					Manifest.permission_group.CONTACTS,
    				Manifest.permission_group.PHONE,
					Manifest.permission_group.SMS,
					Manifest.permission_group.STORAGE
					}));
    
    /**
     * Gathers every permission not yet granted; if any of them was denied before (rationale
     * requested), an explanation dialog comes first and its OK button makes the request, otherwise
     * the request is made directly. Example: READ_SMS denied once and storage never asked puts
     * both in one request behind the dialog. The answer arrives in onRequestPermissionsResult.
     */
    private void requestMultiplePermissions() {
        LOGGER.debug("requestMultiplePermissions");
        boolean requestPermission = false;
        List<String> permissions = new ArrayList<String>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (checkSelfPermission(PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(PERMISSIONS[i]);
                if (shouldShowRequestPermissionRationale(PERMISSIONS[i])) {
                    requestPermission = true;
                    LOGGER.debug("already denied once, {}", PERMISSIONS[i]);
                } else {
                    LOGGER.debug("not deny yet, {}", PERMISSIONS[i]);
                }
            }
        }
        // When every permission is already granted, nothing is requested and no dialog appears.
        if (!permissions.isEmpty()) {
            LOGGER.debug("request permissions={}", permissions);
            String[] permissionsString = new String[permissions.size()];
            permissionsString = permissions.toArray(permissionsString);
            if (requestPermission) {
                showAllowPermissionDialog(permissionsString);
            } else {
                requestPermissions(permissionsString, REQUEST_PERMISSIONS);
            }
         }
    }
    /**
     * Applies only the keys that exist, so on first launch the layout defaults stay; note
     * visibility is not restored on Android M, where onCreate already forces it visible.
     */
    private void restoreButtonStates() {
        if (uiState.contains(PREF_RESTORE_STATE)) {
            boolean restoreState = uiState.getBoolean(PREF_RESTORE_STATE, false);
            restoreButton.setEnabled(restoreState);
        }
        if (uiState.contains(PREF_RESTORE_TEXT)) {
            String restoreText = uiState.getString(PREF_RESTORE_TEXT, "");
            restoreButton.setText(restoreText);
        }
        if (uiState.contains(PREF_BACKUP_TEXT)) {
            String backupText = uiState.getString(PREF_BACKUP_TEXT, "");
            backupButton.setText(backupText);
        }
        if (!isAndroidM && uiState.contains(PREF_NOTE_STATE)) {
            int restoreState = uiState.getInt(PREF_NOTE_STATE, View.GONE);
            note.setVisibility(restoreState);
        }
    }
    
    /**
     * Runs from onPause; commit writes synchronously, so the cached values are in place before a
     * following onResume reads them.
     */
    private void saveButtonStates() {
        SharedPreferences.Editor editor = uiState.edit();
        editor.putBoolean(PREF_RESTORE_STATE, restoreButton.isEnabled());
        editor.putString(PREF_RESTORE_TEXT, restoreButton.getText().toString());
        editor.putString(PREF_BACKUP_TEXT, backupButton.getText().toString());
        editor.putInt(PREF_NOTE_STATE, note.getVisibility());
        editor.commit();
    }
    
    /**
     * Marks that the next restore on Android M must first wipe stored restore progress, keys and
     * the cached passphrase.
     */
    public static void setClearData() {
        LOGGER.debug("setClearData");
        clearData = true;
    }
    
    /**
     * On Android M this requests permissions, hides the backup button and sets up the notice; it
     * then checks ownership before backup-service activity, so at most one warning dialog is
     * shown, with not-owner taking precedence.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGGER.debug("onCreate");
        super.onCreate(savedInstanceState, 0, 0);
        setEntry(EntryUI.AppIcon);
        setSubContentView(R.layout.backup_prompt);
        setTitleText(R.string.app_name);
        
        hideCallToAction();
        setNextButton(false, View.GONE);        //We don't need next button in launcher.
        setBackButton (true, View.VISIBLE);
        setFooterButton(btnBack, R.string.cancel);  //Change label to be cancel instead of back.

        isAndroidM = Utility.isAndroidM();
        
        backupButton = (HtcRimButton)findViewById(R.id.prompt_backup);
        restoreButton = (HtcRimButton)findViewById(R.id.prompt_restore);
        note = (TextView) findViewById(R.id.login_backup_restore_notice);
        if (isAndroidM) {
            requestMultiplePermissions();
            note.setVisibility(View.VISIBLE);
            // In China the plain China notice is used; other regions get the linked text from
            // setRestoreNoteText further down.
            if (isChina()) {
                note.setText(getString(R.string.restore_notice_m_china));
            } 
        }
        
        uiState = getSharedPreferences(UI_STATE_FILE, Context.MODE_PRIVATE);
        
        // Created here but registered only while resumed (onResume/onPause), and dropped for good
        // in finish.
        dismissPlayLauncherReceiver = new DismissPlayLauncherReceiver(this);
        filter = new IntentFilter("no_playlauncher");
        boolean owner = Utility.isOwner(getApplicationContext());
        boolean backupService = Utility.isBackupServiceActive(getApplicationContext());
        if (isAndroidM) {
            if (!isChina()) {
                setRestoreNoteText();
            }
            LOGGER.debug("backupButton set visibility to GONE");
            backupButton.setVisibility(View.GONE);
            
            TextView contentView1 = (TextView)findViewById(R.id.title_content_1);
            contentView1.setText(getString(R.string.title_content_text_android_m));
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Sets the "showViewMoreNotification" flag in the default preferences and cancels
            // notification id 102.
            sharedPref.edit().putBoolean("showViewMoreNotification", true).apply();
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(102);
        } 
        if (!owner) {
            warningDialog = new NotOwnerDialog (1);
            warningDialog.setRetainInstance(true);
            // Both dialogs retain their instance, so the tag lookup keeps a re-created activity
            // from stacking a second copy of the same warning.
            if (getFragmentManager().findFragmentByTag("not_owner_warning") == null) warningDialog.show (getFragmentManager(), "not_owner_warning");
        } else if (!backupService) {
            warningDialog = new NoBackupServiceDialog (1);
            warningDialog.setRetainInstance(true);
            if (getFragmentManager().findFragmentByTag("no_backup_service_warning") == null) warningDialog.show (getFragmentManager(), "no_backup_service_warning");
        } 
    }
    
    /**
     * Turns the app name inside the notice into a link to the backup and reset screen. No link is
     * set when the name is not found (-1). Example:
     * the name at index 4 with length 10 links characters 4 to 14.
     */
    private void setRestoreNoteText() {
        TextView restoreNoteTextView = ((TextView) findViewById(R.id.login_backup_restore_notice));
        final String htcBackup = getString(R.string.htc_backup);
        final String restoreNote = String.format(getString(R.string.restore_notice), htcBackup);
        SpannableString spannableStr = new SpannableString(restoreNote);
        int start = restoreNote.indexOf(htcBackup);
        int end = start + htcBackup.length();
        if (start >= 0) {
            spannableStr.setSpan(new RestoreNoteClickableSpan(this), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        restoreNoteTextView.setText(spannableStr);
        restoreNoteTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the tapped link from flashing the selection color.
        restoreNoteTextView.setHighlightColor(Color.TRANSPARENT);
        restoreNoteTextView.bringToFront();
    }
    
    /**
     * The dialog cannot be cancelled by back or by touching outside; its only button goes on to
     * the system permission request.
     */
    private void showAllowPermissionDialog(final String[] permissions) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setTitle(R.string.permission_title)
                .setMessage("\n" + getString(R.string.permission_messages) + "\n")
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOGGER.debug("Dismissing showAllowPermissionDialog");
                        requestPermissions(permissions, REQUEST_PERMISSIONS);
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        Dialog noDataDialog = builder.create();
        noDataDialog.setCanceledOnTouchOutside(false);
        noDataDialog.show();
    }
    
    /**
     * Holds the launcher explicitly because the class is static; any exception thrown while
     * opening the screen is printed and swallowed, so a tap cannot crash the activity.
     */
    static class RestoreNoteClickableSpan extends ClickableSpan {
        final Launcher launcher;
        RestoreNoteClickableSpan(Launcher launcher) {
            this.launcher = launcher;
        }
        @Override
        public void onClick(View widget) {
            try {
                EnableHTCBackup.showBackupReset(launcher);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the span in the theme's link color with an underline so it reads as a link.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Static so it can start from any Context; the extras mark a non-OOBE entry from the app icon
     * with backup defaulting to on.
     */
    public static void showScheduleBackup(Context context) {
        LOGGER.debug("Showing BackupSettings screen");
        Intent intent = new Intent(context, BackupSettings.class);
        intent.putExtra("NonOobe", true);
        intent.putExtra("entry", EntryUI.AppIcon.name());
        intent.putExtra("default_backup_on", true);
        context.startActivity(intent);
    }
    
    /**
     * Honors the same "stop" extra as DismissPlayLauncherReceiver, for the case where the running
     * activity receives a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean dismissMe = intent.getBooleanExtra("stop", false);
        if (dismissMe) {
            finish();
        }
    }
    
    /**
     * A null Handler means onChange is not posted through a Handler; every change starts a new
     * UpdateCurrentState task.
     */
    private ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            new UpdateCurrentState(Launcher.this).execute();
        }
    };

    private void unregisterStateListener() {
        getContentResolver().unregisterContentObserver(observer);
    }
    
    /**
     * Undoes what onResume set up and drops any deferred press and the initialized flag, so a
     * press made while paused is not replayed; a still-running InitTask will see resumed as false
     * and skip registration.
     */
    @Override
    protected void onPause() {
        LOGGER.debug("onPause");
        super.onPause();
        if (dismissPlayLauncherReceiver != null && isRegistered) {
            unregisterReceiver(dismissPlayLauncherReceiver);
            isRegistered = false;
        }
        resumed = false;
        unregisterStateListener();
        saveButtonStates();
        initialized = false;
        savedButtonPress = NO_SAVED_PRESS;
    }
    
    /**
     * The backup label is "change settings" only when the model reports backup enabled and an
     * account is signed in, otherwise "turn on backup"; if the model throws, the flag keeps its
     * previous value. Restore is enabled only when the feature is available and the state is
     * "ready". Example: state "backup" disables restore and labels it backup in progress.
     */
    final void updateButtonStates() {
        SettingsModel model = new SettingsModel(Launcher.this);
        try {
            backupButtonIsChangeSettings = model.enabled();
        } catch (RemoteException e) {
            LOGGER.error("model not ready", e);
        }
        boolean restoreAvailable = SettingsModel.restoreFeatureAvailable(Launcher.this);
        boolean ready = "ready".equals(currentState);
        LOGGER.debug("backupButtonIsChangeSettings {} : currentState {}",
                backupButtonIsChangeSettings, currentState);
        LOGGER.debug("restoreAvailable {} : ready {}", restoreAvailable, ready);
        
        boolean signedIn = Utility.hasHtcAccount(this);
        if (!backupButtonIsChangeSettings) {
            backupButton.setText(R.string.turn_on_backup);
        } else {
            if (!signedIn) {
                backupButton.setText(R.string.turn_on_backup);
            } else {
                backupButton.setText(R.string.change_settings);
            }
        }
        restoreButton.setEnabled(restoreAvailable && ready);
        if (!isAndroidM) {
            // Before Android M the note shows only when the state is "ready" but restore is
            // unavailable; every other combination hides it.
            note.setVisibility(restoreAvailable || !ready ? View.GONE : View.VISIBLE);
        }
        if ("restore".equals(currentState)) {
            restoreButton.setText(R.string.restore_in_progress);
        } else if ("backup".equals(currentState)) {
            restoreButton.setText(R.string.backup_in_progress);
        } else {
            restoreButton.setText(R.string.restore_backup);
        }
    }
    
    /**
     * Static task holding the launcher explicitly; doInBackground blocks on the model fetch's
     * get() when the model is not yet available, and any exception yields false.
     */
    static class InitTask extends AsyncTask<Void, Void, Boolean> {
        final Launcher launcher;
        InitTask(Launcher launcher) {
            this.launcher = launcher;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            //should be on a background thread, could take a bit
            DMConfigModelDataBinding dmModel = DMConfigModelDataBinding.getAppDMConfigModel(launcher.getApplicationContext());
            boolean initialized;
            if (dmModel.isAvailable()) {
                initialized = true;
            } else {
                try {
                    //initial fetch of the app model
                    dmModel.fetch(Bundle.EMPTY, null).get();
                    initialized = true;
                }
                catch (Exception unbelievable) {
                    LOGGER.error("unable to initialize app model", unbelievable);
                    initialized = false;
                }
            }
            return Boolean.valueOf(initialized);
        }
        @Override
        protected void onPostExecute(Boolean isInitialized) {
            // Success matters only while the activity is resumed and not finishing; if it was
            // paused meanwhile, nothing happens and the next onResume starts a new InitTask.
            if (isInitialized.booleanValue() && !launcher.isFinishing() && launcher.resumed) {
                launcher.registerStateListener();
                new UpdateCurrentState(launcher).execute();
            } else if (!isInitialized.booleanValue() && !launcher.isDestroyed() && !launcher.isFinishing()) {
                AppNotDMConfiguredDialog appNotDMConfiguredDialog = new AppNotDMConfiguredDialog();
                launcher.getFragmentManager().beginTransaction()
                        .add(appNotDMConfiguredDialog, "noDMAuthorization").commitAllowingStateLoss();
            }
        }
    }
    
    /**
     * Reads the state off the UI thread and applies it on the UI thread; the cursor is closed in
     * finally even if reading fails, and a null or empty cursor leaves "unknown".
     */
    static class UpdateCurrentState extends AsyncTask<Void, Void, String> {
        final Launcher launcher;
        UpdateCurrentState (Launcher launcher) {
            this.launcher = launcher;
        }

        @Override
        protected String doInBackground(Void... param) {
            final ContentResolver cr = launcher.getContentResolver();
            final Cursor cursor = cr.query(STATE_URI, null, null, null, null);

            String currentState = "unknown";
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    final String key = cursor.getString(cursor.getColumnIndex("value"));
                    currentState = key;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return currentState;
        }

        @Override
        protected void onPostExecute(String currentState) {
            // Marking initialized before dispatching means a replayed press goes straight to its
            // action instead of being saved again.
            if (!launcher.isFinishing()) {
                launcher.initialized = true;
                launcher.currentState = currentState;
                launcher.updateButtonStates();
                launcher.dispatchSavedButtonPress();
            }
        }
    }

    /**
     * Cached button states are applied first so the screen shows the last known values, then
     * InitTask refreshes them; the receiver only accepts broadcasts from senders holding the
     * "com.htc.backup" permission.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (dismissPlayLauncherReceiver != null && !isRegistered) {
            registerReceiver(dismissPlayLauncherReceiver, filter, "com.htc.backup", null);
            isRegistered = true;
        }
        restoreButtonStates();
        new InitTask(this).execute();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,  String[]  permissions, int[] grantResults ) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
               boolean denied = false;
               for (int result : grantResults) {
                   if (result != PackageManager.PERMISSION_GRANTED) {
                       denied = true;
                   }
               }
               if (!denied) {
                   LOGGER.debug("PackageManager.PERMISSION_GRANTED");
               } else {
                   LOGGER.error("Permission denied={}, result={}", permissions, grantResults); 
                   warningDialog = new NoPermissionsDialog (1);
                   warningDialog.setRetainInstance(true);
                   warningDialog.show (getFragmentManager(), "no_permissions_warning");
               }
               break;
            default:
               break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Before initialization the press is only recorded; afterwards it uses the same condition as
     * the label, setting the "comeFromLauncher" flag before opening Backup & Reset, or otherwise
     * starting the BackupSettings flow.
     */
    public void doEnableBackup(View v) {
        if (!initialized) {
            savedButtonPress = BACKUP_PRESSED;
        } else {
            boolean signedIn = Utility.hasHtcAccount(this);
            if (backupButtonIsChangeSettings && signedIn) {
                LOGGER.debug("jumping to Backup & Reset settings screen");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                sharedPref.edit().putBoolean("comeFromLauncher", true).commit();
                EnableHTCBackup.showBackupReset(this);
            } else {
                LOGGER.debug("starting backup settings flow");
                showScheduleBackup(this);
            }
        }
    }
    
    /**
     * Shows a progress dialog and does the clearing on a worker thread, then returns to the UI
     * thread to close the dialog and act. The clearing runs even when not yet initialized; in that
     * case the press is stored, and the replay runs this method again with clearData already
     * false. A NeedsInitializationException while refetching the passphrase is only logged.
     */
    public void doRestore(View v) {
        waitDialog = HtcProgressDialog.show(Launcher.this, null,
                getString(R.string.loading));
        new Thread(new Runnable() {
                @Override
                public void run () {
                    if (isAndroidM && clearData) {
                        LOGGER.debug("clear last restore data");
                        getSharedPreferences("restore_progress_preference", MODE_PRIVATE).edit().clear().apply();
                        StorageFactory.getStorage(getApplicationContext(), true).deleteKeys();
                        final InitManager initManager = InitManager.getInitManager(getApplicationContext());
                        try {
                            initManager.clearCachedPassPhrase();
                            initManager.getPassPhrase();
                        } catch (NeedsInitializationException ex) {
                            LOGGER.error("doNext NeedsInitializationException");
                        }
                        clearData = false;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            if (waitDialog != null) {
                                waitDialog.dismiss();
                                waitDialog = null;
                            }
                            if (!initialized) {
                                savedButtonPress = RESTORE_PRESSED;
                            } else if (restoreButton.isEnabled()) {
                                LOGGER.debug("starting restore flow");
                                Intent intent = new Intent(Launcher.this, StartRestore.class);
                                intent.putExtra("NonOobe", true);
                                intent.putExtra("entry", EntryUI.AppIcon.name());
                                startActivity(intent);
                            }
                        }
                    });
                }
        }).start();
    }
    
    /**
     * Nulling the receiver after unregistering stops any later onResume from registering it again.
     */
    @Override
    public void finish() {
        super.finish();
        if (dismissPlayLauncherReceiver != null && isRegistered) {
            unregisterReceiver(dismissPlayLauncherReceiver);
            dismissPlayLauncherReceiver = null;
            isRegistered = false;
        }
    }
    
    @Override
    public void onDestroy() {
        LOGGER.debug("onDestroy");
        super.onDestroy();
    }
    
    // handover from no playlauncher receiver
    public static class DismissPlayLauncherReceiver extends BroadcastReceiver {
        /**
         * The activity that a "stop" broadcast finishes.
         */
        final Launcher launcher;
        // constructor
        public DismissPlayLauncherReceiver(Launcher launcher) {
            this.launcher = launcher;
        }
        // handle received intent
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a true "stop" extra are ignored.
            boolean dismissMe = intent.getBooleanExtra("stop", false);
            if (dismissMe) {
                launcher.finish();
            }
        }
    }
    /**
     * Any dialog cancel ends the launcher, whatever the tag.
     */
    @Override
    public void onDialogCancel(String tag) {
        LOGGER.debug("action:: "+tag);
        finish();
    }

    @Override
    public void onDialogDismiss(String tag) {
        LOGGER.debug("action:: "+tag);
        finish();
    }
}
