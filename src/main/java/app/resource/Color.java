package app.resource;

import app.core.R;

/**
 * Holds one int ID per colour resource name: the id that aapt gives the colour in R. Not to be
 * mixed up with android.graphics.Color, whose fields are colour values, not ids.
 */
public final class Color {

    public static final int colorAccent = R.color.colorAccent;

    public static final int colorPrimary = R.color.colorPrimary;

    public static final int colorPrimaryLightGray = R.color.colorPrimaryLightGray;

    public static final int design_default_color_error = R.color.design_default_color_error;

    public static final int grey = R.color.grey;

    public static final int messageDateColor = R.color.messageDateColor;

    public static final int messageTextColor = R.color.messageTextColor;

    public static final int quantum_orange = R.color.quantum_orange;

    public static final int quantum_white_100 = R.color.quantum_white_100;

    public static final int transparent = R.color.transparent;
}
