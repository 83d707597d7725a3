/*
 * Holds a flat table of named int constants and has no behaviour of its own. Most fields get their
 * value at the declaration, while a subset is declared as blank finals and filled in by the single
 * static initializer at the end of the class. The two kinds are used differently: initialized
 * declarations are compile-time constants, which callers copy into their own class files and may
 * use as switch case labels. Static-block fields are read at run time, and the first such read
 * initializes this class. Values rise along the list in the names' character order, and some
 * numbers in the range are skipped.
 */
package app.resource;

/**
 * Every field is static, so values are read as ViewIds.NAME with no instance involved. The final
 * modifier only stops subclassing; it does not affect how the constants are read.
 */
public final class ViewIds {

    /** Generated values */

    public static final int ALT = 2131361792;

    public static final int BOTTOM = 2131361793;

    public static final int BOTTOM_CENTER = 2131361794;

    public static final int BOTTOM_END = 2131361795;

    public static final int BOTTOM_LEFT = 2131361796;

    public static final int BOTTOM_RIGHT = 2131361797;

    public static final int BOTTOM_START = 2131361798;

    public static final int BUTT = 2131361799;

    public static final int CENTER = 2131361800;

    public static final int CTRL = 2131361801;

    public static final int FLOAT = 2131361802;

    public static final int FUNCTION = 2131361803;

    public static final int HORIZONTAL = 2131361804;

    /**
     * Mixed-case names such as this one fall among the all-caps names, not in a separate block,
     * because ordering goes letter by letter. Here the second letter 'a' sorts after the 'O' of
     * HORIZONTAL, so this name follows HORIZONTAL.
     */
    public static final int HalfLineIndicator = 2131361805;

    public static final int INTEGER = 2131361806;

    public static final int KiteIndicator = 2131361807;

    public static final int LEFT = 2131361808;

    public static final int LineIndicator = 2131361809;

    public static final int META = 2131361810;

    public static final int NORMAL = 2131361811;

    public static final int NO_DEBUG = 2131361812;

    public static final int NeedleIndicator = 2131361813;

    public static final int NoIndicator = 2131361814;

    public static final int NormalIndicator = 2131361815;

    public static final int NormalSmallIndicator = 2131361816;

    public static final int QuarterLineIndicator = 2131361817;

    public static final int RIGHT = 2131361818;

    public static final int ROUND = 2131361819;

    public static final int SHIFT = 2131361820;

    public static final int SHOW_ALL = 2131361821;

    public static final int SHOW_PATH = 2131361822;

    public static final int SHOW_PROGRESS = 2131361823;

    public static final int SYM = 2131361824;

    public static final int SpindleIndicator = 2131361825;

    public static final int TOP = 2131361826;

    public static final int TOP_CENTER = 2131361827;

    public static final int TOP_END = 2131361828;

    public static final int TOP_LEFT = 2131361829;

    public static final int TOP_RIGHT = 2131361830;

    public static final int TOP_START = 2131361831;

    public static final int TriangleIndicator = 2131361832;

    public static final int VERTICAL = 2131361833;

    /**
     * Declared without a value, so Java requires the static block to assign it exactly once, which
     * it does with 2131361834, right after VERTICAL. As a blank final it is not a compile-time
     * constant: it cannot be a switch case label, and reading it from another class initializes
     * ViewIds first.
     */
    public static final int WiFiKeyID;

    /**
     * The lowercase block starts here at 2131361842. This leaves the seven numbers 2131361835 to
     * 2131361841 between WiFiKeyID and this field unassigned in this class, so adding an offset to
     * a neighbour's value can land on a number that names nothing here.
     */
    public static final int accelerate = 2131361842;

    public static final int accessibility_action_clickable_span = 2131361843;

    /**
     * The 32 numbered fields, suffixes 0 to 31, hold the contiguous values 2131361844 to
     * 2131361875, but they are ordered as strings rather than numbers. So suffixes 10 to 19 sit
     * between 1 and 2. Adding an index to this field's value maps wrongly: this value plus 2 is
     * 2131361846, which is suffix 10, while suffix 2 holds 2131361856. Index lookups must go
     * through the named fields.
     */
    public static final int accessibility_custom_action_0 = 2131361844;

    public static final int accessibility_custom_action_1 = 2131361845;

    public static final int accessibility_custom_action_10 = 2131361846;

    public static final int accessibility_custom_action_11 = 2131361847;

    public static final int accessibility_custom_action_12 = 2131361848;

    public static final int accessibility_custom_action_13 = 2131361849;

    public static final int accessibility_custom_action_14 = 2131361850;

    public static final int accessibility_custom_action_15 = 2131361851;

    public static final int accessibility_custom_action_16 = 2131361852;

    public static final int accessibility_custom_action_17 = 2131361853;

