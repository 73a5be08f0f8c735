package com.htc.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.htc.backup.state.BackupStatus;
import com.htc.cs.accnt.HtcAccountAdapter;
import com.htc.cs.backup.connect.StorageFactory;
import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.AppAuthenticationFailedException;
import com.htc.cs.backup.service.model.AppServerCommunicationException;
import com.htc.cs.backup.service.model.AppServiceUnavailableException;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;
import com.htc.cs.backup.service.rest.resource.APKClientResourceProxy;
import com.htc.cs.backup.service.rest.resource.BSPackageInfo;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.service.rest.resource.ManifestClientResourceProxy;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.cs.env.NetworkEnv;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.backupservice.BackupServiceStandIn;

/**
 * The app's REST client against the backup service stand-in, reached through the base URI in
 * override.json, with an HTC account and its token on a Wi-Fi device.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {
    private static final String TOKEN = "htc-token-1";

    private final Context app = RuntimeEnvironment.getApplication();
    private BackupServiceStandIn service;

    @Before
    public void setUp() throws Exception {
        // A new process: the app's singletons still hold the previous test's application.
        ServiceHost.forgetSingletons(InitManager.class, ManifestManager.class, DMConfigModelDataBinding.class,
                HtcAccountAdapter.class, NetworkEnv.class, StorageFactory.class, BackupStatus.class);
        service = BackupServiceStandIn.start();
        Files.write(new File(app.getFilesDir(), "override.json").toPath(),
                new JSONObject().put("baseUri", service.baseUri()).toString().getBytes("UTF-8"));
        Account htc = new Account("owner@example.com", "com.htc.cs");
        shadowOf(AccountManager.get(app)).addAccount(htc);
        AccountManager.get(app).setAuthToken(htc, "default", TOKEN);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** A backup's manifest put by the app, with Google Drive as the cloud storage. */
    private JSONObject putManifestOfABackup() throws Exception {
        StorageFactory.setUserSelectedStorage(app, StorageFactory.StorageSolution.GDRIVE);
        StorageFactory.getStorage(app, true).storeKeys(new String[] {"drive-token", "owner@gmail.com"});
        assertTrue(ManifestManager.getManifestManager(app).writeOutAndPutManifest());
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "backupManifest.json").toPath()), "UTF-8"));
    }

    @Test
    public void initManagerInitsTheDevice() throws Exception {
        InitManager initManager = InitManager.getInitManager(app);

        String passPhrase = initManager.getPassPhrase();

        assertEquals(service.passphrase(TOKEN).replace("-", ""), passPhrase);
        assertEquals(service.deviceId(TOKEN, Build.SERIAL), initManager.getDeviceId());
    }

    @Test
    public void manifestPutThenGetRoundTrips() throws Exception {
        JSONObject put = putManifestOfABackup();

        ManifestManager.getManifestManager(app).getManifestByDeviceSN(Build.SERIAL);

        JSONObject got = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), Build.SERIAL + ".json").toPath()), "UTF-8"));
        assertEquals(put.toString(), got.toString());
        assertEquals(InitManager.getInitManager(app).getDeviceId(), got.getString("deviceId"));
    }

    @Test
    public void lastSuccessfulBackupIsFoundOnTheService() throws Exception {
        long backupTime = putManifestOfABackup().getLong("lastUpdateTime") * 1000;
        assertEquals(0, BackupStatus.getInstance(app).getMostRecentSuccess());

        // The intent ProvisioningBackupFlowActivity and Provisioner send.
        Intent intent = new Intent("getLastSuccessfullBackup").setClassName("com.htc.backup", "com.htc.backup.BackupRestoreManager");
        Robolectric.buildIntentService(BackupRestoreManager.class, intent).create().get().onHandleIntent(intent);

        assertEquals(backupTime, BackupStatus.getInstance(app).getMostRecentSuccess());
    }

    private static Exception thrownBy(Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void errorStatusesReachTheCallerAsAppExceptions() throws Exception {
        ManifestClientResourceProxy proxy = ManifestClientResourceProxy.create(app);
        String file = new File(app.getFilesDir(), "m.json").getPath();
        Files.write(new File(file).toPath(), "{}".getBytes("UTF-8"));
        Runnable put = () -> proxy.putManifest(file, Build.SERIAL);

        // 404 with code 251: the device never inited.
        assertEquals(NeedsInitializationException.Action.JUST_INIT, ((NeedsInitializationException) thrownBy(put)).getAction());

        // 404 without a code: no manifest for that device; for an APK: not on the server.
        InitManager.getInitManager(app).getDeviceId();
        Exception notFound = thrownBy(() -> proxy.getManifest(file, "other-device", null));
        assertEquals(404, ((AppServerCommunicationException) notFound).getCode());
        BSPackageInfo apk = new BSPackageInfo("com.example", 1, file);
        apk.setChecksum("0123456789abcdef0123456789abcdef");
        assertTrue(thrownBy(() -> APKClientResourceProxy.create(app).getApk(apk, null)) instanceof ApkNotOnServerException);

        // 503 with Retry-After.
        Date retryAfter = new Date((System.currentTimeMillis() / 1000 + 600) * 1000);
        service.setUnavailable(retryAfter);
        assertEquals(retryAfter, ((AppServiceUnavailableException) thrownBy(put)).getRetryAfter());
        service.setUnavailable(null);

        // 410 with code 252: the account was reset on the service.
        service.resetAccount(TOKEN);
        assertEquals(NeedsInitializationException.Action.FULL_RESET, ((NeedsInitializationException) thrownBy(put)).getAction());

        // 400 with code 200: the auth key is refused even after renewing it.
        service.revokeAuthKey(TOKEN);
        assertTrue(thrownBy(put) instanceof AppAuthenticationFailedException);
    }
}
