/*
 * Holds named integer identifiers as public static final int fields, one per entry, with no
 * methods and no mutable state. Most fields get a literal value where they are declared.
 * Thirty-one are declared without a value and get it in the static initializer at the end, which
 * the language runs once when the class is first initialized. The 409 values rise strictly in the
 * order the fields are listed, from 2131886080 to 2131886584, so no two fields share a value. Of
 * the 505 numbers in that span, 96 are held by no field.
 */
package app.resource;

/**
 * Declared final, so it cannot be subclassed. It declares no constructor, so the compiler supplies
 * a public no-argument one, and any instance made with it carries no state because every field is
 * static. A field of primitive type with a literal initializer is a constant variable: the
 * compiler copies its value into each class that reads it. Changing one of those numbers here
 * therefore reaches other classes only after they are recompiled.
 */
public final class StringIds {
    /**
     * The order follows character codes, in which capital letters come before the underscore and
     * lowercase letters. That puts Location (2131886080) and Storage (2131886081) ahead of _1
     * (2131886082) and abc_action_bar_home_description (2131886088).
     */
    public static final int Location = 2131886080;
    public static final int Storage = 2131886081;
    /**
     * Each of these six names puts an underscore before its digit, since a Java identifier cannot
     * begin with a digit. Their values continue one step apart, from 2131886082 for _1 to
     * 2131886087 for _7d.
     */
    public static final int _1 = 2131886082;
    public static final int _2 = 2131886083;
    public static final int _3m = 2131886084;
    public static final int _4w = 2131886085;
    public static final int _6m = 2131886086;
    public static final int _7d = 2131886087;
    /**
     * From here to abc_toolbar_collapse_description, 27 fields cover 2131886088 to 2131886114 with
     * a step of exactly one. The run carries on unbroken to activation_logger_url at 2131886124,
     * making 45 consecutive values from the first field.
     */
    public static final int abc_action_bar_home_description = 2131886088;
    public static final int abc_action_bar_up_description = 2131886089;
    public static final int abc_action_menu_overflow_description = 2131886090;
    public static final int abc_action_mode_done = 2131886091;
    public static final int abc_activity_chooser_view_see_all = 2131886092;
    public static final int abc_activitychooserview_choose_application = 2131886093;
    public static final int abc_capital_off = 2131886094;
    public static final int abc_capital_on = 2131886095;
    public static final int abc_menu_alt_shortcut_label = 2131886096;
    public static final int abc_menu_ctrl_shortcut_label = 2131886097;
    public static final int abc_menu_delete_shortcut_label = 2131886098;
    public static final int abc_menu_enter_shortcut_label = 2131886099;
    public static final int abc_menu_function_shortcut_label = 2131886100;
    public static final int abc_menu_meta_shortcut_label = 2131886101;
    public static final int abc_menu_shift_shortcut_label = 2131886102;
    public static final int abc_menu_space_shortcut_label = 2131886103;
    public static final int abc_menu_sym_shortcut_label = 2131886104;
    public static final int abc_prepend_shortcut_label = 2131886105;
    public static final int abc_search_hint = 2131886106;
    public static final int abc_searchview_description_clear = 2131886107;
    public static final int abc_searchview_description_query = 2131886108;
    public static final int abc_searchview_description_search = 2131886109;
    public static final int abc_searchview_description_submit = 2131886110;
    public static final int abc_searchview_description_voice = 2131886111;
    public static final int abc_shareactionprovider_share_with = 2131886112;
    public static final int abc_shareactionprovider_share_with_application = 2131886113;
    public static final int abc_toolbar_collapse_description = 2131886114;
    public static final int about = 2131886115;
    public static final int aca_credential_check_url_version = 2131886116;
    public static final int aca_credential_reissue_url_version = 2131886117;
    public static final int aca_key_value = 2131886118;
    public static final int aca_migration_url_version = 2131886119;
    public static final int acquired_Ip = 2131886120;
    public static final int acquring_ip = 2131886121;
    public static final int activate = 2131886122;
    public static final int activation_help_link_url = 2131886123;
    public static final int activation_logger_url = 2131886124;
    /**
     * The sequence has holes. activation_logger_url is 2131886124 and this field is 2131886126, so
     * no field in the class holds 2131886125. Adding one to an identifier to reach the next field
     * can therefore land on a number that no field holds.
     */
    public static final int alert_me_when_i_am_near_my_monthly_limit = 2131886126;
    public static final int am_i_on_url = 2131886128;
    public static final int answer = 2131886129;
    public static final int app_name = 2131886130;
    public static final int app_usage_other = 2131886131;
    public static final int appbar_scrolling_view_behavior = 2131886132;
    public static final int associated = 2131886134;
    public static final int associating = 2131886135;
    public static final int autoconnect = 2131886137;
    public static final int billing_last_day = 2131886138;
    public static final int bite = 2131886139;
    public static final int bits_per_second = 2131886140;
    public static final int bottom_sheet_behavior = 2131886141;
    /**
     * bottom_sheet_behavior is 2131886141 and cancel is 2131886143, so 2131886142 is unheld. It is
     * one of several one-number gaps in this stretch, alongside 2131886133, 2131886136 and
     * 2131886144.
     */
    public static final int cancel = 2131886143;
    public static final int captcha = 2131886145;
    public static final int captcha_description = 2131886146;
    public static final int captcha_error = 2131886147;
    public static final int captcha_title = 2131886148;
    public static final int cellular = 2131886149;
    public static final int cellular_data = 2131886150;
    public static final int cellular_data_alerts = 2131886151;
    public static final int character_counter_content_description = 2131886152;
    public static final int character_counter_overflowed_content_description = 2131886153;
    public static final int character_counter_pattern = 2131886154;
    public static final int chart_left_axis_float_format = 2131886155;
    public static final int chart_left_axis_round_format = 2131886156;
    public static final int checking_internet = 2131886157;
    public static final int chip_text = 2131886158;
    public static final int chooser_hint = 2131886159;
    public static final int clear = 2131886160;
    public static final int clear_text_end_icon_content_description = 2131886161;
    public static final int close = 2131886162;
    /**
     * close is 2131886162 and this field is 2131886167, so the four numbers 2131886163 to
     * 2131886166 belong to no field of this class.
     */
    public static final int common_google_play_services_enable_button = 2131886167;
    public static final int common_google_play_services_enable_text = 2131886168;
    public static final int common_google_play_services_enable_title = 2131886169;
    public static final int common_google_play_services_install_button = 2131886170;
    public static final int common_google_play_services_install_text = 2131886171;
    public static final int common_google_play_services_install_title = 2131886172;
    public static final int common_google_play_services_notification_channel_name = 2131886173;
    public static final int common_google_play_services_notification_ticker = 2131886174;
    public static final int common_google_play_services_unknown_issue = 2131886175;
    public static final int common_google_play_services_unsupported_text = 2131886176;
    public static final int common_google_play_services_update_button = 2131886177;
    public static final int common_google_play_services_update_text = 2131886178;
    public static final int common_google_play_services_update_title = 2131886179;
    public static final int common_google_play_services_updating_text = 2131886180;
    public static final int common_google_play_services_wear_update_text = 2131886181;
    public static final int common_open_on_phone = 2131886182;
    public static final int common_signin_button_text = 2131886183;
    public static final int common_signin_button_text_long = 2131886184;
    public static final int confidence_likely = 2131886185;
    public static final int confidence_likely_explanation = 2131886186;
    public static final int confidence_many = 2131886187;
    public static final int confidence_many_explanation = 2131886188;
    public static final int confidence_maybe = 2131886189;
    public static final int confidence_maybe_explanation = 2131886190;
    public static final int confidence_yes = 2131886192;
    public static final int confidence_yes_explanation = 2131886193;
    /**
     * First of the thirty-one blank finals: it has no initializer and takes 2131886194 in the
     * static block. That value falls between confidence_yes_explanation (2131886193) and
     * connect_btn (2131886195), so the rising order holds across both styles. Because the value is
     * not a constant expression, the field cannot serve as a switch case label or an annotation
     * element. A read from another class fetches it at run time, which first triggers
     * initialization of this class.
     */
    public static final int connect;
    public static final int connect_btn = 2131886195;
    public static final int connect_notification_sound_default = 2131886196;
    public static final int connect_scan_message = 2131886197;
    public static final int connected = 2131886198;
    public static final int connecting = 2131886199;
    public static final int connecting_description;
    public static final int connecting_notification_title = 2131886201;
    public static final int connection_error;
    public static final int connection_failed = 2131886203;
    public static final int connection_status = 2131886204;
    /**
     * current_location is 2131886208 and connection_status is 2131886204, so the three numbers
     * between them are held by no field.
     */
    public static final int current_location = 2131886208;
    public static final int days_left_format = 2131886209;
    /**
     * Assigned 2131886210 in the static block. The next field, details, is 2131886214, which
     * leaves 2131886211 to 2131886213 unheld.
     */
    public static final int default_network_name;
    public static final int details = 2131886214;
    public static final int dialer_id_url_version = 2131886215;
    public static final int directions_btn = 2131886217;
    public static final int disconnected = 2131886218;
    public static final int disconnecting = 2131886219;
    /**
     * distance_km and distance_mi are both blank finals, assigned the consecutive values
     * 2131886220 and 2131886221 in the static block. The compiler's definite-assignment check
     * fails the build if either assignment there is removed or repeated.
     */
    public static final int distance_km;
    public static final int distance_mi;
    public static final int done = 2131886222;
    public static final int download = 2131886223;
    public static final int download_description;
    public static final int drawer_close = 2131886226;
    public static final int drawer_open = 2131886227;
    public static final int ds_reachability_domain = 2131886228;
    public static final int ds_registration_url_version = 2131886229;
    public static final int email = 2131886230;
    public static final int enable_background_location = 2131886231;
    public static final int enable_permission;
    public static final int enabled_network = 2131886234;
    public static final int enter_email_to_reset_your_password = 2131886236;
    public static final int enter_valid_usage_limit = 2131886237;
    public static final int entitlement_subscriptions_url_version = 2131886238;
    public static final int entity_name = 2131886239;
    public static final int error_email = 2131886241;
    public static final int error_icon_content_description = 2131886242;
    public static final int exabyte = 2131886243;
    public static final int excelent_quality = 2131886244;
    public static final int exposed_dropdown_menu_content_description = 2131886246;
    public static final int fab_transformation_scrim_behavior = 2131886247;
    public static final int fab_transformation_sheet_behavior = 2131886248;
    public static final int fair_quality = 2131886249;
    public static final int fcm_fallback_notification_channel_label = 2131886250;
    public static final int fhis_login_message = 2131886251;
    public static final int fhis_login_title = 2131886252;
    public static final int finder = 2131886253;
    public static final int finished_test_description;
    public static final int foreground_location_promitent;
    public static final int forgot_password = 2131886257;
    /**
     * The widest hole in the list: forgot_password is 2131886257 and ga_trackingId is 2131886269.
     * The eleven numbers 2131886258 through 2131886268 are held by no field here.
     */
    public static final int ga_trackingId = 2131886269;
    public static final int gb = 2131886270;
    public static final int gb_format = 2131886271;
    public static final int gcm_fallback_notification_channel_label = 2131886273;
    public static final int gigabyte = 2131886275;
    public static final int go_to_settings;
    public static final int good_quality = 2131886277;
    public static final int google_maps_api_key;
    public static final int help = 2131886283;
    public static final int hide_bottom_view_on_scroll_behavior = 2131886284;
    public static final int hint_email = 2131886285;
    public static final int history = 2131886286;
    public static final int home = 2131886287;
    public static final int hotspot_finder = 2131886289;
    public static final int hotspot_finder_txt = 2131886290;
    public static final int hotspot_finder_url = 2131886291;
    public static final int hotspot_types = 2131886292;
    public static final int hotspots = 2131886293;
    public static final int how_to = 2131886296;
    public static final int how_to_connect_text_1 = 2131886297;
    public static final int how_to_connect_text_2 = 2131886298;
    public static final int icon_content_description = 2131886300;
    public static final int in_develop = 2131886302;
    public static final int info = 2131886304;
    /**
     * From ipass_configuration_version at 2131886305 to lib_name at 2131886315, eleven fields step
     * by one with no gap.
     */
    public static final int ipass_configuration_version = 2131886305;
    public static final int ipass_custom_network_name = 2131886306;
    public static final int ipass_hotspot_name = 2131886307;
    public static final int ipass_internal_version_number = 2131886308;
    public static final int ipass_net = 2131886309;
    public static final int item_view_role_description = 2131886310;
    public static final int key_lbl = 2131886311;
    public static final int kilobyte = 2131886312;
    public static final int km = 2131886313;
    public static final int latency = 2131886314;
    public static final int lib_name = 2131886315;
    public static final int location_pop_up_desc = 2131886318;
    public static final int location_pop_up_header;
    public static final int location_pop_up_title = 2131886320;
    public static final int log_dump_version = 2131886321;
    public static final int log_out = 2131886322;
    public static final int log_out_btn = 2131886323;
    public static final int log_service_url_version = 2131886324;
    public static final int log_upload_battery_threshold = 2131886325;
    public static final int log_version_code = 2131886326;
    public static final int logged_in = 2131886327;
    public static final int logging_in = 2131886328;
    public static final int login_message = 2131886331;
    public static final int login_success = 2131886332;
    public static final int login_title = 2131886333;
    public static final int map = 2131886334;
    /**
     * The forty fields from here to mi (2131886336 to 2131886375) form an unbroken run of
     * consecutive values.
     */
    public static final int mapbox_attributionErrorNoBrowser = 2131886336;
    public static final int mapbox_attributionTelemetryMessage = 2131886337;
    public static final int mapbox_attributionTelemetryNegative = 2131886338;
    public static final int mapbox_attributionTelemetryNeutral = 2131886339;
    public static final int mapbox_attributionTelemetryPositive = 2131886340;
    public static final int mapbox_attributionTelemetryTitle = 2131886341;
    public static final int mapbox_attributionsDialogTitle = 2131886342;
    public static final int mapbox_attributionsIconContentDescription = 2131886343;
    public static final int mapbox_compassContentDescription = 2131886344;
    public static final int mapbox_mapActionDescription = 2131886345;
    public static final int mapbox_myLocationViewContentDescription = 2131886346;
    public static final int mapbox_offline_cd_exit_offline = 2131886347;
    public static final int mapbox_offline_default_region_name = 2131886348;
    public static final int mapbox_offline_error_region_definition_invalid = 2131886349;
    public static final int mapbox_offline_notification_action_cancel = 2131886350;
    public static final int mapbox_offline_notification_default_content_text = 2131886351;
    public static final int mapbox_offline_notification_default_content_title = 2131886352;
    public static final int mapbox_offline_toolbar_primary_text = 2131886353;
    public static final int mapbox_offline_toolbar_secondary_text = 2131886354;
    public static final int mapbox_style_dark = 2131886355;
    public static final int mapbox_style_light = 2131886356;
    public static final int mapbox_style_mapbox_streets = 2131886357;
    public static final int mapbox_style_outdoors = 2131886358;
    public static final int mapbox_style_satellite = 2131886359;
    public static final int mapbox_style_satellite_streets = 2131886360;
    public static final int mapbox_style_traffic_day = 2131886361;
    public static final int mapbox_style_traffic_night = 2131886362;
    public static final int mapbox_telemetryImproveMap = 2131886363;
    public static final int mapbox_telemetryLink = 2131886364;
    public static final int mapbox_telemetrySettings = 2131886365;
    public static final int material_slider_range_end = 2131886366;
    public static final int material_slider_range_start = 2131886367;
    public static final int mb = 2131886368;
    public static final int mb_format = 2131886369;
    public static final int megabyte = 2131886370;
    public static final int menu = 2131886371;
    public static final int menu_button = 2131886372;
    public static final int message = 2131886373;
    public static final int message_icon_cd = 2131886374;
    public static final int mi = 2131886375;
    public static final int msg_alert_cleared = 2131886378;
    public static final int msg_no_alert_showing = 2131886379;
    public static final int mtrl_badge_numberless_content_description = 2131886380;
    public static final int mtrl_chip_close_icon_content_description = 2131886381;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131886382;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131886383;
    public static final int mtrl_picker_a11y_next_month = 2131886384;
    public static final int mtrl_picker_a11y_prev_month = 2131886385;
    public static final int mtrl_picker_announce_current_selection = 2131886386;
    public static final int mtrl_picker_cancel = 2131886387;
    public static final int mtrl_picker_confirm = 2131886388;
    public static final int mtrl_picker_date_header_selected = 2131886389;
    public static final int mtrl_picker_date_header_title = 2131886390;
    public static final int mtrl_picker_date_header_unselected = 2131886391;
    public static final int mtrl_picker_day_of_week_column_header = 2131886392;
    public static final int mtrl_picker_invalid_format = 2131886393;
    public static final int mtrl_picker_invalid_format_example = 2131886394;
    public static final int mtrl_picker_invalid_format_use = 2131886395;
    public static final int mtrl_picker_invalid_range = 2131886396;
    public static final int mtrl_picker_navigate_to_year_description = 2131886397;
    public static final int mtrl_picker_out_of_range = 2131886398;
    public static final int mtrl_picker_range_header_only_end_selected = 2131886399;
    public static final int mtrl_picker_range_header_only_start_selected = 2131886400;
    public static final int mtrl_picker_range_header_selected = 2131886401;
    public static final int mtrl_picker_range_header_title = 2131886402;
    public static final int mtrl_picker_range_header_unselected = 2131886403;
    public static final int mtrl_picker_save = 2131886404;
    public static final int mtrl_picker_text_input_date_hint = 2131886405;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131886406;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131886407;
    public static final int mtrl_picker_text_input_day_abbr = 2131886408;
    public static final int mtrl_picker_text_input_month_abbr = 2131886409;
    public static final int mtrl_picker_text_input_year_abbr = 2131886410;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131886411;
    public static final int mtrl_picker_toggle_to_day_selection = 2131886412;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131886413;
    public static final int mtrl_picker_toggle_to_year_selection = 2131886414;
    public static final int my_billing_begins_on = 2131886415;
    public static final int my_monthly_limit_is = 2131886416;
    public static final int needle = 2131886419;
    public static final int next = 2131886420;
    public static final int no_content = 2131886422;
    public static final int no_hotspot = 2131886423;
    public static final int no_hotspots = 2131886424;
    public static final int no_internet = 2131886425;
    /**
     * not_in_range gets 2131886427 in the static block. Between no_internet (2131886425) and
     * not_working (2131886428), that leaves only 2131886426 unheld.
     */
    public static final int not_in_range;
    public static final int not_working = 2131886428;
    public static final int oaa_auth_request_url_version = 2131886429;
    public static final int oaa_session_stop_url_version = 2131886430;
    public static final int of_every_month = 2131886431;
    public static final int offline = 2131886432;
    public static final int offline_maps = 2131886433;
    public static final int offline_maps_description = 2131886435;
    public static final int ok = 2131886437;
    /**
     * packet_loss is 2131886440 and ok is 2131886437, leaving two numbers unheld. ok itself
     * follows offline_maps_description at 2131886435, a gap of one.
     */
    public static final int packet_loss = 2131886440;
    public static final int password_incorrect = 2131886442;
    public static final int password_recovery = 2131886443;
    public static final int password_toggle_content_description = 2131886444;
    public static final int path_password_eye = 2131886445;
    public static final int path_password_eye_mask_strike_through = 2131886446;
    public static final int path_password_eye_mask_visible = 2131886447;
    public static final int path_password_strike_through = 2131886448;
    public static final int permission_explanation;
    public static final int permission_message = 2131886450;
    public static final int petabyte = 2131886451;
    public static final int places_autocomplete_clear_button = 2131886452;
    public static final int places_autocomplete_label = 2131886453;
    public static final int places_autocomplete_no_results_for_query = 2131886454;
    public static final int places_autocomplete_search_hint = 2131886455;
    public static final int places_cancel = 2131886456;
    public static final int places_powered_by_google = 2131886457;
    public static final int places_search_error = 2131886458;
    public static final int places_try_again = 2131886459;
    public static final int please_allow_location;
    public static final int privacy_policy = 2131886463;
    public static final int privacy_policy_link_url = 2131886464;
    public static final int proceed_with_log_out = 2131886466;
    public static final int product_name = 2131886467;
    public static final int product_url = 2131886468;
    public static final int product_url_name = 2131886469;
    public static final int profile = 2131886470;
    public static final int refresh = 2131886474;
    public static final int report_a_problem = 2131886476;
    public static final int report_problem_email_subject;
    public static final int response_sub_string = 2131886479;
    public static final int restart_test;
    public static final int save = 2131886481;
    public static final int sdk_activation_url_version = 2131886482;
    public static final int sdk_voucher_activation_url_version = 2131886483;
    public static final int search;
    public static final int search_menu_title = 2131886486;
    public static final int secure_network = 2131886487;
    public static final int select_application;
    public static final int select_day = 2131886489;
    public static final int send_email;
    public static final int send_new_password = 2131886491;
    public static final int sendlogs_emailaddress = 2131886492;
    public static final int service_overview = 2131886493;
    public static final int service_title = 2131886494;
    public static final int signal_strength = 2131886499;
    public static final int since_date_format = 2131886502;
    public static final int skip = 2131886503;
    public static final int specify_reason;
    public static final int speed_test = 2131886506;
    public static final int speed_test_description = 2131886507;
    public static final int speed_test_title = 2131886509;
    public static final int speed_test_txt = 2131886510;
    public static final int stale_log_time_limit = 2131886511;
    /**
     * start_test and start_test_desc get 2131886512 and 2131886513 in the static block. The two
     * storage_permission fields after them take 2131886515 and 2131886516. This stretch alternates
     * between initialized fields and blank finals without breaking the rising order.
     */
    public static final int start_test;
    public static final int start_test_desc;
    public static final int status_bar_notification_info_overflow = 2131886514;
    public static final int storage_permission_message;
    public static final int storage_permission_ok;
    public static final int support = 2131886520;
    public static final int support_description = 2131886521;
    public static final int support_email;
    public static final int target_class = 2131886523;
    public static final int terabyte = 2131886525;
    public static final int terms_and_conditions = 2131886526;
    public static final int terms_and_conditions_and = 2131886527;
    public static final int title_activity_login = 2131886530;
    public static final int turn_on_location;
    /**
     * Names sort as text, not as numbers. tutorial_part_1 is 2131886533, and the next value,
     * 2131886534, belongs to tutorial_part_10, while tutorial_part_2 is 2131886541. So
     * tutorial_part_1 + n does not reach part n + 1, and a caller wanting the parts in numeric
     * order must list the fields by name.
     */
    public static final int tutorial_part_1 = 2131886533;
    public static final int tutorial_part_10 = 2131886534;
    public static final int tutorial_part_11 = 2131886535;
    public static final int tutorial_part_12 = 2131886536;
    public static final int tutorial_part_13 = 2131886537;
    public static final int tutorial_part_14 = 2131886538;
    public static final int tutorial_part_15 = 2131886539;
    public static final int tutorial_part_16 = 2131886540;
    /**
     * tutorial_part_2 through tutorial_part_9 take 2131886541 to 2131886548, after all seven
     * two-digit parts.
     */
    public static final int tutorial_part_2 = 2131886541;
    public static final int tutorial_part_3 = 2131886542;
    public static final int tutorial_part_4 = 2131886543;
    public static final int tutorial_part_5 = 2131886544;
    public static final int tutorial_part_6 = 2131886545;
    public static final int tutorial_part_7 = 2131886546;
    public static final int tutorial_part_8 = 2131886547;
    public static final int tutorial_part_9 = 2131886548;
    public static final int unable_to_log_in = 2131886550;
    public static final int unknown_error = 2131886551;
    public static final int upload = 2131886552;
    public static final int upload_description;
    public static final int usage = 2131886554;
    public static final int usage_limit_cannot_be_0 = 2131886555;
    public static final int usage_meter = 2131886556;
    public static final int usage_txt = 2131886557;
    /**
     * very_good_quality (2131886560) follows usage_txt (2131886557), skipping two numbers.
     */
    public static final int very_good_quality = 2131886560;
    public static final int video = 2131886561;
    public static final int voice = 2131886562;
    public static final int web = 2131886564;
    public static final int web_activation_url = 2131886565;
    /**
     * wi_fi at 2131886569 follows web_activation_url at 2131886565, with the three numbers between
     * them held by no field.
     */
    public static final int wi_fi = 2131886569;
    public static final int wi_fi_name = 2131886570;
    public static final int wifi_connection_description;
    public static final int wifi_connection_title;
    public static final int wifi_disabled = 2131886574;
    public static final int wifi_key_invalid = 2131886575;
    public static final int wifi_key_required = 2131886576;
    public static final int wifi_password_config_edit = 2131886577;
    public static final int wifi_password_delete_textview = 2131886579;
    public static final int wrong_address = 2131886580;
    public static final int wrong_name = 2131886581;
    public static final int yes = 2131886582;
    public static final int you_are_about_to_reach = 2131886583;
    /**
     * Last and largest value in the class. It sits 15597063 below Integer.MAX_VALUE (2147483647),
     * so adding more than 15597063 to it overflows an int.
     */
    public static final int zetabyte = 2131886584;

