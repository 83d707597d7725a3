package app.resource;

import app.core.R;

/**
 * Holds one int ID per drawable name, like DrawableRes, for the drawables that DrawableRes does not
 * hold: the id that aapt gives the drawable in R.
 */
public final class DrawableIds {

    public static final int ic_filter_selected_tinted = R.drawable.ic_filter_selected_tinted;

    public static final int ic_filter_tinted = R.drawable.ic_filter_tinted;
}
