/*
 * Declares a fixed table of named int identifiers for style and theme resources, with no behaviour
 * of its own: nothing here reads, resolves or checks them. Every member is a public static final
 * int set from a literal, so the 502 values are compile-time constants that referencing classes
 * copy into their own code. Those values fill the range 2130903040 to 2130903541, each used once.
 * Names are listed roughly in sorted order while the numbering follows a different order, so a
 * constant's position does not reliably tell its value. Many names come in families that differ by
 * a suffix or by a fixed_ prefix, and each member has its own separate value.
 */
package com.htc.backup;

/**
 * Only static members are declared, so the class serves purely as a holder for the constants. No
 * constructor is declared, so Java supplies a public no-argument one, though an instance carries
 * no state. Each field is a constant variable, so javac inlines its value at every use in other
 * classes: if a number here changes, classes compiled earlier keep the old number until they are
 * recompiled. The same property makes every constant legal as a case label in a switch on an int.
 */
public final class R$style {
    /**
     * AlertDialog (2130903125) and the variant below (2130903126) happen to be adjacent numbers,
     * but nothing in this class derives one from the other, so the adjacency is a property of the
     * current values only.
     */
    public static final int AlertDialog = 2130903125;
    public static final int AlertDialog_DevelopDontUse = 2130903126;
    public static final int Animation = 2130903127;
    public static final int AnimationTabReorder = 2130903129;
    /**
     * Animation_OOBE is declared after AnimationTabReorder yet holds the smaller value, 2130903128
     * against 2130903129, one of several places where source order and numeric order disagree.
     */
    public static final int Animation_OOBE = 2130903128;
    public static final int AppTheme = 2130903130;
    /**
     * The 23 constants from ActionBar through ActionBarSecondaryTextView_Update hold the
     * consecutive run 2130903102 to 2130903124 in declaration order. The similarly named
     * ActionBarWidgetTheme further down does not belong to that run.
     */
    public static final int ActionBar = 2130903102;
    public static final int ActionBarBackup = 2130903103;
    public static final int ActionBarCounter_FollowPrimary = 2130903104;
    public static final int ActionBarCounter_FollowPrimary_Automotive = 2130903105;
    public static final int ActionBarCounter_FollowSecondary = 2130903106;
    public static final int ActionBarCounter_FollowSecondary_Automotive = 2130903107;
    public static final int ActionBarCounter_VerticalCenter = 2130903108;
    public static final int ActionBarDropDown = 2130903109;
    public static final int ActionBarPrimaryTextView = 2130903110;
    public static final int ActionBarPrimaryTextView_Automotive = 2130903111;
    public static final int ActionBarPrimaryTextView_Automotive_TwoLine = 2130903112;
    public static final int ActionBarPrimaryTextView_Multiline = 2130903113;
    public static final int ActionBarPrimaryTextView_PullDown = 2130903114;
    public static final int ActionBarPrimaryTextView_PullDown_TwoLine = 2130903115;
    public static final int ActionBarPrimaryTextView_TwoLine = 2130903116;
    public static final int ActionBarPrimaryTextView_Update = 2130903117;
    public static final int ActionBarRefresh = 2130903118;
    public static final int ActionBarSearch = 2130903119;
    public static final int ActionBarSecondaryTextView = 2130903120;
    public static final int ActionBarSecondaryTextView_Automotive = 2130903121;
    public static final int ActionBarSecondaryTextView_PullDown = 2130903122;
    public static final int ActionBarSecondaryTextView_Transparent = 2130903123;
    public static final int ActionBarSecondaryTextView_Update = 2130903124;
    /**
     * ActionBarWidgetTheme jumps back to 2130903049, inside the low block 2130903040 to 2130903101
     * whose members are scattered through the listing. The four constants after it continue that
     * block with 2130903050 to 2130903053 before the numbering returns to the main run.
     */
    public static final int ActionBarWidgetTheme = 2130903049;
    /**
     * ButtonBarButtonStyle, ButtonBarStyle and CommonTheme resume the main run where AppTheme
     * (2130903130) left it, at 2130903131 to 2130903133.
     */
    public static final int ButtonBarButtonStyle = 2130903131;
    public static final int ButtonBarStyle = 2130903132;
    public static final int CommonTheme = 2130903133;
    public static final int ContextMenuTheme = 2130903050;
    public static final int DevelopDontUsePreferencePanel = 2130903051;
    public static final int DevelopDontUsePreferencePanel_Dialog = 2130903052;
    public static final int DialogTitle = 2130903053;
    /**
     * The ten DropDown constants hold 2130903134 to 2130903143 in declaration order, so the value
     * of any of them can be checked by counting from DropDownCenter.
     */
    public static final int DropDownCenter = 2130903134;
    public static final int DropDownDownTopCenter = 2130903135;
    public static final int DropDownDownTopEast = 2130903136;
    public static final int DropDownDownTopWest = 2130903137;
    public static final int DropDownLeft = 2130903138;
    public static final int DropDownList = 2130903139;
    public static final int DropDownRight = 2130903140;
    public static final int DropDownUpBottomCenter = 2130903141;
    public static final int DropDownUpBottomEast = 2130903142;
    public static final int DropDownUpBottomWest = 2130903143;
    public static final int EditWindow = 2130903144;
    public static final int FooterBarButtonStyle = 2130903145;
    public static final int FooterBarButtonStyle_Dark = 2130903146;
    public static final int FooterBarStyle = 2130903147;
    public static final int FooterBarStyle_Dark = 2130903148;
    public static final int FooterBarStyle_Full = 2130903149;
    /**
     * NoTitleBar (2130903191), Theme_DeviceDefault (2130903100) and Theme_Vholo (2130903196) sit
     * between FooterBarStyle_Full (2130903149) and the next constant (2130903150), so none of the
     * three can be found by looking among nearby values.
     */
    public static final int NoTitleBar = 2130903191;
    /**
     * Distinct from the similarly named constant holding 2130903040, which is the smallest value
     * in the class; the two names share words but not numbers.
     */
    public static final int Theme_DeviceDefault = 2130903100;
    public static final int Theme_Vholo = 2130903196;
    public static final int HTCPopupContainerStyle = 2130903150;
    public static final int HTCProgressBarStyle = 2130903151;
    public static final int HTCProgressBarStyle_CategoryFour = 2130903152;
    public static final int HTCProgressBarStyle_CategoryOne = 2130903153;
    public static final int HTCProgressBarStyle_CategoryThree = 2130903154;
    public static final int HTCProgressBarStyle_CategoryTwo = 2130903155;
    public static final int HTCProgressBarStyle_Dark = 2130903156;
    public static final int HTCProgressBarStyle_Full = 2130903157;
    public static final int HTCProgressBarStyle_Full_CategoryFour = 2130903158;
    public static final int HTCProgressBarStyle_Full_CategoryOne = 2130903159;
    public static final int HTCProgressBarStyle_Full_CategoryThree = 2130903160;
    public static final int HTCProgressBarStyle_Full_CategoryTwo = 2130903161;
    public static final int HTCProgressBarStyle_Indeterminate = 2130903162;
    /**
     * This entry breaks the surrounding run: its 2130903054 belongs to the low block, while the
     * constants directly above and below it hold 2130903162 and 2130903163.
     */
    public static final int HTCProgressBarStyle_Indeterminate_ActionBar = 2130903054;
    public static final int HTCProgressBarStyle_Indeterminate_Dark = 2130903163;
    public static final int HTCProgressBarStyle_Indeterminate_Small = 2130903164;
    public static final int HTCProgressBarStyle_Indeterminate_Small_Dark = 2130903165;
    public static final int HTCSeekBarStyle = 2130903166;
    public static final int HTCSeekBarStyle_CategoryFour = 2130903167;
    public static final int HTCSeekBarStyle_CategoryOne = 2130903168;
    public static final int HTCSeekBarStyle_CategoryThree = 2130903169;
    public static final int HTCSeekBarStyle_CategoryTwo = 2130903170;
    public static final int HTCSeekBarStyle_Dark = 2130903171;
    public static final int HTCSeekBarStyle_DevelopDontUse = 2130903172;
    public static final int HtcActionBar = 2130903173;
    public static final int HtcAlert = 2130903174;
    public static final int HtcAnimation = 2130903175;
    public static final int HtcAnimation_PopupBubbleWindow = 2130903176;
    public static final int HtcButton = 2130903177;
    public static final int HtcButton_Dark = 2130903178;
    public static final int HtcDateTimePicker = 2130903179;
    /**
     * 2130903040, the smallest value in the class, belongs to this constant. Its suffixed variants
     * are split between 2130903180 to 2130903183 just below and 2130903055 to 2130903057 after
     * them, so members of one name family do not share a numeric range.
     */
    public static final int HtcDeviceDefault = 2130903040;
    public static final int HtcDeviceDefault_CategoryFour = 2130903180;
    public static final int HtcDeviceDefault_CategoryOne = 2130903181;
    public static final int HtcDeviceDefault_CategoryThree = 2130903182;
    public static final int HtcDeviceDefault_CategoryTwo = 2130903183;
    public static final int HtcDeviceDefault_DevelopDontUse = 2130903055;
    public static final int HtcDeviceDefault_Dialog = 2130903056;
    public static final int HtcDeviceDefault_Dialog_Alert = 2130903057;
    public static final int HtcDrawer = 2130903184;
    public static final int HtcGridView = 2130903058;
    public static final int HtcGridView_Dark = 2130903059;
    public static final int HtcListItemSeparatorStyle = 2130903185;
    public static final int HtcListItemSeparatorStyle_Dark = 2130903186;
    public static final int HtcListItemSerialNumber = 2130903187;
    public static final int HtcListView = 2130903060;
    public static final int HtcListView_Dark = 2130903061;
    public static final int HtcPreferenceSeekBarStyle = 2130903188;
    public static final int HtcReorderListViewStyle = 2130903189;
    public static final int HtcSwitch = 2130903190;
    public static final int HtcSwitchPreference = 2130903062;
    /**
     * The 22 constants from here through the TextView entry form the contiguous run 2130903063 to
     * 2130903084 in declaration order, the longest unbroken stretch of the low block.
     */
    public static final int HtcWidget = 2130903063;
    public static final int HtcWidget_AbsListView = 2130903064;
    public static final int HtcWidget_ActionBar = 2130903065;
    public static final int HtcWidget_ActionButton = 2130903066;
    public static final int HtcWidget_ActionButton_CloseMode = 2130903067;
    public static final int HtcWidget_ActionButton_Overflow = 2130903068;
    public static final int HtcWidget_ActionMode = 2130903069;
    public static final int HtcWidget_ButtonBar_DevelopDontUse = 2130903071;
    public static final int HtcWidget_Button_DevelopDontUse = 2130903070;
    public static final int HtcWidget_CompoundButton = 2130903072;
    public static final int HtcWidget_CompoundButton_Switch = 2130903073;
    public static final int HtcWidget_ExpandableListView_DropDown = 2130903074;
    public static final int HtcWidget_ListPopupBubbleWindow = 2130903075;
    public static final int HtcWidget_ListPopupWindow_ActionBar = 2130903076;
    public static final int HtcWidget_ListView = 2130903077;
    public static final int HtcWidget_ListView_DropDown = 2130903078;
    public static final int HtcWidget_ListView_DropDown_ActionBar = 2130903079;
    public static final int HtcWidget_PopupBubbleWindow = 2130903080;
    public static final int HtcWidget_PopupMenu_ActionBar = 2130903081;
    public static final int HtcWidget_PopupMenu_Overflow = 2130903082;
    public static final int HtcWidget_SpinnerStyle = 2130903083;
    public static final int HtcWidget_TextView_DevelopDontUse = 2130903084;
    public static final int OOBEAppThemeStyle = 2130903192;
    public static final int PopupBubbleWindow = 2130903085;
    /**
     * Preference holds 2130903086 and the ten Preference_DevelopDontUse constants below hold
     * 2130903087 to 2130903096. PreferenceDialogThemeDevelopDontUse is declared between them with
     * 2130903097, so that run is consecutive in value but not in source.
     */
    public static final int Preference = 2130903086;
    public static final int PreferenceDialogThemeDevelopDontUse = 2130903097;
    public static final int Preference_DevelopDontUse = 2130903087;
    public static final int Preference_DevelopDontUse_Category = 2130903088;
    public static final int Preference_DevelopDontUse_CheckBoxPreference = 2130903089;
    public static final int Preference_DevelopDontUse_DialogPreference = 2130903090;
    public static final int Preference_DevelopDontUse_DialogPreference_EditTextPreference = 2130903091;
    public static final int Preference_DevelopDontUse_DialogPreference_YesNoPreference = 2130903092;
    public static final int Preference_DevelopDontUse_Information = 2130903093;
    public static final int Preference_DevelopDontUse_PreferenceScreen = 2130903094;
    public static final int Preference_DevelopDontUse_RingtonePreference = 2130903095;
    public static final int Preference_DevelopDontUse_SwitchPreference = 2130903096;
    public static final int QuickContactBadgeStyle = 2130903193;
    public static final int ReorderListViewDragWindow = 2130903194;
    /**
     * ShareTheme_Trans_NoTitle (2130903098) and TextAppearance_Large_Inverse (2130903099) come
     * from the low block, while the constants around them hold 2130903194 and 2130903195.
     */
    public static final int ShareTheme_Trans_NoTitle = 2130903098;
    public static final int TabBarStyle = 2130903195;
    public static final int TextAppearance_Large_Inverse = 2130903099;
    /**
     * This constant and the one below differ only by a suffix in their names, yet their values are
     * far apart, 2130903048 against 2130903197, so one cannot be reached from the other by a small
     * offset.
     */
    public static final int ThemeHtcShareActivity = 2130903048;
    public static final int ThemeHtcShareActivity_v16 = 2130903197;
    public static final int ThemeTexture = 2130903198;
    /**
     * The seven ab_ constants hold 2130903041 to 2130903047, directly after the smallest value in
     * the class, in declaration order.
     */
    public static final int ab_counter_textview_style = 2130903041;
    public static final int ab_primary_textview_pulldown_style = 2130903042;
    public static final int ab_primary_textview_style = 2130903043;
    public static final int ab_secondary_textview_pulldown_style = 2130903044;
    public static final int ab_secondary_textview_style = 2130903045;
    public static final int ab_secondary_textview_transparent_style = 2130903046;
    public static final int ab_secondary_textview_update_style = 2130903047;
    /**
     * From actionbar_theme (2130903199) to the end, values climb by exactly one per constant, with
     * dialogAlertTheme as the single exception. Within this stretch a value can be checked by
     * counting: automotive_unit_s is 25 constants past actionbar_theme, and 2130903199 + 25 gives
     * its 2130903224.
     */
    public static final int actionbar_theme = 2130903199;
    /**
     * The 25 automotive_ constants, 2130903200 to 2130903224, each have a fixed_automotive_ twin
     * listed in the same order. Here the twin is always 73 higher, for example 2130903200 and
     * 2130903273, but that gap holds only for this family.
     */
    public static final int automotive_b_separator_primary_m = 2130903200;
    public static final int automotive_b_separator_primary_s = 2130903201;
    public static final int automotive_darklist_primary_m = 2130903202;
    public static final int automotive_darklist_primary_s = 2130903203;
    public static final int automotive_darklist_primary_xs = 2130903204;
    public static final int automotive_darklist_secondary_l = 2130903205;
    public static final int automotive_darklist_secondary_m = 2130903206;
    public static final int automotive_darklist_secondary_s = 2130903207;
    public static final int automotive_darklist_secondary_xs = 2130903208;
    public static final int automotive_dialer_primary_l = 2130903209;
    public static final int automotive_dialer_primary_m = 2130903210;
    public static final int automotive_dialer_secondary_m = 2130903211;
    public static final int automotive_input_default_m = 2130903212;
    public static final int automotive_label_primary_m = 2130903213;
    public static final int automotive_label_primary_s = 2130903214;
    public static final int automotive_label_primary_xs = 2130903215;
    public static final int automotive_list_body_primary_m = 2130903216;
    public static final int automotive_random_access_m = 2130903217;
    public static final int automotive_random_access_s = 2130903218;
    public static final int automotive_title_primary_m = 2130903219;
    public static final int automotive_title_primary_s = 2130903220;
    public static final int automotive_title_secondary_m = 2130903221;
    public static final int automotive_unit_l = 2130903222;
    public static final int automotive_unit_m = 2130903223;
    public static final int automotive_unit_s = 2130903224;
    /**
     * Within each family the suffixes l, m, s, xl and xs are numbered in that alphabetical order:
     * b_button_primary_l is 2130903225 and b_button_primary_xs is 2130903229. A suffix's place in
     * any other ordering is not reflected in the numbers.
     */
    public static final int b_button_primary_l = 2130903225;
    public static final int b_button_primary_m = 2130903226;
    public static final int b_button_primary_s = 2130903227;
    public static final int b_button_primary_xl = 2130903228;
    public static final int b_button_primary_xs = 2130903229;
    public static final int b_separator_primary_l = 2130903230;
    public static final int b_separator_primary_m = 2130903231;
    public static final int b_separator_primary_s = 2130903232;
    public static final int b_separator_primary_xl = 2130903233;
    public static final int b_separator_primary_xs = 2130903234;
    public static final int b_separator_secondary_l = 2130903235;
    public static final int b_separator_secondary_m = 2130903236;
    public static final int b_separator_secondary_s = 2130903237;
    public static final int b_separator_secondary_xl = 2130903238;
    public static final int b_separator_secondary_xs = 2130903239;
    public static final int b_toggle_primary_m = 2130903240;
    /**
     * bold_condensed, like condensed, light, medium, medium_italic and regular further down, has
     * no fixed_ twin in this class.
     */
    public static final int bold_condensed = 2130903241;
    public static final int button_primary_l = 2130903242;
    public static final int button_primary_m = 2130903243;
    public static final int button_primary_s = 2130903244;
    public static final int button_primary_xl = 2130903245;
    public static final int button_primary_xs = 2130903246;
    public static final int button_style = 2130903247;
    public static final int button_text = 2130903248;
    public static final int code_text = 2130903249;
    public static final int condensed = 2130903250;
    public static final int customized_actionbar = 2130903251;
    public static final int dark_source_label_m = 2130903252;
    public static final int darklist_primary_l = 2130903253;
    public static final int darklist_primary_l_bold = 2130903254;
    public static final int darklist_primary_m = 2130903255;
    public static final int darklist_primary_m_bold = 2130903256;
    public static final int darklist_primary_s = 2130903257;
    public static final int darklist_primary_s_bold = 2130903258;
    public static final int darklist_primary_xl = 2130903259;
    public static final int darklist_primary_xl_bold = 2130903260;
    public static final int darklist_primary_xs = 2130903261;
    public static final int darklist_primary_xs_bold = 2130903262;
    public static final int darklist_primary_xxs = 2130903263;
    public static final int darklist_primary_xxs_bold = 2130903264;
    public static final int darklist_secondary = 2130903265;
    public static final int darklist_secondary_l = 2130903266;
    public static final int darklist_secondary_m = 2130903267;
    public static final int darklist_secondary_s = 2130903268;
    public static final int darklist_secondary_xl = 2130903269;
    public static final int darklist_secondary_xs = 2130903270;
    public static final int darklist_secondary_xxs = 2130903271;
    /**
     * dialogAlertTheme breaks the one-step climb. It holds 2130903101, the top of the low block,
     * while its neighbours hold 2130903271 and 2130903272.
     */
    public static final int dialogAlertTheme = 2130903101;
    public static final int discussion_title = 2130903272;
    /**
     * The fixed_ constants, 2130903273 to 2130903423, mirror most unprefixed names, but the gap to
     * a twin varies. Automotive pairs differ by 73, darklist_primary_l goes from 2130903253 to
     * 2130903320 (67), and list_primary_l at 2130903470 has a smaller twin at 2130903366. Twins
     * can therefore be matched only by name, not by one shared offset.
     */
    public static final int fixed_automotive_b_separator_primary_m = 2130903273;
    public static final int fixed_automotive_b_separator_primary_s = 2130903274;
    public static final int fixed_automotive_darklist_primary_m = 2130903275;
    public static final int fixed_automotive_darklist_primary_s = 2130903276;
    public static final int fixed_automotive_darklist_primary_xs = 2130903277;
    public static final int fixed_automotive_darklist_secondary_l = 2130903278;
    public static final int fixed_automotive_darklist_secondary_m = 2130903279;
    public static final int fixed_automotive_darklist_secondary_s = 2130903280;
    public static final int fixed_automotive_darklist_secondary_xs = 2130903281;
    public static final int fixed_automotive_dialer_primary_l = 2130903282;
    public static final int fixed_automotive_dialer_primary_m = 2130903283;
    public static final int fixed_automotive_dialer_secondary_m = 2130903284;
    public static final int fixed_automotive_input_default_m = 2130903285;
    public static final int fixed_automotive_label_primary_m = 2130903286;
    public static final int fixed_automotive_label_primary_s = 2130903287;
    public static final int fixed_automotive_label_primary_xs = 2130903288;
    public static final int fixed_automotive_list_body_primary_m = 2130903289;
    public static final int fixed_automotive_random_access_m = 2130903290;
    public static final int fixed_automotive_random_access_s = 2130903291;
    public static final int fixed_automotive_title_primary_m = 2130903292;
    public static final int fixed_automotive_title_primary_s = 2130903293;
    public static final int fixed_automotive_title_secondary_m = 2130903294;
    public static final int fixed_automotive_unit_l = 2130903295;
    public static final int fixed_automotive_unit_m = 2130903296;
    public static final int fixed_automotive_unit_s = 2130903297;
    public static final int fixed_b_button_primary_l = 2130903298;
    public static final int fixed_b_button_primary_m = 2130903299;
    public static final int fixed_b_button_primary_s = 2130903300;
    public static final int fixed_b_button_primary_xl = 2130903301;
    public static final int fixed_b_button_primary_xs = 2130903302;
    public static final int fixed_b_separator_primary_l = 2130903303;
    public static final int fixed_b_separator_primary_m = 2130903304;
    public static final int fixed_b_separator_primary_s = 2130903305;
    public static final int fixed_b_separator_primary_xl = 2130903306;
    public static final int fixed_b_separator_primary_xs = 2130903307;
    public static final int fixed_b_separator_secondary_l = 2130903308;
    public static final int fixed_b_separator_secondary_m = 2130903309;
    public static final int fixed_b_separator_secondary_s = 2130903310;
    public static final int fixed_b_separator_secondary_xl = 2130903311;
    public static final int fixed_b_separator_secondary_xs = 2130903312;
    public static final int fixed_b_toggle_primary_m = 2130903313;
    public static final int fixed_button_primary_l = 2130903314;
    public static final int fixed_button_primary_m = 2130903315;
    public static final int fixed_button_primary_s = 2130903316;
    public static final int fixed_button_primary_xl = 2130903317;
    public static final int fixed_button_primary_xs = 2130903318;
    public static final int fixed_dark_source_label_m = 2130903319;
    public static final int fixed_darklist_primary_l = 2130903320;
    public static final int fixed_darklist_primary_l_bold = 2130903321;
    public static final int fixed_darklist_primary_m = 2130903322;
    public static final int fixed_darklist_primary_m_bold = 2130903323;
    public static final int fixed_darklist_primary_s = 2130903324;
    public static final int fixed_darklist_primary_s_bold = 2130903325;
    public static final int fixed_darklist_primary_xl = 2130903326;
    public static final int fixed_darklist_primary_xl_bold = 2130903327;
    public static final int fixed_darklist_primary_xs = 2130903328;
    public static final int fixed_darklist_primary_xs_bold = 2130903329;
    public static final int fixed_darklist_primary_xxs = 2130903330;
    public static final int fixed_darklist_primary_xxs_bold = 2130903331;
    public static final int fixed_darklist_secondary = 2130903332;
    public static final int fixed_darklist_secondary_l = 2130903333;
    public static final int fixed_darklist_secondary_m = 2130903334;
    public static final int fixed_darklist_secondary_s = 2130903335;
    public static final int fixed_darklist_secondary_xl = 2130903336;
    public static final int fixed_darklist_secondary_xs = 2130903337;
    public static final int fixed_darklist_secondary_xxs = 2130903338;
    /**
     * fixed_info_primary_l (2130903339) sits 99 below info_primary_l (2130903438), another gap
     * that differs from the automotive and darklist pairs.
     */
    public static final int fixed_info_primary_l = 2130903339;
    public static final int fixed_info_primary_m = 2130903340;
    public static final int fixed_info_primary_s = 2130903341;
    public static final int fixed_info_primary_xl = 2130903342;
    public static final int fixed_info_primary_xs = 2130903343;
    public static final int fixed_input_default_l = 2130903344;
    public static final int fixed_input_default_m = 2130903345;
    public static final int fixed_input_default_s = 2130903346;
    public static final int fixed_input_default_xl = 2130903347;
    public static final int fixed_input_default_xs = 2130903348;
    public static final int fixed_label_off_m = 2130903349;
    public static final int fixed_label_on_m = 2130903350;
    public static final int fixed_list_body_l = 2130903351;
    public static final int fixed_list_body_m = 2130903352;
    public static final int fixed_list_body_primary_l = 2130903353;
    public static final int fixed_list_body_primary_m = 2130903354;
    public static final int fixed_list_body_primary_s = 2130903355;
    public static final int fixed_list_body_primary_xl = 2130903356;
    public static final int fixed_list_body_primary_xs = 2130903357;
    public static final int fixed_list_body_s = 2130903358;
    public static final int fixed_list_body_secondary_l = 2130903359;
    public static final int fixed_list_body_secondary_m = 2130903360;
    public static final int fixed_list_body_secondary_s = 2130903361;
    public static final int fixed_list_body_secondary_xl = 2130903362;
    public static final int fixed_list_body_secondary_xs = 2130903363;
    public static final int fixed_list_body_xl = 2130903364;
    public static final int fixed_list_body_xs = 2130903365;
    public static final int fixed_list_primary_l = 2130903366;
    public static final int fixed_list_primary_l_bold = 2130903367;
    public static final int fixed_list_primary_m = 2130903368;
    public static final int fixed_list_primary_m_bold = 2130903369;
    public static final int fixed_list_primary_s = 2130903370;
    public static final int fixed_list_primary_s_bold = 2130903371;
    public static final int fixed_list_primary_xl = 2130903372;
    public static final int fixed_list_primary_xl_bold = 2130903373;
    public static final int fixed_list_primary_xs = 2130903374;
    public static final int fixed_list_primary_xs_bold = 2130903375;
    public static final int fixed_list_primary_xxs = 2130903376;
    public static final int fixed_list_primary_xxs_bold = 2130903377;
    public static final int fixed_list_secondary = 2130903378;
    public static final int fixed_list_secondary_l = 2130903379;
    public static final int fixed_list_secondary_m = 2130903380;
    public static final int fixed_list_secondary_s = 2130903381;
    public static final int fixed_list_secondary_xl = 2130903382;
    public static final int fixed_list_secondary_xs = 2130903383;
    public static final int fixed_list_secondary_xxs = 2130903384;
    /**
     * Unlike most fixed_ constants, these three lockscreen entries have no unprefixed counterpart
     * in this class.
     */
    public static final int fixed_lockscreen_01 = 2130903385;
    public static final int fixed_lockscreen_12 = 2130903386;
    public static final int fixed_lockscreen_21 = 2130903387;
    public static final int fixed_notification_info_m = 2130903388;
    public static final int fixed_notification_info_s = 2130903389;
    public static final int fixed_notification_info_xs = 2130903390;
    public static final int fixed_primary_focused_m = 2130903391;
    public static final int fixed_primary_focused_m_bold = 2130903392;
    public static final int fixed_primary_focused_s = 2130903393;
    public static final int fixed_random_access_l = 2130903394;
    public static final int fixed_random_access_m = 2130903395;
    public static final int fixed_separator_primary_l = 2130903396;
    public static final int fixed_separator_primary_m = 2130903397;
    public static final int fixed_separator_primary_s = 2130903398;
    public static final int fixed_separator_primary_xl = 2130903399;
    public static final int fixed_separator_primary_xs = 2130903400;
    public static final int fixed_separator_secondary_l = 2130903401;
    public static final int fixed_separator_secondary_m = 2130903402;
    public static final int fixed_separator_secondary_s = 2130903403;
    public static final int fixed_separator_secondary_xl = 2130903404;
    public static final int fixed_separator_secondary_xs = 2130903405;
    public static final int fixed_shortcut_label_l = 2130903406;
    public static final int fixed_shortcut_label_m = 2130903407;
    public static final int fixed_source_label_m = 2130903408;
    public static final int fixed_time_info_m = 2130903409;
    public static final int fixed_time_pick_primary_m = 2130903410;
    public static final int fixed_time_pick_primary_s = 2130903411;
    public static final int fixed_time_pick_primary_xs = 2130903412;
    public static final int fixed_title_primary_l = 2130903413;
    public static final int fixed_title_primary_m = 2130903414;
    public static final int fixed_title_primary_s = 2130903415;
    public static final int fixed_title_primary_xl = 2130903416;
    public static final int fixed_title_primary_xs = 2130903417;
    public static final int fixed_title_secondary_l = 2130903418;
    public static final int fixed_title_secondary_m = 2130903419;
    public static final int fixed_title_secondary_s = 2130903420;
    public static final int fixed_title_secondary_xl = 2130903421;
    public static final int fixed_title_secondary_xs = 2130903422;
    public static final int fixed_toggle_primary_m = 2130903423;
    /**
     * The seven global_ constants, 2130903424 to 2130903430, follow the fixed_ block directly and
     * have no fixed_ twins.
     */
    public static final int global_H2 = 2130903424;
    public static final int global_body_text = 2130903425;
    public static final int global_error_message_text = 2130903426;
    public static final int global_label_text = 2130903427;
    public static final int global_link_text = 2130903428;
    public static final int global_title_text = 2130903429;
    public static final int global_title_white = 2130903430;
    public static final int hTC_ShadowText1 = 2130903431;
    public static final int htcAutoCompleteTextViewStyleDefault = 2130903432;
    public static final int htcAutoCompleteTextViewStyleDefault_Dark = 2130903433;
    public static final int htcEditTextStyleDefault = 2130903434;
    public static final int htcEditTextStyleDefault_Dark = 2130903435;
    public static final int htcListItem = 2130903436;
    public static final int htcListItem_Dark = 2130903437;
    public static final int info_primary_l = 2130903438;
    public static final int info_primary_m = 2130903439;
    public static final int info_primary_s = 2130903440;
    public static final int info_primary_xl = 2130903441;
    public static final int info_primary_xs = 2130903442;
    public static final int input_default_l = 2130903443;
    public static final int input_default_m = 2130903444;
    public static final int input_default_s = 2130903445;
    public static final int input_default_xl = 2130903446;
    public static final int input_default_xs = 2130903447;
    public static final int input_text = 2130903448;
    public static final int label_off_m = 2130903449;
    public static final int label_on_m = 2130903450;
    public static final int layout_progressbar_body = 2130903451;
    public static final int layout_progressbar_panel = 2130903452;
    public static final int light = 2130903453;
    public static final int link_text = 2130903454;
    /**
     * list_body_l, list_body_m, list_body_s, list_body_xl and list_body_xs have no primary or
     * secondary infix. Their values are interleaved with the infixed families rather than grouped:
     * list_body_m is 2130903456, list_body_s jumps to 2130903462 past the five list_body_primary_
     * entries, and list_body_xl sits at 2130903468 after the five list_body_secondary_ entries.
     */
    public static final int list_body_l = 2130903455;
    public static final int list_body_m = 2130903456;
    public static final int list_body_primary_l = 2130903457;
    public static final int list_body_primary_m = 2130903458;
    public static final int list_body_primary_s = 2130903459;
    public static final int list_body_primary_xl = 2130903460;
    public static final int list_body_primary_xs = 2130903461;
    public static final int list_body_s = 2130903462;
    public static final int list_body_secondary_l = 2130903463;
    public static final int list_body_secondary_m = 2130903464;
    public static final int list_body_secondary_s = 2130903465;
    public static final int list_body_secondary_xl = 2130903466;
    public static final int list_body_secondary_xs = 2130903467;
    public static final int list_body_xl = 2130903468;
    public static final int list_body_xs = 2130903469;
    public static final int list_primary_l = 2130903470;
    public static final int list_primary_l_bold = 2130903471;
    public static final int list_primary_m = 2130903472;
    public static final int list_primary_m_bold = 2130903473;
    public static final int list_primary_s = 2130903474;
    public static final int list_primary_s_bold = 2130903475;
    public static final int list_primary_xl = 2130903476;
    public static final int list_primary_xl_bold = 2130903477;
    public static final int list_primary_xs = 2130903478;
    public static final int list_primary_xs_bold = 2130903479;
    public static final int list_primary_xxs = 2130903480;
    public static final int list_primary_xxs_bold = 2130903481;
    public static final int list_secondary = 2130903482;
    public static final int list_secondary_l = 2130903483;
    public static final int list_secondary_m = 2130903484;
    public static final int list_secondary_s = 2130903485;
    public static final int list_secondary_xl = 2130903486;
    public static final int list_secondary_xs = 2130903487;
    public static final int list_secondary_xxs = 2130903488;
    /**
     * medium (2130903489) and medium_italic (2130903490) are adjacent only because their names
     * sort next to each other; regular follows later at 2130903499.
     */
    public static final int medium = 2130903489;
    public static final int medium_italic = 2130903490;
    public static final int notification_info_m = 2130903491;
    public static final int notification_info_s = 2130903492;
    public static final int notification_info_xs = 2130903493;
    public static final int primary_focused_m = 2130903494;
    public static final int primary_focused_m_bold = 2130903495;
    public static final int primary_focused_s = 2130903496;
    public static final int random_access_l = 2130903497;
    public static final int random_access_m = 2130903498;
    public static final int regular = 2130903499;
    public static final int separator_primary_l = 2130903500;
    public static final int separator_primary_m = 2130903501;
    public static final int separator_primary_s = 2130903502;
    public static final int separator_primary_xl = 2130903503;
    public static final int separator_primary_xs = 2130903504;
    public static final int separator_secondary_l = 2130903505;
    public static final int separator_secondary_m = 2130903506;
    public static final int separator_secondary_s = 2130903507;
    public static final int separator_secondary_xl = 2130903508;
    public static final int separator_secondary_xs = 2130903509;
    public static final int shortcut_label_l = 2130903510;
    public static final int shortcut_label_m = 2130903511;
    public static final int source_label_m = 2130903512;
    /**
     * The five thread_ constants hold 2130903513 to 2130903517, and like the topic_ constants
     * below they have no fixed_ twins.
     */
    public static final int thread_body = 2130903513;
    public static final int thread_posted = 2130903514;
    public static final int thread_responses = 2130903515;
    public static final int thread_sub_title = 2130903516;
    public static final int thread_title = 2130903517;
    public static final int time_info_m = 2130903518;
    public static final int time_pick_primary_m = 2130903519;
    public static final int time_pick_primary_s = 2130903520;
    public static final int time_pick_primary_xs = 2130903521;
    public static final int title_primary_l = 2130903522;
    public static final int title_primary_m = 2130903523;
    public static final int title_primary_s = 2130903524;
    public static final int title_primary_xl = 2130903525;
    public static final int title_primary_xs = 2130903526;
    public static final int title_secondary_l = 2130903527;
    public static final int title_secondary_m = 2130903528;
    public static final int title_secondary_s = 2130903529;
    public static final int title_secondary_xl = 2130903530;
    public static final int title_secondary_xs = 2130903531;
    public static final int toggle_primary_m = 2130903532;
    public static final int top_bar_text = 2130903533;
    /**
     * The seven topic_ constants take 2130903534 to 2130903540, just below the last value in the
     * class.
     */
    public static final int topic_body_black = 2130903534;
    public static final int topic_body_white = 2130903535;
    public static final int topic_detail = 2130903536;
    public static final int topic_responses = 2130903537;
    public static final int topic_thread_text = 2130903538;
    public static final int topic_title_red = 2130903539;
    public static final int topic_title_white = 2130903540;
    /**
     * Despite its name, zero_dummy_style holds 2130903541, the largest value in the class and not
     * 0; no constant here is zero or negative.
     */
    public static final int zero_dummy_style = 2130903541;
}
