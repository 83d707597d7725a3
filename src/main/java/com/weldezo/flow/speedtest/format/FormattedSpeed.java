/*
 * Immutable pair of a number text and a unit text; create builds the FormattedSpeedImpl that holds
 * them.
 */
package com.weldezo.flow.speedtest.format;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class FormattedSpeed {

    public abstract String value();

    public abstract String description();

    public static FormattedSpeed create(String value, String description) {
        return new FormattedSpeedImpl(value, description);
    }
}