    public static final int accessibility_custom_action_18 = 2131361854;

    public static final int accessibility_custom_action_19 = 2131361855;

    public static final int accessibility_custom_action_2 = 2131361856;

    public static final int accessibility_custom_action_20 = 2131361857;

    public static final int accessibility_custom_action_21 = 2131361858;

    public static final int accessibility_custom_action_22 = 2131361859;

    public static final int accessibility_custom_action_23 = 2131361860;

    public static final int accessibility_custom_action_24 = 2131361861;

    public static final int accessibility_custom_action_25 = 2131361862;

    public static final int accessibility_custom_action_26 = 2131361863;

    public static final int accessibility_custom_action_27 = 2131361864;

    public static final int accessibility_custom_action_28 = 2131361865;

    public static final int accessibility_custom_action_29 = 2131361866;

    public static final int accessibility_custom_action_3 = 2131361867;

    public static final int accessibility_custom_action_30 = 2131361868;

    public static final int accessibility_custom_action_31 = 2131361869;

    public static final int accessibility_custom_action_4 = 2131361870;

    public static final int accessibility_custom_action_5 = 2131361871;

    public static final int accessibility_custom_action_6 = 2131361872;

    public static final int accessibility_custom_action_7 = 2131361873;

    public static final int accessibility_custom_action_8 = 2131361874;

    public static final int accessibility_custom_action_9 = 2131361875;

    /**
     * The digit '0' sorts before '_', so this field (2131361877) precedes action_bar. The number
     * 2131361876, between the last numbered accessibility field and this one, is not assigned
     * here.
     */
    public static final int action0 = 2131361877;

    public static final int action_bar = 2131361878;

    public static final int action_bar_activity_content = 2131361879;

    public static final int action_bar_container = 2131361880;

    public static final int action_bar_root = 2131361881;

    public static final int action_bar_spinner = 2131361882;

    public static final int action_bar_subtitle = 2131361883;

    public static final int action_bar_title = 2131361884;

    /**
     * The value jumps from 2131361884 on action_bar_title to 2131361886 here, so 2131361885 has no
     * name in this class.
     */
    public static final int action_container = 2131361886;

    public static final int action_context_bar = 2131361887;

    public static final int action_divider = 2131361888;

    public static final int action_image = 2131361889;

    public static final int action_menu_divider = 2131361890;

    public static final int action_menu_presenter = 2131361891;

    public static final int action_mode_bar = 2131361892;

    public static final int action_mode_bar_stub = 2131361893;

    public static final int action_mode_close_button = 2131361894;

    public static final int action_text = 2131361895;

    public static final int actions = 2131361896;

    /**
     * This field is 2131361908 while actions above is 2131361896, so the eleven numbers 2131361897
     * to 2131361907 are unused here.
     */
    public static final int activity_chooser_view_content = 2131361908;

    public static final int activity_mock = 2131361909;

    public static final int add = 2131361910;

    public static final int adjust_height = 2131361911;

    public static final int adjust_width = 2131361912;

    /**
     * The uppercase 'T' sorts before 'e', so alertTitle (2131361914) precedes every
     * alerter-prefixed name.
     */
    public static final int alertTitle = 2131361914;

    public static final int alerterBarrier = 2131361915;

    public static final int alerterCloseIV = 2131361916;

    /**
     * Assigned 2131361917 in the static block, so it fills the slot between alerterCloseIV
     * (2131361916) and aligned (2131361919), and alerterTitleTv takes 2131361918. Static-block
     * values therefore interleave with inline ones instead of forming a separate range.
     */
    public static final int alerterDescriptionTV;

    public static final int alerterTitleTv;

    public static final int aligned = 2131361919;

    public static final int always = 2131361921;

    public static final int amu_text = 2131361922;

    public static final int animateToEnd = 2131361923;

    public static final int animateToStart = 2131361924;

    public static final int asConfigured = 2131361927;

    public static final int async = 2131361928;

    public static final int auto = 2131361929;

    public static final int autoComplete = 2131361930;

    public static final int autoCompleteToEnd = 2131361931;

    public static final int autoCompleteToStart = 2131361932;

    public static final int backIv;

    public static final int baseline = 2131361940;

    public static final int beginning = 2131361942;

    public static final int blocking = 2131361944;

    public static final int bottom = 2131361945;

    public static final int bottom_sheet_content;

    /**
     * This inline field (2131361950) sits next to the blank final bottom_sheet_content
     * (2131361949); the two differ only in how the value is set. Callers compiled against an
     * inline constant keep the copied number, so if the value changes they must be recompiled.
     * Fields from the static block are looked up at run time instead.
     */
    public static final int bottom_sheet_drag = 2131361950;

    public static final int bottom_sheet_hotspots_rv;

    public static final int bottom_sheet_layout;

    public static final int bounce = 2131361954;

