/*
 * Stands in for the native iSEEL SPAP crypto library (com.cytaren.iSEEL.SpapCrypto), which turns a
 * user's credentials and the session's addresses into the user name and password of an iSEEL
 * login. The JVM here loads no Android .so, so this plain Java version does the job with its own
 * scheme: the user name is kept, and the password is the Base64 HMAC-SHA256, keyed with the
 * user's password, of the other inputs joined with '|'.
 */
package com.cytaren.iSEEL;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SpapCrypto {

    /**
     * @param inputs user name, password, fixed IP, user public IP, SSID, drpId, drId
     * @param outputs receives the iSEEL user name (index 0) and password (index 1)
     * @return true if both were made
     */
    public static boolean SPAPEncrypt(ArrayList<String> inputs, ArrayList<StringBuilder> outputs) {
        if (inputs == null || inputs.size() < 2 || outputs == null || outputs.size() < 2) {
            return false;
        }
        String user = inputs.get(0);
        String password = inputs.get(1);
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return false;
        }
        StringBuilder data = new StringBuilder();
        for (int i = 2; i < inputs.size(); i++) {
            if (i > 2) {
                data.append('|');
            }
            data.append(inputs.get(i) == null ? "" : inputs.get(i));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
            outputs.get(0).setLength(0);
            outputs.get(0).append(user);
            outputs.get(1).setLength(0);
            outputs.get(1).append(Base64.encodeToString(digest, Base64.NO_WRAP));
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
