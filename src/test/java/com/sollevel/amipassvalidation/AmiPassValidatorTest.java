/*
 * Checks that a successful GIS login event, broadcast after the event center is initialized and
 * the validator singleton is obtained, leads the validator to start a validation thread. The
 * broadcast is followed by idling the main looper so queued work runs. The outcome is read from
 * the validator's private mThread field by reflection.
 */
package com.sollevel.amipassvalidation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectionProgressEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Once the validator has been obtained, a successful GIS login starts the session validation on
 * its own thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmiPassValidatorTest {

    @Test
    public void aGisLoginSuccessStartsTheValidation() throws Exception {
        EventCenter.getInstance().initialize(RuntimeEnvironment.getApplication());
        AmiPassValidator validator = AmiPassValidator.getInstance(RuntimeEnvironment.getApplication());

        EventCenter.getInstance().broadcast(new OMConnectionProgressEvent(EnumConnectionStatus.LOGIN_SUCCESS,
                null, null, GisAuthNotification.GIS_CONNECTION_SUCCESS, null, "session-1", "session-1", null));
        // Runs everything queued on the main looper, so any delivery or start posted there by the
        // broadcast happens before the field is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Field thread = AmiPassValidator.class.getDeclaredField("mThread");
        thread.setAccessible(true);
        assertNotNull("no validation thread was started", thread.get(validator));
    }
}
