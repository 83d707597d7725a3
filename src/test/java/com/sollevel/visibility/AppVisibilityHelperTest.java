package com.sollevel.visibility;

import static org.junit.Assert.assertTrue;

import com.sollevel.eventcenter.EventCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app counts as backgrounded only when no activity becomes visible again within the grace
 * period after one goes invisible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppVisibilityHelperTest {

    @Test
    public void appStaysInForegroundWhenVisibleAgainAfterTwoInvisibleReports() throws Exception {
        EventCenter.getInstance().initialize(RuntimeEnvironment.getApplication());
        AppVisibilityHelper.init(RuntimeEnvironment.getApplication());

        AppVisibilityHelper.setActivityVisibilityState(true);
        AppVisibilityHelper.setActivityVisibilityState(false);
        AppVisibilityHelper.setActivityVisibilityState(false);
        AppVisibilityHelper.setActivityVisibilityState(true);
        // past the 2 s grace period of both invisible reports
        Thread.sleep(2500);

        assertTrue(AppVisibilityHelper.isAppInForeground());
    }
}
