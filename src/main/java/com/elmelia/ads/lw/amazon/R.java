package com.elmelia.ads.lw.amazon;

public final class R {
    private R() {}

    /**
     * Attribute declarations.
     *
     * <p>Included attributes:</p>
     * <ul>
     *   <li>{@code LVDOBannerAd_LoadAdOnCreate}</li>
     *   <li>{@code LVDOBannerAd_elmeliaAdSize}</li>
     *   <li>{@code LVDOBannerAd_elmeliaAdUnitId}</li>
     * </ul>
     * <p>Included attributes for {@code LVDOCircleImageView}:</p>
     * <ul>
     *   <li>{@code LVDOCircleImageView_civ_border_color}</li>
     *   <li>{@code LVDOCircleImageView_civ_border_overlay}</li>
     *   <li>{@code LVDOCircleImageView_civ_border_width}</li>
     *   <li>{@code LVDOCircleImageView_civ_circle_background_color}</li>
     * </ul>
     *
     */
    public static final class styleable {
        /**
         * <p>This symbol is the offset where the {@link attr#LoadAdOnCreate}
         * attribute's value can be found in the {@link #LVDOBannerAd} array.
         *
         */
        public static final int LVDOBannerAd_LoadAdOnCreate = 0;

        /**
         * <p>This symbol is the offset where the {@link attr#elmeliaAdSize}
         * attribute's value can be found in the {@link #LVDOBannerAd} array.
         *
         */
        public static final int LVDOBannerAd_elmeliaAdSize = 1;

        /**
         * <p>This symbol is the offset where the {@link attr#elmeliaAdUnitId}
         * attribute's value can be found in the {@link #LVDOBannerAd} array.
         *
         */
        public static final int LVDOBannerAd_elmeliaAdUnitId = 2;

        /**
         * <p>This symbol is the offset where the {@link attr#civ_border_color}
         *  attribute's value can be found in the {@link #LVDOCircleImageView} array.
         *
         */
        public static final int LVDOCircleImageView_civ_border_color = 0;

        /**
         * <p>This symbol is the offset where the {@link attr#civ_border_overlay}
         *  attribute's value can be found in the {@link #LVDOCircleImageView} array.
         *
         */
        public static final int LVDOCircleImageView_civ_border_overlay = 1;

        /**
         * <p>This symbol is the offset where the {@link attr#civ_border_width}
         *  attribute's value can be found in the {@link #LVDOCircleImageView} array.
         *
         */
        public static final int LVDOCircleImageView_civ_border_width = 2;

        public static final int LVDOCircleImageView_civ_circle_background_color = 3;

        /**
         * Attributes that can be used with a LVDOBannerAd.
         * <p>Includes the following attributes:</p>
         * <ol>
         * <li>{@link #LVDOBannerAd_LoadAdOnCreate LoadAdOnCreate}</li>
         * <li>{@link #LVDOBannerAd_elmeliaAdSize elmeliaAdSize}</li>
         * <li>{@link #LVDOBannerAd_elmeliaAdUnitId elmeliaAdUnitId}</li>
         * </ol>
         *
         */
        public static final int[] LVDOBannerAd = {
                0x7f040000, 0x7f040251, 0x7f040252
        };

        /**
         * Attributes that can be used with a LVDOCircleImageView.
         * <p>Includes the following attributes:</p>
         * <ol>
         * <li>{@link #LVDOCircleImageView_civ_border_color civ_border_color}</li>
         * <li>{@link #LVDOCircleImageView_civ_border_overlay civ_border_overlay}</li>
         * <li>{@link #LVDOCircleImageView_civ_border_width civ_border_width}</li>
         * <li>{@link #LVDOCircleImageView_civ_circle_background_color civ_circle_background_color}</li>
         * </ol>
         *
         */
        public static final int[] LVDOCircleImageView = {
                0x7f040087, 0x7f040088, 0x7f040089, 0x7f04008a
        };

        private styleable() {}
    }