    public static final int btnStartTest;

    public static final int btn_connect;

    public static final int btn_report;

    public static final int buttonClose = 2131361964;

    public static final int buttonDone = 2131361965;

    public static final int buttonPanel = 2131361966;

    public static final int buttonRefresh = 2131361967;

    /**
     * The button_ group runs from 2131361968 to 2131361979 without gaps, but only button_connect
     * is given inline. So in a switch over this group, button_connect can be a case label and none
     * of the other button_ fields can.
     */
    public static final int button_airport;

    public static final int button_connect = 2131361969;

    public static final int button_convention;

    public static final int button_filter;

    public static final int button_hotel;

    public static final int button_location;

    public static final int button_no_hotspot;

    public static final int button_not_working;

    public static final int button_restaurant;

    public static final int button_route;

    public static final int button_wrong_address;

    public static final int button_wrong_network_name;

    /**
     * The value 2131361980 directly follows button_wrong_network_name (2131361979): the group
     * above ends at its longest-sorting name and the plural name comes next.
     */
    public static final int buttons = 2131361980;

    public static final int cancel_action = 2131361984;

    public static final int cancel_button = 2131361985;

    public static final int card_cv;

    public static final int card_layout = 2131361987;

    public static final int center = 2131361989;

    public static final int center_vertical = 2131361991;

    public static final int chain = 2131361993;

    public static final int checkbox = 2131361996;

    public static final int checked = 2131361997;

    public static final int chip = 2131361998;

    /**
     * A name that is a prefix of another sorts first. So chip is 2131361998, chip1 to chip3
     * follow, and chip_group (2131362002) comes last because '_' sorts after the digits.
     */
    public static final int chip1 = 2131361999;

    public static final int chip2 = 2131362000;

    public static final int chip3 = 2131362001;

    public static final int chip_group = 2131362002;

    public static final int chronometer = 2131362003;

    public static final int clear_search_filter;

    public static final int clear_text = 2131362007;

    public static final int closeBtn;

    public static final int close_modal_btn;

    public static final int collapseActionView = 2131362014;

    public static final int confidence = 2131362025;

    /**
     * This sorts after confidence because "confid" and "config" first differ at 'd' versus 'g'.
     */
    public static final int configWifiKey_tv_delete = 2131362026;

    public static final int configWifiKey_tv_edit = 2131362027;

    public static final int confirm_button = 2131362028;

    public static final int connectingProgress;

    public static final int container;

    public static final int content = 2131362037;

    public static final int contentPanel = 2131362038;

    public static final int coordinator = 2131362039;

    public static final int cos = 2131362040;

    /**
     * The currentWifi_ names hold the contiguous values 2131362041 to 2131362048. Only
     * currentWifi_duration, currentWifi_name and currentWifi_signal are inline; the rest get their
     * values from the static block and cannot serve as case labels.
     */
    public static final int currentWifi_boldText;

    public static final int currentWifi_connectedStatus;

    public static final int currentWifi_duration = 2131362043;

    public static final int currentWifi_infoIv;

    public static final int currentWifi_name = 2131362045;

    public static final int currentWifi_regularText;

    public static final int currentWifi_rl_parent;

    public static final int currentWifi_signal = 2131362048;

    public static final int custom = 2131362049;

    public static final int customPanel = 2131362050;

    public static final int custom_tooltip_text;

    public static final int cut = 2131362052;

    public static final int dark = 2131362053;

    public static final int dateTv;

    public static final int date_picker_actions = 2131362055;

    public static final int decelerate = 2131362056;

    public static final int decelerateAndComplete = 2131362057;

    public static final int decor_content_parent = 2131362058;

    public static final int default_activity_button = 2131362059;

    public static final int deleteButton;

    public static final int deltaRelative = 2131362062;

    public static final int description;

    public static final int design_bottom_sheet = 2131362065;

    public static final int design_menu_item_action_area = 2131362066;

    public static final int design_menu_item_action_area_stub = 2131362067;

    public static final int design_menu_item_text = 2131362068;

    public static final int design_navigation_view = 2131362069;

    public static final int dialog_button = 2131362070;

    public static final int dialog_edit_password_label = 2131362072;

    public static final int disableHome = 2131362075;

    public static final int download_arrow;

    public static final int dragDown = 2131362085;

    public static final int dragEnd = 2131362086;

    public static final int dragLeft = 2131362087;

    public static final int dragRight = 2131362088;

    public static final int dragStart = 2131362089;

    public static final int dragUp = 2131362090;

    public static final int dropdown_menu = 2131362091;

    public static final int easeIn = 2131362092;

    public static final int easeInOut = 2131362093;

    public static final int easeOut = 2131362094;

    public static final int edit_query = 2131362095;

    public static final int edit_text_location;

    public static final int email = 2131362097;

