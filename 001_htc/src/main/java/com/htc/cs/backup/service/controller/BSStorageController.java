package com.htc.cs.backup.service.controller;

import android.content.Context;
import android.util.Base64;

import com.htc.cs.backup.service.model.ApkNotOnDeviceException;
import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.rest.resource.APKClientResourceProxy;
import com.htc.cs.backup.service.rest.resource.APKResult;
import com.htc.cs.backup.service.rest.resource.BSPackageInfo;
import com.htc.cs.backup.service.rest.resource.S3ClientResourceProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps APK files in the backup service. The service knows each APK by package, version and MD5
 * checksum and hands out the storage (S3) location to upload it to or download it from; the bytes
 * go to and from that location directly. Failures of the service calls other than "not on the
 * server" reach the caller as the AppException the proxies raise.
 */
public class BSStorageController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BSStorageController.class);

    private static BSStorageController sInstance;

    /**
     * Number of APK uploads or downloads under way, in any thread.
     */
    private static final AtomicInteger activeTransfers = new AtomicInteger();

    private final Context context;

    private BSStorageController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return the controller of the process; the context is used only on the first call.
     */
    public static BSStorageController getStorageController(Context context) {
        synchronized (BSStorageController.class) {
            if (sInstance == null) {
                sInstance = new BSStorageController(context);
            }
            return sInstance;
        }
    }

    /**
     * @return true while an APK is being uploaded or downloaded.
     */
    public static boolean isTransferActive() {
        return activeTransfers.get() > 0;
    }

    /**
     * Sets the checksum (lowercase hex MD5), its Base64 form and the size of the package's APK file.
     *
     * @return false when the file cannot be read; the checksum then stays unset.
     */
    private boolean setChecksumAndSize(BSPackageInfo packageInfo) {
        File apkFile = new File(packageInfo.getFilename());
        InputStream in = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(apkFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            byte[] digest = md5.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            packageInfo.setChecksum(hex.toString());
            packageInfo.setChecksumB64(Base64.encodeToString(digest, Base64.NO_WRAP));
            packageInfo.setSize(apkFile.length());
            return true;
        } catch (IOException e) {
            LOGGER.error("Cannot read APK {}: {}", apkFile, e.toString());
            return false;
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Can not load MD5");
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.error("IOException closing {}", apkFile);
                }
            }
        }
    }

    /**
     * Backs up the package's APK file: fills in its checksum and size, asks the service whether it
     * already holds that APK and, if not, uploads the file to the location the service gives and
     * tells the service the upload is done.
     *
     * @return true when the service holds the APK afterwards; false when the file cannot be read or
     *         the service gives no upload location.
     */
    public boolean putAPK(BSPackageInfo packageInfo) {
        if (!setChecksumAndSize(packageInfo)) {
            return false;
        }

        APKClientResourceProxy apkProxy = APKClientResourceProxy.create(context);
        try {
            apkProxy.checkForAPK(packageInfo);
            LOGGER.debug("APK already on server: {}", packageInfo);
            return true;
        } catch (ApkNotOnDeviceException e) {
            LOGGER.error("APK file is gone: {}", e.getMessage());
            return false;
        } catch (Exception e) {
            // Only "not on the server" leads to the upload; anything else goes to the caller.
            if (!(e instanceof ApkNotOnServerException)) {
                throw e;
            }
        }

        LOGGER.debug("APK not on server, uploading: {}", packageInfo);
        activeTransfers.incrementAndGet();
        try {
            APKResult uploadLocation = apkProxy.putApk(packageInfo);
            if (uploadLocation == null || uploadLocation.getUri() == null) {
                LOGGER.error("No upload location for {}", packageInfo.getPackageName());
                return false;
            }
            S3ClientResourceProxy s3Proxy = S3ClientResourceProxy.create(context, uploadLocation.getUri());
            String uploadedUri = s3Proxy.putApk(packageInfo);
            return Boolean.TRUE.equals(apkProxy.notifyServerPutWasDone(uploadedUri, packageInfo));
        } catch (ApkNotOnDeviceException e) {
            LOGGER.error("APK file is gone: {}", e.getMessage());
            return false;
        } finally {
            activeTransfers.decrementAndGet();
        }
    }

    /**
     * Downloads the package's APK into the given file from the location the service gives.
     *
     * @param overrideAuthKey auth key to use instead of the account's (a temporary one during a
     *            restore), or null.
     * @return true when the whole file was downloaded; false when the service does not have the APK,
     *         gives no location, or the download fails.
     */
    public boolean getAPK(BSPackageInfo packageInfo, File to, String overrideAuthKey) {
        APKClientResourceProxy apkProxy = APKClientResourceProxy.create(context);
        APKResult downloadLocation;
        try {
            downloadLocation = apkProxy.getApk(packageInfo, overrideAuthKey);
        } catch (Exception e) {
            if (e instanceof ApkNotOnServerException) {
                LOGGER.error("APK not on server: {}", packageInfo.getPackageName());
                return false;
            }
            throw e;
        }
        if (downloadLocation == null || downloadLocation.getUri() == null) {
            LOGGER.error("No download location for {}", packageInfo.getPackageName());
            return false;
        }

        activeTransfers.incrementAndGet();
        try {
            S3ClientResourceProxy s3Proxy = S3ClientResourceProxy.create(context, downloadLocation.getUri());
            return Boolean.TRUE.equals(s3Proxy.getApk(to));
        } finally {
            activeTransfers.decrementAndGet();
        }
    }
}
