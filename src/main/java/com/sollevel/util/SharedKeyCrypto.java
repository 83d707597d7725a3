/*
 * Holds one AES key and one Cipher for symmetric encryption of byte arrays, and of strings carried
 * as Base16 text. The key is either generated at 128 bits or supplied, and getSecretKey exposes it
 * so a second instance can decrypt what this one encrypted. A failed setup sets mSecretKey to
 * null, after which every encrypt and decrypt returns null. The single Cipher is re-initialised on
 * each call, so one instance must not be used from several threads without outside locking.
 */
package com.sollevel.util;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SharedKeyCrypto {

    private static final String TAG = "OM.SharedKeyCrypto";

    /**
     * No mode or padding is named, so both KeyGenerator and Cipher use the provider defaults for
     * "AES".
     */
    private final static String ALGORITHM = "AES";

    private Cipher mCipher;

    /**
     * Null means the instance is unusable; encrypt and decrypt check it first.
     */
    private byte [] mSecretKey;

    private SecretKeySpec mKeySpec;


    public SharedKeyCrypto() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
            // 128 bits yields a 16-byte encoded key.
            keyGen.init(128);
            Key key = keyGen.generateKey();
            mSecretKey = key.getEncoded();

            mKeySpec = new SecretKeySpec(mSecretKey, ALGORITHM);
            mCipher = Cipher.getInstance(ALGORITHM);
        } catch (Exception e) {
            Log.e(TAG, "SharedKeyCryto() failed " + e.getMessage());
            mSecretKey = null;
        }
    }

    /**
     * SecretKeySpec throws IllegalArgumentException for a null or empty key, and that is not
     * caught here. A wrong key length is detected only later by Cipher.init, so encrypt and
     * decrypt log it and return null.
     */
    public SharedKeyCrypto(byte[] secretKey) {
        mSecretKey = secretKey;
        mKeySpec = new SecretKeySpec(mSecretKey, ALGORITHM);
        try {
            mCipher = Cipher.getInstance(ALGORITHM);
        } catch (Exception e) {
            Log.e(TAG, "SharedKeyCryto(byte []) failed " + e.getMessage());
            mSecretKey = null;
        }
    }

    public String decrypt(String encrypted) {
        byte [] encryptedByte = Base16.decode(encrypted);
        byte[] decryptedByte = decrypt(encryptedByte);
        return decryptedByte == null ? null : new String(decryptedByte);
    }

    /**
     * Returns null on any failure, such as a wrong key, bad padding or a truncated input.
     */
    public byte [] decrypt(byte [] identity) {
        if (mSecretKey == null) {
            return null;
        }
        byte [] decrypted = null;
        try {
            // Init is needed every time because the same Cipher switches between encrypt and
            // decrypt modes.
            mCipher.init(Cipher.DECRYPT_MODE, mKeySpec);
            decrypted = mCipher.doFinal(identity);
        }catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return decrypted;
    }

    public String encrypt(String identity) {
        // A null identity throws NullPointerException. The bytes use the default charset, which
        // must match the charset used when decrypting.
        byte [] encryptedByte = encrypt(identity.getBytes());
        return encryptedByte == null ? null : Base16.encode(encryptedByte);
    }


    public byte [] encrypt(byte [] identity) {
        if (mSecretKey == null) {
            return null;
        }
        byte [] encrypted = null;
        try {
            mCipher.init(Cipher.ENCRYPT_MODE, mKeySpec);
            encrypted = mCipher.doFinal(identity);
        }catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return encrypted;
    }

    /**
     * Returns the held array itself, or null after a failed setup.
     */
    public byte [] getSecretKey()
    {
        return mSecretKey;
    }
}