    public static final int empty = 2131362098;

    public static final int empty_screen_tv;

    public static final int enableBackgroundSwitch = 2131362100;

    public static final int end = 2131362101;

    public static final int end_padder = 2131362102;

    public static final int errorTextView = 2131362105;

    public static final int expand_activities_button = 2131362108;

    public static final int expanded_menu = 2131362109;

    public static final int fade = 2131362110;

    public static final int fill = 2131362111;

    public static final int filled = 2131362114;

    public static final int filter_view;

    public static final int fixed = 2131362123;

    public static final int flClickShield = 2131362124;

    public static final int flIconContainer = 2131362125;

    public static final int flRightIconContainer = 2131362126;

    public static final int flip = 2131362128;

    public static final int floating = 2131362129;

    public static final int forever = 2131362130;

    public static final int fragmentHome_ll_progressbar = 2131362133;

    public static final int fragmentHome_lv_networks = 2131362134;

    public static final int fragmentHome_rl_parent;

    /**
     * fragmentHome_rl_parent (2131362135) is the static-block member of this run of 2131362133 to
     * 2131362136, so a switch over the four can label only the other three.
     */
    public static final int fragmentHome_tv_progressbar = 2131362136;

    public static final int fragment_container = 2131362137;

    public static final int fragment_more_offline_btn = 2131362138;

    public static final int fragment_more_speed_btn = 2131362139;

    public static final int fragment_more_support_btn = 2131362140;

    public static final int ghost_view = 2131362141;

    public static final int ghost_view_holder = 2131362142;

    public static final int gone = 2131362145;

    public static final int got_it_btn;

    public static final int group_divider = 2131362150;

    public static final int header;

    public static final int headerFl = 2131362154;

    public static final int header_bottom_sheet;

    public static final int header_separator_bottom_sheet = 2131362160;

    public static final int header_tv = 2131362163;

    public static final int home = 2131362165;

    public static final int homeAsUp = 2131362166;

    public static final int honorRequest = 2131362172;

    public static final int hotspot_map = 2131362184;

    public static final int hotspots_list = 2131362187;

    public static final int hybrid = 2131362192;

    public static final int icon;

    public static final int icon_bg_fl;

    public static final int icon_group = 2131362196;

    public static final int icon_only = 2131362197;

    public static final int ifRoom = 2131362198;

    public static final int ignore = 2131362199;

    public static final int ignoreRequest = 2131362200;

    public static final int image;

    public static final int imageView1 = 2131362203;

    public static final int image_highlight;

    public static final int img_hotspot = 2131362207;

    public static final int inbox_recycler;

    public static final int info = 2131362213;

    public static final int infowindow_description = 2131362214;

    public static final int infowindow_title = 2131362215;

    public static final int inputTextView1 = 2131362216;

    public static final int invisible = 2131362217;

    public static final int italic = 2131362218;

    public static final int item_touch_helper_previous_elevation = 2131362221;

    public static final int ivIcon = 2131362222;

    public static final int ivRightIcon = 2131362223;

    public static final int jumpToEnd = 2131362224;

    public static final int jumpToStart = 2131362225;

    public static final int labeled = 2131362226;

    public static final int largeLabel = 2131362227;

    public static final int layout = 2131362228;

    public static final int left = 2131362230;

    public static final int light = 2131362231;

    public static final int line1 = 2131362232;

    public static final int line3 = 2131362233;

    public static final int linear = 2131362234;

    public static final int listMode = 2131362235;

    public static final int list_item = 2131362236;

    public static final int llAlertBackground = 2131362237;

    public static final int llButtonContainer = 2131362238;

    public static final int log_out_ll;

    public static final int map;

    /**
     * Uppercase 'V' sorts before 'b', so mapView (2131362247) precedes the mapbox_ names, which
     * start at 2131362250. Numbers 2131362248 and 2131362249 are unused here.
     */
    public static final int mapView;

    public static final int mapbox_offline_app_bar_layout = 2131362250;

    public static final int mapbox_offline_region_name_text_view = 2131362251;

    public static final int mapbox_offline_region_selection_map_view = 2131362252;

    public static final int mapbox_offline_scrim_view = 2131362253;

    public static final int mapbox_offline_select_region_button = 2131362254;

    public static final int masked = 2131362255;

    public static final int media_actions = 2131362256;

    public static final int message = 2131362258;

    /**
     * Uppercase 'C' sorts before '_', so messageContentTv (2131362259) comes before the message_
     * names. The static block assigns it, along with message_date through message_title
     * (2131362262 to 2131362265).
     */
    public static final int messageContentTv;

    public static final int message_date;

    public static final int message_description;

    public static final int message_icon;

    public static final int message_title;

    public static final int middle = 2131362266;

    public static final int mini = 2131362268;

    public static final int month_grid = 2131362269;

