/*
 * Maps each named string resource of the app to the integer ID that Android resource lookups take
 * in place of text, such as Context.getString or a view's setText. The platform then returns the
 * text for the device's current locale and configuration. The class holds nothing but public
 * static final int constants, so it keeps no mutable state, needs no instance and requires no
 * order of calls. Every value shares the upper half 0x7f0b, and across the 276 constants the low
 * halves run from 0x0000 to 0x0113 with each value used exactly once.
 */
package com.htc.backup;

/**
 * The class is final and has only compile-time constant fields, so a read never needs it at run
 * time: javac copies each value straight into the code that names it. A value edited here
 * therefore reaches only classes that are compiled again, and a caller built earlier keeps the old
 * number. Each value also has to agree with the ID of the same name in the packaged resource
 * table, or a lookup returns another string or fails.
 */
public final class R$string {
    /**
     * The low halves climb by one per constant in alphabetical name order, starting here at
     * 0x0000, with accounts_fail next at 0x0001. Once the four out-of-run IDs are set aside, a
     * name's low half equals its position in that order.
     */
    public static final int accessibility_tap_action = 0x7f0b0000;
    /**
     * Alphabetical order keeps the fail, in_progress and success variants of one item side by
     * side, so 0x0001 to 0x0003 form one block. bookmarks at 0x0022–0x0024, downloading_files at
     * 0x0047–0x0049, personal_dictionary at 0x00ab–0x00ad and phone_settings at 0x00ae–0x00b0
     * follow the same pattern.
     */
    public static final int accounts_fail = 0x7f0b0001;
    public static final int accounts_in_progress = 0x7f0b0002;
    public static final int accounts_success = 0x7f0b0003;
    public static final int add_comments = 0x7f0b0004;
    public static final int afw_mode_message = 0x7f0b0005;
    public static final int afw_mode_title = 0x7f0b0006;
    public static final int am = 0x7f0b0007;
    public static final int app_added = 0x7f0b0008;
    public static final int app_name = 0x7f0b0009;
    public static final int app_name_noti = 0x7f0b000a;
    public static final int back = 0x7f0b000b;
    /**
     * The eight backupSetting_promotion names sort ahead of every backup_ name, because comparison
     * is by character code and uppercase S comes before the underscore. That puts them at
     * 0x000c–0x0013 and pushes backup_conflict_message to 0x0014.
     */
    public static final int backupSetting_promotion = 0x7f0b000c;
    public static final int backupSetting_promotion_China = 0x7f0b000d;
    public static final int backupSetting_promotion_apps = 0x7f0b000e;
    public static final int backupSetting_promotion_contacts = 0x7f0b000f;
    public static final int backupSetting_promotion_mailAccounts = 0x7f0b0010;
    public static final int backupSetting_promotion_nonChina = 0x7f0b0011;
    public static final int backupSetting_promotion_socialAccounts = 0x7f0b0012;
    public static final int backupSetting_promotion_textMessages = 0x7f0b0013;
    public static final int backup_conflict_message = 0x7f0b0014;
    public static final int backup_daily_wifi = 0x7f0b0015;
    public static final int backup_from_this_phone = 0x7f0b0016;
    public static final int backup_image_desc = 0x7f0b0017;
    public static final int backup_promo_notification_body = 0x7f0b0018;
    public static final int backup_promo_notification_title = 0x7f0b0019;
    public static final int backup_running = 0x7f0b001a;
    public static final int backup_running_body = 0x7f0b001b;
    public static final int backup_to_cloud_checkbox_primary = 0x7f0b001c;
    public static final int backup_to_cloud_checkbox_secondary = 0x7f0b001d;
    public static final int backup_to_cloud_checkbox_secondary_noapps = 0x7f0b001e;
    public static final int backup_to_cloud_title = 0x7f0b001f;
    public static final int backup_unsuccessful_content = 0x7f0b0020;
    public static final int backup_unsuccesssful_title = 0x7f0b0021;
    public static final int bookmarks_fail = 0x7f0b0022;
    public static final int bookmarks_in_progress = 0x7f0b0023;
    public static final int bookmarks_success = 0x7f0b0024;
    public static final int btn_restore_finish = 0x7f0b0025;
    public static final int button_caption_settings = 0x7f0b0026;
    public static final int button_hide_caption = 0x7f0b0027;
    public static final int button_hide_description = 0x7f0b0028;
    public static final int button_show_caption = 0x7f0b0029;
    public static final int button_show_description = 0x7f0b002a;
    public static final int cancel = 0x7f0b002b;
    public static final int carousel_title = 0x7f0b002c;
    public static final int cloud_storage_account_incorrect_message = 0x7f0b002d;
    public static final int cloud_storage_account_incorrect_title = 0x7f0b002e;
    public static final int cloud_storage_picker_message = 0x7f0b002f;
    public static final int cloud_storage_picker_secondary_bar = 0x7f0b0030;
    public static final int cloud_storage_picker_title = 0x7f0b0031;
    public static final int common_string_hint_search_people = 0x7f0b0032;
    public static final int common_string_open_contact = 0x7f0b0033;
    public static final int common_string_save_to_existing_contact = 0x7f0b0034;
    public static final int common_string_save_to_people = 0x7f0b0035;
    public static final int common_string_share_title = 0x7f0b0036;
    public static final int contact_added = 0x7f0b0037;
    public static final int contact_in_progress = 0x7f0b0038;
    public static final int contact_success = 0x7f0b0039;
    /**
     * contacts_fail sorts after every contact_ name because of its extra letter. Its 0x003a
     * therefore follows contact_success at 0x0039, and the contact triple is not one block the way
     * the accounts triple is.
     */
    public static final int contacts_fail = 0x7f0b003a;
    public static final int contextual_reminder_do_not_ask_again = 0x7f0b003b;
    public static final int contextual_reminder_setup_failed = 0x7f0b003c;
    public static final int contextual_reminder_setup_succeed = 0x7f0b003d;
    public static final int contextual_signup_dialog_message_1 = 0x7f0b003e;
    public static final int contextual_signup_dialog_message_2 = 0x7f0b003f;
    public static final int contextual_signup_signup_title = 0x7f0b0040;
    public static final int dialog_allow_permission_desc = 0x7f0b0041;
    public static final int dialog_body_no_network = 0x7f0b0042;
    public static final int dialog_title_no_network = 0x7f0b0043;
    public static final int different_google_account = 0x7f0b0044;
    public static final int done = 0x7f0b0045;
    public static final int download_progress_count = 0x7f0b0046;
    public static final int downloading_files_fail = 0x7f0b0047;
    public static final int downloading_files_in_progress = 0x7f0b0048;
    public static final int downloading_files_success = 0x7f0b0049;
    public static final int dropbox_have_account = 0x7f0b004a;
    public static final int dropbox_install_button = 0x7f0b004b;
    public static final int dropbox_installed_body = 0x7f0b004c;
    public static final int dropbox_installed_title = 0x7f0b004d;
    public static final int dropbox_landing_extra_text = 0x7f0b004e;
    public static final int dropbox_landing_msg = 0x7f0b004f;
    public static final int dropbox_landing_title = 0x7f0b0050;
    public static final int dropbox_login_msg = 0x7f0b0051;
    public static final int dropbox_login_msg_nocreate = 0x7f0b0052;
    public static final int dropbox_login_title = 0x7f0b0053;
    public static final int dropbox_new_account = 0x7f0b0054;
    public static final int dropbox_readme = 0x7f0b0055;
    public static final int dropbox_setup_failed = 0x7f0b0056;
    public static final int enter_password_to_complete_restore = 0x7f0b0057;
    public static final int error_connection_fail_htc = 0x7f0b0058;
    public static final int error_connection_fail_storage = 0x7f0b0059;
    public static final int error_general = 0x7f0b005a;
    public static final int error_htcAccount_authToken = 0x7f0b005b;
    public static final int error_local_storage_full = 0x7f0b005c;
    public static final int error_low_batt = 0x7f0b005d;
    public static final int error_needs_update = 0x7f0b005e;
    public static final int error_remote_storage_full = 0x7f0b005f;
    public static final int error_unable_to_launch_market = 0x7f0b0060;
    public static final int exit = 0x7f0b0061;
    public static final int feedback_menu = 0x7f0b0062;
    public static final int give_permission_btn = 0x7f0b0063;
    public static final int give_permission_desc = 0x7f0b0064;
    public static final int googleplay_description_app = 0x7f0b0065;
    /**
     * This ID, 0x0112, lies outside the running sequence, and so does the one two lines below at
     * 0x0113. Their neighbours keep counting as if these two names were absent, so a name's
     * position in this file does not give its value here.
     */
    public static final int googleplay_description_legal = 0x7f0b0112;
    /**
     * googleplay_description_short, at 0x0066, continues directly after googleplay_description_app
     * at 0x0065. It skips over the high value placed between them, which confirms that the
     * out-of-run entries take no slot in the count.
     */
    public static final int googleplay_description_short = 0x7f0b0066;
    public static final int googleplay_description_supportingscope = 0x7f0b0113;
    public static final int googleplay_title = 0x7f0b0067;
    public static final int googleplay_whatsnew = 0x7f0b0068;
    public static final int help_menu = 0x7f0b0069;
    public static final int htc_backup_not_available = 0x7f0b006a;
    public static final int htc_backup_title = 0x7f0b006b;
    /**
     * The six label_ IDs fill 0x006c through 0x0071 in alphabetical order: day, hour, minute,
     * month, second, year. That is not the order of unit size, so arithmetic between these values
     * does not step from one unit to the next larger one.
     */
    public static final int label_day = 0x7f0b006c;
    public static final int label_hour = 0x7f0b006d;
    public static final int label_minute = 0x7f0b006e;
    public static final int label_month = 0x7f0b006f;
    public static final int label_second = 0x7f0b0070;
    public static final int label_year = 0x7f0b0071;
    public static final int later = 0x7f0b0072;
    public static final int launcher_backup_button = 0x7f0b0073;
    public static final int launcher_backup_button_alt = 0x7f0b0074;
    public static final int launcher_desc = 0x7f0b0075;
    public static final int launcher_desc_M = 0x7f0b0076;
    public static final int launcher_footer_button = 0x7f0b0077;
    public static final int launcher_restore_button = 0x7f0b0078;
    public static final int launcher_restore_note = 0x7f0b0079;
    public static final int launcher_restore_note_M = 0x7f0b007a;
    public static final int launcher_restore_note_M_china = 0x7f0b007b;
    public static final int launcher_restore_note_clickable = 0x7f0b007c;
    public static final int loading = 0x7f0b007d;
    public static final int ls_doubletap_drag = 0x7f0b007e;
    public static final int ls_edit_number_before_calling = 0x7f0b007f;
    public static final int ls_open_in_map = 0x7f0b0080;
    public static final int ls_tablet_storage_error = 0x7f0b0081;
    /**
     * The menu_ names take the contiguous block 0x0082 through 0x008e, thirteen IDs.
     */
    public static final int menu_crop = 0x7f0b0082;
    public static final int menu_delete = 0x7f0b0083;
    public static final int menu_properties = 0x7f0b0084;
    public static final int menu_protect_info = 0x7f0b0085;
    public static final int menu_save_to_my_favorite = 0x7f0b0086;
    public static final int menu_send_photo_link_by_email = 0x7f0b0087;
    public static final int menu_set_as = 0x7f0b0088;
    public static final int menu_settings = 0x7f0b0089;
    public static final int menu_share = 0x7f0b008a;
    public static final int menu_show_on_map = 0x7f0b008b;
    public static final int menu_slideshow = 0x7f0b008c;
    public static final int menu_view_full = 0x7f0b008d;
    public static final int menu_view_video = 0x7f0b008e;
    /**
     * meun_rotate sorts after every menu_ name because of its spelling, so its ID 0x008f lands
     * right after that block. Code must refer to it exactly as spelled here.
     */
    public static final int meun_rotate = 0x7f0b008f;
    public static final int never = 0x7f0b0090;
    /**
     * Worked check of the counting rule: 147 constants precede next, and two of them hold
     * out-of-run values. That leaves 145 in the sequence, which gives 0x0091, and that matches the
     * declared value.
     */
    public static final int next = 0x7f0b0091;
    public static final int nn_unknown_error = 0x7f0b0092;
    public static final int no = 0x7f0b0093;
    public static final int no_backups_available = 0x7f0b0094;
    public static final int no_internet_connection_error = 0x7f0b0095;
    public static final int notNow = 0x7f0b0096;
    public static final int not_owner_message = 0x7f0b0097;
    public static final int not_owner_title = 0x7f0b0098;
    public static final int notification_title = 0x7f0b0099;
    public static final int now = 0x7f0b009a;
    public static final int ok = 0x7f0b009b;
    /**
     * The oobe_ names occupy 0x009c through 0x00aa, fifteen IDs in a row.
     * oobe_all_some_success_body_3 comes first because "some" sorts before "success" in the third
     * segment, even though its name ends in 3.
     */
    public static final int oobe_all_some_success_body_3 = 0x7f0b009c;
    public static final int oobe_all_success_body_1 = 0x7f0b009d;
    public static final int oobe_all_success_body_2 = 0x7f0b009e;
    public static final int oobe_all_success_title = 0x7f0b009f;
    public static final int oobe_comp_noti_string = 0x7f0b00a0;
    public static final int oobe_none_success_body_1 = 0x7f0b00a1;
    public static final int oobe_none_success_body_2 = 0x7f0b00a2;
    public static final int oobe_none_success_title = 0x7f0b00a3;
    public static final int oobe_restore_none_body = 0x7f0b00a4;
    public static final int oobe_restore_none_title = 0x7f0b00a5;
    public static final int oobe_restore_progress_file_download_fail_dialog_msg = 0x7f0b00a6;
    public static final int oobe_restore_progress_file_download_fail_dialog_title = 0x7f0b00a7;
    public static final int oobe_some_success_body_1 = 0x7f0b00a8;
    public static final int oobe_some_success_body_2 = 0x7f0b00a9;
    public static final int oobe_start_title = 0x7f0b00aa;
    public static final int personal_dictionary_fail = 0x7f0b00ab;
    public static final int personal_dictionary_in_progress = 0x7f0b00ac;
    public static final int personal_dictionary_success = 0x7f0b00ad;
    public static final int phone_settings_fail = 0x7f0b00ae;
    public static final int phone_settings_in_progress = 0x7f0b00af;
    public static final int phone_settings_success = 0x7f0b00b0;
    public static final int pm = 0x7f0b00b1;
    public static final int provisioner_title = 0x7f0b00b2;
    public static final int quickselection_share = 0x7f0b00b3;
    public static final int refresh = 0x7f0b00b4;
    public static final int reminderview_common_unlock_hint_icon = 0x7f0b00b5;
    public static final int reminderview_common_unlock_hint_up = 0x7f0b00b6;
    public static final int restart_restore_text = 0x7f0b00b7;
    public static final int restart_restore_title = 0x7f0b00b8;
    public static final int restore_apps = 0x7f0b00b9;
    public static final int restore_description_1 = 0x7f0b00ba;
    public static final int restore_menu = 0x7f0b00bb;
    public static final int restore_no_backup_message = 0x7f0b00bc;
    public static final int restore_no_backup_title = 0x7f0b00bd;
    public static final int restore_paused_body = 0x7f0b00be;
    public static final int restore_paused_title = 0x7f0b00bf;
    /**
     * The restore_ names run without a gap from 0x00b9 to 0x00cc. The next name,
     * restoring_account, sorts after all of them because the letter i follows the underscore in
     * character order, so it takes 0x00cd.
     */
    public static final int restore_progess_title = 0x7f0b00c0;
    public static final int restore_progress_warning_message = 0x7f0b00c1;
    public static final int restore_running = 0x7f0b00c2;
    public static final int restore_settings_completed_title = 0x7f0b00c3;
    public static final int restore_settings_done_message = 0x7f0b00c4;
    public static final int restore_settings_msg_body = 0x7f0b00c5;
    public static final int restore_space_not_enough_message = 0x7f0b00c6;
    public static final int restore_space_not_enough_title = 0x7f0b00c7;
    public static final int restore_stats_body = 0x7f0b00c8;
    public static final int restore_status_completed = 0x7f0b00c9;
    public static final int restore_status_error = 0x7f0b00ca;
    public static final int restore_status_in_progress = 0x7f0b00cb;
    public static final int restore_title = 0x7f0b00cc;
    public static final int restoring_account = 0x7f0b00cd;
    public static final int retry = 0x7f0b00ce;
    public static final int sanity_check_failed_message = 0x7f0b00cf;
    public static final int sanity_check_failed_title = 0x7f0b00d0;
    public static final int sign_in_required = 0x7f0b00d1;
    public static final int signin_diff_dropbox_button = 0x7f0b00d2;
    public static final int signin_diff_dropbox_text = 0x7f0b00d3;
    public static final int signin_diff_htcaccount_button = 0x7f0b00d4;
    public static final int signin_diff_htcaccount_text = 0x7f0b00d5;
    public static final int skip = 0x7f0b00d6;
    public static final int sms_fail = 0x7f0b00d7;
    public static final int sms_in_progress = 0x7f0b00d8;
    public static final int sms_sent = 0x7f0b00d9;
    public static final int sms_success = 0x7f0b00da;
    /**
     * The st_ names fill 0x00db through 0x00e0, six IDs. The storage_ names follow directly at
     * 0x00e1–0x00e7, because st_ sorts before sto by the underscore's lower character code.
     */
    public static final int st_action_bar_pull_down = 0x7f0b00db;
    public static final int st_action_bar_updating = 0x7f0b00dc;
    public static final int st_draggable_item = 0x7f0b00dd;
    public static final int st_loading = 0x7f0b00de;
    public static final int st_more = 0x7f0b00df;
    public static final int st_pull_down_refresh = 0x7f0b00e0;
    public static final int storage_provider_display_subtext = 0x7f0b00e1;
    public static final int storage_provider_no_token = 0x7f0b00e2;
    public static final int storage_service_error = 0x7f0b00e3;
    /**
     * The four storage_type_ IDs, 0x00e4 through 0x00e7, are consecutive. Code that picks among
     * them by adding an offset to storage_type_dropbox relies on this order, which holds only as
     * long as the values here stay as declared.
     */
    public static final int storage_type_dropbox = 0x7f0b00e4;
    public static final int storage_type_gdrive = 0x7f0b00e5;
    public static final int storage_type_unknown = 0x7f0b00e6;
    public static final int storage_type_vdisk = 0x7f0b00e7;
    public static final int switch_cloud_account = 0x7f0b00e8;
    /**
     * switch_off and switch_on hold 0x0110 and 0x0111, outside the running sequence.
     * tab_remove_dialog_message, two lines later, takes 0x00e9 right after switch_cloud_account at
     * 0x00e8. Together with the two googleplay entries above, these four names use 0x0110–0x0113.
     */
    public static final int switch_off = 0x7f0b0110;
    public static final int switch_on = 0x7f0b0111;
    public static final int tab_remove_dialog_message = 0x7f0b00e9;
    public static final int unremovable_warning_text = 0x7f0b00ea;
    /**
     * The va_ names form the longest uniform block, nineteen IDs from 0x00eb to 0x00fd in
     * alphabetical order with no out-of-run entries among them.
     */
    public static final int va_back = 0x7f0b00eb;
    public static final int va_call = 0x7f0b00ec;
    public static final int va_cancel = 0x7f0b00ed;
    public static final int va_clear = 0x7f0b00ee;
    public static final int va_close = 0x7f0b00ef;
    public static final int va_copy = 0x7f0b00f0;
    public static final int va_download = 0x7f0b00f1;
    public static final int va_downloading = 0x7f0b00f2;
    public static final int va_finish = 0x7f0b00f3;
    public static final int va_hide = 0x7f0b00f4;
    public static final int va_move_above = 0x7f0b00f5;
    public static final int va_move_below = 0x7f0b00f6;
    public static final int va_next = 0x7f0b00f7;
    public static final int va_ok = 0x7f0b00f8;
    public static final int va_open = 0x7f0b00f9;
    public static final int va_reset = 0x7f0b00fa;
    public static final int va_send_mail = 0x7f0b00fb;
    public static final int va_send_message = 0x7f0b00fc;
    public static final int va_show_all = 0x7f0b00fd;
    public static final int waiting = 0x7f0b00fe;
    public static final int web_config = 0x7f0b00ff;
    /**
     * The two wf3g_ IDs at 0x0100 and 0x0101 sort between web_config and the wifi_ names. They
     * continue the sequence after web_config at 0x00ff.
     */
    public static final int wf3g_dialog_wifi_and_3g = 0x7f0b0100;
    public static final int wf3g_dialog_wifi_only = 0x7f0b0101;
    public static final int wifi_connection_fail_error = 0x7f0b0102;
    public static final int wifi_dialog_connect_to_wifi = 0x7f0b0103;
    public static final int wifi_dialog_restore_text_1 = 0x7f0b0104;
    public static final int wifi_dialog_restore_text_2 = 0x7f0b0105;
    public static final int wifi_dialog_text_1 = 0x7f0b0106;
    public static final int wifi_dialog_text_2 = 0x7f0b0107;
    public static final int wifi_dialog_use_mobile_data = 0x7f0b0108;
    /**
     * The wifi_ names are not grouped by variant. wifi_fail, wifi_in_progress and wifi_success are
     * at 0x0109, 0x010a and 0x010d, with wifi_network_dialog and wifi_or_3g_dialog sorting between
     * them at 0x010b and 0x010c.
     */
    public static final int wifi_fail = 0x7f0b0109;
    public static final int wifi_in_progress = 0x7f0b010a;
    public static final int wifi_network_dialog = 0x7f0b010b;
    public static final int wifi_or_3g_dialog = 0x7f0b010c;
    public static final int wifi_success = 0x7f0b010d;
    public static final int yes = 0x7f0b010e;
    /**
     * zero_dummy_string, at 0x010f, closes the running sequence, and the four out-of-run IDs
     * follow it at 0x0110–0x0113. Every low half from 0x0000 to 0x0113 is therefore taken exactly
     * once, and a new constant added by hand would need a value above that range to avoid pointing
     * two names at one resource.
     */
    public static final int zero_dummy_string = 0x7f0b010f;
}
