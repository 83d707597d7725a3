/*
 * Maps view names to int ids through public static final fields; there are no methods, so the only
 * behavior is reading a field. Fields are declared in char-by-char name order, with upper-case
 * letters sorting before lower-case ones. Each value is exactly one more than the field above it,
 * so every id in the class is different. Most fields are given their value inline as constant
 * expressions, and the Java compiler copies those values into any class that reads them. Sixteen
 * are blank finals set in the static block at the end, so they are read at run time and first
 * cause this class to initialize.
 */
package de.pelrenor.hotspotflat;

/**
 * View ids used in the app's layouts.
 */
public final class ViewIds {
  /**
   * Lowest value in the class and the start of one unbroken run. Each later field, in declaration
   * order, is one more than the field above it, so the last field, zero_corner_chip, is 2131361792
   * + 840 = 2131362632. Because ALT is a constant expression, any class that reads ViewIds.ALT has
   * 2131361792 copied in at compile time, and must be recompiled to see a changed value here.
   */
  public static final int ALT = 2131361792;

  /**
   * Separate from the lower-case bottom, which is 2131361945. Java names are case sensitive, so
   * BOTTOM and bottom are two fields with two ids, and picking the wrong one addresses a different
   * view with no compile error. All names starting with an upper-case letter come first because
   * those letters have lower char codes than any lower-case letter.
   */
  public static final int BOTTOM = 2131361793;

  /**
   * When names share a prefix, the shorter name sorts first and the rest follow by their next
   * char. BOTTOM is 2131361793, and BOTTOM_CENTER, BOTTOM_END, BOTTOM_LEFT, BOTTOM_RIGHT and
   * BOTTOM_START take 2131361794 through 2131361798 in that order.
   */
  public static final int BOTTOM_CENTER = 2131361794;

  public static final int BOTTOM_END = 2131361795;

  public static final int BOTTOM_LEFT = 2131361796;

  public static final int BOTTOM_RIGHT = 2131361797;

  public static final int BOTTOM_START = 2131361798;

  /**
   * Sorts after BOTTOM_START because its second letter U comes after O. Its id, 2131361799, is
   * simply the next number in the run.
   */
  public static final int BUTT = 2131361799;

  /**
   * Distinct from the lower-case center at 2131361989. The two differ only in case, yet are 189
   * apart, because every lower-case name sorts after every all-caps one.
   */
  public static final int CENTER = 2131361800;

  public static final int CTRL = 2131361801;

  public static final int FLOAT = 2131361802;

  public static final int FUNCTION = 2131361803;

  public static final int HORIZONTAL = 2131361804;

  /**
   * Sorts after HORIZONTAL and before INTEGER. In HORIZONTAL the O (char 79) is lower than the a
   * (char 97) here, while H sorts before I. The order uses raw char codes and ignores case only
   * never, so mixed-case names fall between the all-caps ones.
   */
  public static final int HalfLineIndicator = 2131361805;

  public static final int INTEGER = 2131361806;

  public static final int KiteIndicator = 2131361807;

  /**
   * Distinct from the lower-case left at 2131362230. Passing one where the other is meant compiles
   * but refers to another view.
   */
  public static final int LEFT = 2131361808;

  public static final int LineIndicator = 2131361809;

  public static final int META = 2131361810;

  /**
   * Distinct from the lower-case normal at 2131362314. NORMAL (2131361811) sorts before NO_DEBUG
   * (2131361812) because R (char 82) is lower than underscore (char 95), even though NO_ is the
   * shorter prefix.
   */
  public static final int NORMAL = 2131361811;

  public static final int NO_DEBUG = 2131361812;

  public static final int NeedleIndicator = 2131361813;

  public static final int NoIndicator = 2131361814;

  public static final int NormalIndicator = 2131361815;

  public static final int NormalSmallIndicator = 2131361816;

  public static final int QuarterLineIndicator = 2131361817;

  /**
   * Distinct from the lower-case right at 2131362395.
   */
  public static final int RIGHT = 2131361818;

  public static final int ROUND = 2131361819;

  public static final int SHIFT = 2131361820;

  public static final int SHOW_ALL = 2131361821;

  public static final int SHOW_PATH = 2131361822;

  public static final int SHOW_PROGRESS = 2131361823;

  public static final int SYM = 2131361824;

  public static final int SpindleIndicator = 2131361825;

  /**
   * Distinct from the lower-case top at 2131362567. TOP_CENTER through TOP_START follow at
   * 2131361827 to 2131361831, ordered by the letter after the underscore.
   */
  public static final int TOP = 2131361826;

  public static final int TOP_CENTER = 2131361827;

  public static final int TOP_END = 2131361828;

  public static final int TOP_LEFT = 2131361829;

  public static final int TOP_RIGHT = 2131361830;

  public static final int TOP_START = 2131361831;

  public static final int TriangleIndicator = 2131361832;

  public static final int VERTICAL = 2131361833;

  /**
   * The last name that starts with an upper-case letter, at 2131361834. The lower-case names begin
   * right after with a1_tv at 2131361835.
   */
  public static final int WiFiKeyID = 2131361834;

  /**
   * Set inline, so it is a compile-time constant that can serve as a switch case label. a2_tv,
   * a3_tv and a4_tv below share its naming pattern but take their values in the static block, so
   * none of them can be a case label.
   */
  public static final int a1_tv = 2131361835;

  /**
   * Blank final. 2131361836, one above a1_tv, is assigned in the static block. Because it is not a
   * constant expression, each read happens at run time, and the first such read triggers
   * initialization of ViewIds.
   */
  public static final int a2_tv;

