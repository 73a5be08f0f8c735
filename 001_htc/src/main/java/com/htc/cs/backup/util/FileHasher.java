/*
 * Computes a SHA-1 digest for each file in a fixed list and returns the digests in the order the
 * files were given. One MessageDigest is reset and reused for every file, so a single instance
 * must not hash on two threads at once.
 */
package com.htc.cs.backup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileHasher {

    private List<File> files;
    private MessageDigest digester;

    /**
     * SHA-1 is looked up once here, and a missing algorithm is reported as an IOException instead
     * of a security exception.
     */
    public FileHasher(File... files) throws IOException {
        this.files = Arrays.asList(files);
        try {
            digester = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("cannot find SHA1 hash algorithm");
        }
    }

    /**
     * Reads in 8 KB chunks; the stream is closed even when a read fails, and the read error goes
     * to the caller.
     */
    private byte[] hash(File f) throws IOException {
        if (!f.exists()) {
            // If the file does not exist (which also includes the case where it is a symbolic link
            // with a nonexistent target) then use the null file hash.
            return NullDigester.NULL_HASH;
        } else {
            digester.reset();
            byte[] buffer = new byte[8192];
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(f);
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    digester.update(buffer, 0, len);
                }
    
                return digester.digest();
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }

    /**
     * An IOException on any file aborts the whole call, so no partial list is returned.
     */
    public List<byte[]> computeHashes() throws IOException {
        List<byte[]> out = new ArrayList<byte[]>(files.size());

        for (File f : files) {
            byte[] hash = hash(f);
            out.add(hash);
        }

        return out;
    }

}
