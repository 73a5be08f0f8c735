package com.htc.cs.backup.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for reading the Android backup (.ab) format: its text header lines, the key derivation of
 * encrypted archives and the fixed-size blocks of the tar stream inside.
 */
public class Util {

    private static final Logger LOGGER = LoggerFactory.getLogger(Util.class);

    /** Key length of the archive's AES-256 keys, in bits. */
    private static final int PBKDF2_KEY_SIZE = 256;

    private static final int COPY_BUFFER_SIZE = 32 * 1024;

    /**
     * Derives an AES key from a password with PBKDF2 (HMAC-SHA1).
     *
     * @return the key, or null when the platform lacks the algorithm
     */
    public static SecretKey buildCharArrayKey(char[] pwArray, byte[] salt, int rounds) {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec ks = new PBEKeySpec(pwArray, salt, rounds, PBKDF2_KEY_SIZE);
            return keyFactory.generateSecret(ks);
        } catch (InvalidKeySpecException e) {
            LOGGER.error("Invalid key spec for PBKDF2!");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("PBKDF2 unavailable!");
        }
        return null;
    }

    /**
     * Copies exactly count bytes from in to out.
     *
     * @return true if all bytes were copied, false if the input ended first
     */
    public static boolean copyBytes(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long remaining = count;
        while (remaining > 0) {
            int toRead = (int) Math.min(buffer.length, remaining);
            int nRead = in.read(buffer, 0, toRead);
            if (nRead < 0) {
                LOGGER.error("Unexpected end of data, {} bytes missing", remaining);
                return false;
            }
            out.write(buffer, 0, nRead);
            remaining -= nRead;
        }
        return true;
    }

    /**
     * Parses a string of hex digit pairs, e.g. "0aff" gives {0x0a, (byte) 0xff}.
     *
     * @throws IllegalArgumentException if the string has an odd length or a non-hex digit
     */
    public static byte[] hexToByteArray(String digits) {
        final int bytes = digits.length() / 2;
        if (2 * bytes != digits.length()) {
            throw new IllegalArgumentException("Hex string must have an even number of digits");
        }

        byte[] result = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in " + digits);
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * Builds the checksum the archive stores for its master key: the key bytes, each taken as one
     * char, run through the same PBKDF2 derivation with the checksum salt.
     */
    public static byte[] makeKeyChecksum(byte[] pwBytes, byte[] salt, int rounds) {
        char[] mkAsChar = new char[pwBytes.length];
        for (int i = 0; i < pwBytes.length; i++) {
            mkAsChar[i] = (char) pwBytes[i];
        }

        SecretKey checksum = buildCharArrayKey(mkAsChar, salt, rounds);
        return (checksum == null) ? null : checksum.getEncoded();
    }

    /**
     * Reads up to size bytes into data at offset, reading again until the block is full.
     *
     * @return the number of bytes read; less than size only when the input ended
     */
    public static int readBlock(InputStream in, byte[] data, int offset, int size) throws IOException {
        int soFar = 0;
        while (soFar < size) {
            int nRead = in.read(data, offset + soFar, size - soFar);
            if (nRead <= 0) {
                break;
            }
            soFar += nRead;
        }
        return soFar;
    }

    /**
     * Reads a NUL-terminated string from a fixed-size field of a header block.
     *
     * @param maxChars the field size; the string ends at the first NUL or at the field end
     */
    public static String readByteBlockAsString(byte[] data, int offset, int maxChars) {
        int end = offset;
        while (end < offset + maxChars && end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset);
    }

    /**
     * Reads a number written as text in a fixed-size header field, in the given radix (tar uses
     * octal for sizes, pax records decimal for lengths). Reading stops at a NUL or a space.
     *
     * @throws IOException if the field holds a character that is not a digit of the radix
     */
    public static long readFixedLengthByteBlocks(byte[] data, int offset, int maxChars, int radix)
            throws IOException {
        long value = 0;
        final int end = offset + maxChars;
        for (int i = offset; i < end && i < data.length; i++) {
            final byte b = data[i];
            // Numeric fields may be terminated by a NUL or a space.
            if (b == 0 || b == ' ') {
                break;
            }
            int digit = Character.digit((char) b, radix);
            if (digit < 0) {
                throw new IOException("Invalid number in header: '" + (char) b + "' for radix " + radix);
            }
            value = radix * value + digit;
        }
        return value;
    }

    /**
     * Reads one header line, up to and without its '\n'.
     */
    public static String readLineHeader(InputStream in) throws IOException {
        int c;
        StringBuilder buffer = new StringBuilder(80);
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            buffer.append((char) c);
        }
        return buffer.toString();
    }

    /**
     * Reads and drops count bytes, or fewer if the input ends first.
     */
    public static void skipBytes(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long remaining = count;
        while (remaining > 0) {
            int toRead = (int) Math.min(buffer.length, remaining);
            int nRead = in.read(buffer, 0, toRead);
            if (nRead < 0) {
                break;
            }
            remaining -= nRead;
        }
    }
}