  /**
   * Gets 2131361837 in the static block. Before that block runs the field holds the int default 0,
   * which can only be seen by code that reads it while ViewIds is still being initialized.
   */
  public static final int a3_tv;

  /**
   * Gets 2131361838 in the static block, which fills the gap between a3_tv (2131361837) and
   * about_eula_wv (2131361839).
   */
  public static final int a4_tv;

  public static final int about_eula_wv = 2131361839;

  public static final int about_pager = 2131361840;

  public static final int acc_name = 2131361841;

  public static final int accelerate = 2131361842;

  public static final int accessibility_action_clickable_span = 2131361843;

  public static final int accessibility_custom_action_0 = 2131361844;

  public static final int accessibility_custom_action_1 = 2131361845;

  /**
   * Names compare char by char, so suffixes 10 through 19 sort between _1 and _2. For example, _1
   * is 2131361845, _10 is 2131361846 and _2 is 2131361856. The number in a name does not predict
   * its id, so look the field up rather than adding an offset to accessibility_custom_action_0.
   */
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

  /**
   * Sits ten ids above accessibility_custom_action_1 (2131361845), because the ten names _10 to
   * _19 sort between the two.
   */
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

  /**
   * After _29 (2131361866) comes _3 at 2131361867, followed by _30 and _31. A shorter name sorts
   * before any longer name it is a prefix of.
   */
  public static final int accessibility_custom_action_3 = 2131361867;

  public static final int accessibility_custom_action_30 = 2131361868;

  public static final int accessibility_custom_action_31 = 2131361869;

  public static final int accessibility_custom_action_4 = 2131361870;

  public static final int accessibility_custom_action_5 = 2131361871;

  public static final int accessibility_custom_action_6 = 2131361872;

  public static final int accessibility_custom_action_7 = 2131361873;

  public static final int accessibility_custom_action_8 = 2131361874;

  /**
   * Closes the block of 32 custom-action fields, _0 through _31, which fill 2131361844 to
   * 2131361875 without gaps but not in numeric order of their suffixes.
   */
  public static final int accessibility_custom_action_9 = 2131361875;

  public static final int account_webview = 2131361876;

  /**
   * The digit 0 (char 48) sorts before underscore (char 95), so action0 (2131361877) comes before
   * action_bar (2131361878).
   */
  public static final int action0 = 2131361877;

  public static final int action_bar = 2131361878;

  public static final int action_bar_activity_content = 2131361879;

  public static final int action_bar_container = 2131361880;

  public static final int action_bar_root = 2131361881;

  public static final int action_bar_spinner = 2131361882;

  public static final int action_bar_subtitle = 2131361883;

  public static final int action_bar_title = 2131361884;

  public static final int action_clear = 2131361885;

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

  /**
   * Sorts after action_text (2131361895) because underscore (char 95) is lower than s (char 115).
   */
  public static final int actions = 2131361896;

  /**
   * Capital F sorts before underscore, so all activateFragment_ names (2131361897 to 2131361903)
   * come before activate_text_layout (2131361904).
   */
  public static final int activateFragment_b_activate = 2131361897;

  public static final int activateFragment_pb = 2131361898;

  public static final int activateFragment_tv_email = 2131361899;

  public static final int activateFragment_tv_link_on_email_hint = 2131361900;

  public static final int activateFragment_tv_need_help_tv = 2131361901;

  public static final int activateFragment_tv_password = 2131361902;

  public static final int activateFragment_tv_verifying_your_account = 2131361903;

  public static final int activate_text_layout = 2131361904;

  /**
   * activityMain_ names sort before activity_chooser_view_content for the same reason: capital M
   * is lower than underscore.
   */
  public static final int activityMain_connect_fragment = 2131361905;

  public static final int activityMain_content_frame = 2131361906;

  public static final int activityMain_headerFrame = 2131361907;

  public static final int activity_chooser_view_content = 2131361908;

  public static final int activity_mock = 2131361909;

  public static final int add = 2131361910;

  public static final int adjust_height = 2131361911;

  public static final int adjust_width = 2131361912;

  public static final int alertIcon = 2131361913;

  public static final int alertTitle = 2131361914;

  public static final int alerterBarrier = 2131361915;

  public static final int alerterCloseIV = 2131361916;

  public static final int alerterDescriptionTV = 2131361917;

  public static final int alerterTitleTv = 2131361918;

  public static final int aligned = 2131361919;

  public static final int all = 2131361920;

  public static final int always = 2131361921;

  public static final int amu_text = 2131361922;

  public static final int animateToEnd = 2131361923;

  public static final int animateToStart = 2131361924;

  public static final int app_info = 2131361925;

  public static final int app_name_tv = 2131361926;

  public static final int asConfigured = 2131361927;

  public static final int async = 2131361928;

  public static final int auto = 2131361929;

  public static final int autoComplete = 2131361930;

  public static final int autoCompleteToEnd = 2131361931;

  public static final int autoCompleteToStart = 2131361932;

  public static final int autoconnect = 2131361933;

  public static final int autoconnect_switch = 2131361934;

  public static final int availableHotspotsTv = 2131361935;

  public static final int backIv;

  public static final int back_arrow = 2131361937;

  /**
   * Differs from backIv only in case and underscore, yet holds 2131361938 against backIv's
   * 2131361936. Each refers to its own view.
   */
  public static final int back_iv = 2131361938;

  public static final int barrier = 2131361939;

  public static final int baseline = 2131361940;

  public static final int beginOnFirstDraw = 2131361941;

  public static final int beginning = 2131361942;

