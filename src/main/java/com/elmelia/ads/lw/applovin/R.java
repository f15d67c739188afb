package com.elmelia.ads.lw.applovin;

public final class R {
    private R() {}

    /**
     * Style resources.
     *
     * <p>Included styles:</p>
     * <ul>
     *   <li>{@code com_applovin_mediation_MaxDebuggerActivity_ActionBar}</li>
     *   <li>{@code com_applovin_mediation_MaxDebuggerActivity_Theme}</li>
     * </ul>
     *
     */
    public static final class style {
        private style() {}

        /**
         * <p>This is the value of the style resource "com_applovin_mediation_MaxDebuggerActivity_ActionBar"
         *
         */
        public static final int com_applovin_mediation_MaxDebuggerActivity_ActionBar = 0x7f12020b;

        /**
         * <p>This is the value of the style resource "com_applovin_mediation_MaxDebuggerActivity_Theme"
         *
         */
        public static final int com_applovin_mediation_MaxDebuggerActivity_Theme = 0x7f12020c;
    }

    /**
     * String resources.
     *
     * <p>Included strings:</p>
     * <ul>
     *   <li>{@code applovin_list_item_image_description}</li>
     * </ul>
     *
     */
    public static final class string {
        private string() {}

        /**
         * <p>This is the value of the string resource "applovin_list_item_image_description"
         *
         */
        public static final int applovin_list_item_image_description = 0x7f110049;
    }

    /**
     * Layout resources.
     *
     * <p>Included layout:</p>
     * <ul>
     *   <li>{@code list_item_detail}</li>
     *   <li>{@code list_item_right_detail}</li>
     *   <li>{@code list_section}</li>
     *   <li>{@code mediation_debugger_activity}</li>
     *   <li>{@code mediation_debugger_detail_activity}</li>
     *   <li>{@code applovin_native_ad_view}</li>
     *   <li>{@code applovin_native_media_view}</li>
     *   <li>{@code customview_replay_overlay}</li>
     * </ul>
     *
     */
    public static final class layout {
        /**
         * <p>This is the value of the layout resource "list_item_detail"
         *
         */
        public static final int list_item_detail = 0x7f0d004e;

        /**
         * <p>This is the value of the layout resource "list_item_right_detail"
         *
         */
        public static final int list_item_right_detail = 0x7f0d004f;

        /**
         * <p>This is the value of the layout resource "list_section"
         *
         */
        public static final int list_section = 0x7f0d0050;

        /**
         * <p>This is the value of the layout resource "mediation_debugger_activity"
         *
         */
        public static final int mediation_debugger_activity = 0x7f0d005a;

        /**
         * <p>This is the value of the layout resource "mediation_debugger_detail_activity"
         *
         */
        public static final int mediation_debugger_detail_activity = 0x7f0d005b;

        /**
         * <p>This is the value of the layout resource "applovin_native_ad_view"
         *
         */
        public static final int applovin_native_ad_view;

        /**
         * <p>This is the value of the layout resource "applovin_native_media_view"
         *
         */
        public static final int applovin_native_media_view;

        /**
         * <p>This is the value of the layout resource "customview_replay_overlay"
         *
         */
        public static final int customview_replay_overlay;

        private layout() {}

        static {
            applovin_native_ad_view = 0x7f0d0022;
            applovin_native_media_view = 0x7f0d0023;
            customview_replay_overlay = 0x7f0d0035;
        }
    }

    /**
     * ID resources.
     *
     * <p>Included ids:</p>
     * <ul>
     *   <li>{@code imageView}</li>
     *   <li>{@code listView}</li>
     *   <li>{@code adContainer}</li>
     *   <li>{@code adDescription}</li>
     *   <li>{@code adDetails}</li>
     *   <li>{@code adIcon}</li>
     *   <li>{@code adRating}</li>
     *   <li>{@code adTitle}</li>
     *   <li>{@code applovin_media_image}</li>
     *   <li>{@code applovin_media_replay_overlay}</li>
     *   <li>{@code learn_more_image}</li>
     *   <li>{@code learn_more_text}</li>
     *   <li>{@code mediaView}</li>
     *   <li>{@code overlay_learn_more_layout}</li>
     *   <li>{@code overlay_replay_image}</li>
     *   <li>{@code overlay_replay_layout}</li>
     *   <li>{@code replay_text}</li>
     * </ul>
     *
     */
    public static final class id {
        /**
         * <p>This is the value of the id resource "imageView"
         *
         */
        public static final int imageView = 0x7f0a0164;

        /**
         * <p>This is the value of the id resource "listView"
         *
         */
        public static final int listView = 0x7f0a018b;

        /**
         * <p>This is the value of the id resource "adContainer"
         *
         */
        public static final int adContainer = 0x7f0a004c;

        /**
         * <p>This is the value of the id resource "adDescription"
         *
         */
        public static final int adDescription;

        /**
         * <p>This is the value of the id resource "adDetails"
         *
         */
        public static final int adDetails = 0x7f0a004e;

