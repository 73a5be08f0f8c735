/*
 * Maps each view and item id name to the int that Android's resource table gives it. Code can pass
 * R$id.x to findViewById, or compare it with View.getId() or MenuItem.getItemId(), and it will
 * match the ids in the inflated layouts and menus. Every value has the form 0x7f10NNNN: top byte
 * 0x7f, second byte 0x10 shared by all constants in the class, and the low 16 bits as the entry
 * index. The class keeps no state and has no methods, and each field is a compile-time constant,
 * so callers read nothing from it at run time.
 */
package com.htc.backup;

/**
 * Each field is static final with a constant initializer, so javac copies the number into every
 * class that uses it. If a value here changes, every class compiled against the old value must be
 * rebuilt, or it keeps the stale number. Because they are constant expressions, the fields can
 * also be used as case labels in a switch over a view or item id.
 */
public final class R$id {
  /**
   * Entry index zero is still a real id: 0x7f100000 is 2131755008 in decimal, which is how it
   * shows when an id is logged as an int. The top byte 0x7f keeps every value here positive, so
   * none equals 0 (Android's "no resource") or View.NO_ID (-1).
   */
  public static final int actionBarOverflowView = 0x7f100000;
  /**
   * Fields are declared in name order, but entry indexes follow the resource table: alertTitle is
   * entry 0x5a (90), while align_basic, declared after it, is entry 0x10 (16). Lookups use only
   * the value, so reordering the declarations changes nothing.
   */
  public static final int alertTitle = 0x7f10005a;
  public static final int align_basic = 0x7f100010;
  public static final int align_end_147_edge = 0x7f10002b;
  public static final int align_end_default_height_edge = 0x7f10002c;
  public static final int align_end_edge = 0x7f10002d;
  public static final int align_start_147_edge = 0x7f10002e;
  public static final int align_start_default_height_edge = 0x7f10002f;
  public static final int align_start_edge = 0x7f100030;
  public static final int align_top_edge = 0x7f100031;
  /**
   * Each label id here is one above its table view id: hour 0xfd/0xfe, minute 0xff/0x100, second
   * 0x101/0x102 and ampm 0x103/0x104. That spacing comes from the resource table, and nothing in
   * the class enforces it.
   */
  public static final int ampm_label = 0x7f100104;
  public static final int ampm_table_view = 0x7f100103;
  public static final int anchored = 0x7f100048;
  public static final int app_progress = 0x7f1000ab;
  public static final int appsCount = 0x7f1000ca;
  public static final int appsRow = 0x7f1000c9;
  public static final int appsText = 0x7f1000cb;
  public static final int arrow = 0x7f10004d;
  public static final int automotiveDark = 0x7f100012;
  public static final int automotiveLight = 0x7f100013;
  public static final int automotiveMode = 0x7f100023;
  public static final int automotive_darklist = 0x7f100027;
  public static final int automotive_whitelist = 0x7f100028;
  public static final int back = 0x7f1000af;
  public static final int background_color_status_bar = 0x7f100086;
  /**
   * findViewById returns the first view in the searched hierarchy whose id equals this value, and
   * null if none does. The value does not say which layout holds the view, so a lookup against the
   * wrong content view gives null, not an error.
   */
  public static final int backup_button = 0x7f1000df;
  public static final int backup_checkbox_primaryText = 0x7f1000d9;
  public static final int backup_checkbox_secondaryText = 0x7f1000da;
  public static final int backup_promotional_content = 0x7f1000c8;
  public static final int base_layout = 0x7f10010d;
  public static final int basic = 0x7f100011;
  public static final int bubble_icon_image = 0x7f100001;
  public static final int bubble_icon_text = 0x7f100002;
  public static final int button = 0x7f100115;
  /**
   * The digit in a name does not order the values: button1 is 0x66, button2 is 0x62 and button3 is
   * 0x64. Code that loops over these ids must list them by name, not add an offset to one of them.
   */
  public static final int button1 = 0x7f100066;
  public static final int button2 = 0x7f100062;
  public static final int button3 = 0x7f100064;
  public static final int buttonPanel = 0x7f100061;
  public static final int buttonpanel_icon = 0x7f1000a5;
  public static final int buttonpanel_left_1 = 0x7f1000a3;
  public static final int buttonpanel_left_2 = 0x7f1000a8;
  public static final int buttonpanel_middle_1 = 0x7f1000a7;
  public static final int buttonpanel_middle_gap = 0x7f1000aa;
  public static final int buttonpanel_right_1 = 0x7f1000a6;
  public static final int buttonpanel_right_2 = 0x7f1000a9;
  public static final int buttonpanel_title = 0x7f1000a4;
  public static final int call_to_action = 0x7f1000ac;
  public static final int center_horizontal = 0x7f100032;
  public static final int center_vertical = 0x7f100033;
  public static final int checkBoxDivider = 0x7f10006d;
  public static final int cloud_2lineText = 0x7f100098;
  public static final int cloud_storage_item_image = 0x7f100099;
  public static final int cloud_storage_item_select = 0x7f10009b;
  public static final int cloud_storage_item_txt = 0x7f10009a;
  public static final int cloud_storage_list = 0x7f100096;
  public static final int cloud_storage_list_layout = 0x7f100095;
  public static final int cloud_storage_picker_item_group_header = 0x7f100097;
  public static final int collapsed = 0x7f100049;
  public static final int colorful = 0x7f100014;
  public static final int compose_recipient_block = 0x7f100068;
  public static final int connectionTypeCheck = 0x7f10009f;
  public static final int connectionTypeList = 0x7f10009c;
  public static final int connectionTypeListItem = 0x7f10009d;
  public static final int connectionTypeText = 0x7f10009e;
  public static final int contactsCount = 0x7f1000d0;
  public static final int contactsRow = 0x7f1000cf;
  public static final int contactsText = 0x7f1000d1;
  public static final int contentPanel = 0x7f10005c;
  public static final int content_layout = 0x7f100111;
  public static final int contextual_reminder_never_show = 0x7f1000a0;
  public static final int contextual_reminder_never_show_checkbox = 0x7f1000a2;
  public static final int contextual_reminder_never_show_text = 0x7f1000a1;
  public static final int counter = 0x7f10004c;
  public static final int custom = 0x7f100060;
  public static final int customPanel = 0x7f10005f;
  public static final int customizedMode = 0x7f100024;
  public static final int dark = 0x7f100015;
  public static final int darkMode = 0x7f100021;
  public static final int darklist = 0x7f100029;
  public static final int datePicker = 0x7f100074;
  public static final int day = 0x7f1000f5;
  /**
   * Values also run against the digits here: day_31 is 0xf6, day_29 is 0xf7 and day_28 is 0xf8.
   * They are one apart but in falling name order, so deriving one id from another by arithmetic
   * would reach the wrong entry.
   */
  public static final int day_28 = 0x7f1000f8;
  public static final int day_29 = 0x7f1000f7;
  public static final int day_31 = 0x7f1000f6;
  public static final int day_coat = 0x7f1000f4;
  public static final int day_label = 0x7f1000f9;
  public static final int defaultMode = 0x7f100022;
  public static final int default_height_center_vertical = 0x7f100034;
  public static final int desc = 0x7f100114;
  public static final int description = 0x7f1000dd;
  public static final int divider = 0x7f100113;
  public static final int divider1 = 0x7f1000b2;
  public static final int divider_end = 0x7f100035;
  public static final int divider_start = 0x7f100036;
  public static final int dragView = 0x7f100053;
  public static final int drag_item_cache = 0x7f100079;
  public static final int edittext_container = 0x7f100071;
  public static final int end = 0x7f100037;
  public static final int expanded = 0x7f10004a;
  public static final int feedback = 0x7f10011b;
  public static final int first_line = 0x7f100038;
  public static final int footer = 0x7f100110;
  public static final int footer_bar = 0x7f1000ae;
  public static final int footer_line = 0x7f100039;
  public static final int foreground_container = 0x7f100085;
  public static final int from = 0x7f100092;
  public static final int full = 0x7f100016;
  public static final int gridview = 0x7f100056;
  public static final int help = 0x7f10011a;
  public static final int hidden = 0x7f10004b;
  public static final int hintlabel = 0x7f100089;
  public static final int hintview = 0x7f100088;
  public static final int hour_label = 0x7f1000fe;
  public static final int hour_table_view = 0x7f1000fd;
  public static final int htc_backup_image_40 = 0x7f1000c7;
  public static final int htc_expandable_indicator = 0x7f100003;
  public static final int htc_list_item_bottom_round = 0x7f100004;
  public static final int htc_list_item_top_round = 0x7f100005;
  public static final int icon = 0x7f100050;
  public static final int image = 0x7f10006e;
  public static final int imageButton = 0x7f10004e;
  public static final int imageView1 = 0x7f1000b1;
  public static final int image_layout = 0x7f100112;
  public static final int img_1x1 = 0x7f100076;
  public static final int img_base = 0x7f100075;
  public static final int input_field = 0x7f10006a;
  public static final int install_status = 0x7f1000e1;
  public static final int keepMediumHeightMode = 0x7f100025;
  public static final int label = 0x7f100069;
  public static final int left = 0x7f100090;
  public static final int leftSpacer = 0x7f100006;
  public static final int light = 0x7f100017;
  public static final int lightFull = 0x7f100018;
  public static final int list_divider = 0x7f100116;
  public static final int mailAccountsCount = 0x7f1000d3;
  public static final int mailAccountsRow = 0x7f1000d2;
  public static final int mailAccountsText = 0x7f1000d4;
  public static final int main = 0x7f100054;
  public static final int mask = 0x7f100118;
  /**
   * These names share the type byte 0x10 with every other constant in the class, so they are ids,
   * not menu resources. The menu resources are in R$menu with type byte 0x11, and passing a value
   * from here where a menu resource is expected will not resolve to a menu.
   */
  public static final int menu_comments = 0x7f10012b;
  public static final int menu_crop = 0x7f100125;
  public static final int menu_delete = 0x7f100124;
  public static final int menu_hide_caption = 0x7f10012d;
  public static final int menu_hide_description = 0x7f10012f;
  public static final int menu_properties = 0x7f100126;
  public static final int menu_properties_for_protection = 0x7f100122;
  public static final int menu_refresh = 0x7f10012a;
  public static final int menu_rotate = 0x7f100123;
  public static final int menu_save_to_my_favorite = 0x7f100121;
  public static final int menu_setas = 0x7f100120;
  public static final int menu_settings = 0x7f100128;
  public static final int menu_share = 0x7f10011f;
  public static final int menu_share_photo_link = 0x7f100129;
  public static final int menu_show_caption = 0x7f10012c;
  public static final int menu_show_description = 0x7f10012e;
  public static final int menu_show_on_map = 0x7f100127;
  public static final int menu_slideshow = 0x7f10011e;
  public static final int menu_view_photo = 0x7f10011c;
  public static final int menu_view_video = 0x7f10011d;
  public static final int message = 0x7f10005e;
  public static final int minute_label = 0x7f100100;
  public static final int minute_table_view = 0x7f1000ff;
  public static final int mode_alwaysbottom = 0x7f10001e;
  public static final int mode_alwaysright = 0x7f10001f;
  public static final int mode_dark = 0x7f10000d;
  public static final int mode_default = 0x7f100020;
  public static final int mode_full = 0x7f10000e;
  public static final int mode_light = 0x7f10000f;
  public static final int month = 0x7f1000f2;
  public static final int month_coat = 0x7f1000f1;
  public static final int month_label = 0x7f1000f3;
  public static final int my_table_view = 0x7f10008e;
  public static final int next = 0x7f1000b0;
  public static final int noRimMultiply = 0x7f10001c;
  public static final int none = 0x7f10001d;
  /**
   * Each *_footer id here is lower than its counterpart: oobe_switch_dropbox_button_footer is 0xb7
   * against 0xbe, and oobe_switch_htcaccount_button_footer is 0xb9 against 0xc0. The footer ids
   * form their own run from 0xb5 to 0xb9, so they cannot be reached from the other ids by a fixed
   * offset.
   */
  public static final int oobe_backup_check_box1 = 0x7f1000db;
  public static final int oobe_dropbox_signin = 0x7f1000b3;
  public static final int oobe_dropbox_signup = 0x7f1000b4;
  public static final int oobe_imageButton = 0x7f1000c6;
  public static final int oobe_restore_list_diff_accts_layout = 0x7f1000bc;
  public static final int oobe_restore_list_diff_accts_layout_footer = 0x7f1000b5;
  public static final int oobe_restore_list_layout = 0x7f1000ba;
  public static final int oobe_restore_point_list = 0x7f1000bb;
  public static final int oobe_switch_dropbox_button = 0x7f1000be;
  public static final int oobe_switch_dropbox_button_footer = 0x7f1000b7;
  public static final int oobe_switch_dropbox_text = 0x7f1000bd;
  public static final int oobe_switch_dropbox_text_footer = 0x7f1000b6;
  public static final int oobe_switch_htcaccount_button = 0x7f1000c0;
  public static final int oobe_switch_htcaccount_button_footer = 0x7f1000b9;
  public static final int oobe_switch_htcaccount_text = 0x7f1000bf;
  public static final int oobe_switch_htcaccount_text_footer = 0x7f1000b8;
  public static final int ootxt = 0x7f1000c5;
  public static final int overflowView = 0x7f100007;
  public static final int overlap_layout = 0x7f10010c;
  public static final int padding1 = 0x7f100063;
  public static final int padding2 = 0x7f100008;
  public static final int padding3 = 0x7f100065;
  public static final int parentPanel = 0x7f100057;
  public static final int photo = 0x7f100091;
  public static final int popupMenuMode = 0x7f100026;
  public static final int primary = 0x7f10003a;
  public static final int progress = 0x7f100051;
  public static final int progress_bar = 0x7f10010e;
  public static final int progress_percent = 0x7f100067;
  public static final int pureLight = 0x7f100019;
  public static final int quicktip_close_image = 0x7f100081;
  public static final int quicktip_close_text = 0x7f100083;
  public static final int quicktip_frame = 0x7f10007d;
  public static final int quicktip_image = 0x7f100080;
  public static final int quicktip_image_section = 0x7f10007f;
  public static final int quicktip_text = 0x7f100082;
  public static final int radio = 0x7f100117;
  /**
   * Related names can sit far apart: receiverList_img_to is entry 0x09, while
   * receiverList_inputfield_to is 0x6b and recipient_container_to is 0x6c. Nearby names say
   * nothing about nearby values.
   */
  public static final int receiverList_img_to = 0x7f100009;
  public static final int receiverList_inputfield_to = 0x7f10006b;
  public static final int recipientBtn = 0x7f100093;
  public static final int recipient_container_to = 0x7f10006c;
  public static final int reminder_panel = 0x7f100084;
  public static final int restore = 0x7f100119;
  public static final int restore_2lineText = 0x7f1000e6;
  public static final int restore_button = 0x7f1000de;
  public static final int restore_completion_text_first = 0x7f1000e2;
  public static final int restore_completion_text_second = 0x7f1000e3;
  public static final int restore_completion_text_third = 0x7f1000e4;
  public static final int restore_item_group_header1 = 0x7f1000e5;
  public static final int restore_item_select = 0x7f1000e8;
  public static final int restore_item_txt = 0x7f1000e7;
  public static final int restore_note = 0x7f1000e0;
  public static final int restore_progress_download = 0x7f1000c2;
  public static final int restore_progress_download_data = 0x7f1000c3;
  public static final int restore_progress_download_data_layout = 0x7f1000c1;
  public static final int restore_progress_event_list = 0x7f1000c4;
  public static final int rightSpacer = 0x7f10000a;
  public static final int scrollView = 0x7f10005d;
  public static final int second_label = 0x7f100102;
  public static final int second_table_view = 0x7f100101;
  public static final int secondary = 0x7f10003b;
  /**
   * secondary1 to secondary7 are consecutive, from 0x7f100105 to 0x7f10010b, while the bare
   * secondary is 0x7f10003b and secondary_line is 0x7f10003c. An offset past secondary7 lands on
   * overlap_layout (0x10c), not on another secondary id.
   */
  public static final int secondary1 = 0x7f100105;
  public static final int secondary2 = 0x7f100106;
  public static final int secondary3 = 0x7f100107;
  public static final int secondary4 = 0x7f100108;
  public static final int secondary5 = 0x7f100109;
  public static final int secondary6 = 0x7f10010a;
  public static final int secondary7 = 0x7f10010b;
  public static final int secondary_line = 0x7f10003c;
  public static final int seekbar = 0x7f100072;
  public static final int select_dialog_listview = 0x7f100094;
  public static final int sep_0 = 0x7f100070;
  public static final int shadow = 0x7f10008f;
  /**
   * size_147 to size_wrap_content take entries 0x3d to 0x46 in name order, and start follows at
   * 0x47. This run is contiguous, but nothing in the class requires that.
   */
  public static final int size_147 = 0x7f10003d;
  public static final int size_1_3_rest = 0x7f10003e;
  public static final int size_2_3_rest = 0x7f10003f;
  public static final int size_3_10_rest = 0x7f100040;
  public static final int size_4_10_rest = 0x7f100041;
  public static final int size_auto_1_3_rest = 0x7f100042;
  public static final int size_auto_2_3_rest = 0x7f100043;
  public static final int size_default_height = 0x7f100044;
  public static final int size_rest = 0x7f100045;
  public static final int size_wrap_content = 0x7f100046;
  public static final int sliding_layout = 0x7f100052;
  public static final int smallLight = 0x7f10001a;
  public static final int socialAccountsCount = 0x7f1000cd;
  public static final int socialAccountsRow = 0x7f1000cc;
  public static final int socialAccountsText = 0x7f1000ce;
  public static final int splash = 0x7f1000dc;
  public static final int stamp = 0x7f10006f;
  public static final int start = 0x7f100047;
  public static final int storage_provider_layout = 0x7f1000d8;
  public static final int sub_content = 0x7f1000ad;
  public static final int switchWidget = 0x7f100073;
  public static final int text = 0x7f10008c;
  public static final int textButton = 0x7f10004f;
  public static final int textMessagesCount = 0x7f1000d6;
  public static final int textMessagesRow = 0x7f1000d5;
  public static final int textMessagesText = 0x7f1000d7;
  public static final int tile_container = 0x7f100087;
  public static final int timePicker = 0x7f10007a;
  public static final int tip = 0x7f10010f;
  public static final int title = 0x7f100055;
  public static final int titleDivider = 0x7f10005b;
  public static final int title_template = 0x7f100059;
  public static final int topPanel = 0x7f100058;
  public static final int transparent = 0x7f10001b;
  public static final int tumblers = 0x7f10008d;
  public static final int two_tile_middle_gap = 0x7f10008a;
  public static final int txt_1x1 = 0x7f100077;
  public static final int txt_2x1 = 0x7f100078;
  public static final int vcard_mask_photo = 0x7f10007c;
  public static final int vcard_photo = 0x7f10007b;
  public static final int vertical_divider = 0x7f10008b;
  public static final int visible_panel = 0x7f10007e;
  public static final int whitelist = 0x7f10002a;
  public static final int wifi_dialog_connect_to_wifi = 0x7f1000ee;
  public static final int wifi_dialog_connect_to_wifi_radio = 0x7f1000f0;
  public static final int wifi_dialog_connect_to_wifi_txt = 0x7f1000ef;
  public static final int wifi_dialog_msg_text_1 = 0x7f1000e9;
  public static final int wifi_dialog_msg_text_2 = 0x7f1000ea;
  public static final int wifi_dialog_use_mobile_data = 0x7f1000eb;
  public static final int wifi_dialog_use_mobile_data_radio = 0x7f1000ed;
  public static final int wifi_dialog_use_mobile_data_txt = 0x7f1000ec;
  public static final int year = 0x7f1000fb;
  public static final int year_coat = 0x7f1000fa;
  public static final int year_label = 0x7f1000fc;
  /**
   * The last names declared sit near the bottom of the range: zero_dummy_asset is entry 0x0b (11)
   * and zero_dummy_id is 0x0c (12). The highest entry in the class is menu_hide_description at
   * 0x12f (303).
   */
  public static final int zero_dummy_asset = 0x7f10000b;
  public static final int zero_dummy_id = 0x7f10000c;
}
