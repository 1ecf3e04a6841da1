/*
 * Declares int constants inside nested final classes, grouped by their names into sizes,
 * backgrounds, colors, view ids, a number, layouts, a text entry and font attributes. There is no
 * behavior. The only logic is initialization: some fields take their value inline and others in a
 * static block of their class. The last group pairs two int arrays with index constants that point
 * into them.
 */
package android.support.a;

public final class a {
    public static final class b {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        /**
         * Left blank here and set in the static block below, so it is not a compile-time constant.
         * Code in other classes reads it at run time, which loads this class, whereas inline
         * fields such as the ones above are copied into the reading class when that class is
         * compiled.
         */
        public static final int notification_big_circle_margin;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;

        static {
            // The static block runs once, when class b is first initialized, and must assign every
            // blank final field exactly once or the class does not compile.
            notification_big_circle_margin = 2131361970;
            notification_large_icon_width = 2131361972;
            notification_right_icon_size = 2131361973;
            notification_small_icon_background_padding = 2131361974;
            notification_small_icon_size_as_large = 2131361975;
            notification_subtext_size = 2131361976;
            notification_top_pad = 2131361977;
            notification_top_pad_large_text = 2131361978;
        }
    }

    /**
     * Mixes inline constants with blank finals filled by the static block, so only the inline ones
     * are copied into code that reads them.
     */
    public static final class c {
        public static final int notification_action_background;
        public static final int notification_bg;
        public static final int notification_bg_low;
        public static final int notification_bg_low_normal = 2130837652;
        public static final int notification_bg_low_pressed = 2130837653;
        public static final int notification_bg_normal = 2130837654;
        public static final int notification_bg_normal_pressed = 2130837655;
        public static final int notification_icon_background;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;
        public static final int notification_tile_bg = 2130837657;
        public static final int notify_panel_notification_icon_bg = 2130837658;

        static {
            notification_action_background = 2130837649;
            notification_bg = 2130837650;
            notification_bg_low = 2130837651;
            notification_icon_background = 2130837656;
            notification_template_icon_bg = 2130837675;
            notification_template_icon_low_bg = 2130837676;
        }
    }

    /**
     * The two fields named for notifications are set at class initialization, while the two
     * material-named ones are inline constants.
     */
    public static final class a_2 {
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;

        static {
            notification_action_color_filter = 2131623936;
            notification_icon_bg_color = 2131624164;
        }
    }

    /**
     * async, blocking, forever, italic, normal and icon_group are inline; the other nineteen
     * fields are assigned in the static block.
     */
    public static final class d {
        public static final int action_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int action_text;
        public static final int actions;
        public static final int async = 2131689614;
        public static final int blocking = 2131689615;
        public static final int chronometer;
        public static final int forever = 2131689616;
        public static final int icon;
        public static final int icon_group = 2131689771;
        public static final int info;
        public static final int italic = 2131689617;
        public static final int line1;
        public static final int line3;
        public static final int normal = 2131689580;
        public static final int notification_background;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int right_icon;
        public static final int right_side;
        public static final int text;
        public static final int text2;
        public static final int time;
        public static final int title;

        static {
            action_container = 2131689754;
            action_divider = 2131689761;
            action_image = 2131689755;
            action_text = 2131689756;
            actions = 2131689770;
            chronometer = 2131689766;
            icon = 2131689648;
            info = 2131689767;
            line1 = 2131689504;
            line3 = 2131689505;
            notification_background = 2131689769;
            notification_main_column = 2131689763;
            notification_main_column_container = 2131689762;
            right_icon = 2131689768;
            right_side = 2131689764;
            text = 2131689527;
            text2 = 2131689528;
            time = 2131689765;
            title = 2131689534;
        }
    }

    public static final class e {
        /**
         * The only field of e, given its value in the static block rather than inline.
         */
        public static final int status_bar_notification_info_maxnum;

        static {
            status_bar_notification_info_maxnum = 2131558410;
        }
    }

    public static final class f {
        /**
         * The action, tombstone and custom ones wait for the static block, while the icon group
         * and the two template parts are inline.
         */
        public static final int notification_action;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;
        public static final int notification_template_icon_group = 2130903109;
        public static final int notification_template_part_chronometer = 2130903113;
        public static final int notification_template_part_time = 2130903114;

        static {
            notification_action = 2130903100;
            notification_action_tombstone = 2130903101;
            notification_template_custom_big = 2130903108;
        }
    }

    public static final class g {
        /**
         * Like e, this class holds one field that is set at class initialization.
         */
        public static final int status_bar_notification_info_overflow;

        static {
            status_bar_notification_info_overflow = 2131230747;
        }
    }

    public static final class h {
        /**
         * Each array pairs with index constants: FontFamily_* values are positions in FontFamily
         * and FontFamilyFont_* values are positions in FontFamilyFont, so
         * FontFamily[FontFamily_fontProviderCerts] is the fourth element.
         */
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        /**
         * Indices 0 to 2 are each used once for the three-element FontFamilyFont, and 0 to 5 for
         * the six-element FontFamily. Adding or reordering an array element means the matching
         * index must change with it.
         */
        public static final int FontFamilyFont_font = 1;
        public static final int FontFamilyFont_fontStyle = 0;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;

        static {
            // The arrays are final references, but any code can still overwrite their elements,
            // since Java has no read-only arrays.
            FontFamily = new int[]{2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
            FontFamilyFont = new int[]{2130772309, 2130772310, 2130772311};
        }
    }
}
