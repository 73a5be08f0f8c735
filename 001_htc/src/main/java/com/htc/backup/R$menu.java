package com.htc.backup;

/**
 * These are menu resource ids, inflated with MenuInflater.inflate into an existing Menu.
 */
public final class R$menu {
  public static final int backup_menu_options = 0x7f110000;
  public static final int common_gallery_single_photo_menu = 0x7f110001;
  public static final int common_gallery_single_photo_menu_online = 0x7f110002;
}
