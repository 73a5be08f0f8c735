package com.htc.cs.backup.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.backup.ServiceHost;
import com.htc.backup.StorageBackupDataOutput;
import com.htc.backup.oobe.OobeUtilities;
import com.htc.cs.backup.connect.Storage.RetrieveFileStatus;
import com.htc.cs.backup.connect.StorageFactory.StorageSolution;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.util.CryptUtil;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.drive.DriveServer;

/**
 * Each cloud storage chosen through StorageFactory, with the sign-in state its provisioning leaves
 * behind, puts two files, lists them, reads one back and deletes one; a restore stages a package's
 * entities from it in LocalStorage.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    static final String ONE = "ba$com.example.app.bak#one";
    static final String TWO = "ba$com.example.app.bak#two";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    String deviceId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // the app's singletons as on a fresh start, with this test's application
        ServiceHost.forgetSingletons(InitManager.class, ManifestManager.class);
        // what the backup service's init leaves with InitManager: the pass phrase and the device id
        app.getSharedPreferences(app.getPackageName() + "_pp", 0).edit()
                .putString("encPP", CryptUtil.encrypt("0123456789abcdef0123456789abcdef", Build.SERIAL))
                .putString("deviceId", "device-1").commit();
        deviceId = InitManager.getInitManager(app).getDeviceId();
        // and what reading the backup's manifest leaves with ManifestManager
        ManifestManager.getManifestManager(app).setDeviceIdWithPath(deviceId + "/");
        StorageFactory.removeActiveStorage(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("dropbox.dir");
        System.clearProperty("vdisk.dir");
        System.clearProperty("drive.root.url");
    }

    @Test
    public void dropbox() throws Exception {
        putListReadDelete(signedInDropbox());
    }

    Storage signedInDropbox() throws Exception {
        System.setProperty("dropbox.dir", tmp.newFolder().getPath());
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.dropbox.android.account"));
        OobeUtilities.cacheDropboxAccount(app);
        StorageFactory.writeActiveStorage(app, StorageSolution.DROPBOX);
        // not headless: the Dropbox sign-in starts, and postInitialize keeps its tokens
        Storage storage = StorageFactory.getStorage(app, false);
        assertTrue(storage.postInitialize());
        return storage;
    }

    @Test
    public void vdisk() throws Exception {
        Storage storage = signedInVDisk();
        assertEquals("user@example.com", storage.getCloudAccount());
        putListReadDelete(storage);
    }

    Storage signedInVDisk() throws Exception {
        System.setProperty("vdisk.dir", tmp.newFolder().getPath());
        StorageFactory.writeActiveStorage(app, StorageSolution.VDISK);
        // the Weibo sign-in hands over token, account name and e-mail
        Storage storage = StorageFactory.getStorage(app, true);
        storage.storeKeys(new String[] {"weibo-token", "weibo user", "user@example.com"});
        assertTrue(storage.initialize(app, true));
        return storage;
    }

    void signInGoogleDrive(DriveServer drive) {
        System.setProperty("drive.root.url", drive.rootUrl());
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@gmail.com", "com.google"));
        // the Google sign-in keeps the chosen account; tokens come from the account on demand
        app.getSharedPreferences("prefs", 0).edit().putString("cloudAccount", "user@gmail.com").commit();
        StorageFactory.writeActiveStorage(app, StorageSolution.GDRIVE);
    }

    @Test
    public void googleDrive() throws Exception {
        DriveServer drive = new DriveServer().start();
        try {
            signInGoogleDrive(drive);
            // Drive is never set up on the main thread
            inBackground(new Callable<Void>() {
                public Void call() throws Exception {
                    Storage storage = StorageFactory.getStorage(app, true);
                    assertTrue(storage.isInitialized());
                    putListReadDelete(storage);
                    return null;
                }
            });
        } finally {
            drive.stop();
        }
    }

    @Test
    public void googleDriveUploadsAgainWhatIsGoneOrChangedInTheCloud() throws Exception {
        final DriveServer drive = new DriveServer().start();
        try {
            signInGoogleDrive(drive);
            inBackground(new Callable<Void>() {
                public Void call() throws Exception {
                    Storage storage = StorageFactory.getStorage(app, true);
                    ManifestManager manifest = ManifestManager.getManifestManager(app);
                    HashSet<String> both = new HashSet<String>(Arrays.asList(ONE, TWO));
                    assertTrue(storage.persist(file(data(1000, 1)), ONE, true, true));
                    assertTrue(storage.persist(file(data(32, 2)), TWO, true, true));
                    assertTrue(storage.remove(ONE));
                    assertTrue(storage.persist(file(data(1000, 1)), ONE, true, true));
                    assertNotNull(manifest.getGUIDForFileName(ONE));
                    assertTrue(storage.verifyFiles(System.currentTimeMillis(), deviceId, both));

                    // TWO deleted in the cloud by someone else, and ONE changed there since a backup an hour ago
                    HttpURLConnection delete = (HttpURLConnection) new URL(drive.rootUrl() + "drive/v2/files/"
                            + manifest.getGUIDForFileName(TWO) + "?oauth_token=other").openConnection();
                    delete.setRequestMethod("DELETE");
                    assertEquals(204, delete.getResponseCode());
                    assertFalse(storage.verifyFiles(System.currentTimeMillis() - 3600000L, deviceId, both));
                    assertFalse(app.getSharedPreferences("file_hashes", 0).contains(ONE));
                    assertFalse(app.getSharedPreferences("file_hashes", 0).contains(TWO));
                    return null;
                }
            });
        } finally {
            drive.stop();
        }
    }

    @Test
    public void prefetchesAndStagesEntities() throws Exception {
        Storage storage = signedInVDisk();
        // the backup stores the package's entities as the transport does
        byte[] one = data(3000, 1);
        byte[] two = data(5, 2);
        FileOutputStream fd = new FileOutputStream(tmp.newFile());
        StorageBackupDataOutput backup = new StorageBackupDataOutput(fd.getFD(), storage, "ba$com.example.app.bak");
        backup.writeEntityHeader("one", one.length);
        backup.writeEntityData(one, one.length);
        backup.writeEntityHeader("two", two.length);
        backup.writeEntityData(two, two.length);
        fd.close();

        final List<String> progress = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progressbar", -1) + "/" + intent.getIntExtra("progressbar_max", -1)
                        + " " + intent.getIntExtra("complete_percentage", -1) + "%");
            }
        }, new IntentFilter("com.htc.backup.oobe.RestoreProgress.DownloadProgress"));

        // each entity's download runs under the step watchdog, with or without debug logging
        final List<Boolean> watched = new ArrayList<Boolean>();
        Storage watching = (Storage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Storage.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("retrieve") && args.length == 3) {
                        watched.add(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                                .anyMatch(alarm -> "restoreStepTimeout".equals(shadowOf(alarm.operation).getSavedIntent().getAction())));
                    }
                    return method.invoke(storage, args);
                });
        boolean debug = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
        HtcWrapHtcDebugFlag.Htc_DEBUG_flag = false;
        LocalStorage local = LocalStorage.getInstance(app, true);
        try {
            assertTrue(local.preFetchManifestFiles(Arrays.asList("ba$com.example.app"), watching, false));
        } finally {
            HtcWrapHtcDebugFlag.Htc_DEBUG_flag = debug;
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("0/1 0%", "1/1 100%"), progress);
        assertEquals(Arrays.asList(true, true), watched);

        assertTrue(local.isOneFilePresentForThisAgent("ba$com.example.app.bak"));
        File staged = tmp.newFile();
        assertTrue(local.retrieveLocalFile(staged.getPath(), ONE));
        assertArrayEquals(one, Files.readAllBytes(staged.toPath()));
        assertTrue(local.retrieveLocalFile(staged.getPath(), TWO));
        assertArrayEquals(two, Files.readAllBytes(staged.toPath()));
    }

    @Test
    public void oldDropboxKeysChooseDropboxButOnlyForTheirAccount() throws Exception {
        // an upgrade from the version that kept Dropbox keys in "prefs"; the device's Dropbox
        // account has changed since
        app.getSharedPreferences("prefs", 0).edit().putString("ACCESS_KEY", "key").putString("ACCESS_SECRET", "secret")
                .commit();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.dropbox.android.account_name", "old@example.com").commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account("new@example.com", "com.dropbox.android.account"));
        StorageFactory.activeStorageSolution = null;

        assertEquals(StorageSolution.DROPBOX, StorageFactory.activeStorage(app));
        Storage storage = StorageFactory.getStorage(app, true);
        assertTrue(storage instanceof DropboxStorage);
        assertFalse(storage.isInitialized());
        assertFalse(app.getSharedPreferences("prefs", 0).contains("ACCESS_KEY"));
    }

    @Test
    public void backupOutputRemovesDeletedEntitiesAndReportsStorageFailures() throws Exception {
        System.setProperty("vdisk.dir", tmp.newFolder().getPath());
        StorageFactory.writeActiveStorage(app, StorageSolution.VDISK);
        // nobody signed in to Weibo yet
        Storage storage = StorageFactory.getStorage(app, true);
        FileOutputStream fd = new FileOutputStream(tmp.newFile());
        StorageBackupDataOutput backup = new StorageBackupDataOutput(fd.getFD(), storage, "ba$com.example.app.bak");
        backup.writeEntityHeader("one", 3);
        try {
            backup.writeEntityData(new byte[3], 3);
            fail();
        } catch (IOException e) {
            // the transport turns this back into the storage's reason
            assertEquals("NEED_AUTH", e.getMessage());
        }

        storage.storeKeys(new String[] {"weibo-token", "weibo user", null});
        storage.initialize(app, true);
        backup = new StorageBackupDataOutput(fd.getFD(), storage, "ba$com.example.app.bak");
        backup.writeEntityHeader("one", 3);
        backup.writeEntityData(new byte[3], 3);
        String remote = deviceId + "/" + ManifestManager.getManifestManager(app).getGUIDForFileName(ONE);
        assertTrue(storage.verifyFile(remote));
        backup.writeEntityHeader("one", -1);
        assertFalse(storage.verifyFile(remote));
        fd.close();
    }

    @Test
    public void wipingTheBackupDirsWithoutADeviceIdLeavesTheStorageUsable() throws Exception {
        Storage storage = signedInDropbox();
        assertTrue(storage.persist(file(data(10, 1)), ONE, true, true));
        String remote = deviceId + "/" + ManifestManager.getManifestManager(app).getGUIDForFileName(ONE);
        // a cloud account change before the backup service gave a device id
        storage.deleteBackupDirs(null);
        assertTrue(storage.verifyFile(remote));
        storage.deleteBackupDirs(deviceId);
        assertFalse(storage.verifyFile(remote));
    }

    void putListReadDelete(Storage storage) throws Exception {
        byte[] one = data(1000, 1);
        byte[] two = data(32, 2);
        long backupTime = System.currentTimeMillis();
        assertTrue(storage.persist(file(one), ONE, true, true));
        assertTrue(storage.persist(file(two), TWO, true, true));
        assertTrue(storage.verifyFiles(backupTime, deviceId, new HashSet<String>(Arrays.asList(ONE, TWO))));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(RetrieveFileStatus.Success, storage.retrieve(out, ONE));
        assertArrayEquals(one, out.toByteArray());

        String remoteTwo = deviceId + "/" + ManifestManager.getManifestManager(app).getGUIDForFileName(TWO);
        assertTrue(storage.verifyFile(remoteTwo));
        assertTrue(storage.remove(TWO));
        assertFalse(storage.verifyFile(remoteTwo));
    }

    String file(byte[] content) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    static byte[] data(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    static <T> T inBackground(Callable<T> job) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(job).get();
        } finally {
            executor.shutdown();
        }
    }
}
