/*
 * Encrypts and decrypts strings and whole files with AES in CBC mode, taking both the key and the
 * IV from one pass phrase. splitPhrase cuts the pass phrase in two. forceKeyLength stretches or
 * cuts the first part to a 32-byte key and the second part to a 16-byte IV, and the two
 * createCipher methods build an initialized Cipher from them. The string methods run a single
 * doFinal and exchange Base64 text. The file methods stream through encryptOrDecrypt, which
 * rewrites the file in place by way of a temporary sibling file.
 */
package com.htc.cs.backup.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptUtil.class);
    /**
     * Serves as the Cipher transformation and, in generateKey, as the algorithm name of the key
     * spec.
     */
    static final String SYMMETRIC_ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * Number of bytes read from the source file for each cipher update in encryptOrDecrypt.
     */
    static final int BLOCK_SIZE = 2048;

    /**
     * Builds a decrypting cipher from the two parts of the pass phrase, so it must get the same
     * pass phrase that createCipherForEncrypt was given.
     */
    public static Cipher createCipherForDecrypt(String passPhrase) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    	
    	// A null or empty pass phrase fails at once with an unchecked exception, before any cipher
    	// is looked up.
    	if(passPhrase == null || passPhrase.isEmpty()){
    		throw new RuntimeException("Couldn't construct cipher because passphrase is not available");
    	}
    	
        Cipher cipher = Cipher.getInstance(SYMMETRIC_ALGORITHM);
        // The part before the separator becomes a 32-byte key, so AES runs with a 256-bit key
        // whatever the length of that part.
        Key symmetricKey = generateKey(forceKeyLength(splitPhrase(passPhrase)[0].getBytes("UTF8"), 32));
        // The part after the separator is forced to 16 bytes, the AES block size that CBC needs
        // for its IV.
        cipher.init(Cipher.DECRYPT_MODE, symmetricKey, new IvParameterSpec(forceKeyLength(splitPhrase(passPhrase)[1].getBytes("UTF8"),16)));
        return cipher;
    }

    /**
     * Mirrors createCipherForDecrypt in encrypt mode; a given pass phrase always yields the same
     * key and IV.
     */
    public static Cipher createCipherForEncrypt(String passPhrase) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    	
    	if(passPhrase == null || passPhrase.isEmpty()){
    		throw new RuntimeException("Couldn't construct cipher because passphrase is not available");
    	}
    	
        Cipher cipher = Cipher.getInstance(SYMMETRIC_ALGORITHM);
        Key symmetricKey = generateKey(forceKeyLength(splitPhrase(passPhrase)[0].getBytes("UTF8"), 32));
        cipher.init(Cipher.ENCRYPT_MODE, symmetricKey, new IvParameterSpec(forceKeyLength(splitPhrase(passPhrase)[1].getBytes("UTF8"),16)));
        return cipher;
    }

    /**
     * Reverses encrypt(String, String): the text is Base64-decoded with default flags, decrypted
     * in one doFinal and read back as UTF-8.
     */
    public static String decrypt(String encryptedString, String passPhrase) throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = createCipherForDecrypt(passPhrase);
        byte[] encryptedString64Bytes = Base64.decode(encryptedString.getBytes("UTF8"), 0);
        byte[] decryptedString = cipher.doFinal(encryptedString64Bytes);
        return new String(decryptedString, "UTF8");
    }

    public static void decrypt(File in, String passPhrase) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = createCipherForDecrypt(passPhrase);
        encryptOrDecrypt(in, cipher);
    }

    /**
     * The cipher must already be initialized for decryption, so one cipher from
     * createCipherForDecrypt can be passed for several files.
     */
    public static void decrypt(File in, Cipher cipher) throws IOException, IllegalBlockSizeException, BadPaddingException {
        encryptOrDecrypt(in, cipher);
    }

    /**
     * Encrypts the UTF-8 bytes of the text in one doFinal and returns default-flag Base64, the
     * form that decrypt(String, String) accepts.
     */
    public static String encrypt(String stringToEncrypt, String passPhrase) throws UnsupportedEncodingException, InvalidKeyException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = createCipherForEncrypt(passPhrase);
        byte[] encryptedString = cipher.doFinal(stringToEncrypt.getBytes("UTF8"));
        return Base64.encodeToString(encryptedString, 0);
    }

    public static void encrypt(File in, String passPhrase) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = createCipherForEncrypt(passPhrase);
        encryptOrDecrypt(in, cipher);

    }

    public static void encrypt(File in, Cipher cipher) throws IOException, IllegalBlockSizeException, BadPaddingException {
        encryptOrDecrypt(in, cipher);

    }

    /**
     * Streams the file through the cipher into a sibling file with a .tmp suffix, then deletes the
     * original and renames the temporary file onto its path. If reading, the cipher or writing
     * throws, the finally blocks close both streams and delete the partial temporary file before
     * the exception reaches the caller, and the original is left as it was.
     */
    private static void encryptOrDecrypt(File in, Cipher cipher) throws IOException, BadPaddingException, IllegalBlockSizeException {
        File out = new File(in.getPath() + ".tmp");
        FileInputStream input = new FileInputStream(in);
        FileOutputStream output = null;
        // Set only after the final cipher bytes are written and the output is closed; the finally
        // block uses it to tell success from failure.
        boolean done = false;
        try {
            output = new FileOutputStream(out);
    		
        LOGGER.debug(" Out to  : {} " , out);
        
            byte[] buffer = new byte[BLOCK_SIZE];
            int i = 0;
            // A read may return fewer than BLOCK_SIZE bytes, so only the first i bytes go to
            // update, which holds back any incomplete cipher block until doFinal.
            while ((i = input.read(buffer, 0, BLOCK_SIZE)) != -1) {
                byte[] output64Bytes = cipher.update(buffer, 0, i);
                 output.write(output64Bytes);
            }
            // doFinal adds or removes the PKCS5 padding, so padding errors from decrypting with
            // the wrong pass phrase or from damaged input surface here.
            byte[] finalBytes = cipher.doFinal();
            output.write(finalBytes);
            
            output.flush();
            output.close();
            done = true;
        } finally {
            // The nested finally closes the input and removes the partial output even if closing
            // the output throws.
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                input.close();
                if (!done) {
                    out.delete();
                }
            }
        }
     
        // Reached only when the try block completed, because an exception passes through the
        // finally blocks to the caller.
        in.delete();
        out.renameTo(in);
    }

    /**
     * Returns exactly length bytes: the same array if it already fits, the first length bytes if
     * it is longer, and otherwise whole copies of the key followed by its first bytes. For a
     * 10-byte key and length 32, multiple is 3 and extra is 2, so bytes 0-29 hold three copies and
     * bytes 30-31 hold the key's first two bytes.
     */
    public static byte[] forceKeyLength(byte[] key, int length) {
        if (key.length != length) {
            byte[] newKey = new byte[length];
            if (key.length > length) {
                System.arraycopy(key, 0, newKey, 0, length);
                key = newKey;
            } else {
                int multiple = length / key.length;
                int extra = length % key.length;
                int i;
                for (i = 0; i < multiple; i++) {
                    System.arraycopy(key, 0, newKey, i * key.length, key.length);
                }
                // The tail copy starts right after the last whole copy; when extra is 0 it copies
                // nothing.
                System.arraycopy(key, 0, newKey, newKey.length - extra, extra);
                key = newKey;
            }
        }
        return key;
    }

    /**
     * Wraps the raw bytes as a secret key, so their count sets the AES key size.
     */
    public static Key generateKey(byte[] cryptKey) {
        return new SecretKeySpec(cryptKey, SYMMETRIC_ALGORITHM);
    }

    /**
     * Splits at the first '|' and drops it. With no '|', it splits at the middle and drops the
     * character at that index. For "abcdef" the index is 3, giving "abc" and "ef"; "key|iv|x"
     * gives "key" and "iv|x".
     */
    private static String[] splitPhrase(String pp) {
        int sep = pp.indexOf('|');
        if (sep == -1)
            sep = pp.length() / 2;
        return new String[] { pp.substring(0, sep), pp.substring(sep + 1) };
    }

}
