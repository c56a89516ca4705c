/*
 * Holds integer constants sorted by kind into six nested classes: strings, XML, layouts, menus,
 * ids and booleans. Every member is a public static final int set from a hex literal. That makes
 * each one a compile-time constant that javac copies into any class reading it, so a changed value
 * reaches callers only when they are recompiled. There are no methods, no mutable state and no
 * call order: callers read a value by its qualified name, such as
 * AppResources.LayoutResources.main. Each nested class uses its own upper 16-bit half, and no
 * value repeats anywhere, though the same simple name can occur in two classes.
 */
package uk.org.galrivio.player;

/**
 * Declared final and holding no members of its own, this class only names the six nested constant
 * classes below. Because their fields are static, no instance of any class here is needed to read
 * them.
 */
public final class AppResources
{
    /**
     * Holds 224 string constants whose values run from 0x7f0d0000 to 0x7f0d00df, with each value
     * in that range used exactly once. Declarations follow name order, and values rise with that
     * order except in the licence_dialog group. A constant's value therefore cannot always be read
     * off its neighbours.
     */
    public static final class StringResources
    {
        /**
         * This is the lowest value in the class. Counting up one per declaration gives app_name
         * 0x7f0d0002, two places further down, and that holds until the licence_dialog group.
         */
        public static final int about_dialog_heading = 0x7f0d0000;
        public static final int about_text = 0x7f0d0001;
        public static final int app_name = 0x7f0d0002;
        public static final int cms_status_config_not_initialised = 0x7f0d0003;
        public static final int cms_status_connection_not_available = 0x7f0d0004;
        public static final int cms_status_not_licenced = 0x7f0d0005;
        public static final int cms_status_schedule_error = 0x7f0d0006;
        public static final int cms_status_schedule_utd = 0x7f0d0007;
        /**
         * The simple name connectWizard also appears in IdResources, where it is 0x7f070016. The
         * two live in different nested classes, so they do not clash. A static import on demand of
         * both classes would make the bare name ambiguous and fail to compile, so use the
         * qualified form.
         */
        public static final int connectWizard = 0x7f0d0008;
        public static final int connectWizardCondensed = 0x7f0d0009;
        public static final int connectWizardShowPassword = 0x7f0d000a;
        public static final int connectWizardUseCode = 0x7f0d000b;
        public static final int count_failed_xmds_connection = 0x7f0d000c;
        /**
         * device_admin is also declared in XmlResources as 0x7f100000. Both are plain ints, so the
         * compiler cannot tell them apart: picking the wrong class compiles without warning and
         * only the value differs.
         */
        public static final int device_admin = 0x7f0d000d;
        public static final int infoscreen_dialog_heading = 0x7f0d000e;
        public static final int infoscreen_dialog_licence_error = 0x7f0d000f;
        public static final int infoscreen_dialog_register_error = 0x7f0d0010;
        public static final int install_service = 0x7f0d0011;
        public static final int install_service_file_not_ready = 0x7f0d0012;
        public static final int install_service_new_update_ready = 0x7f0d0013;
        public static final int install_service_started = 0x7f0d0014;
        public static final int install_service_status = 0x7f0d0015;
        public static final int install_service_up_to_date = 0x7f0d0016;
        public static final int install_service_update_window = 0x7f0d0017;
        public static final int install_service_version_information = 0x7f0d0018;
        /**
         * The four joda_time_android_ names take 0x7f0d0019 through 0x7f0d001c, rising in the same
         * order as their names.
         */
        public static final int joda_time_android_date_time = 0x7f0d0019;
        public static final int joda_time_android_preposition_for_date = 0x7f0d001a;
        public static final int joda_time_android_preposition_for_time = 0x7f0d001b;
        public static final int joda_time_android_relative_time = 0x7f0d001c;
        /**
         * lic_service_name sorts before every licence_ name because the underscore character code
         * (0x5F) is below that of e (0x65).
         */
        public static final int lic_service_name = 0x7f0d001d;
        /**
         * From here through licence_dialog_success, values break from name order. check_message is
         * 0x7f0d001e. Then explaination_text_content takes 0x7f0d001f and heading 0x7f0d0020,
         * although both are declared further down. currentstate_licenced resumes at 0x7f0d0021.
         * All ten values from 0x1e to 0x27 are still used once each, so the class stays gap-free.
         */
        public static final int licence_dialog_check_message = 0x7f0d001e;
        public static final int licence_dialog_currentstate_licenced = 0x7f0d0021;
        public static final int licence_dialog_currentstate_not_licenced = 0x7f0d0022;
        public static final int licence_dialog_currentstate_trial = 0x7f0d0023;
        public static final int licence_dialog_email_in_cms = 0x7f0d0024;
        public static final int licence_dialog_explaination_text_content = 0x7f0d001f;
        public static final int licence_dialog_failed_post_trial = 0x7f0d0025;
        public static final int licence_dialog_failed_trial = 0x7f0d0026;
        public static final int licence_dialog_heading = 0x7f0d0020;
        public static final int licence_dialog_success = 0x7f0d0027;
        /**
         * Values follow name order again from here: menu_button_about takes 0x7f0d0028, one past
         * licence_dialog_success at 0x7f0d0027.
         */
        public static final int menu_button_about = 0x7f0d0028;
        public static final int menu_button_hide = 0x7f0d0029;
        public static final int menu_button_licence = 0x7f0d002a;
        public static final int menu_button_licence_small = 0x7f0d002b;
        public static final int menu_button_status = 0x7f0d002c;
        public static final int menu_button_system = 0x7f0d002d;
        public static final int not_used = 0x7f0d002e;
        public static final int password_hint = 0x7f0d002f;
        public static final int password_text = 0x7f0d0030;
        /**
         * The three pref_ names sit ahead of every prefs_ name because an underscore sorts below
         * s.
         */
        public static final int pref_sh_available = 0x7f0d0031;
        public static final int pref_su_available = 0x7f0d0032;
        public static final int pref_su_not_available = 0x7f0d0033;
        /**
         * Many settings appear as a base name plus _default and _desc, taking three consecutive
         * values. For example, prefs_action_bar_duration is 0x7f0d0034, its _default is 0x7f0d0035
         * and its _desc is 0x7f0d0036. Flags with the same base name and the suffixes _enabled and
         * _focusable are in BoolResources, such as prefs_action_bar_duration_enabled at
         * 0x7f030009.
         */
        public static final int prefs_action_bar_duration = 0x7f0d0034;
        public static final int prefs_action_bar_duration_default = 0x7f0d0035;
        public static final int prefs_action_bar_duration_desc = 0x7f0d0036;
        public static final int prefs_action_bar_intent = 0x7f0d0037;
        public static final int prefs_action_bar_intent_default = 0x7f0d0038;
        public static final int prefs_action_bar_intent_desc = 0x7f0d0039;
        public static final int prefs_action_bar_mode = 0x7f0d003a;
        public static final int prefs_action_bar_mode_default = 0x7f0d003b;
        public static final int prefs_action_bar_mode_desc = 0x7f0d003c;
        /**
         * prefs_auto_restart has only a _desc partner among the strings. The constant named
         * prefs_auto_restart_default is in BoolResources at 0x7f03000f, so look there for it.
         */
        public static final int prefs_auto_restart = 0x7f0d003d;
        public static final int prefs_auto_restart_desc = 0x7f0d003e;
        public static final int prefs_cancel = 0x7f0d003f;
        public static final int prefs_cat_cms = 0x7f0d0040;
        public static final int prefs_cat_debugging = 0x7f0d0041;
        public static final int prefs_cat_licence = 0x7f0d0042;
        public static final int prefs_cat_local_settings = 0x7f0d0043;
        public static final int prefs_check_su = 0x7f0d0044;
        public static final int prefs_check_su_desc = 0x7f0d0045;
        public static final int prefs_cms_address = 0x7f0d0046;
        public static final int prefs_cms_address_default = 0x7f0d0047;
        public static final int prefs_cms_address_desc = 0x7f0d0048;
        /**
         * prefs_cms_desc_extended (0x7f0d0049) lands between prefs_cms_address_desc and
         * prefs_cms_hardware_key only through name order. "desc" sorts after "address" and before
         * "hardware".
         */
        public static final int prefs_cms_desc_extended = 0x7f0d0049;
        public static final int prefs_cms_hardware_key = 0x7f0d004a;
        public static final int prefs_cms_hardware_key_default = 0x7f0d004b;
        public static final int prefs_cms_hardware_key_desc = 0x7f0d004c;
        public static final int prefs_cms_key = 0x7f0d004d;
        public static final int prefs_cms_key_default = 0x7f0d004e;
        public static final int prefs_cms_key_desc = 0x7f0d004f;
        public static final int prefs_cms_key_desc_extended = 0x7f0d0050;
        public static final int prefs_collection_interval = 0x7f0d0051;
        public static final int prefs_collection_interval_default = 0x7f0d0052;
        public static final int prefs_collection_interval_desc = 0x7f0d0053;
        public static final int prefs_debug_blacklist_video = 0x7f0d0054;
        public static final int prefs_debug_blacklist_video_desc = 0x7f0d0055;
        public static final int prefs_debug_store_html_on_internal = 0x7f0d0056;
        public static final int prefs_debug_store_html_on_internal_desc = 0x7f0d0057;
        public static final int prefs_display_name = 0x7f0d0058;
        public static final int prefs_display_name_default = 0x7f0d0059;
        public static final int prefs_display_name_desc = 0x7f0d005a;
        public static final int prefs_email_address = 0x7f0d005b;
        public static final int prefs_email_address_default = 0x7f0d005c;
        public static final int prefs_email_desc = 0x7f0d005d;
        public static final int prefs_expire_modified_layouts = 0x7f0d005e;
        public static final int prefs_expire_modified_layouts_desc = 0x7f0d005f;
        public static final int prefs_external_storage_location = 0x7f0d0060;
        public static final int prefs_external_storage_location_default = 0x7f0d0061;
        public static final int prefs_external_storage_location_desc = 0x7f0d0062;
        public static final int prefs_hardware_accelerate_mode = 0x7f0d0063;
        public static final int prefs_hardware_accelerate_webview = 0x7f0d0064;
        public static final int prefs_hardware_accelerate_webview_desc = 0x7f0d0065;
        public static final int prefs_install_with_adb = 0x7f0d0066;
        public static final int prefs_install_with_adb_desc = 0x7f0d0067;
        public static final int prefs_local_screen_dimensions = 0x7f0d0068;
        public static final int prefs_local_screen_dimensions_desc = 0x7f0d0069;
        public static final int prefs_max_log_age = 0x7f0d006a;
        public static final int prefs_max_log_age_default = 0x7f0d006b;
        public static final int prefs_max_log_age_desc = 0x7f0d006c;
        public static final int prefs_orientation = 0x7f0d006d;
        public static final int prefs_orientation_default = 0x7f0d006e;
        public static final int prefs_orientation_desc = 0x7f0d006f;
        public static final int prefs_password = 0x7f0d0070;
        public static final int prefs_password_default = 0x7f0d0071;
        public static final int prefs_password_desc = 0x7f0d0072;
        public static final int prefs_replace_splash = 0x7f0d0073;
        public static final int prefs_replace_splash_desc = 0x7f0d0074;
        public static final int prefs_restart_wifi_on_connection_failure = 0x7f0d0075;
        public static final int prefs_restart_wifi_on_connection_failure_desc = 0x7f0d0076;
        /**
         * By name, prefs_screen_dimensions_default sorts after the prefs_restart_wifi_ pair and
         * before prefs_screenshot_intent. "screen_" precedes "screens" because an underscore sorts
         * below s. That is why it sits far from prefs_local_screen_dimensions at 0x7f0d0068.
         */
        public static final int prefs_screen_dimensions_default = 0x7f0d0077;
        public static final int prefs_screenshot_intent = 0x7f0d0078;
        public static final int prefs_screenshot_intent_default = 0x7f0d0079;
        public static final int prefs_screenshot_intent_desc = 0x7f0d007a;
        public static final int prefs_set = 0x7f0d007b;
        public static final int prefs_start_on_boot = 0x7f0d007c;
        public static final int prefs_start_on_boot_delay = 0x7f0d007d;
        public static final int prefs_start_on_boot_delay_default = 0x7f0d007e;
        public static final int prefs_start_on_boot_delay_desc = 0x7f0d007f;
        public static final int prefs_start_on_boot_desc = 0x7f0d0080;
        public static final int prefs_stats_enabled = 0x7f0d0081;
        public static final int prefs_stats_enabled_desc = 0x7f0d0082;
        public static final int prefs_update_end_time = 0x7f0d0083;
        public static final int prefs_update_end_time_desc = 0x7f0d0084;
        public static final int prefs_update_start_time = 0x7f0d0085;
        public static final int prefs_update_start_time_desc = 0x7f0d0086;
        public static final int prefs_use_surfaceview = 0x7f0d0087;
        public static final int prefs_use_surfaceview_desc = 0x7f0d0088;
        /**
         * Nineteen prefs_values_ constants, from 0x7f0d0089 to 0x7f0d009b, group by a middle word:
         * action_bar, hardware_accelerate_mode, interval, orientation and plugin_state. Each group
         * is contiguous because all of them share the same prefix.
         */
        public static final int prefs_values_action_bar_hide = 0x7f0d0089;
        public static final int prefs_values_action_bar_timed = 0x7f0d008a;
        public static final int prefs_values_hardware_accelerate_mode_off = 0x7f0d008b;
        public static final int prefs_values_hardware_accelerate_mode_on = 0x7f0d008c;
        public static final int prefs_values_hardware_accelerate_mode_transparent = 0x7f0d008d;
        /**
         * The interval values are ordered by name text, not by length of time, because characters
         * compare left to right. 10_minutes (0x7f0d008e) comes before 12_hours (0x7f0d008f), since
         * '0' is below '2'. 12_hours in turn precedes 1_hour (0x7f0d0090), since '2' (0x32) is
         * below '_' (0x5F).
         */
        public static final int prefs_values_interval_10_minutes = 0x7f0d008e;
        public static final int prefs_values_interval_12_hours = 0x7f0d008f;
        public static final int prefs_values_interval_1_hour = 0x7f0d0090;
        public static final int prefs_values_interval_1_minute = 0x7f0d0091;
        public static final int prefs_values_interval_30_minutes = 0x7f0d0092;
        public static final int prefs_values_interval_4_hours = 0x7f0d0093;
        public static final int prefs_values_interval_5_minutes = 0x7f0d0094;
        /**
         * The four orientation values take 0x7f0d0095 to 0x7f0d0098. Both reverse_ forms follow
         * the plain ones because "landscape" and "portrait" sort before "reverse".
         */
        public static final int prefs_values_orientation_landscape = 0x7f0d0095;
        public static final int prefs_values_orientation_portrait = 0x7f0d0096;
        public static final int prefs_values_orientation_reverse_landscape = 0x7f0d0097;
        public static final int prefs_values_orientation_reverse_portrait = 0x7f0d0098;
        public static final int prefs_values_plugin_state_off = 0x7f0d0099;
        public static final int prefs_values_plugin_state_on = 0x7f0d009a;
        public static final int prefs_values_plugin_state_on_demand = 0x7f0d009b;
        public static final int prefs_web_cache_enabled = 0x7f0d009c;
        public static final int prefs_web_cache_enabled_desc = 0x7f0d009d;
        /**
         * prefs_webview_plugin_state and its _default and _desc take 0x7f0d009e to 0x7f0d00a0.
         * This is the same base-name triple pattern as the other settings.
         */
        public static final int prefs_webview_plugin_state = 0x7f0d009e;
        public static final int prefs_webview_plugin_state_default = 0x7f0d009f;
        public static final int prefs_webview_plugin_state_desc = 0x7f0d00a0;
        public static final int service_name = 0x7f0d00a1;
        public static final int settingsButton = 0x7f0d00a2;
        /**
         * The forty-five status_ constants occupy 0x7f0d00a3 to 0x7f0d00cf without a break: 0xa3
         * plus 44 gives 0xcf.
         */
        public static final int status_all_layouts = 0x7f0d00a3;
        /**
         * status_bar_notification_info_overflow sorts between status_all_layouts and
         * status_blacklist because "bar" precedes "bla". Its position comes from that name order
         * and nothing else.
         */
        public static final int status_bar_notification_info_overflow = 0x7f0d00a4;
        public static final int status_blacklist = 0x7f0d00a5;
        public static final int status_cms_not_active = 0x7f0d00a6;
        public static final int status_cms_status = 0x7f0d00a7;
        public static final int status_code_version = 0x7f0d00a8;
        public static final int status_content_management_system = 0x7f0d00a9;
        public static final int status_current_layout = 0x7f0d00aa;
        public static final int status_date = 0x7f0d00ab;
        public static final int status_display_name = 0x7f0d00ac;
        public static final int status_download_window = 0x7f0d00ad;
        public static final int status_error = 0x7f0d00ae;
        public static final int status_general_information = 0x7f0d00af;
        public static final int status_heartbeat = 0x7f0d00b0;
        public static final int status_invalid_layouts = 0x7f0d00b1;
        public static final int status_licenced = 0x7f0d00b2;
        public static final int status_log_messages = 0x7f0d00b3;
        public static final int status_logs_backlog = 0x7f0d00b4;
        public static final int status_memory_allocation = 0x7f0d00b5;
        public static final int status_memory_image_cache = 0x7f0d00b6;
        public static final int status_memory_limit = 0x7f0d00b7;
        public static final int status_missing_global_dependencies = 0x7f0d00b8;
        public static final int status_network_pending = 0x7f0d00b9;
        public static final int status_next_schedule_update = 0x7f0d00ba;
        public static final int status_register = 0x7f0d00bb;
        public static final int status_register_config_checked_at = 0x7f0d00bc;
        public static final int status_register_config_init = 0x7f0d00bd;
        public static final int status_register_error = 0x7f0d00be;
        public static final int status_register_general_error = 0x7f0d00bf;
        public static final int status_registered = 0x7f0d00c0;
        public static final int status_required_files = 0x7f0d00c1;
        public static final int status_required_files_pending = 0x7f0d00c2;
        public static final int status_schedule = 0x7f0d00c3;
        public static final int status_schedule_status = 0x7f0d00c4;
        public static final int status_scheduled_layouts = 0x7f0d00c5;
        public static final int status_screen_shot_request_interval = 0x7f0d00c6;
        public static final int status_screen_size = 0x7f0d00c7;
        public static final int status_skipped = 0x7f0d00c8;
        public static final int status_stats_backlog = 0x7f0d00c9;
        public static final int status_storage_not_available = 0x7f0d00ca;
        public static final int status_storage_selected = 0x7f0d00cb;
        public static final int status_trial_days_remaining = 0x7f0d00cc;
        public static final int status_use_surface_view = 0x7f0d00cd;
        public static final int status_valid_layouts = 0x7f0d00ce;
        public static final int status_version = 0x7f0d00cf;
        /**
         * The last eighteen names, title_ and wizard_, continue straight on from status_version at
         * 0x7f0d00cf. title_activity_cms_connect takes 0x7f0d00d0.
         */
        public static final int title_activity_cms_connect = 0x7f0d00d0;
        public static final int wizard_action_connect = 0x7f0d00d1;
        public static final int wizard_action_connect_short = 0x7f0d00d2;
        public static final int wizard_action_licence = 0x7f0d00d3;
        public static final int wizard_action_licence_main_heading = 0x7f0d00d4;
        public static final int wizard_action_licence_short = 0x7f0d00d5;
        public static final int wizard_action_main_heading = 0x7f0d00d6;
        public static final int wizard_action_skip = 0x7f0d00d7;
        public static final int wizard_code_failure = 0x7f0d00d8;
        public static final int wizard_code_heading = 0x7f0d00d9;
        public static final int wizard_code_help_text = 0x7f0d00da;
        public static final int wizard_code_hide = 0x7f0d00db;
        public static final int wizard_code_main_heading = 0x7f0d00dc;
        public static final int wizard_code_manual_config = 0x7f0d00dd;
        public static final int wizard_error_field_required = 0x7f0d00de;
        /**
         * This is the highest string value. 0xdf is 223, so counting 0x7f0d0000 as well gives the
         * 224 constants in the class.
         */
        public static final int wizard_error_incorrect_url = 0x7f0d00df;
    }