  public static final int berlin_view_tutorial = 2131361943;

  public static final int blocking = 2131361944;

  public static final int bottom = 2131361945;

  public static final int bottom_dialog_parent = 2131361946;

  public static final int bottom_navigation = 2131361947;

  public static final int bottom_navigation_parent = 2131361948;

  public static final int bottom_sheet_content = 2131361949;

  public static final int bottom_sheet_drag = 2131361950;

  public static final int bottom_sheet_hotspots = 2131361951;

  public static final int bottom_sheet_hotspots_rv = 2131361952;

  public static final int bottom_sheet_layout = 2131361953;

  public static final int bounce = 2131361954;

  public static final int bt_cancel = 2131361955;

  public static final int bt_day = 2131361956;

  public static final int bt_save = 2131361957;

  public static final int btnStartTest = 2131361958;

  public static final int btn_about = 2131361959;

  public static final int btn_connect = 2131361960;

  public static final int btn_help = 2131361961;

  public static final int btn_howTo = 2131361962;

  public static final int btn_report = 2131361963;

  public static final int buttonClose = 2131361964;

  public static final int buttonDone = 2131361965;

  public static final int buttonPanel = 2131361966;

  public static final int buttonRefresh = 2131361967;

  public static final int button_airport = 2131361968;

  public static final int button_connect = 2131361969;

  public static final int button_convention = 2131361970;

  public static final int button_filter = 2131361971;

  public static final int button_hotel = 2131361972;

  public static final int button_location = 2131361973;

  public static final int button_no_hotspot = 2131361974;

  public static final int button_not_working = 2131361975;

  public static final int button_restaurant = 2131361976;

  public static final int button_route = 2131361977;

  public static final int button_wrong_address = 2131361978;

  public static final int button_wrong_network_name = 2131361979;

  public static final int buttons = 2131361980;

  public static final int buttonsLl = 2131361981;

  public static final int cache_measures = 2131361982;

  /**
   * Blank final set to 2131361983 in the static block, between cache_measures (2131361982) and
   * cancel_action (2131361984). It is read at run time, so it cannot be a switch case label,
   * unlike its inline neighbors.
   */
  public static final int cancelTv;

  public static final int cancel_action = 2131361984;

  public static final int cancel_button = 2131361985;

  public static final int card_cv = 2131361986;

  public static final int card_layout = 2131361987;

  public static final int cellular_title = 2131361988;

  public static final int center = 2131361989;

  public static final int center_horizontal = 2131361990;

  public static final int center_vertical = 2131361991;

  public static final int ch_alert = 2131361992;

  public static final int chain = 2131361993;

  public static final int chains = 2131361994;

  public static final int chart_view = 2131361995;

  public static final int checkbox = 2131361996;

  public static final int checked = 2131361997;

  /**
   * chip1 to chip3 (2131361999 to 2131362001) sort between chip and chip_group because digits have
   * lower char codes than underscore.
   */
  public static final int chip = 2131361998;

  public static final int chip1 = 2131361999;

  public static final int chip2 = 2131362000;

  public static final int chip3 = 2131362001;

  public static final int chip_group = 2131362002;

  public static final int chronometer = 2131362003;

  public static final int circle_iv = 2131362004;

  public static final int citiesListTutorial = 2131362005;

  public static final int clear_search_filter = 2131362006;

  public static final int clear_text = 2131362007;

  public static final int clip_horizontal = 2131362008;

  public static final int clip_vertical = 2131362009;

  public static final int closeBtn = 2131362010;

  /**
   * Blank final, 2131362011 from the static block, between closeBtn (2131362010) and
   * close_dialog_btn (2131362012).
   */
  public static final int closeIv;

  public static final int close_dialog_btn = 2131362012;

  public static final int close_modal_btn = 2131362013;

  public static final int collapseActionView = 2131362014;

  public static final int color = 2131362015;

  public static final int com_mixpanel_android_button_exit_wrapper = 2131362016;

  public static final int com_mixpanel_android_image_close = 2131362017;

  public static final int com_mixpanel_android_notification_bottom_wrapper = 2131362018;

  public static final int com_mixpanel_android_notification_button = 2131362019;

  public static final int com_mixpanel_android_notification_gradient = 2131362020;

  public static final int com_mixpanel_android_notification_image = 2131362021;

  public static final int com_mixpanel_android_notification_second_button = 2131362022;

  public static final int com_mixpanel_android_notification_subtext = 2131362023;

  public static final int com_mixpanel_android_notification_title = 2131362024;

  public static final int confidence = 2131362025;

  public static final int configWifiKey_tv_delete = 2131362026;

  public static final int configWifiKey_tv_edit = 2131362027;

  public static final int confirm_button = 2131362028;

  public static final int conn_date = 2131362029;

  public static final int conn_name = 2131362030;

  public static final int connectingProgress = 2131362031;

  public static final int contact_us_btn = 2131362032;

  public static final int contact_us_desc = 2131362033;

  public static final int contact_us_icon = 2131362034;

  public static final int contact_us_title = 2131362035;

  public static final int container = 2131362036;

  public static final int content = 2131362037;

  public static final int contentPanel = 2131362038;

  public static final int coordinator = 2131362039;

  public static final int cos = 2131362040;

  public static final int currentWifi_boldText = 2131362041;

  public static final int currentWifi_connectedStatus = 2131362042;

  public static final int currentWifi_duration = 2131362043;

  public static final int currentWifi_infoIv = 2131362044;

  public static final int currentWifi_name = 2131362045;

  public static final int currentWifi_regularText = 2131362046;

