/*
 * Decrypts provisioning strings along two paths: hex text is turned into bytes by toByte and
 * decrypted with AES/CBC, while Base64 text is decrypted with RSA using a private key built by
 * EncryptionUtil.getPrivateKey. Both public entry points catch every exception and return null, so
 * callers test for null rather than catching. Each plaintext is built from the decrypted bytes
 * with the platform default charset.
 */
package com.sollevel.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecureProvisionUtil {

    /**
     * With PKCS#1 v1.5 padding, one RSA block carries at most the modulus size minus 11 bytes, so
     * each input is decrypted as a single block.
     */
    private static final String RSA_ECB_PKCS1PADDING = "RSA/ECB/PKCS1Padding";

    private static final String TAG = "OM.SecureProvisionUtil";

    private static String decryptUsingRSA(String privateKeyStr, String encryptedTxt) throws InvalidKeyException,
    InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
    BadPaddingException {
        PrivateKey privKey = EncryptionUtil.getPrivateKey(privateKeyStr);
        Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1PADDING);
        cipher.init(Cipher.DECRYPT_MODE, privKey);

        byte[] decryptedBytes = cipher.doFinal(Base64.decode(encryptedTxt, Base64.DEFAULT));
        String decryptedTxt = new String(decryptedBytes);
        return decryptedTxt;
    }

    /**
     * Reads two hex digits per byte. For example, "0aFF" gives {0x0A, (byte) 0xFF}, since
     * 255.byteValue() is -1. With odd length the last digit is dropped: "abc" gives {0xAB}. A
     * non-hex digit throws NumberFormatException, and null throws NullPointerException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for(int i = 0; i < len; i++) {
            result[i] =
                Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),16).byteValue();
        }
        return result;
    }

    public static String unObfuscateData(String encryptedString) {
        try {
            // placeholder for the 16-byte AES key
            byte[] rawKey = new byte[16];
            // placeholder for the 16-byte IV
            byte[] iv = new byte[16];

            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            IvParameterSpec ivspec = new IvParameterSpec(iv);

            // CBC with PKCS5 padding needs the ciphertext length to be a multiple of 16 bytes.
            // Otherwise doFinal throws IllegalBlockSizeException, and a wrong key or IV usually
            // surfaces as BadPaddingException.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);

            byte[] original = cipher.doFinal(toByte(encryptedString));
            String originalTxt = new String(original);
            return originalTxt;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after one of the catches above, including NumberFormatException from
        // toByte.
        return null;
    }

    /**
     * Wraps decryptUsingRSA and logs only the exception message, so the stack trace is lost.
     */
    public static String unObfuscateDatav2(String encryptedTxt) {

        String decryptedTxt = null;

        String privateKeyStr = "REPLACE_WITH_PKCS8_RSA_PRIVATE_KEY_BASE64";

        try {
            decryptedTxt = decryptUsingRSA(privateKeyStr, encryptedTxt);
            return decryptedTxt;
        } catch (InvalidKeyException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }



}
