/*
 * Holds integer identifiers for drawable entries as public static final fields, one field per
 * name, laid out alphabetically by name prefix. Most fields get a literal value and so are
 * compile-time constants. A smaller set is declared blank and assigned in the static initializer
 * at the end of the class. The class has no methods, so its only behaviour comes from Java's rules
 * for constants and class initialization. Taken in declaration order, with the static-block values
 * slotted into their gaps, the values climb with no repeats.
 */
package app.resource;

/**
 * Being final, the class cannot be subclassed, so no subclass can shadow these names. With no
 * constructor declared, the compiler supplies a default one, but an instance would carry no state
 * because every field is static.
 */
public final class DrawableRes {

    /**
     * A static final int with a literal initializer is a constant variable. The compiler copies
     * its value straight into every class that names it, so if this value changes, those classes
     * keep the old value until they are recompiled. Neighbouring entries step by one: this value
     * plus 1 is 2131230728, the value on the next line.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;

    public static final int abc_action_bar_item_background_material = 2131230728;

    public static final int abc_btn_borderless_material = 2131230729;

    public static final int abc_btn_check_material = 2131230730;

    public static final int abc_btn_check_material_anim = 2131230731;

    /**
     * Each entry in this prefix group is one higher than the last, from 2131230727 up to
     * 2131230812. Any new value placed here must not collide with a neighbour, because callers can
     * only tell entries apart by their numbers.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;

    public static final int abc_btn_colored_material = 2131230734;

    public static final int abc_btn_default_mtrl_shape = 2131230735;

    public static final int abc_btn_radio_material = 2131230736;

    public static final int abc_btn_radio_material_anim = 2131230737;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;

    /**
     * Equal numbers would still compile, since Java only rejects duplicate field names and not
     * duplicate values. Keeping every value distinct is a convention the file follows, not one the
     * compiler checks.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;

    public static final int abc_cab_background_internal_bg = 2131230742;

    public static final int abc_cab_background_top_material = 2131230743;

    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;

    public static final int abc_control_background_material = 2131230745;

    public static final int abc_dialog_material_background = 2131230746;

    public static final int abc_edit_text_material = 2131230747;

    public static final int abc_ic_ab_back_material = 2131230748;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;

    public static final int abc_ic_clear_material = 2131230750;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;

    public static final int abc_ic_go_search_api_material = 2131230752;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;

    /**
     * Because these are constant variables, callers may use them as case labels in a switch or as
     * annotation element values. The blank fields further down cannot be used that way.
     */
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;

    public static final int abc_ic_menu_overflow_material = 2131230755;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;

    public static final int abc_ic_search_api_material = 2131230759;

    public static final int abc_ic_star_black_16dp = 2131230760;

    public static final int abc_ic_star_black_36dp = 2131230761;

    public static final int abc_ic_star_black_48dp = 2131230762;

    public static final int abc_ic_star_half_black_16dp = 2131230763;

    public static final int abc_ic_star_half_black_36dp = 2131230764;

    public static final int abc_ic_star_half_black_48dp = 2131230765;

    public static final int abc_ic_voice_search_api_material = 2131230766;

    public static final int abc_item_background_holo_dark = 2131230767;

    public static final int abc_item_background_holo_light = 2131230768;

    public static final int abc_list_divider_material = 2131230769;

    public static final int abc_list_divider_mtrl_alpha = 2131230770;

    public static final int abc_list_focused_holo = 2131230771;

    public static final int abc_list_longpressed_holo = 2131230772;

    public static final int abc_list_pressed_holo_dark = 2131230773;

    public static final int abc_list_pressed_holo_light = 2131230774;

    public static final int abc_list_selector_background_transition_holo_dark = 2131230775;

    public static final int abc_list_selector_background_transition_holo_light = 2131230776;

    public static final int abc_list_selector_disabled_holo_dark = 2131230777;

    public static final int abc_list_selector_disabled_holo_light = 2131230778;

    public static final int abc_list_selector_holo_dark = 2131230779;