  public static final int currentWifi_rl_parent = 2131362047;

  public static final int currentWifi_signal = 2131362048;

  public static final int custom = 2131362049;

  public static final int customPanel = 2131362050;

  public static final int custom_tooltip_text = 2131362051;

  public static final int cut = 2131362052;

  public static final int dark = 2131362053;

  public static final int dateTv = 2131362054;

  public static final int date_picker_actions = 2131362055;

  public static final int decelerate = 2131362056;

  public static final int decelerateAndComplete = 2131362057;

  public static final int decor_content_parent = 2131362058;

  public static final int default_activity_button = 2131362059;

  public static final int deleteButton = 2131362060;

  /**
   * Blank final, 2131362061 from the static block, between deleteButton (2131362060) and
   * deltaRelative (2131362062). download_offline_map, its nearest look-alike, is an inline
   * constant at 2131362082, so only one of the two can be used in a switch.
   */
  public static final int delete_offline_map;

  public static final int deltaRelative = 2131362062;

  public static final int dependency_ordering = 2131362063;

  public static final int description = 2131362064;

  public static final int design_bottom_sheet = 2131362065;

  public static final int design_menu_item_action_area = 2131362066;

  public static final int design_menu_item_action_area_stub = 2131362067;

  public static final int design_menu_item_text = 2131362068;

  public static final int design_navigation_view = 2131362069;

  public static final int dialog_button = 2131362070;

  public static final int dialog_done_btn = 2131362071;

  public static final int dialog_edit_password_label = 2131362072;

  public static final int dimensions = 2131362073;

  public static final int direct = 2131362074;

  public static final int disableHome = 2131362075;

  public static final int disablePostScroll = 2131362076;

  public static final int disableScroll = 2131362077;

  /**
   * Blank final, 2131362078 from the static block, between disableScroll (2131362077) and doneBtn
   * (2131362079).
   */
  public static final int disclaimerTv;

  public static final int doneBtn = 2131362079;

  /**
   * Blank final, 2131362080 from the static block, between doneBtn (2131362079) and download_arrow
   * (2131362081).
   */
  public static final int downloadTv;

  public static final int download_arrow = 2131362081;

  public static final int download_offline_map = 2131362082;

  public static final int downloadedBerlinView = 2131362083;

  public static final int downloadedMapsTutorial = 2131362084;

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

  public static final int edit_text_location = 2131362096;

  public static final int email = 2131362097;

  public static final int empty = 2131362098;

  public static final int empty_screen_tv = 2131362099;

  public static final int enableBackgroundSwitch = 2131362100;

  public static final int end = 2131362101;

  public static final int end_padder = 2131362102;

  public static final int enterAlways = 2131362103;

  public static final int enterAlwaysCollapsed = 2131362104;

  public static final int errorTextView = 2131362105;

  public static final int et_monthly_limit = 2131362106;

  public static final int exitUntilCollapsed = 2131362107;

  public static final int expand_activities_button = 2131362108;

  public static final int expanded_menu = 2131362109;

  public static final int fade = 2131362110;

  public static final int fill = 2131362111;

  public static final int fill_horizontal = 2131362112;

  public static final int fill_vertical = 2131362113;

  public static final int filled = 2131362114;

  public static final int filter_airports_btn = 2131362115;

  public static final int filter_button_ib = 2131362116;

  public static final int filter_hotels_btn = 2131362117;

  public static final int filter_other_btn = 2131362118;

  public static final int filter_parent_ll = 2131362119;

  public static final int filter_restaurants_btn = 2131362120;

  public static final int filter_view = 2131362121;

  public static final int fitToContents = 2131362122;

  public static final int fixed = 2131362123;

  public static final int flClickShield = 2131362124;

  public static final int flIconContainer = 2131362125;

  public static final int flRightIconContainer = 2131362126;

  public static final int fl_progress = 2131362127;

  public static final int flip = 2131362128;

  public static final int floating = 2131362129;

  public static final int forever = 2131362130;

  public static final int forgot_password = 2131362131;

  public static final int fragmentContainer = 2131362132;

  public static final int fragmentHome_ll_progressbar = 2131362133;

  public static final int fragmentHome_lv_networks = 2131362134;

  public static final int fragmentHome_rl_parent = 2131362135;

  public static final int fragmentHome_tv_progressbar = 2131362136;

  public static final int fragment_container = 2131362137;

  public static final int fragment_more_offline_btn = 2131362138;

  public static final int fragment_more_speed_btn = 2131362139;

  public static final int fragment_more_support_btn = 2131362140;

  public static final int ghost_view = 2131362141;

  public static final int ghost_view_holder = 2131362142;

  public static final int go_arrow = 2131362143;

  public static final int go_arrow_tutorial = 2131362144;

  public static final int gone = 2131362145;

  public static final int good_signal_info = 2131362146;

  public static final int got_it_btn = 2131362147;

  public static final int graph = 2131362148;

  public static final int graph_wrap = 2131362149;

  public static final int group_divider = 2131362150;

  public static final int grouping = 2131362151;

  public static final int groups = 2131362152;

  public static final int header = 2131362153;

  public static final int headerFl = 2131362154;

  public static final int header_bottom_sheet = 2131362155;

  public static final int header_details_tv = 2131362156;

  public static final int header_hotspot_details = 2131362157;

  public static final int header_offline_maps = 2131362158;

  public static final int header_offline_maps_parent = 2131362159;

  public static final int header_separator_bottom_sheet = 2131362160;

  public static final int header_speed_test = 2131362161;

  public static final int header_support = 2131362162;

  public static final int header_tv = 2131362163;