    /**
     * String resources.
     *
     * <p>Included strings:</p>
     * <ul>
     *   <li>{@code chocolate_skip}</li>
     *   <li>{@code chocolate_skip_in}</li>
     * </ul>
     *
     */
    public static final class string {
        private string() {}

        /**
         * <p>This is the value of the string resource "chocolate_skip"
         *
         */
        public static final int chocolate_skip = 0x7f110095;

        /**
         * <p>This is the value of the string resource "chocolate_skip_in"
         *
         */
        public static final int chocolate_skip_in = 0x7f110096;
    }

    /**
     * Raw resources.
     *
     * <p>Included raw:</p>
     * <ul>
     *   <li>{@code ad_bg_sound}</li>
     *   <li>{@code vast2}</li>
     *   <li>{@code vast4}</li>
     *   <li>{@code vast_verifications_extension}</li>
     *   <li>{@code vast_vpaid}</li>
     * </ul>
     *
     */
    public static final class raw {
        private raw() {}

        /**
         * <p>This is the value of the raw resource "ad_bg_sound"
         *
         */
        public static final int ad_bg_sound = 0x7f100000;

        /**
         * <p>This is the value of the raw resource "vast2"
         *
         */
        public static final int vast2 = 0x7f100002;

        /**
         * <p>This is the value of the raw resource "vast4"
         *
         */
        public static final int vast4 = 0x7f100003;

        /**
         * <p>This is the value of the raw resource "vast_verifications_extension"
         *
         */
        public static final int vast_verifications_extension = 0x7f100004;

        /**
         * <p>This is the value of the raw resource "vast_vpaid"
         *
         */
        public static final int vast_vpaid = 0x7f100005;
    }

    /**
     * Layout resources.
     *
     * <p>Included layout:</p>
     * <ul>
     *   <li>{@code choc_mute_button}</li>
     *   <li>{@code choc_skip_button}</li>
     * </ul>
     *
     */
    public static final class layout {
        private layout() {}

        /**
         * <p>This is the value of the layout resource "choc_mute_button"
         *
         */
        public static final int choc_mute_button = 0x7f0d002b;

        /**
         * <p>This is the value of the layout resource "choc_skip_button"
         *
         */
        public static final int choc_skip_button = 0x7f0d002c;
    }

    /**
     * ID resources.
     *
     * <p>Included ids:</p>
     * <ul>
     *   <li>{@code BANNER}</li>
     *   <li>{@code IAB_MRECT}</li>
     * </ul>
     *
     */
    public static final class id {
        private id() {}

        /**
         * <p>This is the value of the id resource "BANNER"
         *
         */
        public static final int BANNER = 0x7f0a0002;

        /**
         * <p>This is the value of the id resource "IAB_MRECT"
         *
         */
        public static final int IAB_MRECT = 0x7f0a0008;
    }

    /**
     * Drawable resources.
     *
     * <p>Included drawable:</p>
     * <ul>
     *   <li>{@code choc_close_large_white_18dp}</li>
     *   <li>{@code choc_close_small_white_18dp}</li>
     *   <li>{@code choc_volume_off_large_white_18dp}</li>
     *   <li>{@code choc_volume_off_small_white_18dp}</li>
     *   <li>{@code choc_volume_up_large_white_18dp}</li>
     *   <li>{@code choc_volume_up_small_white_18dp}</li>
     * </ul>
     *
     */
    public static final class drawable {
        private drawable() {}

        /**
         * <p>This is the value of the drawable resource "choc_close_large_white_18dp"
         *
         */
        public static final int choc_close_large_white_18dp = 0x7f0800ac;

        /**
         * <p>This is the value of the drawable resource "choc_close_small_white_18dp"
         *
         */
        public static final int choc_close_small_white_18dp = 0x7f0800ad;

        /**
         * <p>This is the value of the drawable resource "choc_volume_off_large_white_18dp"
         *
         */
        public static final int choc_volume_off_large_white_18dp = 0x7f0800ae;

