// Stand-in for the old Dropbox SDK (com.dropbox.client2.DropboxAPI), which no registry serves: a Dropbox store kept in a local folder.
package com.dropbox.client2;

import android.app.ActivityThread;
import android.app.Application;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Files live under the folder named by the setting {@link #FOLDER_PROPERTY}; without it under
 * "dropbox" in the app's files directory, or in java.io.tmpdir when no app is running. An
 * APP_FOLDER session sees only "Apps/&lt;app key&gt;" below that. Every call needs a linked session;
 * a missing path answers 404 and a full disk 507, as the Dropbox server does.
 */
public class DropboxAPI<SESS_T extends Session> {

    /** System property naming the folder that holds the store. */
    public static final String FOLDER_PROPERTY = "dropbox.dir";

    private static final String PART_SUFFIX = ".part";

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("session must not be null");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * Stores length bytes of is at path, replacing what was there; missing folders are made.
     *
     * @param listener progress listener; this stand-in reports no progress
     */
    public Entry putFileOverwrite(String path, InputStream is, long length, Object listener)
            throws DropboxException {
        File target = resolve(path);
        if (target.isDirectory()) {
            throw new DropboxServerException(403, "Forbidden: " + path + " is a folder");
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new DropboxException("cannot make folder " + parent);
        }
        if (parent.getUsableSpace() < length) {
            throw new DropboxServerException(507, "Insufficient Storage");
        }
        File part = new File(parent, "." + target.getName() + PART_SUFFIX);
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long left = length;
                while (left > 0) {
                    int read = is.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read == -1) {
                        throw new DropboxException("upload of " + path + " ended " + left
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
            throw new DropboxException("upload of " + path + " failed", e);
        } finally {
            part.delete();
        }
        return entry(target, path, false);
    }

    /**
     * Opens the file at path for reading.
     *
     * @param rev revision; the store keeps only the latest, which is returned
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new DropboxServerException(404, "Not Found: " + path);
        }
        try {
            return new DropboxInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new DropboxServerException(404, "Not Found: " + path);
        }
    }

    /**
     * The entry at path; with list, a folder's entry holds its children in contents.
     *
     * @param fileLimit most children listed, 0 for no limit; a folder with more answers 406
     * @param hash      hash of an earlier listing; ignored, the listing is always returned
     * @param rev       revision; the store keeps only the latest, which is returned
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        File file = resolve(path);
        if (!file.exists()) {
            throw new DropboxServerException(404, "Not Found: " + path);
        }
        Entry entry = entry(file, path, list);
        if (entry.contents != null && fileLimit > 0 && entry.contents.size() > fileLimit) {
            throw new DropboxServerException(406, "Not Acceptable: more than " + fileLimit
                    + " entries in " + path);
        }
        return entry;
    }

    /** Deletes the file or folder (with all it holds) at path. */
    public void delete(String path) throws DropboxException {
        File file = resolve(path);
        if (!file.exists()) {
            throw new DropboxServerException(404, "Not Found: " + path);
        }
        if (!deleteTree(file)) {
            throw new DropboxException("cannot delete " + path);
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

    private Entry entry(File file, String path, boolean list) {
        Entry entry = new Entry();
        entry.path = path.startsWith("/") ? path : "/" + path;
        entry.modified = RESTUtility.formatDate(new Date(file.lastModified()));
        if (file.isDirectory()) {
            if (list) {
                entry.contents = new ArrayList<Entry>();
                String[] names = file.list();
                Arrays.sort(names);
                String prefix = entry.path.endsWith("/") ? entry.path : entry.path + "/";
                for (String name : names) {
                    if (!(name.startsWith(".") && name.endsWith(PART_SUFFIX))) {
                        entry.contents.add(entry(new File(file, name), prefix + name, false));
                    }
                }
            }
        } else {
            entry.bytes = file.length();
        }
        return entry;
    }

    /**
     * The local file of a store path; "/a/b" and "a/b" are the same. Needs a linked session.
     */
    private File resolve(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException("session is not linked");
        }
        if (path == null) {
            // the server turns a call without a path down
            throw new DropboxServerException(400, "Bad Request: no path");
        }
        File file = storeFolder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                throw new DropboxServerException(400, "Bad Request: path " + path);
            }
            file = new File(file, segment);
        }
        return file;
    }

    private File storeFolder() {
        File root;
        String setting = System.getProperty(FOLDER_PROPERTY);
        if (setting != null && setting.length() > 0) {
            root = new File(setting);
        } else {
            Application app = ActivityThread.currentApplication();
            root = app != null ? new File(app.getFilesDir(), "dropbox")
                    : new File(System.getProperty("java.io.tmpdir"), "dropbox");
        }
        if (session.getAccessType() == Session.AccessType.APP_FOLDER) {
            root = new File(new File(root, "Apps"), session.getAppKeyPair().key);
        }
        return root;
    }

    /** Metadata of a file or folder. */
    public static class Entry {

        /** Size in bytes; 0 for a folder. */
        public long bytes;

        /** Last change, in the form RESTUtility.parseDate reads. */
        public String modified;

        /** Store path, starting with "/". */
        public String path;

        /** A listed folder's children; null for a file or an unlisted folder. */
        public List<Entry> contents;

        /** The last part of path. */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** The content of a stored file. */
    public static class DropboxInputStream extends FilterInputStream {

        DropboxInputStream(InputStream in) {
            super(in);
        }
    }
}
