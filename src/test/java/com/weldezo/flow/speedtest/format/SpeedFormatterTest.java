/*
 * Checks SpeedFormatter's choice of unit: 1,500,000 b/s becomes "1.5" Mb/s, while 999 stays
 * "999.0" b/s because no larger unit reaches one.
 */
package com.weldezo.flow.speedtest.format;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedFormatterTest {

    @Test
    public void scalesToTheLargestUnitAtLeastOne() {
        SpeedFormatter formatter = new SpeedFormatter();
        assertEquals(FormattedSpeed.create("1.5", "Mb/s"), formatter.format(1_500_000));
        assertEquals(FormattedSpeed.create("999.0", "b/s"), formatter.format(999));
    }
}
