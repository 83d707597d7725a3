package com.sollevel.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A user name written into log text is masked by its hash wherever it occurs, whatever
 * characters it holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObfuscateParamTest {

    @Test
    public void userNameWithPlusSignIsHashedInLogText() throws Exception {
        String username = "anna+wifi@example.com";
        String hash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(username.getBytes(StandardCharsets.UTF_8)));

        String masked = Util.obfuscateParam("Logging in with NAI = " + username, username, 2, true);

        assertEquals("Logging in with NAI = !!!" + hash + "!!!", masked);
    }
}
