package com.htc.backup;

import android.app.backup.BackupDataOutput;

import com.htc.cs.backup.connect.Storage;
import com.htc.cs.backup.connect.StorageException;
import com.htc.cs.backup.util.ManifestManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A BackupDataOutput that puts every entity into the cloud storage instead of the descriptor, as
 * its own file named storageName + "#" + key (e.g. "ba$com.example.app.bak#prefs"), which is how
 * Transport.storageToBDOFile reads them back. An entity with size -1 is a deletion and removes
 * that file and its manifest entry. Storage failures surface as an IOException whose message is the
 * StorageException.Reason name, which Transport.performBackup turns back into the reason.
 */
public class StorageBackupDataOutput extends BackupDataOutput {

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageBackupDataOutput.class);

    private final Storage storage;

    private final String storageName;

    /** Name of the entity being written, null between entities. */
    private String entityName;

    private int entitySize;

    private int entityWritten;

    /** Local copy of the entity being written; persist uploads it and deletes it. */
    private File entityFile;

    private OutputStream entityOut;

    public StorageBackupDataOutput(FileDescriptor fd, Storage storage, String storageName) {
        super(fd);
        this.storage = storage;
        this.storageName = storageName;
    }

    /**
     * Starts the entity key of dataSize bytes; the data follows through writeEntityData. A size of
     * -1 removes the stored entity at once, and a size of 0 stores it empty at once.
     */
    @Override
    public int writeEntityHeader(String key, int dataSize) throws IOException {
        if (entityName != null) {
            throw new IOException("entity " + entityName + " got " + entityWritten + " of "
                    + entitySize + " bytes before the next header");
        }
        String name = storageName + ManifestManager.entityDelimiter + key;
        if (dataSize < 0) {
            LOGGER.debug("removing deleted entity {}", name);
            // false also for an entity that never reached the storage, so it is only logged
            if (!storage.remove(name)) {
                LOGGER.warn("could not remove {}", name);
            }
            // not every storage drops the entry itself; a listed entity must be there to restore
            ManifestManager.getManifestManager().removeSettingsFile(name);
            return 0;
        }
        entityName = name;
        entitySize = dataSize;
        entityWritten = 0;
        entityFile = File.createTempFile("entity", null);
        entityOut = new FileOutputStream(entityFile);
        if (dataSize == 0) {
            finishEntity();
        }
        return 0;
    }

    /**
     * Adds size bytes of data to the current entity; once all its bytes are there it is persisted.
     */
    @Override
    public int writeEntityData(byte[] data, int size) throws IOException {
        if (entityName == null) {
            throw new IOException("entity data without a header");
        }
        if (entityWritten + size > entitySize) {
            IOException tooLong = new IOException("entity " + entityName + " is " + entitySize
                    + " bytes, got " + (entityWritten + size));
            abandonEntity();
            throw tooLong;
        }
        try {
            entityOut.write(data, 0, size);
        } catch (IOException e) {
            abandonEntity();
            throw e;
        }
        entityWritten += size;
        if (entityWritten == entitySize) {
            finishEntity();
        }
        return size;
    }

    /** Closes and deletes the local copy of the current entity and forgets it. */
    private void abandonEntity() {
        try {
            entityOut.close();
        } catch (IOException e) {
            LOGGER.warn("could not close local copy of {}", entityName, e);
        }
        entityFile.delete();
        entityName = null;
        entityFile = null;
        entityOut = null;
    }

    private void finishEntity() throws IOException {
        String name = entityName;
        File file = entityFile;
        entityName = null;
        entityFile = null;
        entityOut.close();
        entityOut = null;
        try {
            // true, true: the local copy goes once uploaded, and the file is kept under its
            // manifest GUID, which retrieve looks up by name.
            if (!storage.persist(file.getAbsolutePath(), name, true, true)) {
                throw new IOException("could not persist " + name);
            }
        } catch (StorageException e) {
            throw new IOException(e.getReason().name(), e);
        } finally {
            file.delete();
        }
    }
}
