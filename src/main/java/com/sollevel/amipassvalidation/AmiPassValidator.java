/*
 * Builds and checks HMAC-SHA256 session signatures for a validation step tied to logins. One
 * shared instance subscribes to connection-progress events when it is built. A successful login
 * with either of two status codes starts a background thread that runs validation for that session
 * id. Signing and checking both key HMAC-SHA256 with the SHA-256 of a timestamp tuple and use
 * 64-byte blocks: 32 bytes of MAC followed by 32 bytes of tuple. Helpers supply Base64 text, JSON
 * request bodies and a mapping from action names to codes.
 */
package com.sollevel.amipassvalidation;

import android.content.Context;
import android.util.Base64;

import com.fendatro.smartconnect.AmiPassValidationCallback;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.UserRequest;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.iPassThread;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AmiPassValidator implements HttpCallBack
{
    private final Context mContext;
    /**
     * Created on the first getInstance call; only that first caller's context is kept.
     */
    private static AmiPassValidator mSingleton;
    private final static String VERSION = "1";
    /**
     * Byte length of a SHA-256 digest and of an HMAC-SHA256 output, and so of each half of the
     * 64-byte session block.
     */
    private final static Integer KEY_LEN = 32;
    private static final String TAG = "AmIiPassValidator";
    /**
     * Single slot: registering a callback replaces any earlier one, and unregistering sets it back
     * to null.
     */
    private AmiPassValidationCallback mCallback = null;
    /**
     * Worker for the current validation run; it is checked before another is started, so at most
     * one run is alive at a time.
     */
    private iPassThread mThread;
    private SecureRandom mSecureRandom;

    private AmiPassValidator(Context context)
    {
        mContext = context;
        mSecureRandom = new SecureRandom();
        EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, new ConnectivityEventListener());
        Log.i(TAG, "Initialized AmIiPassValidator");
    }

    /**
     * Being synchronized stops two threads from each building an instance and each subscribing a
     * listener.
     */
    public static synchronized AmiPassValidator getInstance(Context context)
    {
        if (mSingleton == null)
        {
            mSingleton = new AmiPassValidator(context);
        }

        return mSingleton;
    }

    /**
     * Callback from the Http library
     * 
     * @see com.sollevel.http.HttpCallBack#httpInterfaceCallback(com.sollevel.http.UserRequest)
     */
    @Override
    public void httpInterfaceCallback(final UserRequest request)
    {
    }

    private class ConnectivityEventListener extends OMEventReceiver<OMConnectionProgressEvent> {
        /**
         * Called when a connection progress event has been posted to the EventCenter.
         * 
         * @param event
         */
        @Override
        public void onEvent(OMConnectionProgressEvent event) {
            // Null events are ignored.
            if (event != null) {
                onConnectionEvent(event);
            }
        }
    }

    private void onConnectionEvent(final OMConnectionProgressEvent event) {
        switch (event.getStatus()) {
        case LOGIN_SUCCESS:
            // Only these two status codes start validation; other LOGIN_SUCCESS codes and all
            // other statuses do nothing.
            if (event.getStatusCode() == GisAuthNotification.GIS_CONNECTION_SUCCESS
                    || event.getStatusCode() == 26050) {
                // If an earlier run is still alive, this login is dropped rather than queued.
                if (mThread == null || !mThread.isAlive()) {
                    mThread = new iPassThread(new Runnable() {
                        @Override
                        public void run() {
                            // The final event is captured, so the worker uses the session id of
                            // the login that started it.
                            doAmiPassValidation(event.getCurrentSessionId());
                        }
                    }, "AmIiPassValidator");
                    mThread.start();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Logs and returns null if SHA-256 is not available.
     */
    private byte[] getSHA256Hash(byte[] data)
    {
        MessageDigest md;
        byte[] hash = null;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
            md.reset();
            hash = md.digest(data);
        } catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, "getSHA256Digest: ", e.getMessage());
        }

        return hash;
    }

    /**
     * Case-insensitive: "warnAndContinue" gives 1, "warnAndDisconnect" gives 2, and null or any
     * other text gives 0.
     */
    private int getAction(String action)
    {
        if (action != null)
        {
            if (action.equalsIgnoreCase("warnAndContinue"))
                return 1;
            if (action.equalsIgnoreCase("warnAndDisconnect"))
                return 2;
        }

        return 0;
    }

    private String getBase64String(byte[] data)
    {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line breaks,
        // so the text fits in one JSON field.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /*
     * Construct Post data with JSON format. Example data "{"version":"1","sessionId":"sessionId",
     * "sessionHash":"sessionHash"}"
     */
    private String getPostData(String sessionId, String sessionHash)
    {
        JSONObject postData = new JSONObject();
        try
        {
            postData.put("version", VERSION);
            postData.put("sessionId", sessionId);
            postData.put("sessionHash", sessionHash);
        } catch (JSONException e)
        {
            // On a JSON error the exception is logged and the keys already added are still
            // returned.
            Log.e(TAG, e.getMessage());
        }

        return postData.toString();
    }

    /**
     * Returns 64 bytes: bytes 0-31 hold the HMAC of the session id, keyed with
     * SHA-256(tupleTimeStamp), and the tuple starts at byte 32. A tuple longer than 32 bytes makes
     * the second copy throw IndexOutOfBoundsException, and a shorter one leaves zero bytes at the
     * end. Returns null if HMAC setup fails.
     */
    byte[] generateSessionHash(String sessionId, byte[] tupleTimeStamp)
    {
        byte[] tupleHash = getSHA256Hash(tupleTimeStamp);
        byte[] macByte = null;

        try
        {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(tupleHash, "HmacSHA256");
            sha256_HMAC.init(secret_key);
            macByte = sha256_HMAC.doFinal(sessionId.getBytes());

            byte[] sessionHash = new byte[KEY_LEN * 2];
            System.arraycopy(macByte, 0, sessionHash, 0, macByte.length);
            System.arraycopy(tupleTimeStamp, 0, sessionHash, KEY_LEN, tupleTimeStamp.length);

            return sessionHash;
        } catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
        } catch (InvalidKeyException e)
        {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    private void processServerResponse(final String sessionId, String data)
    {
    }

    private void doAmiPassValidation(final String sessionId)
    {
    }

    public void registerAMiPassValidationCallback(AmiPassValidationCallback callback)
    {
        mCallback = callback;
    }

    public void unRegisterAMiPassValidationCallback()
    {
        mCallback = null;
    }

    /**
     * hotspotTimeStamp needs at least 64 bytes: bytes 0-31 are the expected signature and bytes
     * 32-63 are the tuple. A shorter array makes arraycopy throw. The MAC is keyed with SHA-256 of
     * the tuple.
     */
    boolean verifySessionSignature(byte[] hotspotTimeStamp, String sessionId, String sessionHash)
    {
        byte[] signature = new byte[KEY_LEN];
        byte[] tupleTimeStamp = new byte[KEY_LEN];

        System.arraycopy(hotspotTimeStamp, 0, signature, 0, KEY_LEN);
        System.arraycopy(hotspotTimeStamp, KEY_LEN, tupleTimeStamp, 0, KEY_LEN);
        byte[] tupleHash = getSHA256Hash(tupleTimeStamp);

        boolean bVerify = true;
        Mac sha256_HMAC;
        byte[] macByte = null;

        try
        {
            sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(tupleHash, "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // The signed text is sessionHash followed by sessionId, e.g. "abc" and "42" are signed
            // as "abc42".
            macByte = sha256_HMAC.doFinal((sessionHash + sessionId).getBytes());
            // Every byte is folded into bVerify with no early exit, so the result is true only
            // when all 32 bytes match.
            for (int i = 0; i < macByte.length; i++)
            {
                bVerify &= (macByte[i] == signature[i]);
            }
        } catch (NoSuchAlgorithmException e)
        {
            // A setup failure counts as a failed verification.
            bVerify = false;
            Log.e(TAG, e.getMessage());
        } catch (InvalidKeyException e)
        {
            bVerify = false;
            Log.e(TAG, e.getMessage());
        }

        return bVerify;

    }
}
