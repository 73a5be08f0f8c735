package com.htc.cs.backup.util;

/**
 * The digest FileHasher gives a file that does not exist. It has the length of a SHA-1 digest but
 * is all zero bytes, so a missing file never hashes the same as an existing one, not even an empty
 * one (whose SHA-1 is da39a3ee...).
 */
public final class NullDigester {

    public static final byte[] NULL_HASH = new byte[20];

    private NullDigester() {
    }
}
