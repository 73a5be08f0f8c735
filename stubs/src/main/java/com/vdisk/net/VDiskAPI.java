// Stand-in for the Sina VDisk SDK (com.vdisk.net), which no registry serves: a VDisk store kept in a local folder.
package com.vdisk.net;

import android.app.ActivityThread;
import android.app.Application;

import com.vdisk.net.exception.VDiskException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Files live under the folder named by the setting {@link #FOLDER_PROPERTY}; without it under
 * "vdisk" in the app's files directory, or in java.io.tmpdir when no app is running. Calls are
 * made with the access token of a signed-in Weibo account; a missing path answers 404 and a full
 * disk 507.
 */
public class VDiskAPI {

    /** System property naming the folder that holds the store. */
    public static final String FOLDER_PROPERTY = "vdisk.dir";

    private static final String PART_SUFFIX = ".part";

    private final String accessToken;

    public VDiskAPI(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Stores length bytes of in at path, replacing what was there; missing folders are made. */
    public Entry putFile(String path, InputStream in, long length) throws VDiskException {
        File target = resolve(path);
        if (target.isDirectory()) {
            throw new VDiskException(403, "Forbidden: " + path + " is a folder");
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new VDiskException("cannot make folder " + parent, null);
        }
        if (parent.getUsableSpace() < length) {
            throw new VDiskException(507, "Insufficient Storage");
        }
        File part = new File(parent, "." + target.getName() + PART_SUFFIX);
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long left = length;
                while (left > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read == -1) {
                        throw new VDiskException(400, "upload of " + path + " ended " + left
                                + " bytes short of " + length);
                    }
                    out.write(buffer, 0, read);
                    left -= read;
                }
            } finally {
                out.close();
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new VDiskException("upload of " + path + " failed", e);
        } finally {
            part.delete();
        }
        return entry(target, path);
    }

    /** Opens the file at path for reading. */
    public InputStream getFileStream(String path) throws VDiskException {
        File file = resolve(path);
        try {
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            // gone meanwhile
        }
        throw new VDiskException(404, "Not Found: " + path);
    }

    /** The entry at path; a folder's entry lists its children in contents. */
    public Entry metadata(String path) throws VDiskException {
        File file = resolve(path);
        if (!file.exists()) {
            throw new VDiskException(404, "Not Found: " + path);
        }
        return entry(file, path);
    }

    /** Deletes the file or folder (with all it holds) at path. */
    public void delete(String path) throws VDiskException {
        File file = resolve(path);
        if (!file.exists()) {
            throw new VDiskException(404, "Not Found: " + path);
        }
        if (!deleteTree(file)) {
            throw new VDiskException("cannot delete " + path, null);
        }
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    private static Entry entry(File file, String path) {
        Entry entry = new Entry();
        entry.path = path.startsWith("/") ? path : "/" + path;
        entry.modified = file.lastModified();
        if (file.isDirectory()) {
            entry.contents = new ArrayList<Entry>();
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names) {
                if (!(name.startsWith(".") && name.endsWith(PART_SUFFIX))) {
                    File child = new File(file, name);
                    Entry childEntry = new Entry();
                    childEntry.path = (entry.path.endsWith("/") ? entry.path : entry.path + "/") + name;
                    childEntry.modified = child.lastModified();
                    childEntry.bytes = child.isFile() ? child.length() : 0;
                    entry.contents.add(childEntry);
                }
            }
        } else {
            entry.bytes = file.length();
        }
        return entry;
    }

    /** The local file of a store path; "/a/b" and "a/b" are the same. Needs a token. */
    private File resolve(String path) throws VDiskException {
        if (accessToken == null || accessToken.length() == 0) {
            throw new VDiskException(401, "Unauthorized: no access token");
        }
        if (path == null) {
            // the server turns a call without a path down
            throw new VDiskException(400, "Bad Request: no path");
        }
        File file = storeFolder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                throw new VDiskException(400, "Bad Request: path " + path);
            }
            file = new File(file, segment);
        }
        return file;
    }

    private static File storeFolder() {
        String setting = System.getProperty(FOLDER_PROPERTY);
        if (setting != null && setting.length() > 0) {
            return new File(setting);
        }
        Application app = ActivityThread.currentApplication();
        return app != null ? new File(app.getFilesDir(), "vdisk")
                : new File(System.getProperty("java.io.tmpdir"), "vdisk");
    }

    /** Metadata of a file or folder. */
    public static class Entry {

        /** Size in bytes; 0 for a folder. */
        public long bytes;

        /** Last change, in milliseconds since the epoch. */
        public long modified;

        /** Store path, starting with "/". */
        public String path;

        /** A folder's children (not their children); null for a file. */
        public List<Entry> contents;

        /** The last part of path. */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