        /**
         * <p>This is the value of the id resource "adIcon"
         *
         */
        public static final int adIcon;

        /**
         * <p>This is the value of the id resource "adRating"
         *
         */
        public static final int adRating;

        /**
         * <p>This is the value of the id resource "adTitle"
         *
         */
        public static final int adTitle;

        /**
         * <p>This is the value of the id resource "applovin_media_image"
         *
         */
        public static final int applovin_media_image;

        /**
         * <p>This is the value of the id resource "applovin_media_replay_overlay"
         *
         */
        public static final int applovin_media_replay_overlay;

        /**
         * <p>This is the value of the id resource "learn_more_image"
         *
         */
        public static final int learn_more_image = 0x7f0a017c;

        /**
         * <p>This is the value of the id resource "learn_more_text"
         *
         */
        public static final int learn_more_text = 0x7f0a017d;

        /**
         * <p>This is the value of the id resource "mediaView"
         *
         */
        public static final int mediaView;

        /**
         * <p>This is the value of the id resource "overlay_learn_more_layout"
         *
         */
        public static final int overlay_learn_more_layout;

        /**
         * <p>This is the value of the id resource "overlay_replay_image"
         *
         */
        public static final int overlay_replay_image = 0x7f0a01ec;

        /**
         * <p>This is the value of the id resource "overlay_replay_layout"
         *
         */
        public static final int overlay_replay_layout;

        /**
         * <p>This is the value of the id resource "replay_text"
         *
         */
        public static final int replay_text = 0x7f0a029e;

        private id() {}

        static {
            adDescription = 0x7f0a004d;
            adIcon = 0x7f0a004f;
            adRating = 0x7f0a0050;
            adTitle = 0x7f0a0051;
            applovin_media_image = 0x7f0a0099;
            applovin_media_replay_overlay = 0x7f0a009a;
            mediaView = 0x7f0a01a5;
            overlay_learn_more_layout = 0x7f0a01eb;
            overlay_replay_layout = 0x7f0a01ed;
        }
    }

    /**
     * Drawable resources.
     *
     * <p>Included drawable:</p>
     * <ul>
     *   <li>{@code applovin_card_learn_more}</li>
     *   <li>{@code applovin_card_play}</li>
     *   <li>{@code applovin_card_replay}</li>
     *   <li>{@code applovin_ic_check_mark}</li>
     *   <li>{@code applovin_ic_disclosure_arrow}</li>
     *   <li>{@code applovin_ic_x_mark}</li>
     *   <li>{@code applovin_logo}</li>
     *   <li>{@code applovin_star_sprite_0}</li>
     *   <li>{@code applovin_star_sprite_0_0}</li>
     *   <li>{@code applovin_star_sprite_0_5}</li>
     *   <li>{@code applovin_star_sprite_1_0}</li>
     *   <li>{@code applovin_star_sprite_1_5}</li>
     *   <li>{@code applovin_star_sprite_2_0}</li>
     *   <li>{@code applovin_star_sprite_2_5}</li>
     *   <li>{@code applovin_star_sprite_3_0}</li>
     *   <li>{@code applovin_star_sprite_3_5}</li>
     *   <li>{@code applovin_star_sprite_4_0}</li>
     *   <li>{@code applovin_star_sprite_4_5}</li>
     *   <li>{@code applovin_star_sprite_5_0}</li>
     *   <li>{@code applovin_card_muted}</li>
     *   <li>{@code applovin_card_unmuted}</li>
     * </ul>
     *
     */
    public static final class drawable {
        /**
         * <p>This is the value of the drawable resource "applovin_card_learn_more"
         *
         */
        public static final int applovin_card_learn_more = 0x7f080069;

        /**
         * <p>This is the value of the drawable resource "applovin_card_play"
         *
         */
        public static final int applovin_card_play = 0x7f08006b;

        /**
         * <p>This is the value of the drawable resource "applovin_card_replay"
         *
         */
        public static final int applovin_card_replay = 0x7f08006c;

        /**
         * <p>This is the value of the drawable resource "applovin_ic_check_mark"
         *
         */
        public static final int applovin_ic_check_mark = 0x7f08006e;

        /**
         * <p>This is the value of the drawable resource "applovin_ic_disclosure_arrow"
         *
         */
        public static final int applovin_ic_disclosure_arrow = 0x7f08006f;

        /**
         * <p>This is the value of the drawable resource "applovin_ic_x_mark"
         *
         */
        public static final int applovin_ic_x_mark = 0x7f080070;