    public static final int month_navigation_bar = 2131362270;

    public static final int month_navigation_fragment_toggle = 2131362271;

    public static final int month_navigation_next = 2131362272;

    public static final int month_navigation_previous = 2131362273;

    public static final int month_title = 2131362274;

    public static final int motion_base = 2131362278;

    public static final int mtrl_calendar_day_selector_frame = 2131362279;

    public static final int mtrl_calendar_days_of_week = 2131362280;

    public static final int mtrl_calendar_frame = 2131362281;

    public static final int mtrl_calendar_main_pane = 2131362282;

    public static final int mtrl_calendar_months = 2131362283;

    public static final int mtrl_calendar_selection_frame = 2131362284;

    public static final int mtrl_calendar_text_input_frame = 2131362285;

    public static final int mtrl_calendar_year_selector_frame = 2131362286;

    public static final int mtrl_card_checked_layer_id = 2131362287;

    public static final int mtrl_child_content_container = 2131362288;

    public static final int mtrl_internal_children_alpha_tag = 2131362289;

    public static final int mtrl_motion_snapshot_view = 2131362290;

    public static final int mtrl_picker_fullscreen = 2131362291;

    public static final int mtrl_picker_header = 2131362292;

    public static final int mtrl_picker_header_selection_text = 2131362293;

    public static final int mtrl_picker_header_title_and_selection = 2131362294;

    public static final int mtrl_picker_header_toggle = 2131362295;

    public static final int mtrl_picker_text_input_date = 2131362296;

    public static final int mtrl_picker_text_input_range_end = 2131362297;

    public static final int mtrl_picker_text_input_range_start = 2131362298;

    public static final int mtrl_picker_title_text = 2131362299;

    public static final int multiply = 2131362300;

    public static final int myLocationIv;

    public static final int navigation_header_container = 2131362302;

    public static final int needle;

    public static final int networkListItem_iPass = 2131362307;

    public static final int networkListItem_name = 2131362308;

    public static final int never = 2131362309;

    public static final int none = 2131362313;

    public static final int normal = 2131362314;

    public static final int notification_background = 2131362315;

    public static final int notification_main_column = 2131362316;

    public static final int notification_main_column_container = 2131362317;

    public static final int off = 2131362318;

    public static final int offline_maps_container_ll;

    public static final int okBtn;

    public static final int on = 2131362334;

    public static final int outline = 2131362335;

    public static final int packed = 2131362336;

    public static final int parallax = 2131362338;

    public static final int parent = 2131362339;

    public static final int parentPanel = 2131362340;

    public static final int parentRelative = 2131362341;

    public static final int parent_matrix = 2131362342;

    public static final int password_toggle = 2131362344;

    public static final int path = 2131362345;

    public static final int pathRelative = 2131362346;

    public static final int pbProgress = 2131362347;

    public static final int percent = 2131362349;

    public static final int pin = 2131362350;

    public static final int place_picker_toolbar = 2131362351;

    public static final int place_picker_toolbar_back_button = 2131362352;

    public static final int place_picker_toolbar_primary_text_view = 2131362353;

    public static final int place_picker_toolbar_secondary_text_view = 2131362354;

    public static final int places_autocomplete_back_button = 2131362355;

    public static final int places_autocomplete_clear_button = 2131362356;

    public static final int places_autocomplete_content = 2131362357;

    public static final int places_autocomplete_error_message = 2131362358;

    public static final int places_autocomplete_list = 2131362359;

    public static final int places_autocomplete_powered_by_google = 2131362360;

    /**
     * This separator field is one above places_autocomplete_powered_by_google because the shorter
     * name, being its prefix, sorts first.
     */
    public static final int places_autocomplete_powered_by_google_separator = 2131362361;

    public static final int places_autocomplete_prediction_primary_text = 2131362362;

    public static final int places_autocomplete_prediction_secondary_text = 2131362363;

    public static final int places_autocomplete_progress = 2131362364;

    public static final int places_autocomplete_sad_cloud = 2131362365;

    public static final int places_autocomplete_search_bar = 2131362366;

    public static final int places_autocomplete_search_bar_container = 2131362367;

    public static final int places_autocomplete_search_bar_separator = 2131362368;

    public static final int places_autocomplete_search_button = 2131362369;

    public static final int places_autocomplete_search_input = 2131362370;

    public static final int places_autocomplete_try_again = 2131362371;

    public static final int places_autocomplete_try_again_progress = 2131362372;

    public static final int position = 2131362373;

    public static final int postLayout = 2131362374;

    public static final int poweredByGoogleIv;

    public static final int progress;

    public static final int progress_bar;

    public static final int progress_circular = 2131362381;

    public static final int progress_horizontal = 2131362382;

    public static final int quality;

    public static final int radio = 2131362384;