    /**
     * Three XML constants, 0x7f100000 to 0x7f100002, in name order. This upper half, 0x7f10, is
     * not used by any other nested class.
     */
    public static final class XmlResources
    {
        /**
         * The same simple name as StringResources.device_admin (0x7f0d000d). Keep the class
         * qualifier so the two stay distinct at each use.
         */
        public static final int device_admin = 0x7f100000;
        public static final int preferences = 0x7f100001;
        /**
         * preferences_v4 sorts after preferences because a longer string with the same start
         * compares greater.
         */
        public static final int preferences_v4 = 0x7f100002;
    }

    /**
     * Thirteen layout constants, 0x7f090000 to 0x7f09000c, declared in name order with each value
     * used once.
     */
    public static final class LayoutResources
    {
        public static final int aboutscreen_dialog = 0x7f090000;
        public static final int activity_cms_connect = 0x7f090001;
        public static final int activity_cms_connect_code = 0x7f090002;
        public static final int activity_licence_check = 0x7f090003;
        public static final int infoscreen_dialog = 0x7f090004;
        public static final int main = 0x7f090005;
        /**
         * The six notification_ names take the consecutive values 0x7f090006 through 0x7f09000b.
         */
        public static final int notification_action = 0x7f090006;
        public static final int notification_action_tombstone = 0x7f090007;
        public static final int notification_template_custom_big = 0x7f090008;
        public static final int notification_template_icon_group = 0x7f090009;
        public static final int notification_template_part_chronometer = 0x7f09000a;
        public static final int notification_template_part_time = 0x7f09000b;
        /**
         * This is the highest layout value. 0x0c is 12, so counting 0x7f090000 gives thirteen
         * constants.
         */
        public static final int settings_password_dialog = 0x7f09000c;
    }

