/*
 * Checks that an account the back end reports as expired, once logged in, lands on
 * SubscriptionExpiredFragment in the main screen's content frame. It uses MainScreenBackEndTest's
 * helpers for phone setup, login and opening the main screen.
 */
package de.pelrenor.hotspotflat.feature.main;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.subscription.SubscriptionExpiredFragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/** An account that the back end reports expired logs in and sees the expired screen. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredAccountTest {

    @ClassRule
    public static StandInRule standIn = new StandInRule();

    @Test
    public void anExpiredAccountSeesTheExpiredScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreenBackEndTest.setUpPhone(app);
        MainScreenBackEndTest.logIn(app, "lena.fischer@example.com", "lena-pass-3");
        MainActivity main = MainScreenBackEndTest.openMainScreen(app);

        // No extra wait is needed here, since openMainScreen has already drained the main looper
        // twenty times with 50 ms sleeps in between.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activityMain_content_frame) instanceof SubscriptionExpiredFragment);
    }
}
