/*
 * Checks that AppSettings keeps its values in storage rather than in the instance. restart builds
 * a new AppSettings on the same application, so a value read back through it must have come from
 * storage. One case checks the defaults of a fresh install and a round trip through several
 * setters. The other checks which values clear leaves in place.
 */
package de.pelrenor.hotspotflat.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsTest {

    /**
     * Each call stands for a process restart: a new instance, initialised on the application.
     */
    private static AppSettings restart() {
        AppSettings settings = new AppSettings();
        settings.init(RuntimeEnvironment.getApplication());
        return settings;
    }

    @Test
    public void storedValuesSurviveARestart() throws Exception {
        AppSettings settings = restart();
        // defaults of a fresh install
        assertFalse(settings.isLoggedIn());
        // 4294967296 is 2^32 and the 2684354560 set below is 2.5 × 2^30. Comparing with
        // Long.valueOf checks the boxed Long the getter returns.
        assertEquals(Long.valueOf(4294967296L), settings.getUsageLimit());
        assertEquals(Long.valueOf(-1L), settings.getDeviceCurrentMobileUsage());
        // Latitude has no default, so its getter gives null until a value is set.
        assertNull(settings.getCurrentLocationLatitude());
        assertEquals(0, settings.getDownloadedMapsData().length());

        settings.setLoggedIn(true);
        settings.setUsageLimit(2684354560L);
        settings.setResetDayOfMonth(15);
        settings.setCurrentLocationLat(52.520008);
        settings.setUserReferenceKey("ref-42");
        // The stored maps array was empty before this call, so the object lands at index 0, where
        // it is read back after the restart.
        settings.addDowloadedMap(new JSONObject().put("OFFLINE_REGION_ID_KEY", 7));

        AppSettings afterRestart = restart();
        assertTrue(afterRestart.isLoggedIn());
        assertEquals(Long.valueOf(2684354560L), afterRestart.getUsageLimit());
        assertEquals(Integer.valueOf(15), afterRestart.getResetDayOfMonth());
        // A delta of 0.0 requires the double to come back exactly.
        assertEquals(52.520008, afterRestart.getCurrentLocationLatitude(), 0.0);
        assertEquals("ref-42", afterRestart.getUserReferenceKey());
        assertEquals(7, afterRestart.getDownloadedMapsData().getJSONObject(0).getInt("OFFLINE_REGION_ID_KEY"));
    }

    @Test
    public void clearKeepsOnlyOnboardingAndFirstOpenAcrossARestart() {
        AppSettings settings = restart();
        settings.setOnboardingCompleted(true);
        settings.setIsFirstOpen(false);
        settings.setLoggedIn(true);
        settings.setUserReferenceKey("ref-42");

        // clear runs on the first instance and the reads happen on a fresh one, so only what
        // storage still holds can show up.
        settings.clear();

        AppSettings afterRestart = restart();
        // Onboarding and first open keep their set values, while the login flag and the reference
        // key go back to their defaults.
        assertTrue(afterRestart.isOnboardingCompleted());
        assertFalse(afterRestart.isFirstOpen());
        assertFalse(afterRestart.isLoggedIn());
        assertNull(afterRestart.getUserReferenceKey());
    }
}