    public static final int range_wifi_connect_btn;

    public static final int range_wifi_name;

    public static final int range_wifi_signal;

    public static final int reason;

    public static final int rectangles = 2131362392;

    public static final int reverseSawtooth = 2131362394;

    public static final int right = 2131362395;

    public static final int right_icon = 2131362396;

    public static final int right_side = 2131362397;

    public static final int rounded = 2131362398;

    public static final int row_index_key = 2131362399;

    public static final int same_level = 2131362401;

    public static final int satellite = 2131362402;

    public static final int save_non_transition_alpha = 2131362403;

    public static final int save_overlay_view = 2131362404;

    public static final int sawtooth = 2131362406;

    public static final int scale = 2131362407;

    public static final int screen = 2131362408;

    public static final int scrollIndicatorDown = 2131362410;

    public static final int scrollIndicatorUp = 2131362411;

    public static final int scrollView = 2131362412;

    public static final int scrollable = 2131362413;

    public static final int search_badge = 2131362414;

    public static final int search_bar = 2131362415;

    public static final int search_button = 2131362416;

    public static final int search_close_btn = 2131362418;

    public static final int search_edit_frame = 2131362419;

    public static final int search_go_btn = 2131362421;

    public static final int search_mag_icon = 2131362422;

    public static final int search_plate = 2131362424;

    /**
     * The search_result_ names hold 2131362425 to 2131362430 and are all set in the static block.
     * The neighbours search_src_text (2131362431) and search_voice_btn (2131362434) are inline, so
     * only those two of the run are compile-time constants.
     */
    public static final int search_result_address;

    public static final int search_result_directions_btn;

    public static final int search_result_distance;

    public static final int search_result_title_tv;

    public static final int search_result_wifi_name;

    public static final int search_results_rv;

    public static final int search_src_text = 2131362431;

    public static final int search_text_input_filter;

    public static final int search_view;

    public static final int search_voice_btn = 2131362434;

    public static final int select_dialog_listview = 2131362435;

    public static final int selected = 2131362436;

    public static final int setp_1_desc = 2131362441;

    public static final int shortcut = 2131362443;

    public static final int showCustom = 2131362444;

    public static final int showHome = 2131362445;

    public static final int showTitle = 2131362446;

    public static final int sin = 2131362447;

    public static final int slide = 2131362451;

    public static final int smallLabel = 2131362452;

    public static final int snackbar_action = 2131362453;

    public static final int snackbar_text = 2131362454;

    public static final int spacer = 2131362458;

    public static final int speed_test_btn;

    public static final int speed_test_connected_network_text;

    public static final int spline = 2131362466;

    public static final int split_action_bar = 2131362467;

    public static final int spread = 2131362468;

    public static final int spread_inside = 2131362469;

    public static final int square = 2131362470;

    public static final int src_atop = 2131362471;

    public static final int src_in = 2131362472;

    public static final int src_over = 2131362473;

    /**
     * The st_ names fill 2131362474 to 2131362489 with no gaps, all from the static block. In this
     * table each dot field equals its base name's value plus its digit; for example, st_rec_dot_3
     * is 2131362480 + 3 = 2131362483. That holds only for the numbers written here, so callers
     * should use the named fields.
     */
    public static final int st_email;

    public static final int st_email_dot_1;

    public static final int st_email_dot_2;

    public static final int st_email_dot_3;

    public static final int st_email_dot_4;

    public static final int st_player;

    public static final int st_rec;

    public static final int st_rec_dot_1;

    public static final int st_rec_dot_2;

    public static final int st_rec_dot_3;

    public static final int st_rec_dot_4;

    public static final int st_web;

    public static final int st_web_dot_1;

    public static final int st_web_dot_2;

    public static final int st_web_dot_3;

    public static final int st_web_dot_4;

    public static final int standard = 2131362490;

    public static final int start = 2131362492;

    public static final int startHorizontal = 2131362493;

    public static final int startVertical = 2131362494;

    public static final int staticLayout = 2131362495;

    public static final int staticPostLayout = 2131362496;

    public static final int status_bar_latest_event_content = 2131362497;

    public static final int step_1 = 2131362498;

    public static final int step_1_pic = 2131362499;

    public static final int step_2 = 2131362500;

    public static final int step_2_desc = 2131362501;

    public static final int step_2_pic = 2131362502;

    public static final int stop = 2131362503;

    public static final int stretch = 2131362504;

    public static final int submenuarrow = 2131362505;

    public static final int submit_area = 2131362506;

    public static final int support_btn;

    public static final int swipeRevealLayout;

    public static final int swipe_container;

    public static final int switch_view;

    public static final int tabMode = 2131362515;

    public static final int tag_accessibility_actions = 2131362516;

    public static final int tag_accessibility_clickable_spans = 2131362517;