    public static final int abc_list_selector_holo_light = 2131230780;

    /**
     * Values here keep the step of one: 2131230780 on the line above is followed by 2131230781.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;

    public static final int abc_popup_background_mtrl_mult = 2131230782;

    public static final int abc_ratingbar_indicator_material = 2131230783;

    public static final int abc_ratingbar_material = 2131230784;

    public static final int abc_ratingbar_small_material = 2131230785;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;

    public static final int abc_scrubber_track_mtrl_alpha = 2131230790;

    public static final int abc_seekbar_thumb_material = 2131230791;

    public static final int abc_seekbar_tick_mark_material = 2131230792;

    public static final int abc_seekbar_track_material = 2131230793;

    public static final int abc_spinner_mtrl_am_alpha = 2131230794;

    public static final int abc_spinner_textfield_background_material = 2131230795;

    public static final int abc_switch_thumb_material = 2131230796;

    public static final int abc_switch_track_mtrl_alpha = 2131230797;

    public static final int abc_tab_indicator_material = 2131230798;

    public static final int abc_tab_indicator_mtrl_alpha = 2131230799;

    public static final int abc_text_cursor_material = 2131230800;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;

    public static final int abc_text_select_handle_left_mtrl_light = 2131230802;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;

    public static final int abc_text_select_handle_right_mtrl_light = 2131230806;

    public static final int abc_textfield_activated_mtrl_alpha = 2131230807;

    public static final int abc_textfield_default_mtrl_alpha = 2131230808;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;

    public static final int abc_textfield_search_material = 2131230811;

    /**
     * This entry closes the first run of consecutive values; the next line continues at 2131230813
     * without a gap.
     */
    public static final int abc_vector_test = 2131230812;

    public static final int alerter_alert_button_background = 2131230813;

    /**
     * A blank final with no initializer. Java requires the static block at the bottom to assign it
     * exactly once, and compilation fails if that assignment is removed or repeated. It is not a
     * constant variable, so callers read it when the program runs instead of having it copied in
     * at compile time. Its value, 2131230814, fills the slot between the entries above and below.
     */
    public static final int alerter_bg;

    public static final int alerter_ic_face = 2131230815;

    public static final int alerter_ic_notifications = 2131230816;

    /**
     * These two values follow 2131230816 directly, continuing the run.
     */
    public static final int amu_bubble_mask = 2131230817;

    public static final int amu_bubble_shadow = 2131230818;

    public static final int avd_hide_password = 2131230819;

    public static final int avd_show_password = 2131230820;

    /**
     * The values jump from 2131230820 two lines up to 2131230838 here, leaving the 17 values
     * 2131230821 through 2131230837 unused in this class.
     */
    public static final int bottom_sheet_bg = 2131230838;

    public static final int bottom_sheet_bg_white = 2131230839;

    public static final int btn_checkbox_checked_mtrl = 2131230840;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230841;

    public static final int btn_checkbox_unchecked_mtrl = 2131230842;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230843;

    public static final int btn_connect_bg = 2131230844;

    public static final int btn_connect_selector = 2131230845;

    public static final int btn_header_dark_30opac = 2131230846;

    public static final int btn_header_green = 2131230847;

    public static final int btn_more_logout = 2131230848;

    public static final int btn_radio_off_mtrl = 2131230849;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131230850;

    public static final int btn_radio_on_mtrl = 2131230851;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131230852;

    /**
     * Blank, like the field described earlier; the static block gives it 2131230854 and gives the
     * next field 2131230855. The inline values around them then skip from 2131230852 to
     * 2131230859, leaving 2131230853 and 2131230856 to 2131230858 unused.
     */
    public static final int circle_green;

    public static final int circle_grey;

    public static final int common_full_open_on_phone = 2131230859;

    public static final int common_google_signin_btn_icon_dark = 2131230860;

    public static final int common_google_signin_btn_icon_dark_focused = 2131230861;

    public static final int common_google_signin_btn_icon_dark_normal = 2131230862;

