package com.htc.cs.backup.helper;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.os.ParcelFileDescriptor;

import com.htc.cs.backup.FullBackupAdapter;
import com.htc.cs.backup.filter.providers.FilterProvider;
import com.htc.cs.backup.parse.ParserAndroidBackup;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backs up and restores one package's data as a full backup archive (.ab), made and applied by the
 * framework through FullBackupAdapter. The archive is one entity keyed by the package name. When
 * a filter is given, the archive passes through ParserAndroidBackup's filter on the way in and
 * out.
 */
public class FullBackupHelper implements BackupHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(FullBackupHelper.class);

    private static final int BUFFER_SIZE = 32 * 1024;

    private final String packageName;
    private final File workingDirectory;
    private final FullBackupAdapter adapter;
    private final FilterProvider filter;

    /** Size of the archive handled by the last backup or restore, for the new state. */
    private long archiveSize;

    /**
     * @param keyPrefix the package name
     * @param filter the archive filter, or null to keep the archive as it is
     */
    public FullBackupHelper(String keyPrefix, File workingDirectory, FullBackupAdapter adapter, FilterProvider filter) {
        this.packageName = keyPrefix;
        this.workingDirectory = workingDirectory;
        this.adapter = adapter;
        this.filter = filter;
    }

    /**
     * Runs the archive through the filter, if there is one.
     *
     * @return the filtered archive, or the given one when there is no filter or filtering failed
     */
    private File applyFilter(File archive) {
        if (filter == null) {
            return archive;
        }
        File filtered = new File(workingDirectory, packageName + ".filtered.ab");
        if (new ParserAndroidBackup().invokeBackupFilter(archive.getPath(), filtered.getPath(), null, filter)) {
            return filtered;
        }
        LOGGER.warn("Filtering the archive of {} failed, using it unfiltered", packageName);
        return archive;
    }

    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        File archive = new File(workingDirectory, packageName + ".ab");
        archiveSize = 0;
        try {
            adapter.backup(archive, new String[] { packageName }, false);
            File toSend = applyFilter(archive);
            int size = (int) toSend.length();
            data.writeEntityHeader(packageName, size);
            InputStream in = new FileInputStream(toSend);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.writeEntityData(buffer, n);
                }
            } finally {
                in.close();
            }
            archiveSize = size;
        } catch (IOException e) {
            LOGGER.error("Full backup of {} failed: {}", packageName, e.toString());
        }
        writeNewStateDescription(newState);
    }

    @Override
    public void restoreEntity(BackupDataInputStream data) {
        File archive = new File(workingDirectory, packageName + ".ab");
        archiveSize = 0;
        try {
            OutputStream out = new FileOutputStream(archive);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int remaining = data.size();
                while (remaining > 0) {
                    int n = data.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    remaining -= n;
                }
            } finally {
                out.close();
            }
            adapter.restore(applyFilter(archive));
            archiveSize = archive.length();
        } catch (IOException e) {
            LOGGER.error("Full restore of {} failed: {}", packageName, e.toString());
        }
    }

    /**
     * Records the package name and the size of the archive handled.
     */
    @Override
    public void writeNewStateDescription(ParcelFileDescriptor newState) {
        if (newState == null) {
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(newState.getFileDescriptor()));
            out.writeUTF(packageName);
            out.writeLong(archiveSize);
            out.flush();
        } catch (IOException e) {
            LOGGER.error("Cannot write state of {}: {}", packageName, e.toString());
        }
    }
}