    static {
        // Runs once, when the class is initialized, and gives each of the thirty-one blank finals
        // declared above its only value. The language's definite-assignment rules reject the class
        // if any of them is left unassigned or assigned twice. No assignment reads another field,
        // so the order of these lines changes no result; it matches the declaration order.
        connect = 2131886194;
        connecting_description = 2131886200;
        connection_error = 2131886202;
        default_network_name = 2131886210;
        distance_km = 2131886220;
        distance_mi = 2131886221;
        download_description = 2131886224;
        enable_permission = 2131886232;
        finished_test_description = 2131886254;
        foreground_location_promitent = 2131886256;
        go_to_settings = 2131886276;
        // google_maps_api_key receives 2131886281, between good_quality (2131886277) and help
        // (2131886283). Like every value in this block, it is a plain int identifier.
        google_maps_api_key = 2131886281;
        location_pop_up_header = 2131886319;
        not_in_range = 2131886427;
        permission_explanation = 2131886449;
        please_allow_location = 2131886460;
        report_problem_email_subject = 2131886477;
        restart_test = 2131886480;
        // search takes 2131886484. sdk_voucher_activation_url_version holds 2131886483 and
        // search_menu_title holds 2131886486, so 2131886485 stays unheld.
        search = 2131886484;
        select_application = 2131886488;
        send_email = 2131886490;
        specify_reason = 2131886505;
        start_test = 2131886512;
        start_test_desc = 2131886513;
        storage_permission_message = 2131886515;
        storage_permission_ok = 2131886516;
        // support_email takes 2131886522, the single number between support_description
        // (2131886521) and target_class (2131886523).
        support_email = 2131886522;
        turn_on_location = 2131886531;
        upload_description = 2131886553;
        wifi_connection_description = 2131886572;
        // Last assignment in the block; once it runs, every blank final has its value. A thread
        // that triggers initialization while another thread is running this block waits until the
        // block completes, so it never sees these fields at 0.
        wifi_connection_title = 2131886573;
    }
}