    /**
     * A single menu constant. Its upper half, 0x7f0a, differs from every other nested class, so
     * its value cannot collide with a layout or string value.
     */
    public static final class MenuResources
    {
        public static final int options_menu = 0x7f0a0000;
    }

    /**
     * Seventy-four id constants. Their values rise with name order but skip some numbers, so a
     * constant's position does not give its value. No two values repeat.
     */
    public static final class IdResources
    {
        public static final int about = 0x7f070000;
        public static final int aboutscreen_dialog_header = 0x7f070001;
        public static final int aboutscreen_text = 0x7f070002;
        public static final int action_container = 0x7f070003;
        public static final int action_divider = 0x7f070004;
        public static final int action_image = 0x7f070005;
        public static final int action_text = 0x7f070006;
        public static final int actions = 0x7f070007;
        /**
         * Here the count of names above a constant stops giving its value. actions is 0x7f070007,
         * yet async, the next name, is 0x7f070009.
         */
        public static final int async = 0x7f070009;
        public static final int blocking = 0x7f07000a;
        public static final int bottom = 0x7f07000b;
        /**
         * chronometer takes 0x7f07000f, four above bottom at 0x7f07000b. The next name,
         * cms_connect_code_use_manual, takes 0x7f070012, three further on.
         */
        public static final int chronometer = 0x7f07000f;
        public static final int cms_connect_code_use_manual = 0x7f070012;
        public static final int cms_connect_form = 0x7f070013;
        public static final int cms_connect_use_code = 0x7f070014;
        public static final int cms_url_form = 0x7f070015;
        /**
         * The same simple name as StringResources.connectWizard (0x7f0d0008). Both are ints, so
         * mixing up the qualifier still compiles and yields the other number.
         */
        public static final int connectWizard = 0x7f070016;
        public static final int end = 0x7f070017;
        /**
         * forever takes 0x7f07001b, four above end at 0x7f070017. From here to the end of the
         * class, the values run without a break.
         */
        public static final int forever = 0x7f07001b;
        public static final int hide_nav = 0x7f07001c;
        public static final int icon = 0x7f07001d;
        public static final int icon_group = 0x7f07001e;
        public static final int info = 0x7f07001f;
        public static final int infoscreen_error_text = 0x7f070020;
        public static final int infoscreen_text = 0x7f070021;
        public static final int italic = 0x7f070022;
        public static final int left = 0x7f070023;
        public static final int licence_check = 0x7f070024;
        /**
         * line1 and line3 take consecutive values, 0x7f070025 and 0x7f070026, because no name
         * sorts between them here.
         */
        public static final int line1 = 0x7f070025;
        public static final int line3 = 0x7f070026;
        public static final int login = 0x7f070027;
        public static final int login_progress = 0x7f070028;
        public static final int main_layout = 0x7f070029;
        public static final int none = 0x7f07002a;
        public static final int normal = 0x7f07002b;
        public static final int notification_background = 0x7f07002c;
        public static final int notification_main_column = 0x7f07002d;
        public static final int notification_main_column_container = 0x7f07002e;
        public static final int right = 0x7f07002f;
        public static final int right_icon = 0x7f070030;
        public static final int right_side = 0x7f070031;
        public static final int settings = 0x7f070032;
        public static final int settings_password = 0x7f070033;
        /**
         * showKeyCheckBox uses mixed case yet still sorts after settings_password, since "sh"
         * compares above "se" regardless of the later capitals.
         */
        public static final int showKeyCheckBox = 0x7f070034;
        public static final int start = 0x7f070035;
        public static final int status = 0x7f070036;
        public static final int system_menu = 0x7f070037;
        public static final int tag_transition_group = 0x7f070038;
        public static final int text = 0x7f070039;
        public static final int text2 = 0x7f07003a;
        public static final int time = 0x7f07003b;
        public static final int title = 0x7f07003c;
        public static final int top = 0x7f07003d;
        /**
         * The twenty-one wizard_ ids run from 0x7f07003e to 0x7f070052 without a break: 0x3e plus
         * 20 gives 0x52.
         */
        public static final int wizard_cms_code_code = 0x7f07003e;
        public static final int wizard_cms_code_helptext = 0x7f07003f;
        public static final int wizard_cms_code_title = 0x7f070040;
        public static final int wizard_cms_connect_button = 0x7f070041;
        public static final int wizard_cms_connect_error = 0x7f070042;
        public static final int wizard_cms_key_desc = 0x7f070043;
        public static final int wizard_cms_key_title = 0x7f070044;
        public static final int wizard_cms_skip_button = 0x7f070045;
        public static final int wizard_cms_success_message = 0x7f070046;
        public static final int wizard_cms_title = 0x7f070047;
        public static final int wizard_cms_url = 0x7f070048;
        public static final int wizard_cms_url_desc = 0x7f070049;
        public static final int wizard_cms_url_title = 0x7f07004a;
        public static final int wizard_licence_button = 0x7f07004b;
        public static final int wizard_licence_email_desc = 0x7f07004c;
        public static final int wizard_licence_email_in_cms = 0x7f07004d;
        public static final int wizard_licence_existing_info = 0x7f07004e;
        public static final int wizard_licence_skip = 0x7f07004f;
        public static final int wizard_licence_success_message = 0x7f070050;
        public static final int wizard_licence_title = 0x7f070051;
        public static final int wizard_server_key = 0x7f070052;
    }

