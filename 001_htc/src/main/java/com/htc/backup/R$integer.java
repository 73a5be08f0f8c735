package com.htc.backup;

/**
 * Resources.getInteger throws Resources.NotFoundException when the id is not in the resource table
 * or its entry is not an integer. Reading one of these values with another resource getter gives
 * whatever that getter does for a mismatched type.
 */
public final class R$integer {
  /**
   * Entry zero decodes as 0x7f0c0000, which is 2131492864 in decimal. Using this field directly as
   * a width or count would give that id, not the resource's number.
   */
  public static final int carousel_pool_line_width = 0x7f0c0000;
  public static final int columnNum_htcShareActivity = 0x7f0c0001;
  public static final int duration_slide_from_expand_to_hide = 0x7f0c0002;
  public static final int duration_slide_from_hide_to_collapse = 0x7f0c0003;
  public static final int header_bar_bubble_offset = 0x7f0c0004;
  public static final int header_bar_bubble_size = 0x7f0c0005;
  public static final int header_bar_dropdown_bubble_size = 0x7f0c0006;
  public static final int header_bar_dropdown_indicator_offset = 0x7f0c0007;
  public static final int header_bar_dropdown_progress_offset = 0x7f0c0008;
  public static final int header_bar_dropdown_progress_size = 0x7f0c0009;
  public static final int header_bar_dropdown_text_lpadding = 0x7f0c000a;
  public static final int header_bar_dropdown_text_rpadding = 0x7f0c000b;
  public static final int header_bar_image_button_size = 0x7f0c000c;
  public static final int header_bar_image_frame_button_size = 0x7f0c000d;
  public static final int header_bar_image_frame_ipadding = 0x7f0c000e;
  public static final int header_bar_image_frame_lpadding = 0x7f0c000f;
  public static final int header_bar_image_frame_size = 0x7f0c0010;
  public static final int header_bar_image_label_rmargin = 0x7f0c0011;
  public static final int header_bar_image_label_size = 0x7f0c0012;
  public static final int header_bar_image_label_uoffset = 0x7f0c0013;
  public static final int header_bar_image_select_height = 0x7f0c0014;
  public static final int header_bar_image_select_width = 0x7f0c0015;
  public static final int header_bar_input_close_size = 0x7f0c0016;
  public static final int header_bar_input_height = 0x7f0c0017;
  public static final int header_bar_input_ipadding = 0x7f0c0018;
  public static final int header_bar_input_lpadding = 0x7f0c0019;
  public static final int header_bar_input_progress_size = 0x7f0c001a;
  public static final int header_bar_input_rpadding = 0x7f0c001b;
  public static final int header_bar_lpadding = 0x7f0c001c;
  public static final int header_bar_mheight = 0x7f0c001d;
  public static final int header_bar_progress_offset = 0x7f0c001e;
  public static final int header_bar_progress_size = 0x7f0c001f;
  public static final int header_bar_rpadding = 0x7f0c0020;
  public static final int header_bar_sheight = 0x7f0c0021;
  public static final int header_bar_text_2text_gap = 0x7f0c0022;
  public static final int header_bar_text_lpadding = 0x7f0c0023;
  public static final int header_bar_text_rpadding = 0x7f0c0024;
  public static final int header_bar_theight = 0x7f0c0025;
  public static final int header_bar_unit_width = 0x7f0c0026;
  public static final int hvga_width = 0x7f0c0027;
  public static final int listview_blade_padding = 0x7f0c0028;
  public static final int listview_border_height = 0x7f0c0029;
  public static final int listview_fastscroller_automotive_big_height = 0x7f0c002a;
  public static final int listview_fastscroller_automotive_big_textsize = 0x7f0c002b;
  public static final int listview_fastscroller_automotive_big_width = 0x7f0c002c;
  public static final int listview_fastscroller_automotive_textsize = 0x7f0c002d;
  public static final int listview_fastscroller_big_height = 0x7f0c002e;
  public static final int listview_fastscroller_big_textmargin = 0x7f0c002f;
  public static final int listview_fastscroller_big_textsize = 0x7f0c0030;
  public static final int listview_fastscroller_big_width = 0x7f0c0031;
  public static final int listview_fastscroller_height = 0x7f0c0032;
  public static final int listview_fastscroller_textmargin = 0x7f0c0033;
  public static final int listview_fastscroller_textsize = 0x7f0c0034;
  public static final int listview_fastscroller_width = 0x7f0c0035;
  public static final int listview_scalex_difference = 0x7f0c0036;
  public static final int listview_scaley_difference = 0x7f0c0037;
  public static final int min_dropdown_width = 0x7f0c0038;
  public static final int tab_customize_flag = 0x7f0c0039;
  public static final int tab_switch_fade_in_duration = 0x7f0c003a;
  public static final int tab_switch_fade_in_duration_move = 0x7f0c003b;
  public static final int tab_switch_fade_out_duration = 0x7f0c003c;
  public static final int tab_switch_item_height = 0x7f0c003d;
  public static final int tab_switch_item_padding_end = 0x7f0c003e;
  public static final int tab_switch_item_padding_start = 0x7f0c003f;
  public static final int tab_switch_item_width = 0x7f0c0040;
  public static final int tab_switch_text_large = 0x7f0c0041;
  public static final int tab_switch_text_small = 0x7f0c0042;
  /**
   * These two are declared out of index order: config_activityShortDur is entry 0x44 and
   * config_activityDefaultDur is 0x43. This is the only place in the class where declaration order
   * and entry order differ, and it is harmless because lookups depend only on the value.
   */
  public static final int config_activityShortDur = 0x7f0c0044;
  public static final int config_activityDefaultDur = 0x7f0c0043;
  /**
   * unlock_distance_mm is the last entry, 0x45 (69), so the class defines 70 ids covering
   * 0x7f0c0000 to 0x7f0c0045 with no gaps.
   */
  public static final int unlock_distance_mm = 0x7f0c0045;
}