    public static final int common_google_signin_btn_icon_dark_normal_background = 2131230863;

    public static final int common_google_signin_btn_icon_disabled = 2131230864;

    public static final int common_google_signin_btn_icon_light = 2131230865;

    public static final int common_google_signin_btn_icon_light_focused = 2131230866;

    public static final int common_google_signin_btn_icon_light_normal = 2131230867;

    public static final int common_google_signin_btn_icon_light_normal_background = 2131230868;

    public static final int common_google_signin_btn_text_dark = 2131230869;

    public static final int common_google_signin_btn_text_dark_focused = 2131230870;

    public static final int common_google_signin_btn_text_dark_normal = 2131230871;

    public static final int common_google_signin_btn_text_dark_normal_background = 2131230872;

    public static final int common_google_signin_btn_text_disabled = 2131230873;

    public static final int common_google_signin_btn_text_light = 2131230874;

    public static final int common_google_signin_btn_text_light_focused = 2131230875;

    public static final int common_google_signin_btn_text_light_normal = 2131230876;

    public static final int common_google_signin_btn_text_light_normal_background = 2131230877;

    /**
     * The two dot entries hold adjacent values, 2131230878 and 2131230879.
     */
    public static final int connected_dot_disabled = 2131230878;

    public static final int connected_dot_enabled = 2131230879;

    public static final int connecting_notification_icon = 2131230880;

    public static final int d01email = 2131230881;

    public static final int d02web = 2131230882;

    public static final int d03voice = 2131230883;

    public static final int d04video = 2131230884;

    public static final int dashboard_background = 2131230885;

    public static final int dashboard_counter = 2131230886;

    public static final int design_bottom_navigation_item_background = 2131230887;

    public static final int design_fab_background = 2131230888;

    public static final int design_ic_visibility = 2131230889;

    public static final int design_ic_visibility_off = 2131230890;

    public static final int design_password_eye = 2131230891;

    public static final int design_snackbar_background = 2131230892;

    public static final int dialog_bg = 2131230893;

    /**
     * This value is 2131230895 while the line above has 2131230893, so 2131230894 is unused.
     */
    public static final int dowload_needle = 2131230895;

    public static final int filter_background = 2131230896;

    public static final int filter_convention_background = 2131230897;

    public static final int filter_eat_background = 2131230898;

    public static final int filter_fly_background = 2131230899;

    public static final int filter_sleep_background = 2131230900;

    public static final int flag_new = 2131230901;

    /**
     * Blank; the static block sets it to 2131230902, just after the line above. The next inline
     * value, 2131230905, skips 2131230903 and 2131230904.
     */
    public static final int flag_new_white;

    public static final int googleg_disabled_color_18 = 2131230905;

    public static final int googleg_standard_color_18 = 2131230906;

    public static final int gray_input_bg = 2131230907;

    /**
     * This starts a block of 11 blank finals whose values are all assigned in the static block,
     * from 2131230908 through 2131230918 in declaration order. Eleven fields over a span of 918 −
     * 908 + 1 = 11 values leaves no gap. Reading any of them forces DrawableRes to be initialized
     * first, and it is not inlined into callers.
     */
    public static final int home_screen_icon_signalstrength_1;

    public static final int home_screen_icon_signalstrength_1_orange;

    public static final int home_screen_icon_signalstrength_1_red;

    public static final int home_screen_icon_signalstrength_2;

    public static final int home_screen_icon_signalstrength_2_orange;

    public static final int home_screen_icon_signalstrength_2_red;

    public static final int home_screen_icon_signalstrength_3;

    public static final int home_screen_icon_signalstrength_3_orange;

    public static final int home_screen_icon_signalstrength_3_red;

    public static final int home_screen_icon_signalstrength_full;

    public static final int home_screen_icon_signalstrength_no;

    /**
     * Continues right after the blank block: its 2131230919 follows the last static-block value,
     * 2131230918.
     */
    public static final int hotspot_background = 2131230919;

