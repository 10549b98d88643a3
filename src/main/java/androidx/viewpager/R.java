package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int font = 0x7f040092;
        public static int fontProviderAuthority = 0x7f040094;
        public static int fontProviderCerts = 0x7f040095;
        public static int fontProviderFetchStrategy = 0x7f040097;
        public static int fontProviderFetchTimeout = 0x7f040098;
        public static int fontProviderPackage = 0x7f040099;
        public static int fontProviderQuery = 0x7f04009a;
        public static int fontStyle = 0x7f04009c;
        public static int fontVariationSettings = 0x7f04009d;
        public static int fontWeight = 0x7f04009e;
        public static int ttcIndex = 0x7f04015e;
        public static int alpha = 0x7f04002b;
    }

    public static final class drawable {
        private drawable() {}
        public static int notification_action_background = 0x7f0800b4;
        public static int notification_bg = 0x7f0800b5;
        public static int notification_bg_low = 0x7f0800b6;
        public static int notification_bg_low_normal = 0x7f0800b7;
        public static int notification_bg_low_pressed = 0x7f0800b8;
        public static int notification_bg_normal = 0x7f0800b9;
        public static int notification_bg_normal_pressed = 0x7f0800ba;
        public static int notification_icon_background = 0x7f0800bb;
        public static int notification_template_icon_bg = 0x7f0800bd;
        public static int notification_template_icon_low_bg = 0x7f0800be;
        public static int notification_tile_bg = 0x7f0800bf;
        public static int notify_panel_notification_icon_bg = 0x7f0800c0;
    }

    public static final class color {
        private color() {}
        public static int notification_action_color_filter = 0x7f06004c;
        public static int notification_icon_bg_color = 0x7f06004d;
        public static int ripple_material_light = 0x7f060058;
        public static int secondary_text_default_material_light = 0x7f06005a;
    }

    public static final class string {
        private string() {}
        public static int status_bar_notification_info_overflow = 0x7f11005c;
    }

    public static final class dimen {
        private dimen() {}
        public static int compat_button_inset_horizontal_material = 0x7f070051;
        public static int compat_button_inset_vertical_material = 0x7f070052;
        public static int compat_button_padding_horizontal_material = 0x7f070053;
        public static int compat_button_padding_vertical_material = 0x7f070054;
        public static int compat_control_corner_material = 0x7f070055;
        public static int compat_notification_large_icon_max_height = 0x7f070056;
        public static int compat_notification_large_icon_max_width = 0x7f070057;
        public static int notification_action_icon_size = 0x7f07008a;
        public static int notification_action_text_size = 0x7f07008b;
        public static int notification_big_circle_margin = 0x7f07008c;
        public static int notification_content_margin_start = 0x7f07008d;
        public static int notification_large_icon_height = 0x7f07008e;
        public static int notification_large_icon_width = 0x7f07008f;
        public static int notification_main_column_padding_top = 0x7f070090;
        public static int notification_media_narrow_margin = 0x7f070091;
        public static int notification_right_icon_size = 0x7f070092;
        public static int notification_right_side_padding_top = 0x7f070093;
        public static int notification_small_icon_background_padding = 0x7f070094;
        public static int notification_small_icon_size_as_large = 0x7f070095;
        public static int notification_subtext_size = 0x7f070096;
        public static int notification_top_pad = 0x7f070097;
        public static int notification_top_pad_large_text = 0x7f070098;
    }

    public static final class id {
        private id() {}
        public static int action_container = 0x7f0a002f;
        public static int action_divider = 0x7f0a0031;
        public static int action_image = 0x7f0a0032;
        public static int action_text = 0x7f0a0038;
        public static int actions = 0x7f0a0039;
        public static int async = 0x7f0a003f;
        public static int blocking = 0x7f0a0041;
        public static int chronometer = 0x7f0a004a;
        public static int forever = 0x7f0a0094;
        public static int icon = 0x7f0a009a;
        public static int icon_group = 0x7f0a009b;
        public static int info = 0x7f0a009e;
        public static int italic = 0x7f0a00a0;
        public static int line1 = 0x7f0a00a3;
        public static int line3 = 0x7f0a00a4;
        public static int normal = 0x7f0a00ae;
        public static int notification_background = 0x7f0a00af;
        public static int notification_main_column = 0x7f0a00b0;
        public static int notification_main_column_container = 0x7f0a00b1;
        public static int right_icon = 0x7f0a00bc;
        public static int right_side = 0x7f0a00bd;
        public static int tag_transition_group = 0x7f0a00ea;
        public static int tag_unhandled_key_event_manager = 0x7f0a00eb;
        public static int tag_unhandled_key_listeners = 0x7f0a00ec;
        public static int text = 0x7f0a00ee;
        public static int text2 = 0x7f0a00ef;
        public static int time = 0x7f0a00f4;
        public static int title = 0x7f0a00f5;
    }

    public static final class integer {
        private integer() {}
        public static int status_bar_notification_info_maxnum = 0x7f0b0007;
    }

    public static final class layout {
        private layout() {}
        public static int notification_action = 0x7f0d002c;
        public static int notification_action_tombstone = 0x7f0d002d;
        public static int notification_template_custom_big = 0x7f0d0034;
        public static int notification_template_icon_group = 0x7f0d0035;
        public static int notification_template_part_chronometer = 0x7f0d0039;
        public static int notification_template_part_time = 0x7f0d003a;
    }

    public static final class style {
        private style() {}
        public static int TextAppearance_Compat_Notification = 0x7f120116;
        public static int TextAppearance_Compat_Notification_Info = 0x7f120117;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f120119;
        public static int TextAppearance_Compat_Notification_Time = 0x7f12011c;
        public static int TextAppearance_Compat_Notification_Title = 0x7f12011e;
        public static int Widget_Compat_NotificationActionContainer = 0x7f12018e;
        public static int Widget_Compat_NotificationActionText = 0x7f12018f;
    }

    public static final class styleable {
        private styleable() {}
        public static int[] ColorStateListItem = {
            0x010101a5, 0x0101031f, 0x01010647, 0x7f04002b, 0x7f0400b5
        };
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_lStar = 4;

        public static int[] FontFamily = {
            0x7f040094, 0x7f040095, 0x7f040096, 0x7f040097, 0x7f040098, 0x7f040099, 0x7f04009a, 0x7f04009b
        };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;

        public static int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f040092, 0x7f04009c, 0x7f04009d,
            0x7f04009e, 0x7f04015e
        };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;

        public static int[] GradientColor = {
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
            0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
            0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;

        public static int[] GradientColorItem = { 0x010101a5, 0x01010514 };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}
