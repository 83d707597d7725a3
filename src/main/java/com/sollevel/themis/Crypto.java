/*
 * Provides one shared instance that generates elliptic-curve key pairs on a named NIST curve,
 * builds a peer public key from hex coordinates, computes an ECDH shared secret, hashes with
 * SHA-256 and encrypts with AES-CBC, plus static hex and padding helpers. generateKeyPair stores
 * the curve parameters in instance fields, and getServerPublicKey reads them, so a key pair must
 * be generated before a peer key is built. Because the instance is shared, a later generateKeyPair
 * call replaces those parameters for every caller. Most crypto failures are logged and returned as
 * null or an empty string instead of being thrown.
 */
package com.sollevel.themis;

import com.sollevel.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.math.ec.ECPoint;

/**
 * Crypto class is a singleton class. Use getInstance to get an instance of the
 * class.
 */
public class Crypto {
    private static final String TAG = Crypto.class.getSimpleName();

    /**
     * Curve name in the form NISTNamedCurves.getByName accepts, meant as the argument to
     * generateKeyPair.
     */
    public static final String CURVE_P_521 = "P-521";

    /**
     * Domain parameters set by generateKeyPair and read by getServerPublicKey; null until the
     * first key pair is generated.
     */
    private ECDomainParameters ecSpec;
    private X9ECParameters ecP;

    private static Crypto instance = null;

    static {
        // Runs once when the class loads, so the Bouncy Castle provider is registered with the JCA
        // before any instance exists.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Synchronized so two concurrent first calls cannot create two instances.
     */
    public static synchronized Crypto getInstance() {
        if (instance == null) {
            instance = new Crypto();
        }
        return instance;
    }

    private Crypto() {
    }

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Reads two hex digits per byte, so an odd-length string loses its last digit. Values above 7F
     * wrap through byteValue: "FF" parses to 255 and becomes -1. A pair that is not hex throws
     * NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        // Null gives an empty string rather than an exception.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift removes sign extension: byte -1 shifts to -1, masks to 15 and
        // appends "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Left-pads with zero bytes to 66 bytes, the byte width of a P-521 value; for example, a
     * 65-byte input gets one leading zero. The input must be at most 66 bytes long.
     */
    public static byte[] padTo66Bytes(byte[] yArray) {

        byte[] paddedYArray = new byte[66];
        int Padding = 66 - yArray.length;
        int i = 0;
        while (i != Padding) {
            paddedYArray[i] = 0;
            i++;
        }
        System.arraycopy(yArray, 0, paddedYArray, i, yArray.length);
        return paddedYArray;
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    String aesEncrypt(byte[] toEncrypt, byte[] keyBytes) {
        // Generate a 16 byte IV
        SecureRandom random = new SecureRandom();
        // The 16-byte IV matches the AES block size and is sent in the clear ahead of the
        // ciphertext so the receiver can decrypt.
        byte[] ivBytes = random.generateSeed(16);

        // AES in CBC mode with PKCS7 padding
        AESEngine engine = new AESEngine();
        PKCS7Padding padding = new PKCS7Padding();
        CBCBlockCipher blockCipher = new CBCBlockCipher(engine);
        PaddedBufferedBlockCipher paddedCipher = new PaddedBufferedBlockCipher(blockCipher, padding);

        // Set the random generated IV
        KeyParameter key = new KeyParameter(keyBytes);
        ParametersWithIV keyWithIV = new ParametersWithIV(key, ivBytes);
        // Key setup and processBytes run outside the try. A key that is not 16, 24 or 32 bytes
        // long therefore throws to the caller instead of producing an empty string.
        paddedCipher.init(true, keyWithIV);
        // PKCS7 padding rounds the output up to a whole block and always adds at least one byte:
        // 20 input bytes give 32, and 16 input bytes also give 32.
        int outputSize = paddedCipher.getOutputSize(toEncrypt.length);
        byte[] tempOP = new byte[outputSize];

        int processLen = paddedCipher.processBytes(toEncrypt, 0, toEncrypt.length, tempOP, 0);

        try {
            paddedCipher.doFinal(tempOP, processLen);

            // Prepend IV to cipher text
            byte[] ivAndCipherText = new byte[ivBytes.length + outputSize];
            System.arraycopy(ivBytes, 0, ivAndCipherText, 0, ivBytes.length);
            System.arraycopy(tempOP, 0, ivAndCipherText, ivBytes.length, outputSize);

            // The hex string has 2*(16+outputSize) characters, for example 96 for a 20-byte input.
            return (toHex(ivAndCipherText));
        } catch (DataLengthException e) {
            Log.e(TAG, e.getMessage());
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
        } catch (InvalidCipherTextException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return "";
    }

    public byte[] doECDH(CipherParameters aPrivKey, ECPublicKeyParameters aPublicKey) {
        byte[] zArray;
        try {
            ECDHBasicAgreement aKeyPairAgreement = new ECDHBasicAgreement();

            aKeyPairAgreement.init(aPrivKey);
            // BigInteger.toByteArray gives the minimal big-endian form, so the secret can be
            // shorter than the curve's byte width when its leading bytes are zero. padTo66Bytes
            // can restore the fixed 66-byte width for P-521.
            zArray = aKeyPairAgreement.calculateAgreement(aPublicKey).toByteArray();

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // Any failure in the agreement is logged and reported as null, not thrown.
            zArray = null;
        }
        return zArray;
    }

    public AsymmetricCipherKeyPair generateKeyPair(String eccp521) {
        // Stores the curve in shared fields that getServerPublicKey depends on, so this must run
        // before it.
        ecP = NISTNamedCurves.getByName(eccp521);
        ecSpec = new ECDomainParameters(ecP.getCurve(), ecP.getG(), ecP.getN(), ecP.getH(), ecP
                .getSeed());

        ECKeyPairGenerator g = new ECKeyPairGenerator();
        g.init(new ECKeyGenerationParameters(ecSpec, new SecureRandom()));
        return g.generateKeyPair();
    }

    public ECPublicKeyParameters getServerPublicKey(String x, String y) {
        ECPublicKeyParameters key;
        try {
            // The cast needs a prime-field curve, which the NIST P curves are. Any failure here,
            // including a call before generateKeyPair, is logged and yields null.
            ECCurve.Fp curve = (ECCurve.Fp) ecSpec.getCurve();

            // Coordinates are hexadecimal text without a prefix; for example, "1F" parses as 31.
            ECFieldElement.Fp fX = new ECFieldElement.Fp(curve.getQ(), new BigInteger(x, 16));
            ECFieldElement.Fp fY = new ECFieldElement.Fp(curve.getQ(), new BigInteger(y, 16));

            ECPoint.Fp fEP = new ECPoint.Fp(ecP.getCurve(), fX, fY);
            key = new ECPublicKeyParameters(fEP, ecSpec);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            key = null;
        }
        return key;
    }

    public byte[] getSha256Digest(byte[] input) {

        SHA256Digest digest = new SHA256Digest();
        // SHA-256 always yields 32 bytes.
        byte[] result = new byte[digest.getDigestSize()];
        digest.update(input, 0, input.length);
        digest.doFinal(result, 0);
        return result;
    }

}
