/*
 * Pairs a file content hash with its modification time and formats the hash as lowercase hex for
 * logging and display.
 */
package com.htc.cs.backup.util;

public class HashAndMod {
    /** The hash of the file's contents. */
    public byte[] hash;

    /** The modification timestamp, in milliseconds since the epoch. */
    public long modificationTimestamp;

    public HashAndMod(byte[] hash, long modificationTimestamp) {
        this.hash = hash;
        this.modificationTimestamp = modificationTimestamp;
    }

    public String hashAsHexString() {
        // Two characters per byte: masking with 0xff turns negative bytes positive and the zero
        // pads single digits, so byte -1 gives "ff" and byte 10 gives "0a".
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            int v = b & 0xff;
            if (v < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    @Override public String toString() {
        return "[hash: " + hashAsHexString() + ", mod: " + modificationTimestamp + "]";
    }
}