  public static final int hideable = 2131362164;

  public static final int home = 2131362165;

  public static final int homeAsUp = 2131362166;

  public static final int home_header_hotspots_no_tv = 2131362167;

  public static final int home_header_location_name_tv = 2131362168;

  public static final int home_header_parent = 2131362169;

  public static final int home_page = 2131362170;

  public static final int home_screen = 2131362171;

  public static final int honorRequest = 2131362172;

  /**
   * Blank final, 2131362173 from the static block, between honorRequest (2131362172) and
   * hotspot_details_address (2131362174). Capital C puts it ahead of every hotspot_ name.
   */
  public static final int hotspotCountTv;

  public static final int hotspot_details_address = 2131362174;

  public static final int hotspot_details_directions_btn = 2131362175;

  public static final int hotspot_details_distance = 2131362176;

  public static final int hotspot_details_icon = 2131362177;

  public static final int hotspot_details_map = 2131362178;

  public static final int hotspot_details_separator = 2131362179;

  public static final int hotspot_details_title = 2131362180;

  public static final int hotspot_details_wifi = 2131362181;

  public static final int hotspot_finder = 2131362182;

  public static final int hotspot_info_title = 2131362183;

  public static final int hotspot_map = 2131362184;

  public static final int hotspot_rating_close_btn = 2131362185;

  public static final int hotspot_rating_title = 2131362186;

  public static final int hotspots_list = 2131362187;

  public static final int how_to_connect_dialog = 2131362188;

  public static final int how_to_connect_fragment = 2131362189;

  public static final int how_to_connect_parent = 2131362190;

  public static final int how_to_connect_tv = 2131362191;

  public static final int hybrid = 2131362192;

  public static final int ic_hotspot = 2131362193;

  public static final int icon = 2131362194;

  public static final int icon_bg_fl = 2131362195;

  public static final int icon_group = 2131362196;

  public static final int icon_only = 2131362197;

  public static final int ifRoom = 2131362198;

  public static final int ignore = 2131362199;

  public static final int ignoreRequest = 2131362200;

  /**
   * image, imageView, imageView1, imageView2 and imageViewContainer take 2131362201 to 2131362205.
   * Each shorter name precedes its extensions, and digits sort before capital C.
   */
  public static final int image = 2131362201;

  public static final int imageView = 2131362202;

  public static final int imageView1 = 2131362203;

  public static final int imageView2 = 2131362204;

  public static final int imageViewContainer = 2131362205;

  public static final int image_highlight = 2131362206;

  public static final int img_hotspot = 2131362207;

  public static final int img_menu = 2131362208;

  public static final int improve_text_area = 2131362209;

  public static final int inbox = 2131362210;

  public static final int inbox_page = 2131362211;

  public static final int inbox_recycler = 2131362212;

  public static final int info = 2131362213;

  public static final int infowindow_description = 2131362214;

  public static final int infowindow_title = 2131362215;

  public static final int inputTextView1 = 2131362216;

  public static final int invisible = 2131362217;

  public static final int italic = 2131362218;

  public static final int item_offline_maps_header = 2131362219;

  public static final int item_offline_maps_header_btn = 2131362220;

  public static final int item_touch_helper_previous_elevation = 2131362221;

  public static final int ivIcon = 2131362222;

  public static final int ivRightIcon = 2131362223;

  public static final int jumpToEnd = 2131362224;

  public static final int jumpToStart = 2131362225;

  public static final int labeled = 2131362226;

  public static final int largeLabel = 2131362227;

  public static final int layout = 2131362228;

  public static final int layout_email = 2131362229;

  public static final int left = 2131362230;

  public static final int light = 2131362231;

  public static final int line1 = 2131362232;

  public static final int line3 = 2131362233;

  public static final int linear = 2131362234;

  public static final int listMode = 2131362235;

  public static final int list_item = 2131362236;

  public static final int llAlertBackground = 2131362237;

  public static final int llButtonContainer = 2131362238;

  public static final int loading_pb = 2131362239;

  /**
   * Blank final, 2131362240 from the static block, between loading_pb (2131362239) and
   * location_predictions_rv (2131362241).
   */
  public static final int locationNameTv;

  public static final int location_predictions_rv = 2131362241;

  public static final int log_out = 2131362242;

  public static final int log_out_ll = 2131362243;

  public static final int login_freenet_name = 2131362244;

  public static final int logo_iv = 2131362245;

  public static final int map = 2131362246;

  public static final int mapView = 2131362247;

  public static final int map_size_tv = 2131362248;

  public static final int map_view_ss = 2131362249;

  public static final int mapbox_offline_app_bar_layout = 2131362250;

  public static final int mapbox_offline_region_name_text_view = 2131362251;

  public static final int mapbox_offline_region_selection_map_view = 2131362252;

  public static final int mapbox_offline_scrim_view = 2131362253;

  public static final int mapbox_offline_select_region_button = 2131362254;

  public static final int masked = 2131362255;

  public static final int media_actions = 2131362256;

  public static final int menu_alert_settings = 2131362257;

  public static final int message = 2131362258;

  public static final int messageContentTv = 2131362259;

  public static final int message_1 = 2131362260;

  public static final int message_2 = 2131362261;

  public static final int message_date = 2131362262;

  public static final int message_description = 2131362263;

  public static final int message_icon = 2131362264;

  public static final int message_title = 2131362265;

  public static final int middle = 2131362266;

  public static final int mine_regionen = 2131362267;

  public static final int mini = 2131362268;

  public static final int month_grid = 2131362269;

  public static final int month_navigation_bar = 2131362270;

