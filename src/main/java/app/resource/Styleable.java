package app.resource;

import app.core.R;

/**
 * Holds the styleable attribute arrays of the app's custom views, and the index of each attribute
 * within its array, as aapt gives them in R.
 */
public final class Styleable {

    public static final int[] SpeedTestView = R.styleable.SpeedTestView;

    public static final int SpeedTestView_label = R.styleable.SpeedTestView_label;
}