    public static final int how_to_connect_pic1 = 2131230920;

    public static final int how_to_connect_pic2 = 2131230921;

    public static final int ic_1 = 2131230922;

    public static final int ic_1_white = 2131230923;

    public static final int ic_2 = 2131230924;

    public static final int ic_2_white = 2131230925;

    public static final int ic_3 = 2131230926;

    public static final int ic_3_white = 2131230927;

    public static final int ic_4 = 2131230928;

    public static final int ic_4_white = 2131230929;

    public static final int ic_5 = 2131230930;

    public static final int ic_5_white = 2131230931;

    public static final int ic_airports_selected = 2131230932;

    public static final int ic_airports_unselected = 2131230933;

    public static final int ic_alert = 2131230934;

    public static final int ic_arrow_right = 2131230935;

    public static final int ic_arrow_tooltip_down_straight = 2131230936;

    /**
     * Skips 2131230937: the line above holds 2131230936 and this line holds 2131230938.
     */
    public static final int ic_back2 = 2131230938;

    public static final int ic_cancel = 2131230940;

    public static final int ic_checkbox_empty = 2131230942;

    public static final int ic_checkbox_filled = 2131230943;

    public static final int ic_circle_speed_test = 2131230944;

    public static final int ic_clear = 2131230945;

    public static final int ic_clear_text_input = 2131230946;

    public static final int ic_clear_white_24dp = 2131230947;

    public static final int ic_close_modal = 2131230948;

    /**
     * Blank; the static block gives it 2131230949, between the close and delete entries at
     * 2131230948 and 2131230950.
     */
    public static final int ic_cluster_pin;

    public static final int ic_delete_bin = 2131230950;

    public static final int ic_direction = 2131230953;

    public static final int ic_directions = 2131230954;

    public static final int ic_done_white_24dp = 2131230955;

    public static final int ic_download_arrow = 2131230956;

    public static final int ic_download_map = 2131230957;

    public static final int ic_eat = 2131230959;

    /**
     * Blank; it is set to 2131230960 in the static block. That sits between the plain entry at
     * 2131230959 and the next inline value, 2131230961.
     */
    public static final int ic_eat_tinted;

    public static final int ic_email_speed_test = 2131230961;

    public static final int ic_filter = 2131230962;

    public static final int ic_filter_convention = 2131230963;

    public static final int ic_filter_convention_selected = 2131230964;

    public static final int ic_filter_convention_selected_tinted = 2131230965;

    public static final int ic_filter_eat = 2131230966;

    public static final int ic_filter_eat_active = 2131230967;

    public static final int ic_filter_eat_default = 2131230968;

    public static final int ic_filter_eat_selected = 2131230969;

    public static final int ic_filter_eat_selected_tinted = 2131230970;

    public static final int ic_filter_fly = 2131230971;

    public static final int ic_filter_fly_active = 2131230972;

    public static final int ic_filter_fly_default = 2131230973;

    public static final int ic_filter_fly_selected = 2131230974;

    public static final int ic_filter_fly_selected_tinted = 2131230975;

    public static final int ic_filter_new = 2131230976;

    public static final int ic_filter_selected = 2131230977;

    /**
     * Blank; it gets 2131230978, the one value missing between 2131230977 above and 2131230979
     * below.
     */
    public static final int ic_filter_selected_tinted;

    public static final int ic_filter_sleep = 2131230979;

    public static final int ic_filter_sleep_active = 2131230980;

    public static final int ic_filter_sleep_default = 2131230981;

    public static final int ic_filter_sleep_selected = 2131230982;

    public static final int ic_filter_sleep_selected_tinted = 2131230983;

    /**
     * Blank; the static block fills 2131230984, which lies between 2131230983 and 2131230985.
     */
    public static final int ic_filter_tinted;

    public static final int ic_filter_wifi_active = 2131230985;

    public static final int ic_filter_wifi_default = 2131230986;

    public static final int ic_fly = 2131230987;

