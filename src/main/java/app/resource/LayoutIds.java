/*
 * Gives each layout resource a named int field holding the id that R.layout assigns to the layout
 * of the same name, so code can refer to layouts through this class instead of R. Every field is a
 * plain copy of one R.layout field, read when the class is initialized, so the values match the R
 * of the same build.
 */
package app.resource;

import app.core.R;

/**
 * Holds one int ID per layout name: the id that aapt gives the layout in R. These are constants,
 * so callers may use them wherever R's own ids may stand.
 */
public final class LayoutIds {

    /**
     * Each field name matches a layout file name, because aapt derives the R.layout field from the
     * file name; renaming a layout file breaks the right-hand side here until the field is renamed
     * too.
     */
    public static final int activity_hotspot_details = R.layout.activity_hotspot_details;

    public static final int activity_map = R.layout.activity_map;

    public static final int activity_view_notification = R.layout.activity_view_notification;

    public static final int alerter_layout = R.layout.alerter_layout;

    public static final int custom_tooltip = R.layout.custom_tooltip;

    /**
     * The numbered and arrow tooltip fields are separate layout files with separate ids; the
     * suffix is part of the resource name.
     */
    public static final int custom_tooltip_4 = R.layout.custom_tooltip_4;

    public static final int custom_tooltip_5 = R.layout.custom_tooltip_5;

    public static final int custom_tooltip_6 = R.layout.custom_tooltip_6;

    public static final int custom_tooltip_arrow_curved = R.layout.custom_tooltip_arrow_curved;

    public static final int custom_tooltip_arrow_curved_top_end = R.layout.custom_tooltip_arrow_curved_top_end;

    public static final int dialog_custom_alert = R.layout.dialog_custom_alert;

    public static final int dialog_report_reason = R.layout.dialog_report_reason;

    public static final int fragment_connect_hotspot = R.layout.fragment_connect_hotspot;

    public static final int fragment_how_to_connect = R.layout.fragment_how_to_connect;

    public static final int fragment_inbox = R.layout.fragment_inbox;

    public static final int fragment_map_hotspots = R.layout.fragment_map_hotspots;

    public static final int fragment_mapview = R.layout.fragment_mapview;

    public static final int fragment_more = R.layout.fragment_more;

    public static final int fragment_search_wifi = R.layout.fragment_search_wifi;

    public static final int fragment_speed = R.layout.fragment_speed;

    public static final int holder_bottom_sheet_wifi = R.layout.holder_bottom_sheet_wifi;

    public static final int holder_inbox_message = R.layout.holder_inbox_message;

    public static final int holder_search_result = R.layout.holder_search_result;

    public static final int item_address = R.layout.item_address;

    public static final int view_dashboard_quality = R.layout.view_dashboard_quality;

    public static final int view_dashboard_speed = R.layout.view_dashboard_speed;

    public static final int view_filter = R.layout.view_filter;

    public static final int view_search_bar = R.layout.view_search_bar;

    public static final int view_speedtest_field = R.layout.view_speedtest_field;

    public static final int wifikey_layout = R.layout.wifikey_layout;
}