        /**
         * <p>This is the value of the drawable resource "choc_volume_off_small_white_18dp"
         *
         */
        public static final int choc_volume_off_small_white_18dp = 0x7f0800af;

        /**
         * <p>This is the value of the drawable resource "choc_volume_up_large_white_18dp"
         *
         */
        public static final int choc_volume_up_large_white_18dp = 0x7f0800b0;

        /**
         * <p>This is the value of the drawable resource "choc_volume_up_small_white_18dp"
         *
         */
        public static final int choc_volume_up_small_white_18dp = 0x7f0800b1;
    }

    /**
     * Dimension resources.
     *
     * <p>Included dimens:</p>
     * <ul>
     *   <li>{@code mrec_ad_height}</li>
     *   <li>{@code mrec_ad_width}</li>
     * </ul>
     *
     */
    public static final class dimen {
        private dimen() {}

        /**
         * <p>This is the value of the dimen resource "mrec_ad_height"
         *
         */
        public static final int mrec_ad_height = 0x7f07012d;

        /**
         * <p>This is the value of the dimen resource "mrec_ad_width"
         *
         */
        public static final int mrec_ad_width = 0x7f07012e;
    }

    /**
     * Color resources.
     *
     * <p>Included colors:</p>
     * <ul>
     *   <li>{@code choc_button_bg_color}</li>
     *   <li>{@code choc_button_text_color}</li>
     * </ul>
     *
     */
    public static final class color {
        private color() {}

        /**
         * <p>This is the value of the color resource "choc_button_bg_color"
         *
         */
        public static final int choc_button_bg_color = 0x7f060037;

        /**
         * <p>This is the value of the color resource "choc_button_text_color"
         *
         */
        public static final int choc_button_text_color = 0x7f060038;
    }

    /**
     * Bool resources.
     *
     * <p>Included bool:</p>
     * <ul>
     *   <li>{@code enable_elmelia_logs}</li>
     *   <li>{@code isTablet}</li>
     * </ul>
     *
     */
    public static final class bool {
        private bool() {}

        /**
         * <p>This is the value of the bool resource "enable_elmelia_logs"
         *
         */
        public static final int enable_elmelia_logs = 0x7f050003;

        /**
         * <p>This is the value of the bool resource "isTablet"
         *
         */
        public static final int isTablet = 0x7f050004;
    }

    /**
     * Attribute resources.
     *
     * <p>Included attr:</p>
     * <ul>
     *   <li>{@code LoadAdOnCreate}</li>
     *   <li>{@code civ_border_color}</li>
     *   <li>{@code civ_border_overlay}</li>
     *   <li>{@code civ_border_width}</li>
     *   <li>{@code civ_circle_background_color}</li>
     *   <li>{@code elmeliaAdSize}</li>
     *   <li>{@code elmeliaAdUnitId}</li>
     * </ul>
     *
     */
    public static final class attr {
        private attr() {}

        /**
         * <p>This is the value of the attr resource "LoadAdOnCreate"
         *
         */
        public static final int LoadAdOnCreate = 0x7f040000;

        /**
         * <p>This is the value of the attr resource "civ_border_color"
         *
         */
        public static final int civ_border_color = 0x7f040087;

        /**
         * <p>This is the value of the attr resource "civ_border_overlay"
         *
         */
        public static final int civ_border_overlay = 0x7f040088;

        /**
         * <p>This is the value of the attr resource "civ_border_width"
         *
         */
        public static final int civ_border_width = 0x7f040089;

        /**
         * <p>This is the value of the attr resource "civ_circle_background_color"
         *
         */
        public static final int civ_circle_background_color = 0x7f04008a;

        /**
         * <p>This is the value of the attr resource "elmeliaAdSize"
         *
         */
        public static final int elmeliaAdSize = 0x7f040251;

        /**
         * <p>This is the value of the attr resource "elmeliaAdUnitId"
         *
         */
        public static final int elmeliaAdUnitId = 0x7f040252;
    }
}