    /**
     * Blank; the static block assigns 2131230988, between 2131230987 and 2131230989.
     */
    public static final int ic_fly_tinted;

    public static final int ic_freenet_login = 2131230989;

    public static final int ic_green_pin = 2131230990;

    public static final int ic_highlight = 2131230992;

    public static final int ic_hotels_selected = 2131230993;

    public static final int ic_hotels_unselected = 2131230994;

    /**
     * Follows 2131230994 with 2131230998, leaving three unused values in between.
     */
    public static final int ic_info_new = 2131230998;

    public static final int ic_location = 2131231000;

    public static final int ic_location_tinted = 2131231001;

    public static final int ic_logout = 2131231003;

    public static final int ic_map = 2131231004;

    public static final int ic_mtrl_checked_circle = 2131231007;

    public static final int ic_mtrl_chip_checked_black = 2131231008;

    public static final int ic_mtrl_chip_checked_circle = 2131231009;

    public static final int ic_mtrl_chip_close_circle = 2131231010;

    public static final int ic_my_location = 2131231011;

    public static final int ic_offline_maps = 2131231014;

    public static final int ic_other = 2131231015;

    public static final int ic_other_selected = 2131231016;

    /**
     * Blank; the static block sets 2131231017, the one slot between 2131231016 and 2131231018.
     */
    public static final int ic_other_tinted;

    public static final int ic_other_unselected = 2131231018;

    public static final int ic_phone_how = 2131231020;

    public static final int ic_pin = 2131231021;

    /**
     * This and the next field are blank and receive the consecutive values 2131231022 and
     * 2131231023. Those values sit after 2131231021 above and before 2131231024 below.
     */
    public static final int ic_pin_green;

    public static final int ic_pin_red;

    public static final int ic_recording_speed_test = 2131231024;

    public static final int ic_refresh_white_24dp = 2131231025;

    public static final int ic_report = 2131231026;

    public static final int ic_restaurants_selected = 2131231027;

    public static final int ic_restaurants_unselected = 2131231028;

    public static final int ic_search_new = 2131231029;

    public static final int ic_search_new_no_alpha = 2131231030;

    public static final int ic_settings = 2131231031;

    public static final int ic_settings_filled = 2131231032;

    public static final int ic_sleep = 2131231034;

    /**
     * Blank; its static-block value is 2131231035. The next inline entry, 2131231038, skips two
     * values.
     */
    public static final int ic_sleep_tinted;

    public static final int ic_speedtest_more = 2131231038;

    public static final int ic_star_empty = 2131231039;

    public static final int ic_star_filled = 2131231040;

    public static final int ic_support_more = 2131231041;

    public static final int ic_tab_hotspots = 2131231042;

    public static final int ic_tab_inbox = 2131231043;

    public static final int ic_tab_more = 2131231044;

    public static final int ic_thanks = 2131231045;

    public static final int ic_tooltip_arrow = 2131231046;

    public static final int ic_upload_arrow = 2131231047;

    public static final int ic_walking_man = 2131231049;

    public static final int ic_watch_speed_test = 2131231051;

    public static final int ic_web_speed_test = 2131231052;

    public static final int ic_wi_fi = 2131231053;

    /**
     * Blank; the static block sets it to 2131231054. The next inline value, 2131231057, leaves two
     * unused values between them.
     */
    public static final int ic_wi_fi_tinted;

    public static final int ic_wifi_full = 2131231057;

    public static final int ic_wifi_high = 2131231058;

    public static final int ic_wifi_low = 2131231059;

    public static final int ic_wifi_medium = 2131231060;

    public static final int ic_wifi_none = 2131231061;

    public static final int img_tooltip_modal = 2131231062;

    public static final int img_tutorial_1 = 2131231063;

    public static final int img_tutorial_2 = 2131231064;

    public static final int img_tutorial_3 = 2131231065;

    public static final int img_tutorial_4 = 2131231066;

    public static final int img_tutorial_5 = 2131231067;

    public static final int img_tutorial_6 = 2131231068;

