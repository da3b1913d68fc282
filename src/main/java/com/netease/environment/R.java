package com.netease.environment;

public final class R {
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131230720;
    }
    public static final class color {
        public static final int primary_text_default_material_dark = 2131361799;
        public static final int ripple_material_light = 2131361800;
        public static final int secondary_text_default_material_dark = 2131361801;
        public static final int secondary_text_default_material_light = 2131361802;
    }
    public static final class dimen {
        public static final int notification_large_icon_height = 2131165197;
        public static final int notification_large_icon_width = 2131165198;
        public static final int notification_subtext_size = 2131165202;
    }
    public static final class drawable {
        public static final int notification_template_icon_bg = 2130837564;
    }
    public static final class id {
        public static final int action0 = 2131492890;
        public static final int action_divider = 2131492894;
        public static final int always = 2131492869;
        public static final int cancel_action = 2131492891;
        public static final int chronometer = 2131492899;
        public static final int end_padder = 2131492906;
        public static final int icon = 2131492901;
        public static final int info = 2131492900;
        public static final int line1 = 2131492864;
        public static final int line3 = 2131492865;
        public static final int media_actions = 2131492893;
        public static final int never = 2131492871;
        public static final int normal = 2131492876;
        public static final int status_bar_latest_event_content = 2131492892;
        public static final int text = 2131492866;
        public static final int text2 = 2131492867;
        public static final int time = 2131492898;
        public static final int title = 2131492868;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 2131558400;
        public static final int status_bar_notification_info_maxnum = 2131558401;
    }
    public static final class layout {
        public static final int notification_media_action = 2130903048;
        public static final int notification_media_cancel_action = 2130903049;
        public static final int notification_template_big_media = 2130903050;
        public static final int notification_template_big_media_narrow = 2130903052;
        public static final int notification_template_media = 2130903057;
        public static final int notification_template_part_chronometer = 2130903059;
        public static final int notification_template_part_time = 2130903060;
    }
    public static final class string {
        public static final int app_name = 2131099655;
        public static final int status_bar_notification_info_overflow = 2131099648;
    }
}
