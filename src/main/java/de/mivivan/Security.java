/*
 * Encrypts and decrypts strings with AES in CBC mode under one static key, which setPackageName
 * must set before encrypt or decrypt is called. encrypt puts a fresh random IV in front of the
 * cipher text and Base64 encodes both. decrypt splits the decoded bytes at the same 16-byte mark,
 * so the two methods only work as a pair.
 */
package de.mivivan;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * Encrypts the stored PC addresses with AES, keyed on the package name. The random IV is stored in
 * front of the cipher text, and both are Base64 encoded.
 *
 */
public final class Security {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size: the IV takes exactly the first 16 bytes of every encoded value.
     */
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec key;

    private Security() {
    }

    public static void setPackageName(final String pPackageName) {
        try {
            byte[] aHash = MessageDigest.getInstance("SHA-256").digest(pPackageName.getBytes(UTF_8));
            // Only the first 16 of the 32 digest bytes are used, which gives a 128-bit AES key.
            key = new SecretKeySpec(aHash, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(final String pPlain) {
        try {
            byte[] aIv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(aIv);
            Cipher aCipher = Cipher.getInstance(TRANSFORMATION);
            aCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(aIv));
            byte[] aEncrypted = aCipher.doFinal(pPlain.getBytes(UTF_8));
            // Copies the IV into a larger array and then puts the cipher text behind it. For
            // example, an 11-byte plain text pads to 16 cipher bytes, 32 bytes in all, which
            // Base64 turns into 44 characters.
            byte[] aResult = Arrays.copyOf(aIv, IV_LENGTH + aEncrypted.length);
            System.arraycopy(aEncrypted, 0, aResult, IV_LENGTH, aEncrypted.length);
            return Base64.encodeToString(aResult, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(final String pEncrypted) {
        try {
            byte[] aData = Base64.decode(pEncrypted, Base64.NO_WRAP);
            Cipher aCipher = Cipher.getInstance(TRANSFORMATION);
            // Input that decodes to fewer than 16 bytes fails here with IllegalArgumentException
            // from IvParameterSpec. Damaged cipher text that breaks the padding fails in doFinal
            // and is wrapped below as IllegalArgumentException too.
            aCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(aData, 0, IV_LENGTH));
            return new String(aCipher.doFinal(aData, IV_LENGTH, aData.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