  public static final int month_navigation_fragment_toggle = 2131362271;

  public static final int month_navigation_next = 2131362272;

  public static final int month_navigation_previous = 2131362273;

  public static final int month_title = 2131362274;

  public static final int more_fragment = 2131362275;

  public static final int more_header = 2131362276;

  public static final int more_page = 2131362277;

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

  public static final int myLocationIv = 2131362301;

  public static final int navigation_header_container = 2131362302;

  public static final int navigation_rl = 2131362303;

  public static final int need_help_tv = 2131362304;

  public static final int need_help_tv_forgot_password = 2131362305;

  public static final int needle = 2131362306;

  public static final int networkListItem_iPass = 2131362307;

  public static final int networkListItem_name = 2131362308;

  public static final int never = 2131362309;

  public static final int noScroll = 2131362310;

  public static final int no_internet_banner = 2131362311;

  public static final int no_signal_info = 2131362312;

  public static final int none = 2131362313;

  public static final int normal = 2131362314;

  public static final int notification_background = 2131362315;

  public static final int notification_main_column = 2131362316;

  public static final int notification_main_column_container = 2131362317;

  public static final int off = 2131362318;

  public static final int offline_maps_aut_update_cehck_box = 2131362319;

  public static final int offline_maps_back_btn = 2131362320;

  /**
   * Blank final, 2131362321 from the static block, between offline_maps_back_btn (2131362320) and
   * offline_maps_container_ll (2131362322). It is the only offline_maps_ field not set inline.
   */
  public static final int offline_maps_city_name;

  public static final int offline_maps_container_ll = 2131362322;

  public static final int offline_maps_enable_geofance_check_box = 2131362323;

  public static final int offline_maps_expandable_list = 2131362324;

  public static final int offline_maps_settings = 2131362325;

  public static final int offline_maps_settings_auto_update = 2131362326;

  public static final int offline_maps_settings_container = 2131362327;

  public static final int offline_maps_settings_enable_geofance = 2131362328;

  public static final int offline_maps_settings_wifi_only = 2131362329;

  public static final int offline_maps_tab_layout = 2131362330;

  public static final int offline_maps_viewpager = 2131362331;

  public static final int offline_maps_wifi_only_check_box = 2131362332;

  public static final int okBtn = 2131362333;

  public static final int on = 2131362334;

  public static final int outline = 2131362335;

  public static final int packed = 2131362336;

  public static final int page_indicator_view = 2131362337;

  public static final int parallax = 2131362338;

  public static final int parent = 2131362339;

  public static final int parentPanel = 2131362340;

  public static final int parentRelative = 2131362341;

  public static final int parent_matrix = 2131362342;

  public static final int passwordWrapper = 2131362343;

  public static final int password_toggle = 2131362344;

  public static final int path = 2131362345;

  public static final int pathRelative = 2131362346;

  public static final int pbProgress = 2131362347;

  public static final int peekHeight = 2131362348;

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

  public static final int poweredByGoogleIv = 2131362375;

  public static final int predictions_container_cl = 2131362376;

  public static final int progress = 2131362377;

  public static final int progress_bar = 2131362378;

  public static final int progress_bar_hotspots_pb = 2131362379;

  public static final int progress_bar_pb = 2131362380;

  public static final int progress_circular = 2131362381;

  public static final int progress_horizontal = 2131362382;

  public static final int quality = 2131362383;

  public static final int radio = 2131362384;

  public static final int range_wifi_connect_btn = 2131362385;

  public static final int range_wifi_name = 2131362386;

  public static final int range_wifi_signal = 2131362387;

  public static final int ratingBar = 2131362388;

  public static final int ratio = 2131362389;

  public static final int reason = 2131362390;

  public static final int recent_rv = 2131362391;

  public static final int rectangles = 2131362392;

  /**
   * Blank final, 2131362393 from the static block, between rectangles (2131362392) and
   * reverseSawtooth (2131362394).
   */
  public static final int regionNameTv;

  public static final int reverseSawtooth = 2131362394;

  public static final int right = 2131362395;

  public static final int right_icon = 2131362396;

  public static final int right_side = 2131362397;

  public static final int rounded = 2131362398;

  public static final int row_index_key = 2131362399;

  public static final int rv_help = 2131362400;

  public static final int same_level = 2131362401;

  public static final int satellite = 2131362402;

  public static final int save_non_transition_alpha = 2131362403;

  public static final int save_overlay_view = 2131362404;

  public static final int saved_offline_maps_rv = 2131362405;

  public static final int sawtooth = 2131362406;

  public static final int scale = 2131362407;

  public static final int screen = 2131362408;

  public static final int scroll = 2131362409;

  public static final int scrollIndicatorDown = 2131362410;

  public static final int scrollIndicatorUp = 2131362411;

  public static final int scrollView = 2131362412;

  public static final int scrollable = 2131362413;

  public static final int search_badge = 2131362414;

  public static final int search_bar = 2131362415;

  public static final int search_button = 2131362416;

  public static final int search_button_ib = 2131362417;

  public static final int search_close_btn = 2131362418;

  public static final int search_edit_frame = 2131362419;

  public static final int search_et = 2131362420;

  public static final int search_go_btn = 2131362421;

  public static final int search_mag_icon = 2131362422;

  public static final int search_parent_ll = 2131362423;

  public static final int search_plate = 2131362424;

  public static final int search_result_address = 2131362425;

  public static final int search_result_directions_btn = 2131362426;

  public static final int search_result_distance = 2131362427;

  public static final int search_result_title_tv = 2131362428;

