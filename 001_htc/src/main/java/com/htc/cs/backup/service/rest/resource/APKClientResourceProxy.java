/*
 * Builds APKClientResource instances from the DM config base URI and runs each APK call as a
 * Callable passed to the inherited callResource. Not-found responses become
 * ApkNotOnServerException after the parent's own handling has run. The local file check in
 * checkForAPK happens before any request is made.
 */
package com.htc.cs.backup.service.rest.resource;

import android.content.Context;

import com.htc.cs.backup.service.model.ApkNotOnDeviceException;
import com.htc.cs.backup.service.model.ApkNotOnServerException;
import com.htc.cs.backup.service.model.DMConfigModelDataBinding;
import com.htc.cs.backup.service.rest.exception.NeedsInitializationException;

import java.io.File;

import org.restlet.Response;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APKClientResourceProxy extends BackupServiceClientResourceProxy<APKClientResource> {

    private static final Logger LOGGER = LoggerFactory.getLogger(APKClientResourceProxy.class);

    protected APKClientResourceProxy(Context context, APKClientResource clientResource) {
        super(context, clientResource);
    }

    /**
     * Reads the base URI first, then passes only the application context to the resource and the
     * proxy.
     */
    public static APKClientResourceProxy create(Context context) {
        DMConfigModelDataBinding dmConfig = DMConfigModelDataBinding.getAppDMConfigModel(context);
        String baseRef = dmConfig.getConfig().getBaseUri();
        context = context.getApplicationContext();
        APKClientResource clientResource = new APKClientResource(context,
                                                                 baseRef);
        return new APKClientResourceProxy(context,
                                          clientResource);
    }

    /**
     * Check if the Backup Service needs an APK.
     * 
     * @param packageInfo
     * @throws ApkNotOnDeviceException
     *             if the apk does not exist on the device
     */
    public void checkForAPK(final BSPackageInfo packageInfo)
                                                            throws ApkNotOnDeviceException {
        final File apkFile = new File(packageInfo.getFilename());
        // Fails here, before any request, when the file path from the package info does not exist.
        if (!apkFile.exists()) {
            throw new ApkNotOnDeviceException("APK not found: " + apkFile);
        }

        // The Void callable returns null only to satisfy the generic result type.
        callResource(new Callable<Void>() {

            @Override
            public Void call() {
                clientResource.checkForApk(packageInfo,
                                           apkFile);
                return null;
            }
        });
    }

    /**
     * The result may be null when the server sends no Location header.
     */
    public APKResult getApk(final BSPackageInfo packageInfo, final String overrideAuthKey) {
        return callResource(new Callable<APKResult>() {

            @Override
            public APKResult call() {
                return clientResource.getApk(packageInfo, overrideAuthKey);
            }
        });
    }

    public Boolean notifyServerPutWasDone(final String uri, final BSPackageInfo packageInfo) {
        return callResource(new Callable<Boolean>() {

            @Override
            public Boolean call() {
                return clientResource.notifyServerPutWasDone(uri, packageInfo);
            }
        });
    }

    /**
     * Extends parent error handler to report an APK that is not found on the server
     */
    @Override
    protected void onNotFoundConflictOrGone(Response restResponse) throws ApkNotOnServerException,
                                                                  NeedsInitializationException {
        // Parent handling runs first; if it throws, the 404 check below is never reached.
        super.onNotFoundConflictOrGone(restResponse);

        Status status = restResponse.getStatus();

        LOGGER.info("Handle not found error:");
        LOGGER.info(" rest status={}",
                    status);

        // if APK not found on server
        if (Status.CLIENT_ERROR_NOT_FOUND.equals(status)) {
            throw new ApkNotOnServerException();
        }

    }

    /**
     * Send message to the backup service about a new apk to store in cloud.
     * @param packageInfo
     * @return APKResult
     */
    public APKResult putApk(final BSPackageInfo packageInfo) {
        // Returns null when the server's reply has no Location header, after APKClientResource
        // logs an error.
        return callResource(new Callable<APKResult>() {

            @Override
            public APKResult call() {
                return clientResource.putApk(packageInfo);
            }
        });
    }

}
