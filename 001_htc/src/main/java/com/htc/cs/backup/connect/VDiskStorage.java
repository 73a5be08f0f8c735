package com.htc.cs.backup.connect;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.cs.backup.Utility;
import com.htc.cs.backup.service.rest.resource.InitManager;
import com.htc.cs.backup.util.BIHelper;
import com.htc.cs.backup.util.CryptUtil;
import com.htc.cs.backup.util.ManifestManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.vdisk.net.VDiskAPI;
import com.vdisk.net.exception.VDiskException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Sina VDisk implementation of the storage interface. The access token is the Weibo token of
 * the HTC account (WeiboTokenTask), kept encrypted by BaseStorage.storeKeys; files are named by
 * their manifest GUID under the device folder, as with Dropbox.
 */
public class VDiskStorage extends BaseStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(VDiskStorage.class);

    private VDiskAPI vdisk;

    VDiskStorage(Context context, boolean headless, StorageFactory.StorageSolution solutionPreference) {
        super(context, headless, solutionPreference);
        initialize(context, headless);
    }

    /**
     * The token stored for this account, or null; the authenticator is asked to invalidate it
     * before it issues a new one.
     */
    public String oldToken() {
        return appToken != null ? appToken : getKeys(context);
    }

    /**
     * Without a stored token there is nothing to connect with; the sign-in happens through the HTC
     * account's authenticator, so headless makes no difference here.
     */
    @Override
    public boolean initialize(Context context, boolean headless) {
        LOGGER.debug("start vdisk initialize");
        clearNetworkStatus();
        this.context = context;
        ppMngr = InitManager.getInitManager(context);
        appToken = getKeys(context);
        vdisk = appToken != null ? new VDiskAPI(appToken) : null;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        appList = null;
        return vdisk != null;
    }

    @Override
    public void deleteKeys() {
        super.deleteKeys();
        appToken = null;
        vdisk = null;
    }

    /**
     * keys are the token, the Weibo account name and its e-mail; the e-mail, when there is one,
     * is the cloud account, and the name is kept as the nickname.
     */
    @Override
    public void storeKeys(String[] keys) {
        String cloudAccount = keys.length > 2 && keys[2] != null ? keys[2] : keys[1];
        super.storeKeys(new String[] { keys[0], cloudAccount });
        context.getSharedPreferences("prefs", 0).edit().putString(WEIBO_NICKNAME, keys[1]).commit();
    }

    @Override
    public void deleteBackupDirs(String deviceId) throws StorageException {
        super.deleteBackupDirs(deviceId);
        if (vdisk != null && failCount < FAIL_THRESHOLD) {
            try {
                vdisk.delete(deviceId);
            } catch (VDiskException e) {
                LOGGER.warn("Exception deleting directory  :  {}", deviceId);
            }
        }
    }

    @Override
    protected Storage.PersitFileStatus persistOnce(InputStream is, long fileSize, String remoteFile, Cipher cipher,
            boolean shouldEncrypt) throws StorageException {
        if (vdisk == null) {
            throw new StorageException(StorageException.Reason.NEED_AUTH);
        }
        if (!Utility.isNetworkAllowed(context)) {
            LOGGER.debug("no network available, skipping");
            return Storage.PersitFileStatus.RETRY;
        }
        ManifestManager manifestManager = ManifestManager.getManifestManager(context);
        transferActive = true;
        try {
            if (shouldEncrypt) {
                // same padded length as DropboxStorage: whole 16 byte blocks plus one
                long fileLength = (fileSize / 16 + 1) * 16;
                vdisk.putFile(this.deviceIdWithPathForWrites + remoteFile, new CipherInputStream(is, cipher), fileLength);
                manifestManager.addSettingsInfo(remoteFile, fileLength);
            } else {
                vdisk.putFile("/" + remoteFile, is, fileSize);
                manifestManager.addSettingsInfo(remoteFile, fileSize);
            }
        } catch (VDiskException e) {
            if (e.error == 507) {
                LOGGER.error("VDisk storage is full, unable to back up.");
                throw new StorageException(StorageException.Reason.OUT_OF_SPACE);
            } else if (e.error == 401) {
                LOGGER.error("No longer authorized with vdisk {}", e);
                deleteKeys();
                throw new StorageException(StorageException.Reason.NEED_AUTH);
            } else if (e.error == 403) {
                throw new StorageException(StorageException.Reason.NO_AUTHORIZATION);
            }
            LOGGER.error("Something went wrong while saving", e);
            return Storage.PersitFileStatus.RETRY;
        } finally {
            transferActive = false;
        }
        return Storage.PersitFileStatus.SUCCESS;
    }

    @Override
    public boolean remove(String fileName) {
        if (vdisk == null || failCount >= FAIL_THRESHOLD) {
            return false;
        }
        String guid = ManifestManager.getManifestManager(context).getGUIDForFileName(fileName);
        if (guid == null) {
            LOGGER.error("No mapping for file");
            return false;
        }
        try {
            vdisk.delete(this.deviceIdWithPathForWrites + guid);
            context.getSharedPreferences(preferences_name, 0).edit().remove(guid).commit();
            return true;
        } catch (VDiskException e) {
            LOGGER.error("remove {}", e.toString());
            return false;
        }
    }

    @Override
    public Storage.RetrieveFileStatus retrieve(OutputStream os, String fileName) {
        if (failCount >= FAIL_THRESHOLD) {
            return Storage.RetrieveFileStatus.FailThresholdReached;
        }
        if (vdisk == null) {
            return Storage.RetrieveFileStatus.Failed;
        }
        ManifestManager manifestManager = ManifestManager.getManifestManager(context);
        String guid = manifestManager.getGUIDForFileName(fileName);
        if (guid == null) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                LOGGER.error("No GUID for file : {}", fileName);
            }
            return Storage.RetrieveFileStatus.NotInManifest;
        }
        Cipher cipher;
        try {
            cipher = CryptUtil.createCipherForDecrypt(ppMngr.getPassPhrase());
        } catch (Exception e) {
            LOGGER.error("Could not create cipher", e);
            return Storage.RetrieveFileStatus.Failed;
        }
        Storage.RetrieveFileStatus status;
        transferActive = true;
        try {
            InputStream in = vdisk.getFileStream(manifestManager.getDeviceIdWithPath() + guid);
            CipherOutputStream cout = new CipherOutputStream(os, cipher);
            try {
                byte[] buffer = new byte[BLOCK_SIZE];
                int byteCount;
                while ((byteCount = in.read(buffer)) != -1) {
                    cout.write(buffer, 0, byteCount);
                }
            } finally {
                in.close();
            }
            // closing flushes the last decrypted block
            cout.close();
            status = Storage.RetrieveFileStatus.Success;
        } catch (VDiskException e) {
            LOGGER.error("VDiskException while downloading: {} {}", guid, e.toString());
            status = e.error == 404 ? Storage.RetrieveFileStatus.NotInRemote
                    : Storage.RetrieveFileStatus.RetryDownload;
        } catch (IOException e) {
            LOGGER.error("IOException while downloading. {} {}", guid, e);
            status = Storage.RetrieveFileStatus.RetryDownload;
        } finally {
            transferActive = false;
        }
        BIHelper.logProgressEvent(this.context, BIHelper.Event.restore, "retrieveFile", null, fileName, status.name());
        return status;
    }

    /**
     * fileName is "device folder/file"; the file counts when it is there and not empty.
     */
    @Override
    public boolean verifyFile(String fileName) throws VDiskException {
        if (vdisk == null || fileName == null || !fileName.contains("/")) {
            return false;
        }
        try {
            return vdisk.metadata("/" + fileName).bytes > 0;
        } catch (VDiskException e) {
            if (e.error == 404) {
                return false;
            }
            throw e;
        }
    }

    /**
     * As DropboxStorage: a file changed in the cloud after backupTime (plus five minutes) loses its
     * stored hash, and the first manifest file missing from the device folder fails the check.
     */
    @Override
    public boolean verifyFiles(Long backupTime, String deviceId, Set<String> manifestList) {
        if (vdisk == null) {
            return false;
        }
        try {
            VDiskAPI.Entry folder = vdisk.metadata("/" + deviceId);
            SharedPreferences hashes = context.getSharedPreferences(preferences_name, 0);
            Set<String> remoteFiles = new HashSet<String>();
            if (folder.contents != null) {
                for (VDiskAPI.Entry entry : folder.contents) {
                    if (entry.modified - VALID_TIMESTAMP_DIFF > backupTime) {
                        LOGGER.warn("Cloud storage file modified, filetime {}, backup time {}", entry.modified, backupTime);
                        hashes.edit().remove(entry.fileName()).commit();
                    }
                    remoteFiles.add(entry.fileName());
                }
            }
            ManifestManager manifestManager = ManifestManager.getManifestManager(context);
            for (String fileName : manifestList) {
                String guid = manifestManager.getGUIDForFileName(fileName);
                if (guid != null && !remoteFiles.contains(guid)) {
                    LOGGER.warn("File {} is missing from cloud storage, backup is not valid", fileName);
                    hashes.edit().remove(guid).commit();
                    return false;
                }
            }
            return true;
        } catch (VDiskException e) {
            LOGGER.error("verifyFiles had a problem", e);
            return false;
        }
    }
}