  public static final int search_result_wifi_name = 2131362429;

  public static final int search_results_rv = 2131362430;

  public static final int search_src_text = 2131362431;

  public static final int search_text_input_filter = 2131362432;

  public static final int search_view = 2131362433;

  public static final int search_voice_btn = 2131362434;

  public static final int select_dialog_listview = 2131362435;

  public static final int selected = 2131362436;

  public static final int send_email_dialog_view = 2131362437;

  public static final int send_new_pass = 2131362438;

  public static final int separator_contact = 2131362439;

  public static final int separator_tutorial = 2131362440;

  public static final int setp_1_desc = 2131362441;

  public static final int settings = 2131362442;

  public static final int shortcut = 2131362443;

  public static final int showCustom = 2131362444;

  public static final int showHome = 2131362445;

  public static final int showTitle = 2131362446;

  public static final int sin = 2131362447;

  /**
   * Blank final, 2131362448 from the static block, between sin (2131362447) and skip (2131362449).
   */
  public static final int size_tv;

  public static final int skip = 2131362449;

  public static final int skipCollapsed = 2131362450;

  public static final int slide = 2131362451;

  public static final int smallLabel = 2131362452;

  public static final int snackbar_action = 2131362453;

  public static final int snackbar_text = 2131362454;

  public static final int snap = 2131362455;

  public static final int snapMargins = 2131362456;

  public static final int sp_meter = 2131362457;

  public static final int spacer = 2131362458;

  public static final int speed_test = 2131362459;

  public static final int speed_test_back_arrow = 2131362460;

  public static final int speed_test_btn = 2131362461;

  public static final int speed_test_connected_network_text = 2131362462;

  public static final int speed_test_frame_layout = 2131362463;

  public static final int speed_test_header_text = 2131362464;

  public static final int speed_test_settings_btn = 2131362465;

  public static final int spline = 2131362466;

  public static final int split_action_bar = 2131362467;

  public static final int spread = 2131362468;

  public static final int spread_inside = 2131362469;

  public static final int square = 2131362470;

  public static final int src_atop = 2131362471;

  public static final int src_in = 2131362472;

  public static final int src_over = 2131362473;

  /**
   * st_email is 2131362474, and its four _dot_ fields follow at 2131362475 to 2131362478. st_rec
   * and st_web below use the same pattern, each name followed by its four dot fields.
   */
  public static final int st_email = 2131362474;

  public static final int st_email_dot_1 = 2131362475;

  public static final int st_email_dot_2 = 2131362476;

  public static final int st_email_dot_3 = 2131362477;

  public static final int st_email_dot_4 = 2131362478;

  public static final int st_player = 2131362479;

  public static final int st_rec = 2131362480;

  public static final int st_rec_dot_1 = 2131362481;

  public static final int st_rec_dot_2 = 2131362482;

  public static final int st_rec_dot_3 = 2131362483;

  public static final int st_rec_dot_4 = 2131362484;

  public static final int st_web = 2131362485;

  public static final int st_web_dot_1 = 2131362486;

  public static final int st_web_dot_2 = 2131362487;

  public static final int st_web_dot_3 = 2131362488;

  public static final int st_web_dot_4 = 2131362489;

  public static final int standard = 2131362490;

  public static final int star_rating_dialog_view = 2131362491;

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

  public static final int submit_review_btn = 2131362507;

  public static final int subscription_exp_btn = 2131362508;

  public static final int support_back_arrow = 2131362509;

  public static final int support_btn = 2131362510;

  public static final int support_header_text = 2131362511;

  public static final int swipeRevealLayout = 2131362512;

  public static final int swipe_container = 2131362513;

  public static final int switch_view = 2131362514;

  public static final int tabMode = 2131362515;

  public static final int tag_accessibility_actions = 2131362516;

  public static final int tag_accessibility_clickable_spans = 2131362517;

  public static final int tag_accessibility_heading = 2131362518;

  public static final int tag_accessibility_pane_title = 2131362519;

  public static final int tag_screen_reader_focusable = 2131362520;

  public static final int tag_transition_group = 2131362521;

  public static final int tag_unhandled_key_event_manager = 2131362522;

  public static final int tag_unhandled_key_listeners = 2131362523;

  public static final int terms_and_privacy = 2131362524;

  public static final int terrain = 2131362525;

  public static final int test_checkbox_android_button_tint = 2131362526;

  public static final int test_checkbox_app_button_tint = 2131362527;

  public static final int test_radiobutton_android_button_tint = 2131362528;

  public static final int test_radiobutton_app_button_tint = 2131362529;

  /**
   * text2 (2131362531) directly follows text (2131362530). A name that extends another sorts right
   * after it unless some other extension sorts lower.
   */
  public static final int text = 2131362530;

  public static final int text2 = 2131362531;

  public static final int textEnd = 2131362532;

  public static final int textSpacerNoButtons = 2131362533;

  public static final int textSpacerNoTitle = 2131362534;

  public static final int textStart = 2131362535;

  public static final int text_description = 2131362536;

  public static final int text_header = 2131362537;

  public static final int text_input_end_icon = 2131362538;

  public static final int text_input_start_icon = 2131362539;

  public static final int text_state_speed_test = 2131362540;

  public static final int text_view_address = 2131362541;

  public static final int text_view_distance = 2131362542;

  public static final int text_view_km = 2131362543;

  public static final int text_view_miles = 2131362544;

  public static final int text_view_place = 2131362545;

  public static final int text_view_ssid = 2131362546;

  public static final int text_view_wifi = 2131362547;

  public static final int textinput_counter = 2131362548;