    public static final int tag_accessibility_heading = 2131362518;

    public static final int tag_accessibility_pane_title = 2131362519;

    public static final int tag_screen_reader_focusable = 2131362520;

    public static final int tag_transition_group = 2131362521;

    public static final int tag_unhandled_key_event_manager = 2131362522;

    public static final int tag_unhandled_key_listeners = 2131362523;

    public static final int terms_and_privacy;

    public static final int terrain = 2131362525;

    public static final int test_checkbox_android_button_tint = 2131362526;

    public static final int test_checkbox_app_button_tint = 2131362527;

    public static final int test_radiobutton_android_button_tint = 2131362528;

    public static final int test_radiobutton_app_button_tint = 2131362529;

    public static final int text = 2131362530;

    public static final int text2 = 2131362531;

    public static final int textSpacerNoButtons = 2131362533;

    public static final int textSpacerNoTitle = 2131362534;

    public static final int text_description = 2131362536;

    public static final int text_header = 2131362537;

    public static final int text_input_end_icon = 2131362538;

    public static final int text_input_start_icon = 2131362539;

    /**
     * The text_ names from text_state_speed_test to text_view_ssid take 2131362540 to 2131362546
     * through the static block. text_view_wifi (2131362547) is the only inline member of that run.
     */
    public static final int text_state_speed_test;

    public static final int text_view_address;

    public static final int text_view_distance;

    public static final int text_view_km;

    public static final int text_view_miles;

    public static final int text_view_place;

    public static final int text_view_ssid;

    public static final int text_view_wifi = 2131362547;

    public static final int textinput_counter = 2131362548;

    public static final int textinput_error = 2131362549;

    public static final int textinput_helper_text = 2131362550;

    public static final int textinput_placeholder = 2131362551;

    public static final int textinput_prefix_text = 2131362552;

    public static final int textinput_suffix_text = 2131362553;

    public static final int time = 2131362557;

    public static final int title = 2131362558;

    public static final int titleDividerNoCustom = 2131362559;

    /**
     * Assigned 2131362560, between titleDividerNoCustom (2131362559) and title_template
     * (2131362561): uppercase 'T' sorts before '_'.
     */
    public static final int titleTv;

    public static final int title_template = 2131362561;

    public static final int toolbar;

    public static final int tooltip_arrow = 2131362564;

    public static final int tooltip_modal_btn = 2131362565;

    public static final int tooltip_modal_img = 2131362566;

    public static final int top = 2131362567;

    public static final int topPanel = 2131362568;

    public static final int touch_outside = 2131362569;

    public static final int transition_current_scene = 2131362572;

    public static final int transition_layout_save = 2131362573;

    public static final int transition_position = 2131362574;

    public static final int transition_scene_layoutid_cache = 2131362575;

    public static final int transition_transform = 2131362576;

    public static final int triangle = 2131362577;

    public static final int tvText = 2131362583;

    public static final int tvTitle = 2131362584;

    /**
     * The four txt-prefixed names take 2131362595 to 2131362598 from the static block. The value
     * jumps there from tvTitle (2131362584), so 2131362585 to 2131362594 are unused in this class.
     */
    public static final int txtDownload;

    public static final int txtLabel;

    public static final int txtSpeed;

    public static final int txtUpload;

    public static final int unchecked = 2131362599;

    public static final int uniform = 2131362600;

    public static final int unlabeled = 2131362601;

    public static final int up = 2131362604;

    public static final int useLogo = 2131362611;

    public static final int vAlertContentContainer = 2131362613;

    /**
     * Assigned 2131362614, between vAlertContentContainer (2131362613) and view_offset_helper
     * (2131362615): the uppercase 'A' sorts before 'e'.
     */
    public static final int velocimeter;

    public static final int view_offset_helper = 2131362615;

    public static final int visible = 2131362617;

    public static final int webkit = 2131362620;

    public static final int webview = 2131362621;

    public static final int wide = 2131362622;

    public static final int wifi_password_delete_textview = 2131362624;

    public static final int window = 2131362625;

    public static final int withText = 2131362626;

    public static final int withinBounds = 2131362627;

    public static final int wkel_et_password = 2131362628;

    public static final int wrap = 2131362630;

    public static final int wrap_content = 2131362631;

    /**
     * The highest value in the table, 2131362632, is 840 above ALT's. Both stay below
     * Integer.MAX_VALUE (2147483647), so every number here is a positive int.
     */
    public static final int zero_corner_chip = 2131362632;

