package com.sollevel.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES and RSA helpers for stored credentials, filtered logs and server requests.
 */
public final class EncryptionUtil {

    private static final String TAG = "OM.EncryptionUtil";

    private static final String AES = "AES";
    private static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
    private static final String PBKDF2 = "PBKDF2WithHmacSHA1";
    private static final int AES_KEY_BITS = 128;
    private static final int PBE_ITERATIONS = 1000;

    // placeholder for the password that log and SQM data are encrypted with
    private static final char[] DATA_PASSWORD = new char[16];
    // placeholder for the salt of that password
    private static final byte[] DATA_SALT = new byte[16];
    // placeholder for the public key the server encrypts its replies to (X.509, Base64)
    private static final String PUBLIC_KEY = "REPLACE_WITH_X509_RSA_PUBLIC_KEY_BASE64";

    private EncryptionUtil() {
    }

    /**
     * @return a new random AES key, Base64 encoded
     */
    public static String getAESKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(AES);
        generator.init(AES_KEY_BITS, new SecureRandom());
        return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Encrypts with the Base64-encoded AES key; the result is the random IV followed by the
     * cipher text, Base64 encoded. Null when encryption fails.
     */
    public static String encryptDataUsingAES(String base64Key, String data) {
        try {
            return encrypt(new SecretKeySpec(Base64.decode(base64Key, Base64.DEFAULT), AES), data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Reverses encryptDataUsingAES. Null when decryption fails.
     */
    public static String decryptDataUsingAES(byte[] key, String data) {
        try {
            byte[] all = Base64.decode(data, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Encrypts data for SQM records with the key derived from the data password.
     */
    public static String encryptDataUsingAESWithPasswordIV(String data) throws NoSuchAlgorithmException {
        try {
            return encrypt(getPasswordKey(), data);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Encrypts a piece of a log line with the key derived from the data password; on failure
     * the text is left out.
     */
    public static String encryptLogUsingAESWithPasswordIV(String data) {
        try {
            String result = encrypt(getPasswordKey(), data);
            return result != null ? result : "";
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * @param privateKeyStr PKCS#8 RSA private key, Base64 encoded
     */
    public static PrivateKey getPrivateKey(String privateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = Base64.decode(privateKeyStr, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }

    /**
     * @return the public key the server encrypts its replies to, Base64 encoded
     */
    public static String getPublicKey() {
        return PUBLIC_KEY;
    }

    private static SecretKey getPasswordKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeySpec spec = new PBEKeySpec(DATA_PASSWORD, DATA_SALT, PBE_ITERATIONS, AES_KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance(PBKDF2).generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, AES);
    }

    private static String encrypt(SecretKey key, String data) throws Exception {
        if (data == null) {
            return null;
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(enc, 0, all, iv.length, enc.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }
}
