package com.htc.backup;

/**
 * A view id from R$id that belongs to one of these layouts only exists once that layout has been
 * inflated. Until setContentView or inflate has run with the right layout id, findViewById for
 * that view returns null.
 */
public final class R$layout {
  /**
   * Entry zero decodes as 0x7f040000, which is 2130968576 in decimal.
   */
  public static final int action_dropdown = 0x7f040000;
  public static final int action_itemview = 0x7f040001;
  public static final int action_refresh = 0x7f040002;
  public static final int activity_htcshareactivity = 0x7f040003;
  public static final int activity_htcshareactivity_dark = 0x7f040004;
  public static final int adapteritem_resolveinfo = 0x7f040005;
  public static final int adapteritem_resolveinfo_dark = 0x7f040006;
  /**
   * alert_dialog and alert_dialog_automotive are separate entries, 0x07 and 0x08. Choosing between
   * such pairs is up to the caller, since one id names one layout and the resource system only
   * picks among configuration-qualified versions of that same layout.
   */
  public static final int alert_dialog = 0x7f040007;
  public static final int alert_dialog_automotive = 0x7f040008;
  public static final int alert_dialog_progress = 0x7f040009;
  public static final int compose_recipient_block = 0x7f04000a;
  public static final int dialog_checkpanel = 0x7f04000b;
  public static final int dialog_checkpanel_automotive = 0x7f04000c;
  public static final int dialog_listitem = 0x7f04000d;
  public static final int dialog_listitem_automotive = 0x7f04000e;
  public static final int dialog_listitem_check = 0x7f04000f;
  public static final int dialog_listitem_check_automotive = 0x7f040010;
  public static final int dialog_listitem_radio = 0x7f040011;
  public static final int dialog_listitem_radio_automotive = 0x7f040012;
  public static final int dontuse_preference = 0x7f040013;
  public static final int dontuse_preference_category = 0x7f040014;
  public static final int dontuse_preference_child = 0x7f040015;
  public static final int dontuse_preference_dialog_edittext = 0x7f040016;
  public static final int dontuse_preference_information = 0x7f040017;
  public static final int dontuse_preference_widget_checkbox = 0x7f040018;
  public static final int dontuse_preference_widget_seekbar = 0x7f040019;
  public static final int dontuse_preference_widget_switch = 0x7f04001a;
  public static final int htc_date_picker_dialog = 0x7f04001b;
  public static final int htc_grid_item_image_2text = 0x7f04001c;
  public static final int htc_reorder_list_drag_item = 0x7f04001d;
  public static final int htc_time_picker_dialog = 0x7f04001e;
  public static final int htc_vcard = 0x7f04001f;
  public static final int layout_quicktips = 0x7f040020;
  public static final int main_lockscreen_reminderview = 0x7f040021;
  public static final int more_expandable_list_indicator = 0x7f040022;
  public static final int multiple_seekbar_dialog = 0x7f040023;
  public static final int number_picker = 0x7f040024;
  public static final int photo_button = 0x7f040025;
  public static final int preference_header_item = 0x7f040026;
  public static final int preference_widget_seekbar = 0x7f040027;
  public static final int preference_widget_switch = 0x7f040028;
  public static final int progress_dialog = 0x7f040029;
  public static final int recipient_item = 0x7f04002a;
  public static final int select_dialog = 0x7f04002b;
  public static final int select_dialog_automotive = 0x7f04002c;
  public static final int specific_cloud_storage_picker_list = 0x7f04002d;
  public static final int specific_cloud_storage_picker_list_item = 0x7f04002e;
  public static final int specific_connection_type_dialog_list = 0x7f04002f;
  public static final int specific_connection_type_dialog_list_item = 0x7f040030;
  public static final int specific_context_reminder_signup = 0x7f040031;
  public static final int specific_contextual_reminder_dialog_checkbox = 0x7f040032;
  public static final int specific_dropbox_auth = 0x7f040033;
  public static final int specific_lockscreen_buttonpanel_2 = 0x7f040034;
  public static final int specific_lockscreen_buttonpanel_3 = 0x7f040035;
  public static final int specific_lockscreen_buttonpanel_4 = 0x7f040036;
  public static final int specific_oobe_base = 0x7f040037;
  /**
   * specific_oobe_base (0x37) and specific_oobe_base_rtl (0x38) are distinct ids with nothing here
   * linking them, so code that needs one or the other must pick it itself.
   */
  public static final int specific_oobe_base_rtl = 0x7f040038;
  public static final int specific_oobe_dropbox_landing = 0x7f040039;
  public static final int specific_oobe_dropbox_login = 0x7f04003a;
  public static final int specific_oobe_list_footer = 0x7f04003b;
  public static final int specific_oobe_restore_list = 0x7f04003c;
  public static final int specific_oobe_restore_progress = 0x7f04003d;
  public static final int specific_oobe_restore_progress_listitem = 0x7f04003e;
  public static final int specific_oobe_schedule_backup = 0x7f04003f;
  public static final int specific_play_launcher = 0x7f040040;
  public static final int specific_restore_accounts = 0x7f040041;
  public static final int specific_restore_completion = 0x7f040042;
  public static final int specific_restore_list_item = 0x7f040043;
  public static final int specific_translucent_spinner = 0x7f040044;
  public static final int specific_wifi_dialog = 0x7f040045;
  public static final int timer_table2 = 0x7f040046;
  public static final int timer_table3 = 0x7f040047;
  public static final int weeklayout = 0x7f040048;
  public static final int wizard_activity = 0x7f040049;
  public static final int wizard_button_activity = 0x7f04004a;
  public static final int wizard_radio_list_activity = 0x7f04004b;
  public static final int wizard_radio_listitem = 0x7f04004c;
  /**
   * zero_dummy_layout is the last entry, 0x4d (77), giving 78 layout ids in all. An id past it,
   * such as 0x7f04004e, is not defined here, and inflating it throws Resources.NotFoundException.
   */
  public static final int zero_dummy_layout = 0x7f04004d;
}
