/*
 * Checks, under Robolectric, that the inbox page shows its empty-screen text for an account with
 * no messages. It reuses MainScreenBackEndTest's phone setup, login and main-screen helpers. The
 * test switches the bottom navigation to the inbox and polls until the empty view is shown before
 * it reads the text.
 */
package de.pelrenor.hotspotflat.feature.main;

import static de.pelrenor.hotspotflat.feature.main.MainScreenBackEndTest.logIn;
import static de.pelrenor.hotspotflat.feature.main.MainScreenBackEndTest.openMainScreen;
import static de.pelrenor.hotspotflat.feature.main.MainScreenBackEndTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.pelrenor.hotspotflat.R;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRule;

/**
 * The inbox of an account that the stand-in back end holds no messages for. (One test a class, as
 * in MainScreenBackEndTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyInboxTest {

    /**
     * A class rule, so JUnit starts the back end once before the class's test and stops it
     * afterwards.
     */
    @ClassRule
    public static StandInRule standIn = new StandInRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainScreenBackEndTest.setUpPhone(app);
    }

    @Test
    public void anInboxWithoutMessagesSaysSo() throws Exception {
        logIn(app, "max.wagner@example.com", "max-pass-4");
        MainActivity main = openMainScreen(app);

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.inbox_page);
        // Drains the main-thread tasks the tab switch queued, so the inbox page is in place before
        // its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView empty = main.findViewById(R.id.empty_screen_tv);
        // The empty view appears only after the inbox request answers. waitUntil idles and sleeps
        // 50 ms up to 200 times, so it waits about ten seconds.
        waitUntil(empty::isShown);
        assertEquals("There are no messages in your inbox.", empty.getText().toString());
    }
}
