/*
 * Turns a rate in bits per second into a one-decimal number and a decimal SI unit from b/s up to
 * Tb/s.
 */
package com.weldezo.flow.speedtest.format;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

public class SpeedFormatter {

    private static List<String> units = Arrays.asList("b/s", "kb/s", "Mb/s", "Gb/s", "Tb/s");

    @Inject
    public SpeedFormatter() {
    }

    /**
     * For 2,500,000, s becomes 2500 (unit 1), then 2 (unit 2), then 0, which stops the loop at
     * unit 2, giving "2.5" and "Mb/s". For 500, the first division gives 0, giving "500.0" and
     * "b/s".
     */
    public FormattedSpeed format(double speed) {
        long s = (long) speed;
        int unit = 0;
        // Pick the largest unit for which the value is at least 1
        for (int i = 0; i < units.size() - 1; i++) {
            s = s / 1000;
            if (s == 0) {
                unit = i;
                break;
            }
            unit = i + 1;
        }
        // The divisor is 1000 raised to the unit index. Locale.US keeps the decimal separator a
        // dot.
        return FormattedSpeed.create(String.format(Locale.US, "%.1f", speed / Math.pow(10, unit * 3)), units.get(unit));
    }
}