        /**
         * <p>This is the value of the drawable resource "applovin_logo"
         *
         */
        public static final int applovin_logo = 0x7f080071;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_0"
         *
         */
        public static final int applovin_star_sprite_0 = 0x7f080072;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_0_0"
         *
         */
        public static final int applovin_star_sprite_0_0 = 0x7f080073;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_0_5"
         *
         */
        public static final int applovin_star_sprite_0_5 = 0x7f080074;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_1_0"
         *
         */
        public static final int applovin_star_sprite_1_0 = 0x7f080075;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_1_5"
         *
         */
        public static final int applovin_star_sprite_1_5 = 0x7f080076;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_2_0"
         *
         */
        public static final int applovin_star_sprite_2_0 = 0x7f080077;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_2_5"
         *
         */
        public static final int applovin_star_sprite_2_5 = 0x7f080078;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_3_0"
         *
         */
        public static final int applovin_star_sprite_3_0 = 0x7f080079;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_3_5"
         *
         */
        public static final int applovin_star_sprite_3_5 = 0x7f08007a;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_4_0"
         *
         */
        public static final int applovin_star_sprite_4_0 = 0x7f08007b;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_4_5"
         *
         */
        public static final int applovin_star_sprite_4_5 = 0x7f08007c;

        /**
         * <p>This is the value of the drawable resource "applovin_star_sprite_5_0"
         *
         */
        public static final int applovin_star_sprite_5_0 = 0x7f08007d;

        /**
         * <p>This is the value of the drawable resource "applovin_card_muted"
         *
         */
        public static final int applovin_card_muted;

        /**
         * <p>This is the value of the drawable resource "applovin_card_unmuted"
         *
         */
        public static final int applovin_card_unmuted;

        private drawable() {}

        static {
            applovin_card_muted = 0x7f08006a;
            applovin_card_unmuted = 0x7f08006d;
        }
    }

    /**
     * Dimension resources.
     *
     * <p>Included dimens:</p>
     * <ul>
     *   <li>{@code applovin_sdk_actionBarHeight}</li>
     *   <li>{@code applovin_sdk_mediationDebuggerDetailListItemTextSize}</li>
     *   <li>{@code applovin_sdk_mediationDebuggerSectionHeight}</li>
     *   <li>{@code applovin_sdk_mediationDebuggerSectionTextSize}</li>
     * </ul>
     *
     */
    public static final class dimen {
        private dimen() {}

        /**
         * <p>This is the value of the dimen resource "applovin_sdk_actionBarHeight"
         *
         */
        public static final int applovin_sdk_actionBarHeight = 0x7f070061;

        /**
         * <p>This is the value of the dimen resource "applovin_sdk_mediationDebuggerDetailListItemTextSize"
         *
         */
        public static final int applovin_sdk_mediationDebuggerDetailListItemTextSize = 0x7f070062;

        /**
         * <p>This is the value of the dimen resource "applovin_sdk_mediationDebuggerSectionHeight"
         *
         */
        public static final int applovin_sdk_mediationDebuggerSectionHeight = 0x7f070063;

        /**
         * <p>This is the value of the dimen resource "applovin_sdk_mediationDebuggerSectionTextSize"
         *
         */
        public static final int applovin_sdk_mediationDebuggerSectionTextSize = 0x7f070064;
    }

    /**
     * Color resources.
     *
     * <p>Included colors:</p>
     * <ul>
     *   <li>{@code applovin_sdk_actionBarBackground}</li>
     *   <li>{@code applovin_sdk_checkmarkColor}</li>
     *   <li>{@code applovin_sdk_colorEdgeEffect}</li>
     *   <li>{@code applovin_sdk_disclosureButtonColor}</li>
     *   <li>{@code applovin_sdk_listViewBackground}</li>
     *   <li>{@code applovin_sdk_listViewSectionTextColor}</li>
     *   <li>{@code applovin_sdk_textColorPrimary}</li>
     *   <li>{@code applovin_sdk_xmarkColor}</li>
     * </ul>
     *
     */
    public static final class color {
        private color() {}

        /**
         * <p>This is the value of the color resource "applovin_sdk_actionBarBackground"
         *
         */
        public static final int applovin_sdk_actionBarBackground = 0x7f06001b;

        /**
         * <p>This is the value of the color resource "applovin_sdk_checkmarkColor"
         *
         */
        public static final int applovin_sdk_checkmarkColor = 0x7f06001c;

        /**
         * <p>This is the value of the color resource "applovin_sdk_colorEdgeEffect"
         *
         */
        public static final int applovin_sdk_colorEdgeEffect = 0x7f06001d;

        /**
         * <p>This is the value of the color resource "applovin_sdk_disclosureButtonColor"
         *
         */
        public static final int applovin_sdk_disclosureButtonColor = 0x7f06001e;

        /**
         * <p>This is the value of the color resource "applovin_sdk_listViewBackground"
         *
         */
        public static final int applovin_sdk_listViewBackground = 0x7f06001f;

        /**
         * <p>This is the value of the color resource "applovin_sdk_listViewSectionTextColor"
         *
         */
        public static final int applovin_sdk_listViewSectionTextColor = 0x7f060020;

        /**
         * <p>This is the value of the color resource "applovin_sdk_textColorPrimary"
         *
         */
        public static final int applovin_sdk_textColorPrimary = 0x7f060021;

        /**
         * <p>This is the value of the color resource "applovin_sdk_xmarkColor"
         *
         */
        public static final int applovin_sdk_xmarkColor = 0x7f060022;
    }
}