    /**
     * Eighty-three boolean constants, 0x7f030000 to 0x7f030055, in name order. Values skip only
     * once, just after prefs_expire_modified_layouts_focusable.
     */
    public static final class BoolResources
    {
        /**
         * abc_action_bar_embed_tabs and the is_ and menu_button_ flags sort ahead of every prefs_
         * flag, so they take the lowest values, 0x7f030000 to 0x7f030008.
         */
        public static final int abc_action_bar_embed_tabs = 0x7f030000;
        public static final int is_system_uid = 0x7f030001;
        public static final int is_white_label = 0x7f030002;
        /**
         * The six menu_button_ flags, all ending _visible, take 0x7f030003 through 0x7f030008 in
         * name order.
         */
        public static final int menu_button_about_visible = 0x7f030003;
        public static final int menu_button_hide_visible = 0x7f030004;
        public static final int menu_button_licence_visible = 0x7f030005;
        public static final int menu_button_settings_visible = 0x7f030006;
        public static final int menu_button_status_visible = 0x7f030007;
        public static final int menu_button_system_visible = 0x7f030008;
        /**
         * Each setting here has an _enabled and a _focusable flag with consecutive values.
         * Settings that also have a boolean _default place it first. For example,
         * prefs_auto_restart_default is 0x7f03000f, _enabled 0x7f030010 and _focusable 0x7f030011.
         */
        public static final int prefs_action_bar_duration_enabled = 0x7f030009;
        public static final int prefs_action_bar_duration_focusable = 0x7f03000a;
        public static final int prefs_action_bar_intent_enabled = 0x7f03000b;
        public static final int prefs_action_bar_intent_focusable = 0x7f03000c;
        public static final int prefs_action_bar_mode_enabled = 0x7f03000d;
        public static final int prefs_action_bar_mode_focusable = 0x7f03000e;
        public static final int prefs_auto_restart_default = 0x7f03000f;
        public static final int prefs_auto_restart_enabled = 0x7f030010;
        public static final int prefs_auto_restart_focusable = 0x7f030011;
        public static final int prefs_check_su_enabled = 0x7f030012;
        public static final int prefs_check_su_focusable = 0x7f030013;
        public static final int prefs_cms_address_enabled = 0x7f030014;
        public static final int prefs_cms_address_focusable = 0x7f030015;
        public static final int prefs_cms_hardware_key_enabled = 0x7f030016;
        public static final int prefs_cms_hardware_key_focusable = 0x7f030017;
        public static final int prefs_cms_key_enabled = 0x7f030018;
        public static final int prefs_cms_key_focusable = 0x7f030019;
        public static final int prefs_collection_interval_enabled = 0x7f03001a;
        public static final int prefs_collection_interval_focusable = 0x7f03001b;
        /**
         * prefs_debug_blacklist_video has all three suffixes, at 0x7f03001c to 0x7f03001e. Its
         * _desc text is StringResources.prefs_debug_blacklist_video_desc, at 0x7f0d0055.
         */
        public static final int prefs_debug_blacklist_video_default = 0x7f03001c;
        public static final int prefs_debug_blacklist_video_enabled = 0x7f03001d;
        public static final int prefs_debug_blacklist_video_focusable = 0x7f03001e;
        public static final int prefs_display_name_enabled = 0x7f03001f;
        public static final int prefs_display_name_focusable = 0x7f030020;
        public static final int prefs_email_address_enabled = 0x7f030021;
        public static final int prefs_email_address_focusable = 0x7f030022;
        public static final int prefs_expire_modified_layouts_default = 0x7f030023;
        public static final int prefs_expire_modified_layouts_enabled = 0x7f030024;
        public static final int prefs_expire_modified_layouts_focusable = 0x7f030025;
        /**
         * This is the one skip in the class. prefs_expire_modified_layouts_focusable above is
         * 0x7f030025, and this constant takes 0x7f030029.
         */
        public static final int prefs_external_storage_location_enabled = 0x7f030029;
        public static final int prefs_external_storage_location_focusable = 0x7f03002a;
        public static final int prefs_hardware_accelerate_webview_state_enabled = 0x7f03002b;
        public static final int prefs_hardware_accelerate_webview_state_focusable = 0x7f03002c;
        public static final int prefs_install_with_adb_default = 0x7f03002d;
        public static final int prefs_install_with_adb_enabled = 0x7f03002e;
        public static final int prefs_install_with_adb_focusable = 0x7f03002f;
        public static final int prefs_max_log_age_enabled = 0x7f030030;
        public static final int prefs_max_log_age_focusable = 0x7f030031;
        public static final int prefs_orientation_enabled = 0x7f030032;
        public static final int prefs_orientation_focusable = 0x7f030033;
        public static final int prefs_password_enabled = 0x7f030034;
        public static final int prefs_password_focusable = 0x7f030035;
        /**
         * Searches for screen dimensions across classes must use the prefs_prefs_ spelling here.
         * The string names are prefs_local_screen_dimensions and prefs_screen_dimensions_default.
         */
        public static final int prefs_prefs_screen_dimensions_enabled = 0x7f030036;
        public static final int prefs_prefs_screen_dimensions_focusable = 0x7f030037;
        public static final int prefs_replace_splash_enabled = 0x7f030038;
        public static final int prefs_replace_splash_focusable = 0x7f030039;
        public static final int prefs_restart_wifi_on_connection_failure_default = 0x7f03003a;
        public static final int prefs_restart_wifi_on_connection_failure_enabled = 0x7f03003b;
        public static final int prefs_restart_wifi_on_connection_failure_focusable = 0x7f03003c;
        public static final int prefs_screenshot_intent_enabled = 0x7f03003d;
        public static final int prefs_screenshot_intent_focusable = 0x7f03003e;
        public static final int prefs_start_on_boot_default = 0x7f03003f;
        public static final int prefs_start_on_boot_delay_enabled = 0x7f030040;
        public static final int prefs_start_on_boot_delay_focusable = 0x7f030041;
        public static final int prefs_start_on_boot_enabled = 0x7f030042;
        public static final int prefs_start_on_boot_focusable = 0x7f030043;
        public static final int prefs_stats_enabled_default = 0x7f030044;
        public static final int prefs_stats_enabled_enabled = 0x7f030045;
        public static final int prefs_stats_enabled_focusable = 0x7f030046;
        /**
         * The three prefs_store_html_on_internal_storage_ flags take 0x7f030047 to 0x7f030049. The
         * matching strings begin prefs_debug_store_html_on_internal, so a search by one spelling
         * will not find the other.
         */
        public static final int prefs_store_html_on_internal_storage_default = 0x7f030047;
        public static final int prefs_store_html_on_internal_storage_enabled = 0x7f030048;
        public static final int prefs_store_html_on_internal_storage_focusable = 0x7f030049;
        public static final int prefs_update_end_time_enabled = 0x7f03004a;
        public static final int prefs_update_end_time_focusable = 0x7f03004b;
        public static final int prefs_update_start_time_enabled = 0x7f03004c;
        public static final int prefs_update_start_time_focusable = 0x7f03004d;
        public static final int prefs_use_surfaceview_default = 0x7f03004e;
        public static final int prefs_use_surfaceview_enabled = 0x7f03004f;
        public static final int prefs_use_surfaceview_focusable = 0x7f030050;
        public static final int prefs_web_cache_enabled_default = 0x7f030051;
        public static final int prefs_web_cache_enabled_enabled = 0x7f030052;
        public static final int prefs_web_cache_enabled_focusable = 0x7f030053;
        public static final int prefs_webview_plugin_state_enabled = 0x7f030054;
        /**
         * This is the highest boolean value, 0x7f030055. 0x55 is 85, and less the three skipped
         * values that leaves eighty-three constants.
         */
        public static final int prefs_webview_plugin_state_focusable = 0x7f030055;
    }
}