  public static final int textinput_error = 2131362549;

  public static final int textinput_helper_text = 2131362550;

  public static final int textinput_placeholder = 2131362551;

  public static final int textinput_prefix_text = 2131362552;

  public static final int textinput_suffix_text = 2131362553;

  public static final int thanks_dialog_view = 2131362554;

  public static final int thanks_image = 2131362555;

  public static final int thinWorm = 2131362556;

  public static final int time = 2131362557;

  public static final int title = 2131362558;

  public static final int titleDividerNoCustom = 2131362559;

  /**
   * Blank final, 2131362560 from the static block, between titleDividerNoCustom (2131362559) and
   * title_template (2131362561).
   */
  public static final int titleTv;

  public static final int title_template = 2131362561;

  public static final int toggle = 2131362562;

  public static final int toolbar = 2131362563;

  public static final int tooltip_arrow = 2131362564;

  public static final int tooltip_modal_btn = 2131362565;

  public static final int tooltip_modal_img = 2131362566;

  public static final int top = 2131362567;

  public static final int topPanel = 2131362568;

  public static final int touch_outside = 2131362569;

  public static final int transitionToEnd = 2131362570;

  public static final int transitionToStart = 2131362571;

  public static final int transition_current_scene = 2131362572;

  public static final int transition_layout_save = 2131362573;

  public static final int transition_position = 2131362574;

  public static final int transition_scene_layoutid_cache = 2131362575;

  public static final int transition_transform = 2131362576;

  public static final int triangle = 2131362577;

  public static final int tutorial_btn = 2131362578;

  public static final int tutorial_pin_view = 2131362579;

  public static final int tutorial_us_desc = 2131362580;

  public static final int tutorial_us_icon = 2131362581;

  public static final int tutorial_us_title = 2131362582;

  public static final int tvText = 2131362583;

  public static final int tvTitle = 2131362584;

  public static final int tv_date = 2131362585;

  public static final int tv_days_left = 2131362586;

  public static final int tv_history = 2131362587;

  public static final int tv_menu = 2131362588;

  public static final int tv_total_data = 2131362589;

  public static final int tv_total_used = 2131362590;

  public static final int tv_usage_3m = 2131362591;

  public static final int tv_usage_4w = 2131362592;

  public static final int tv_usage_6m = 2131362593;

  public static final int tv_usage_7d = 2131362594;

  public static final int txtDownload = 2131362595;

  public static final int txtLabel = 2131362596;

  public static final int txtSpeed = 2131362597;

  public static final int txtUpload = 2131362598;

  public static final int unchecked = 2131362599;

  public static final int uniform = 2131362600;

  public static final int unlabeled = 2131362601;

  public static final int unlikely_signal_info = 2131362602;

  public static final int unsure_signal_info = 2131362603;

  public static final int up = 2131362604;

  public static final int usage_alert_every_month_tv = 2131362605;

  public static final int usage_alert_title_tv = 2131362606;

  public static final int usage_limit_title_tv = 2131362607;

  public static final int usage_meter = 2131362608;

  public static final int usage_view_pager = 2131362609;

  public static final int usage_wrapper = 2131362610;

  public static final int useLogo = 2131362611;

  public static final int usernameWrapper = 2131362612;

  public static final int vAlertContentContainer = 2131362613;

  public static final int velocimeter = 2131362614;

  public static final int view_offset_helper = 2131362615;

  public static final int view_pager = 2131362616;

  public static final int visible = 2131362617;

  /**
   * Blank final, 2131362618 from the static block, between visible (2131362617) and web_view_page
   * (2131362619). It differs from the inline webview (2131362621) only by the capital V.
   */
  public static final int webView;

  public static final int web_view_page = 2131362619;

  public static final int webkit = 2131362620;

  /**
   * Case alone separates this from webView. This one is an inline constant at 2131362621, while
   * webView is a run-time-read 2131362618.
   */
  public static final int webview = 2131362621;

  public static final int wide = 2131362622;

  public static final int wifiIconIv = 2131362623;

  public static final int wifi_password_delete_textview = 2131362624;

  public static final int window = 2131362625;

  public static final int withText = 2131362626;

  public static final int withinBounds = 2131362627;

  public static final int wkel_et_password = 2131362628;

  public static final int worm = 2131362629;

  public static final int wrap = 2131362630;

  public static final int wrap_content = 2131362631;

  /**
   * Highest id in the class. 2147483647 − 2131362632 = 16121015, so every value is a positive int
   * well below Integer.MAX_VALUE, and none of them is 0, the default a blank final holds before
   * the static block runs.
   */
  public static final int zero_corner_chip = 2131362632;

  static {
    // Runs once, when ViewIds is first initialized, and assigns the sixteen blank finals in the
    // order written. Java requires each blank static final to be assigned exactly once in static
    // initialization, so dropping one of these lines, or assigning a field twice, fails to
    // compile. The values fill the same one-apart run as the inline fields, so a field's id
    // follows from its name's place in the order whichever way it is set.
    a2_tv = 2131361836;
    a3_tv = 2131361837;
    a4_tv = 2131361838;
    backIv = 2131361936;
    cancelTv = 2131361983;
    closeIv = 2131362011;
    delete_offline_map = 2131362061;
    disclaimerTv = 2131362078;
    downloadTv = 2131362080;
    hotspotCountTv = 2131362173;
    locationNameTv = 2131362240;
    offline_maps_city_name = 2131362321;
    regionNameTv = 2131362393;
    size_tv = 2131362448;
    titleTv = 2131362560;
    webView = 2131362618;
  }
}