    public static final int img_tutorial_7 = 2131231069;

    public static final int img_tutorial_8 = 2131231070;

    public static final int img_tutorial_9 = 2131231071;

    public static final int img_tutorial_map_1 = 2131231072;

    public static final int img_tutorial_map_2 = 2131231073;

    /**
     * Jumps from 2131231073 two lines up to 2131231076, leaving two values unused.
     */
    public static final int map_screenshot = 2131231076;

    public static final int mapbox_compass_icon = 2131231077;

    public static final int mapbox_ic_arrow_back = 2131231078;

    public static final int mapbox_ic_check = 2131231079;

    public static final int mapbox_info_bg_selector = 2131231080;

    public static final int mapbox_info_icon_default = 2131231081;

    public static final int mapbox_info_icon_selected = 2131231082;

    public static final int mapbox_logo_helmet = 2131231083;

    public static final int mapbox_logo_icon = 2131231084;

    public static final int mapbox_marker_icon_default = 2131231085;

    public static final int mapbox_markerview_icon_default = 2131231086;

    public static final int mapbox_mylocation_bg_shape = 2131231087;

    public static final int mapbox_mylocation_icon_bearing = 2131231088;

    public static final int mapbox_mylocation_icon_default = 2131231089;

    public static final int mapbox_popup_window_transparent = 2131231090;

    public static final int mapbox_region_selection_scrim = 2131231091;

    public static final int mapbox_rounded_corner = 2131231092;

    public static final int mapbox_user_bearing_icon = 2131231093;

    public static final int mapbox_user_icon = 2131231094;

    public static final int mapbox_user_icon_shadow = 2131231095;

    public static final int mapbox_user_icon_stale = 2131231096;

    public static final int mapbox_user_puck_icon = 2131231097;

    public static final int mapbox_user_stroke_icon = 2131231098;

    public static final int material_ic_calendar_black_24dp = 2131231099;

    public static final int material_ic_clear_black_24dp = 2131231100;

    public static final int material_ic_edit_black_24dp = 2131231101;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231102;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231103;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131231104;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131231105;

    public static final int message_bg = 2131231107;

    public static final int mtrl_dialog_background = 2131231108;

    public static final int mtrl_dropdown_arrow = 2131231109;

    public static final int mtrl_ic_arrow_drop_down = 2131231110;

    public static final int mtrl_ic_arrow_drop_up = 2131231111;

    public static final int mtrl_ic_cancel = 2131231112;

    public static final int mtrl_ic_error = 2131231113;

    public static final int mtrl_popupmenu_background = 2131231114;

    public static final int mtrl_popupmenu_background_dark = 2131231115;

    public static final int mtrl_tabs_default_indicator = 2131231116;

    public static final int my_location_btn = 2131231117;

    public static final int navigation_empty_icon = 2131231118;

    public static final int needle = 2131231119;

    public static final int notification_action_background = 2131231120;

    public static final int notification_bg = 2131231121;

    public static final int notification_bg_low = 2131231122;

    public static final int notification_bg_low_normal = 2131231123;

    public static final int notification_bg_low_pressed = 2131231124;

    public static final int notification_bg_normal = 2131231125;

    public static final int notification_bg_normal_pressed = 2131231126;

    public static final int notification_icon = 2131231127;

    public static final int notification_icon_background = 2131231128;

    public static final int notification_template_icon_bg = 2131231129;

    public static final int notification_template_icon_low_bg = 2131231130;

    public static final int notification_tile_bg = 2131231131;

    public static final int notify_panel_notification_icon_bg = 2131231132;

    /**
     * Blank and the last field assigned in the static block, with 2131231139. That is six above
     * the entry before it, 2131231132, and one below the entry after it, 2131231140.
     */
    public static final int pin;

    public static final int places_autocomplete_toolbar_shadow = 2131231140;

    public static final int places_powered_by_google_dark = 2131231141;

    public static final int places_powered_by_google_light = 2131231142;

    public static final int powered_by_google_on_white = 2131231143;