    static {
        // Each blank final above must be assigned here exactly once, or compilation fails. Because
        // nothing in this block reads a field, the order of the assignments does not change the
        // result. Until the block finishes, these fields read as 0, which only code reached during
        // ViewIds' own initialization could observe.
        WiFiKeyID = 2131361834;
        alerterDescriptionTV = 2131361917;
        alerterTitleTv = 2131361918;
        backIv = 2131361936;
        bottom_sheet_content = 2131361949;
        bottom_sheet_hotspots_rv = 2131361952;
        bottom_sheet_layout = 2131361953;
        btnStartTest = 2131361958;
        btn_connect = 2131361960;
        btn_report = 2131361963;
        button_airport = 2131361968;
        button_convention = 2131361970;
        button_filter = 2131361971;
        button_hotel = 2131361972;
        button_location = 2131361973;
        button_no_hotspot = 2131361974;
        button_not_working = 2131361975;
        button_restaurant = 2131361976;
        button_route = 2131361977;
        button_wrong_address = 2131361978;
        button_wrong_network_name = 2131361979;
        card_cv = 2131361986;
        clear_search_filter = 2131362006;
        closeBtn = 2131362010;
        close_modal_btn = 2131362013;
        connectingProgress = 2131362031;
        container = 2131362036;
        currentWifi_boldText = 2131362041;
        currentWifi_connectedStatus = 2131362042;
        currentWifi_infoIv = 2131362044;
        currentWifi_regularText = 2131362046;
        currentWifi_rl_parent = 2131362047;
        custom_tooltip_text = 2131362051;
        dateTv = 2131362054;
        deleteButton = 2131362060;
        description = 2131362064;
        download_arrow = 2131362081;
        edit_text_location = 2131362096;
        empty_screen_tv = 2131362099;
        filter_view = 2131362121;
        // This value fills 2131362135, between the inline fragmentHome_lv_networks and
        // fragmentHome_tv_progressbar, keeping that run unbroken.
        fragmentHome_rl_parent = 2131362135;
        got_it_btn = 2131362147;
        header = 2131362153;
        header_bottom_sheet = 2131362155;
        icon = 2131362194;
        icon_bg_fl = 2131362195;
        image = 2131362201;
        image_highlight = 2131362206;
        inbox_recycler = 2131362212;
        log_out_ll = 2131362243;
        map = 2131362246;
        mapView = 2131362247;
        messageContentTv = 2131362259;
        message_date = 2131362262;
        message_description = 2131362263;
        message_icon = 2131362264;
        message_title = 2131362265;
        myLocationIv = 2131362301;
        needle = 2131362306;
        offline_maps_container_ll = 2131362322;
        okBtn = 2131362333;
        poweredByGoogleIv = 2131362375;
        progress = 2131362377;
        progress_bar = 2131362378;
        quality = 2131362383;
        range_wifi_connect_btn = 2131362385;
        range_wifi_name = 2131362386;
        range_wifi_signal = 2131362387;
        reason = 2131362390;
        search_result_address = 2131362425;
        search_result_directions_btn = 2131362426;
        search_result_distance = 2131362427;
        search_result_title_tv = 2131362428;
        search_result_wifi_name = 2131362429;
        search_results_rv = 2131362430;
        search_text_input_filter = 2131362432;
        search_view = 2131362433;
        speed_test_btn = 2131362461;
        speed_test_connected_network_text = 2131362462;
        // The five st_email values (2131362474 to 2131362478) are assigned consecutively here,
        // followed by st_player and the st_rec and st_web groups, matching their declaration
        // order.
        st_email = 2131362474;
        st_email_dot_1 = 2131362475;
        st_email_dot_2 = 2131362476;
        st_email_dot_3 = 2131362477;
        st_email_dot_4 = 2131362478;
        st_player = 2131362479;
        st_rec = 2131362480;
        st_rec_dot_1 = 2131362481;
        st_rec_dot_2 = 2131362482;
        st_rec_dot_3 = 2131362483;
        st_rec_dot_4 = 2131362484;
        st_web = 2131362485;
        st_web_dot_1 = 2131362486;
        st_web_dot_2 = 2131362487;
        st_web_dot_3 = 2131362488;
        st_web_dot_4 = 2131362489;
        support_btn = 2131362510;
        swipeRevealLayout = 2131362512;
        swipe_container = 2131362513;
        switch_view = 2131362514;
        terms_and_privacy = 2131362524;
        text_state_speed_test = 2131362540;
        text_view_address = 2131362541;
        text_view_distance = 2131362542;
        text_view_km = 2131362543;
        text_view_miles = 2131362544;
        text_view_place = 2131362545;
        text_view_ssid = 2131362546;
        titleTv = 2131362560;
        toolbar = 2131362563;
        txtDownload = 2131362595;
        txtLabel = 2131362596;
        txtSpeed = 2131362597;
        txtUpload = 2131362598;
        // This is the last assignment. The block lists the blank finals in the same order as their
        // declarations, so a newly declared blank final needs its assignment here at the matching
        // position, which keeps the two lists easy to compare.
        velocimeter = 2131362614;
    }
}
