package com.htc.backup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the platform's native backup-data file (Robolectric keeps the entities in memory instead):
 * each entity is a little-endian header {'Data', key length, data size (-1: deleted)}, the key with
 * a NUL, padded to 4 bytes, then the data, padded to 4 bytes.
 */
public final class BackupDataFileShadows {

    private static final int ENTITY = 0x61746144;
    private static final Map<Long, Object> OPEN = new HashMap<Long, Object>();
    private static long next = 1;

    private BackupDataFileShadows() {
    }

    private static synchronized long open(Object stream) {
        OPEN.put(next, stream);
        return next++;
    }

    private static synchronized Object get(long handle) {
        return OPEN.get(handle);
    }

    private static int pad(int n) {
        return (4 - n % 4) % 4;
    }

    @Implements(BackupDataOutput.class)
    public static class Output {
        @Implementation
        protected static long ctor(FileDescriptor fd) {
            return open(new FileOutputStream(fd));
        }

        @Implementation
        protected static void dtor(long handle) {
        }

        @Implementation
        protected static void setKeyPrefix_native(long handle, String prefix) {
        }

        @Implementation
        protected static int writeEntityHeader_native(long handle, String key, int dataSize) throws IOException {
            FileOutputStream out = (FileOutputStream) get(handle);
            byte[] k = key.getBytes(StandardCharsets.UTF_8);
            out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(ENTITY).putInt(k.length).putInt(dataSize).array());
            out.write(k);
            out.write(new byte[1 + pad(k.length + 1)]);
            return 0;
        }

        @Implementation
        protected static int writeEntityData_native(long handle, byte[] data, int size) throws IOException {
            FileOutputStream out = (FileOutputStream) get(handle);
            out.write(data, 0, size);
            out.write(new byte[pad(size)]);
            return size;
        }
    }

    @Implements(BackupDataInput.class)
    public static class Input {
        private int left;
        private int padding;

        @Implementation
        protected static long ctor(FileDescriptor fd) {
            return open(new DataInputStream(new FileInputStream(fd)));
        }

        @Implementation
        protected static void dtor(long handle) {
        }

        @Implementation
        protected int readNextHeader_native(long handle,
                @ClassName("android.app.backup.BackupDataInput$EntityHeader") Object header) throws IOException {
            DataInputStream in = (DataInputStream) get(handle);
            in.skipBytes(left + padding);
            byte[] h = new byte[12];
            try {
                in.readFully(h);
            } catch (EOFException e) {
                return 1;
            }
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt() != ENTITY) {
                return -1;
            }
            byte[] k = new byte[b.getInt()];
            int size = b.getInt();
            in.readFully(k);
            in.skipBytes(1 + pad(k.length + 1));
            left = Math.max(size, 0);
            padding = pad(left);
            ReflectionHelpers.setField(header, "key", new String(k, StandardCharsets.UTF_8));
            ReflectionHelpers.setField(header, "dataSize", size);
            return 0;
        }

        @Implementation
        protected int readEntityData_native(long handle, byte[] data, int offset, int size) throws IOException {
            int n = Math.min(size, left);
            ((DataInputStream) get(handle)).readFully(data, offset, n);
            left -= n;
            return n;
        }

        @Implementation
        protected int skipEntityData_native(long handle) throws IOException {
            ((DataInputStream) get(handle)).skipBytes(left);
            left = 0;
            return 0;
        }
    }
}
