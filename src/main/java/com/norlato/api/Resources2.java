/*
 * Groups named integer constants under one nested class so that several modules can refer to the
 * same values by name. Each constant is public, static and final with a literal initializer, so
 * nothing here runs or changes at runtime. The declaration order follows neither the names nor the
 * values, so a new entry can go anywhere without affecting the others.
 */
package com.norlato.api;

/**
 * Holds application resources as references for reuse among modules.
 */
public final class Resources2 {

    /**
     * Application strings.
     */
    public static final class StringResources {

        /**
         * Each value is a compile-time constant, so Java copies it into every class that reads it;
         * after an edit, code compiled against the old value keeps using that old value until it
         * is rebuilt.
         */
        public static final int status_bar_notification_info_overflow =
                2131886832;
        /**
         * The title and subtitle of the same card have adjacent values, 2131886381 and 2131886380,
         * but the subtitle is declared first.
         */
        public static final int norlato_api_free_session_limit_card_subtitle =
                2131886380;
        public static final int norlato_api_free_session_limit_card_title =
                2131886381;
        /**
         * Units come in a long form and a _short form declared apart from each other; here
         * feet_short is 2131886363 and feet is 2131886362.
         */
        public static final int feet_short = 2131886363;
        /**
         * The matching metric entries appear later as norlato_api_metric_weight_format and
         * norlato_api_metric_height_format, and the imperial height entries are split between a
         * plain form and a _short form.
         */
        public static final int norlato_api_imperial_weight_format =
                2131886388;
        public static final int password_toggle_content_description =
                2131886593;
        public static final int search_menu_title = 2131886726;
        public static final int kg_short = 2131886461;
        public static final int norlato_api_imperial_height_format_short =
                2131886387;
        public static final int abc_activity_chooser_view_see_all = 2131886084;
        public static final int path_password_eye = 2131886594;
        public static final int feet = 2131886362;
        public static final int inch = 2131886455;
        /**
         * The three gender entries, na here and female and male further down, have the values
         * 2131886384, 2131886382 and 2131886383.
         */
        public static final int norlato_api_gender_na = 2131886384;
        public static final int yard_short = 2131886889;
        public static final int abc_searchview_description_submit = 2131886104;
        public static final int abc_searchview_description_query = 2131886102;
        public static final int abc_font_family_menu_material = 2131886097;
        public static final int path_password_strike_through = 2131886597;
        public static final int abc_action_mode_done = 2131886083;
        public static final int abc_searchview_description_search = 2131886103;
        public static final int cm_short = 2131886229;
        public static final int appbar_scrolling_view_behavior = 2131886188;
        public static final int abc_activitychooserview_choose_application =
                2131886085;
        public static final int stone = 2131886833;
        public static final int profile_male = 2131886659;
        public static final int norlato_api_metric = 2131886389;
        /**
         * The language entries are spread through the list, yet their values run from 2131886466
         * to 2131886471 without gaps, with chinese lowest and spanish highest.
         */
        public static final int language_french = 2131886468;
        public static final int cancel = 2131886206;
        public static final int abc_shareactionprovider_share_with =
                2131886106;
        public static final int km_short = 2131886462;
        public static final int meters_short = 2131886486;
        /**
         * The general no-network entry is separate from the two login variants declared below.
         */
        public static final int error_no_network = 2131886320;
        public static final int abc_font_family_display_1_material =
                2131886092;
        public static final int abc_font_family_headline_material =
                2131886096;
        public static final int norlato_api_metric_weight_format = 2131886391;
        public static final int abc_shareactionprovider_share_with_application
                = 2131886107;
        public static final int abc_font_family_caption_material = 2131886091;
        public static final int norlato_api_gender_female = 2131886382;
        public static final int abc_font_family_title_material = 2131886099;
        public static final int abc_font_family_display_2_material =
                2131886093;
        public static final int abc_action_bar_home_description = 2131886080;
        public static final int abc_font_family_display_4_material =
                2131886095;
        public static final int language_english = 2131886467;
        public static final int please_wait = 2131886624;
        public static final int abc_font_family_display_3_material =
                2131886094;
        public static final int language_portuguese = 2131886470;
        public static final int abc_toolbar_collapse_description = 2131886108;
        public static final int meters = 2131886485;
        public static final int mm_short = 2131886497;
        public static final int miles_short = 2131886488;
        /**
         * Stone has three entries, stone, stone_short and stone_label_format, with values
         * 2131886833 to 2131886835.
         */
        public static final int stone_short = 2131886835;
        public static final int abc_font_family_button_material = 2131886090;
        public static final int abc_font_family_subhead_material = 2131886098;
        public static final int abc_font_family_body_2_material = 2131886089;
        public static final int profile_female = 2131886652;
        public static final int abc_capital_on = 2131886087;
        public static final int abc_font_family_body_1_material = 2131886088;
        public static final int abc_search_hint = 2131886100;
        public static final int error_login_no_network = 2131886316;
        public static final int abc_action_menu_overflow_description =
                2131886082;
        public static final int stone_label_format = 2131886834;
        public static final int language_spanish = 2131886471;
        public static final int character_counter_pattern = 2131886226;
        public static final int lbs_short = 2131886473;
        public static final int abc_action_bar_up_description = 2131886081;
        public static final int yard = 2131886888;
        public static final int miles = 2131886487;
        public static final int path_password_eye_mask_strike_through =
                2131886595;
        public static final int language_german = 2131886469;
        public static final int ok = 2131886581;
        public static final int norlato_api_metric_height_format = 2131886390;
        /**
         * Both login no-network entries remain constants, so deleting either one stops any code
         * that still names it from compiling.
         */
        public static final int error_login_no_network_old = 2131886317;
        public static final int inch_short = 2131886456;
        public static final int bottom_sheet_behavior = 2131886205;
        public static final int abc_capital_off = 2131886086;
        public static final int path_password_eye_mask_visible = 2131886596;
        public static final int grams = 2131886434;
        public static final int grams_short = 2131886435;
        public static final int abc_searchview_description_clear = 2131886101;
        public static final int abc_searchview_description_voice = 2131886105;
        public static final int norlato_api_gender_male = 2131886383;
        public static final int norlato_api_imperial = 2131886385;
        public static final int norlato_api_imperial_height_format =
                2131886386;
        /**
         * No two constants in this class share a value, so any of them can be used together as
         * case labels in one switch without a duplicate-label compile error.
         */
        public static final int language_chinese = 2131886466;
    }
}