    public static final int quantum_ic_arrow_back_grey600_24 = 2131231145;

    public static final int quantum_ic_clear_grey600_24 = 2131231146;

    public static final int quantum_ic_cloud_off_vd_theme_24 = 2131231147;

    public static final int quantum_ic_search_grey600_24 = 2131231148;

    /**
     * The values jump from 2131231148 to 2131231153 here, leaving four unused in between.
     */
    public static final int separator = 2131231153;

    public static final int speed_arch = 2131231154;

    public static final int speed_divider = 2131231155;

    public static final int speedometer_bg_gradient = 2131231156;

    public static final int speedometer_black_divider = 2131231157;

    public static final int speedometer_fake_empty_bg = 2131231158;

    public static final int speedometer_fake_transparent_bottom = 2131231159;

    public static final int speedometer_pointer = 2131231160;

    public static final int speedtest_button_rectangle = 2131231161;

    public static final int speedtest_d01_email_tinted = 2131231162;

    public static final int speedtest_d02_web_tinted = 2131231163;

    public static final int speedtest_d03_voice_tinted = 2131231164;

    public static final int speedtest_d04_video_tinted = 2131231165;

    public static final int speedtest_dashboard_background_tinted = 2131231166;

    public static final int speedtest_dashboard_counter_tinted = 2131231167;

    public static final int speedtest_needle_tinted = 2131231168;

    /**
     * The line above ends at 2131231168, so 2131231169 is unused before this value.
     */
    public static final int test_custom_background = 2131231170;

    public static final int tooltip_frame_dark = 2131231172;

    public static final int tooltip_frame_light = 2131231173;

    public static final int vector = 2131231174;

    /**
     * The highest value in the class; the span from 2131230727 to 2131231175 covers 449 values, of
     * which this class uses only some.
     */
    public static final int white_rect = 2131231175;

    static {
        // Runs once, when DrawableRes is initialized, which happens the first time any of the
        // blank fields is read. The inline constants do not trigger it, because the compiler
        // copies their values into callers. Each blank final must be assigned here exactly once
        // before the block ends, or the class will not compile. Every value set here falls into a
        // gap between the inline values in declaration order, so no value repeats.
        alerter_bg = 2131230814;
        circle_green = 2131230854;
        circle_grey = 2131230855;
        flag_new_white = 2131230902;
        // These eleven assignments follow the blank fields' declaration order and take consecutive
        // values, 2131230908 to 2131230918. Reordering the lines here changes nothing, since each
        // names its field directly.
        home_screen_icon_signalstrength_1 = 2131230908;
        home_screen_icon_signalstrength_1_orange = 2131230909;
        home_screen_icon_signalstrength_1_red = 2131230910;
        home_screen_icon_signalstrength_2 = 2131230911;
        home_screen_icon_signalstrength_2_orange = 2131230912;
        home_screen_icon_signalstrength_2_red = 2131230913;
        home_screen_icon_signalstrength_3 = 2131230914;
        home_screen_icon_signalstrength_3_orange = 2131230915;
        home_screen_icon_signalstrength_3_red = 2131230916;
        home_screen_icon_signalstrength_full = 2131230917;
        home_screen_icon_signalstrength_no = 2131230918;
        // From here on, each assignment fills a single-value gap left by the inline constants,
        // except the two pin entries and the final one. Those land between values that differ by
        // more than two.
        ic_cluster_pin = 2131230949;
        ic_eat_tinted = 2131230960;
        ic_filter_selected_tinted = 2131230978;
        ic_filter_tinted = 2131230984;
        ic_fly_tinted = 2131230988;
        ic_other_tinted = 2131231017;
        ic_pin_green = 2131231022;
        ic_pin_red = 2131231023;
        ic_sleep_tinted = 2131231035;
        ic_wi_fi_tinted = 2131231054;
        // Sets the last blank field. Dropping this line would be a compile error, because a blank
        // static final must be definitely assigned by the end of the static initializer.
        pin = 2131231139;
    }

}
