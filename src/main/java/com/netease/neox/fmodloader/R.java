package com.netease.neox.fmodloader;

public final class R {

	public static final class drawable {
        public static final int notification_action_background = 0x7f02000b;
        public static final int notification_bg = 0x7f02000c;
        public static final int notification_bg_low = 0x7f02000d;
        public static final int notification_bg_low_normal = 0x7f02000e;
        public static final int notification_bg_low_pressed = 0x7f02000f;
        public static final int notification_bg_normal = 0x7f020010;
        public static final int notification_bg_normal_pressed = 0x7f020011;
        public static final int notification_icon_background = 0x7f020012;
        public static final int notification_tile_bg = 0x7f020013;
        public static final int notify_panel_notification_icon_bg = 0x7f020014;
        public static final int notification_template_icon_bg = 0x7f02003c;
        public static final int notification_template_icon_low_bg = 0x7f02003d;
    }

    public static final class id {
        public static final int action_container = 0x7f0c0017;
        public static final int action_divider = 0x7f0c001e;
        public static final int action_image = 0x7f0c0018;
        public static final int action_text = 0x7f0c0019;
        public static final int actions = 0x7f0c0028;
        public static final int async = 0x7f0c0008;
        public static final int blocking = 0x7f0c0009;
        public static final int chronometer = 0x7f0c0023;
        public static final int forever = 0x7f0c000a;
        public static final int icon = 0x7f0c0025;
        public static final int icon_group = 0x7f0c0029;
        public static final int info = 0x7f0c0024;
        public static final int italic = 0x7f0c000b;
        public static final int line1 = 0x7f0c0000;
        public static final int line3 = 0x7f0c0001;
        public static final int normal = 0x7f0c000c;
        public static final int notification_background = 0x7f0c0026;
        public static final int notification_main_column = 0x7f0c0020;
        public static final int notification_main_column_container = 0x7f0c001f;
        public static final int right_icon = 0x7f0c0027;
        public static final int right_side = 0x7f0c0021;
        public static final int text = 0x7f0c0002;
        public static final int text2 = 0x7f0c0003;
        public static final int time = 0x7f0c0022;
        public static final int title = 0x7f0c0004;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0d0000;
        public static final int status_bar_notification_info_maxnum = 0x7f0d0001;
    }

    public static final class layout {
        public static final int notification_action = 0x7f030006;
        public static final int notification_action_tombstone = 0x7f030007;
        public static final int notification_template_custom_big = 0x7f03000e;
        public static final int notification_template_icon_group = 0x7f03000f;
        public static final int notification_template_part_chronometer = 0x7f030013;
        public static final int notification_template_part_time = 0x7f030014;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f070005;
        public static final int compat_button_inset_vertical_material = 0x7f070006;
        public static final int compat_button_padding_horizontal_material = 0x7f070007;
        public static final int compat_button_padding_vertical_material = 0x7f070008;
        public static final int compat_control_corner_material = 0x7f070009;
        public static final int notification_action_icon_size = 0x7f07000a;
        public static final int notification_action_text_size = 0x7f07000b;
        public static final int notification_big_circle_margin = 0x7f07000c;
        public static final int notification_content_margin_start = 0x7f070002;
        public static final int notification_large_icon_height = 0x7f07000d;
        public static final int notification_large_icon_width = 0x7f07000e;
        public static final int notification_main_column_padding_top = 0x7f070003;
        public static final int notification_media_narrow_margin = 0x7f070004;
        public static final int notification_right_icon_size = 0x7f07000f;
        public static final int notification_right_side_padding_top = 0x7f070001;
        public static final int notification_small_icon_background_padding = 0x7f070010;
        public static final int notification_small_icon_size_as_large = 0x7f070011;
        public static final int notification_subtext_size = 0x7f070012;
        public static final int notification_top_pad = 0x7f070013;
        public static final int notification_top_pad_large_text = 0x7f070014;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f090001;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f090002;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f090012;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f090005;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f090007;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f090009;
        public static final int Widget_Compat_NotificationActionText = 0x7f09000a;
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f0a0001;
        public static final int notification_icon_bg_color = 0x7f0a0005;
        public static final int primary_text_default_material_dark = 0x7f0a0007;
        public static final int ripple_material_light = 0x7f0a0008;
        public static final int secondary_text_default_material_dark = 0x7f0a0009;
        public static final int secondary_text_default_material_light = 0x7f0a000a;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f080000;
    }

    public static final class attr {
        public final static int font = 0x7f01000b;
        public final static int fontProviderAuthority = 0x7f010004;
        public final static int fontProviderCerts = 0x7f010007;
        public final static int fontProviderFetchStrategy = 0x7f010008;
        public final static int fontProviderFetchTimeout = 0x7f010009;
        public final static int fontProviderPackage = 0x7f010005;
        public final static int fontProviderQuery = 0x7f010006;
        public final static int fontStyle = 0x7f01000a;
        public final static int fontWeight = 0x7f01000c;
    }

    public static final class styleable {
        public final static int[] FontFamily = { 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009 };
        public final static int FontFamily_fontProviderAuthority = 0;
        public final static int FontFamily_fontProviderCerts = 3;
        public final static int FontFamily_fontProviderFetchStrategy = 4;
        public final static int FontFamily_fontProviderFetchTimeout = 5;
        public final static int FontFamily_fontProviderPackage = 1;
        public final static int FontFamily_fontProviderQuery = 2;
        public final static int[] FontFamilyFont = { 0x7f01000a, 0x7f01000b, 0x7f01000c };
        public final static int FontFamilyFont_font = 1;
        public final static int FontFamilyFont_fontStyle = 0;
        public final static int FontFamilyFont_fontWeight = 2;
    }

    public static final class string {
        public static final int app_name = 0x7f060007;
        public static final int status_bar_notification_info_overflow = 0x7f060000;
    }
}
