package com.htc.cs.backup.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class FullBackupHasher {
    private static final String MANIFEST_NAME = "_manifest";

    /** The header bytes of an Android backup file */
    private static final String BACKUP_FILE_HEADER = "ANDROID BACKUP";

    private boolean encrypted = false;

    private boolean compressed = false;
    private boolean fileEnded = false;
    private File file;
    private MessageDigest digester;
    private byte[] buffer = new byte[4096];
    
    public FullBackupHasher(File file) throws IOException {
        this.file = file;
        try {
            digester = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("cannot find SHA1 hash algorithm");
        }
    }

    private byte[] hash(InputStream in) throws IOException {
        digester.reset();
        int len;
        while ((len = in.read(buffer)) != -1) {
            digester.update(buffer, 0, len);
        }

        return digester.digest();
    }

    /**
     * Reads the \n-terminated lines from the header, avoiding reading any more bytes
     * than is necessary, so that we don't skip over data that we're interested in. We do this by
     * reading byte-by-byte from the underlying stream, which is buffered.
     *
     * @param in The input stream to read a line from
     * @return The line, not including the \n character
     * @throws IOException If an I/O error has occurred
     */
    private String readLine(InputStream in) throws IOException {
        if (fileEnded) return null;

        int offset = 0;
        int b;

        while ((b = in.read()) != '\n' && b != -1) {
            if (offset >= buffer.length) {
                throw new IOException("Header field too large!");
            }
            buffer[offset++] = (byte) b;
        }

        if (b == -1) {
            fileEnded = true;
        }

        return new String(buffer, 0, offset, "UTF8");
    }

    private String stripPrefix(String line) {
        if (line.startsWith("apps/")) {
            line = line.substring("apps/".length());
        }
        return line;
    }

    private void verifyHeader(InputStream in) throws IOException {
        // First line will be the header file magic identifier string. Then 3 fields
        // follow it, one per line: version format; compression scheme; encryption scheme.
        String magic = readLine(in);
        if (!BACKUP_FILE_HEADER.equals(magic)) {
            throw new IOException("Not an Android backup file - unexpected header: " + magic);
        }

        String fileFormatVersion = readLine(in);
        if (!"1".equals(fileFormatVersion)) {
            throw new IOException("Unknown backup file version: " + fileFormatVersion);
        }

        String compressionScheme = readLine(in);
        compressed = "1".equals(compressionScheme);

        String encryptionScheme = readLine(in);
        encrypted = !"none".equals(encryptionScheme);
    }

    public Map<String, HashAndMod> computeHashes() throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream = new BufferedInputStream(inputStream);

            // Read the header bytes
            verifyHeader(inputStream);

            if (fileEnded) {
                // Degenerate case where there is a header but no content, i.e. an empty
                // backup for this app. Return an empty map.
                return Collections.emptyMap();
            }

            // If it's encrypted, we won't be able to do anything useful with it anyway.
            if (encrypted) throw new IOException("Cannot handle encrypted backup file");

            InputStream in;
            if (compressed) {
                in = inputStream = new InflaterInputStream(inputStream);
            } else {
                in = inputStream;
            }

            Map<String, HashAndMod> hashes = new LinkedHashMap<String, HashAndMod>();

            TarInputStream tarStream = new TarInputStream(in);

            TarEntry entry;
            while ((entry = tarStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    String name = entry.getName();

                    if (name.endsWith(MANIFEST_NAME)) continue;

                    long modTime = entry.getModTime().getTime();
                    hashes.put(stripPrefix(name), new HashAndMod(hash(tarStream), modTime));
                }
            }

            return hashes;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
