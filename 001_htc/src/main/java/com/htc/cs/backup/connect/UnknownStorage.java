/*
 * Stands in as the Storage that StorageFactory.getStorage returns when no DROPBOX, VDISK or GDRIVE
 * solution is active. Queries report nothing: empty strings and collections, zero, or false.
 * Lifecycle and account calls do nothing. Every call that would move, remove or check data throws
 * IllegalStateException, so callers should check StorageFactory.storageSelected before
 * transferring anything.
 */
package com.htc.cs.backup.connect;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UnknownStorage implements Storage {

    @Override
    public void clearFailCount() {
    }

    @Override
    public void clearNetworkStatus() {
    }

    @Override
    public void deleteBackupDirs(String backupPath) {
    }

    @Override
    public void deleteKeys() {
    }

    @Override
    public Set<String> getAppList() {
        return Collections.emptySet();
    }

    @Override
    public String getCloudAccount() {
        return "";
    }

    @Override
    public String getCloudStorageAccountHint() {
        return "";
    }

    @Override
    public String getCloudStorageAccountType() {
        // Reports the UNKNOWN constant's account type, keeping it the same as what
        // StorageFactory.cloudAccount gives while nothing is selected.
        return StorageFactory.StorageSolution.UNKNOWN.account;
    }

    @Override
    public String getDeviceIdWithPathForWrites() {
        // Returns null where the other string getters return "", so callers of this method and
        // getRemoteFileName must handle null.
        return null;
    }

    @Override
    public String getHashedAccount() {
        return "";
    }

    @Override
    public List<String> getPackageEntities(String folderName) {
        return Collections.emptyList();
    }

    @Override
    public String getRemoteFileName() {
        return null;
    }

    @Override
    public long getTimeSpentOnCurrentFile() {
        return 0;
    }

    @Override
    public void htcAccountChange() {
    }

    @Override
    public boolean initialize(Context context, boolean forcedSwitch) {
        // Initialization always fails and isInitialized stays false, so a caller cannot get this
        // object into a usable state.
        return false;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public boolean isTransferInProgress() {
        return false;
    }

    @Override
    public boolean persist(String sourceFileName, String fileName, boolean notice, boolean log) {
        // Throwing rather than returning false makes any attempt to transfer data with no solution
        // selected fail loudly instead of appearing to succeed.
        throw new IllegalStateException("UnknownStorage being used to persist " + sourceFileName);
    }

    @Override
    public boolean postInitialize() {
        return false;
    }

    @Override
    public boolean remove(String fileName) {
        throw new IllegalStateException("UnknownStorage being used to remove " + fileName);
    }

    @Override
    public RetrieveFileStatus retrieve(OutputStream outputStream, String fileName) {
        throw new IllegalStateException("UnknownStorage being used to retrieve " + fileName + " to stream.");
    }

    @Override
    public RetrieveFileStatus retrieve(String fileName, String destFile, File destFileObj) {
        throw new IllegalStateException("UnknownStorage being used to retrieve " + fileName);
    }

    @Override
    public void setFileNameTime(String fileName) {
    }

    @Override
    public void storeKeys(String[] tokens) {
    }

    @Override
    public void switchAccount(boolean reset) {
    }

    @Override
    public boolean verifyFile(String fileName) {
        throw new IllegalStateException("UnknownStorage cannot verify file");
    }

    @Override
    public boolean verifyFiles(Long localRecordCreationTime, String filter, Set<String> compareSet) {
        throw new IllegalStateException("UnknownStorage cannot verify files");
    }

}
