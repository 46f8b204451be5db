package dalrodex.norrolio.gameconsole.com;

public final class R {
    public static final class anim {
        /** <p>Slide from center to left animation</p> 
         *  <p>Slide from center to left animation</p>  */
        public static int cat_tab_center_to_left_animation=0x7f040000;
        /** <p>Slide from center to right animation</p> 
         *  <p>Slide from center to right animation</p>  */
        public static int cat_tab_center_to_right_animation=0x7f040001;
        public static int cat_tab_exit_to_left_animation=0x7f040002;
        public static int cat_tab_exit_to_right_animation=0x7f040003;
        /** <p>Fade in animation to alpha value</p> 
         *  <p>Fade in animation to alpha value</p>  */
        public static int cat_tab_fade_in=0x7f040004;
        /** <p>Fade out animation to alpha value</p> 
         *  <p>Fade out animation to alpha value</p>  */
        public static int cat_tab_fade_out=0x7f040005;
        public static int cat_tab_left_to_center_animation=0x7f040006;
        public static int cat_tab_left_to_exit_animation=0x7f040007;
        public static int cat_tab_right_to_center_animation=0x7f040008;
        public static int cat_tab_right_to_exit_animation=0x7f040009;
        /** <p>Hides overlay</p> 
         *  <p>Hides overlay</p>  */
        public static int close_overlay=0x7f04000a;
        /** <p>Fade in animation with rotation</p> 
         *  <p>Fade in animation with rotation</p>  */
        public static int fade_in_and_rotate_animation=0x7f04000b;
        /** <p>Fade in animation</p> 
         *  <p>Fade in animation</p>  */
        public static int fade_in_animation=0x7f04000c;
        /** <p>Fade out animation</p> 
         *  <p>Fade out animation</p>  */
        public static int fade_out_animation=0x7f04000d;
        public static int grow=0x7f04000e;
        /** <p>Left to right animation for exit</p> 
         *  <p>Left to right animation for exit</p>  */
        public static int left_exit_to_right_animation=0x7f04000f;
        /** <p>Left to right animation for exit</p> 
         *  <p>Left to right animation for exit</p>  */
        public static int left_to_right_exit_animation=0x7f040010;
        public static int list_layout_controller=0x7f040011;
        public static int loading_fade_out_animation=0x7f040012;
        /** <p>Right to left animation for exit</p> 
         *  <p>Right to left animation for exit</p>  */
        public static int right_exit_to_left_animation=0x7f040013;
        /** <p>Right to left animation for exit</p> 
         *  <p>Right to left animation for exit</p>  */
        public static int right_to_left_exit_animation=0x7f040014;
        public static int rotate_animation_infinite=0x7f040015;
        /** <p>Scrolling hint animation</p> 
         *  <p>Scrolling hint animation</p>  */
        public static int scrolling_hint_animation=0x7f040016;
        public static int show_cat_toolbar_animation=0x7f040017;
        /** <p>Shows overlay</p> 
         *  <p>Shows overlay</p>  */
        public static int show_overlay=0x7f040018;
        /** <p>Up and down animation</p> 
         *  <p>Up and down animation</p>  */
        public static int up_down_animation=0x7f040019;
    }
    public static final class attr {
    }
    public static final class color {
        public static int overlay_transparency_level=0x7f050002;
        public static int semi_transparent_black=0x7f050001;
        /** <p>Transparent 100%</p> 
         *  <p>Transparent 100%</p>  */
        public static int transparent=0x7f050000;
        /** <p>White color</p> 
         *  <p>White color</p>  */
        public static int white=0x7f050003;
    }
    public static final class dimen {
        /** <p>XML: dimen: Ad dialog body text width</p> 
         *  <p>Ad dialog body text width</p>  */
        public static int award_ad_body_text_width=0x7f070012;
        /** <p>space between icons and text</p> 
         *  <p>space between icons and text</p>  */
        public static int award_dialog_award_to_icon_margin=0x7f0700aa;
        /** <p>XML: dimen: Award dialog body text height</p> 
         *  <p>Award dialog body text height</p>  */
        public static int award_dialog_body_text_height=0x7f07003f;
        /** <p>XML: dimen: Award dialog body text width</p> 
         *  <p>Award dialog body text width</p>  */
        public static int award_dialog_body_text_width=0x7f07003e;
        /** <p>XML: dimen: Btn Img Height</p> 
         *  <p>buttons image height</p>  */
        public static int award_dialog_btn_img_height=0x7f070092;
        /** <p>XML: dimen: Btn Img Width</p> 
         *  <p>buttons image width</p>  */
        public static int award_dialog_btn_img_width=0x7f070091;
        /** <p>XML: dimen: Button height</p> 
         *  <p>Award dialog button height</p>  */
        public static int award_dialog_button_height=0x7f070009;
        /** <p>XML: dimen: Button margin bottom</p> 
         *  <p>Award dialog button margin bottom</p>  */
        public static int award_dialog_button_margin_bottom=0x7f070007;
        /** <p>XML: dimen: Button margin top</p> 
         *  <p>Award dialog button margin top</p>  */
        public static int award_dialog_button_margin_top=0x7f070006;
        /** <p>XML: dimen: Button width</p> 
         *  <p>Award dialog button width</p>  */
        public static int award_dialog_button_width=0x7f070008;
        /** <p>Close OK button margin bottom</p> 
         *  <p>Close OK button margin bottom</p>  */
        public static int award_dialog_close_ok_btn_margin_buttom=0x7f0700b2;
        /** <p>XML: dimen: Close button margin top</p> 
         *  <p>Close button margin top</p>  */
        public static int award_dialog_close_ok_btn_margin_top=0x7f070014;
        /** <p>XML: dimen: Award dialog earned margin top</p> 
         *  <p>Award dialog earned margin top</p>  */
        public static int award_dialog_earned_margin_top=0x7f07000f;
        /** <p>XML: dimen: Btn Img Height</p> 
         *  <p>landscape buttons image height</p>  */
        public static int award_dialog_land_btn_img_height=0x7f070094;
        /** <p>XML: dimen: Btn Img Width</p> 
         *  <p>landscape buttons image width</p>  */
        public static int award_dialog_land_btn_img_width=0x7f070093;
        public static int award_dialog_level_up_coins_icon_margin_bottom=0x7f0700d7;
        /** <p>XML: dimen: Layout margin bottom</p> 
         *  <p>Award dialog layout margin bottom</p>  */
        public static int award_dialog_margin_bottom=0x7f07000e;
        public static int award_dialog_margin_sides=0x7f0700a8;
        /** <p>XML: dimen: Layout margin top</p> 
         *  <p>Award dialog layout margin top</p>  */
        public static int award_dialog_margin_top=0x7f07000d;
        /** <p>XML: dimen: Next button margin right</p> 
         *  <p>Next button margin right</p>  */
        public static int award_dialog_next_button_margin_right=0x7f070005;
        /** <p>XML: dimen: Share button margin left</p> 
         *  <p>Share button margin left</p>  */
        public static int award_dialog_share_button_margin_left=0x7f070004;
        /** <p>space between text and award</p> 
         *  <p>space between text and award</p>  */
        public static int award_dialog_text_to_award_margin=0x7f0700a9;
        /** <p>XML: dimen: Title margin top</p> 
         *  <p>Award dialog title margin top</p>  */
        public static int award_dialog_title_margin_top=0x7f070002;
        /** <p>XML: dimen: Title text size</p> 
         *  <p>Award dialog title text size</p>  */
        public static int award_dialog_title_text_size=0x7f070003;
        /** <p>XML: dimen: Margin top</p> 
         *  <p>Award earned goods margin top</p>  */
        public static int award_earned_goods_margin_top=0x7f070013;
        /** <p>XML: dimen: Margin top</p> 
         *  <p>Award level up buttons layout margin top</p>  */
        public static int award_levelup_buttons_container_margin_top=0x7f070015;
        /** <p>XML: dimen: Default categories height</p> 
         *  <p>Default categories height</p>  */
        public static int catalog_categories_height=0x7f070039;
        /** <p>XML: dimen: Default categories width</p> 
         *  <p>Default categories width</p>  */
        public static int catalog_categories_width=0x7f070038;
        public static int catalog_description_size=0x7f0700b1;
        /** <p>XML: dimen: Catalog game description text size</p> 
         *  <p>Catalog game description text size</p>  */
        public static int catalog_game_desc_text_size=0x7f0700a7;
        /** <p>XML: dimen: Catalog game max height</p> 
         *  <p>Catalog game max height</p>  */
        public static int catalog_game_max_height=0x7f07003d;
        /** <p>XML: dimen: Catalog game Title text size</p> 
         *  <p>Catalog game Title text size</p>  */
        public static int catalog_game_title_text_size=0x7f0700a6;
        public static int catalog_mygames_height=0x7f07003b;
        public static int catalog_mygames_width=0x7f07003a;
        /** <p>XML: dimen: Default playbox height</p> 
         *  <p>Default playbox height</p>  */
        public static int catalog_playbox_height=0x7f070037;
        /** <p>XML: dimen: Default playbox width</p> 
         *  <p>Default playbox width</p>  */
        public static int catalog_playbox_width=0x7f070036;
        /** <p>XML: dimen: Default tab height</p> 
         *  <p>Default tab height</p>  */
        public static int catalog_tabs_height=0x7f070034;
        /** <p>XML: dimen: Text size on default tabs</p> 
         *  <p>Text size on default tabs</p>  */
        public static int catalog_tabs_text_size=0x7f070035;
        /** <p>XML: dimen: Default tab width</p> 
         *  <p>Default tab width</p>  */
        public static int catalog_tabs_width=0x7f070033;
        public static int catalog_title_size=0x7f0700b0;
        /** <p>XML: dimen: Toolbar for categories height</p> 
         *  <p>Toolbar for categories height</p>  */
        public static int categories_toolbar_height=0x7f07002c;
        public static int drawer_top_offset=0x7f0700ac;
        public static int game_dialog_height=0x7f070001;
        public static int game_dialog_mini_height=0x7f07000b;
        public static int game_dialog_width=0x7f070000;
        /** <p>XML: dimen: Game Page All Games Button width</p> 
         *  <p>Game Page All Games Button width</p>  */
        public static int game_page_all_games_width=0x7f07003c;
        /** <p>XML: dimen: Game Page Game description font size</p> 
         *  <p>Game Page Game description font size</p>  */
        public static int game_page_game_discription_font_size=0x7f070048;
        /** <p>XML: dimen: Game page Title text size</p> 
         *  <p>Game page Title text size</p>  */
        public static int game_page_game_title_text_size=0x7f070031;
        /** <p>XML: dimen: Game page latest missions text size</p> 
         *  <p>Game page latest missions text size</p>  */
        public static int game_page_latest_missions_text_size=0x7f070032;
        /** <p>XML: dimen: Game Page Play Button height</p> 
         *  <p>Game Page Play Button height</p>  */
        public static int game_page_play_button_height=0x7f07002f;
        /** <p>XML: dimen: Game Page Play Button width</p> 
         *  <p>Game Page Play Button width</p>  */
        public static int game_page_play_button_width=0x7f07002e;
        /** <p>XML: dimen: Game Page Player Stats Bar height</p> 
         *  <p>Game Page Player Stats Bar height</p>  */
        public static int game_page_player_stats_bar_height=0x7f070030;
        /** <p>XML: dimen: GoTo Menu DrawerAd MW Title</p> 
         *  <p>GoTo Menu Drawer Ad/MW Title marginBottom 15dp.</p>  */
        public static int goto_ad_title_marginBottom_15dp=0x7f070072;
        /** <p>XML: dimen: GoTo Menu DrawerAd MW Title</p> 
         *  <p>GoTo Menu Drawer Ad/MW Title marginTop 30dp.</p>  */
        public static int goto_ad_title_marginTop_30dp=0x7f070073;
        /** <p>XML: dimen: GoTo Menu DrawerAd MW Title</p> 
         *  <p>GoTo Menu Drawer Ad/MW Title textSize 27dp.</p>  */
        public static int goto_ad_title_textSize_27dp=0x7f070074;
        /** <p>XML: dimen: GoTo Menu Container</p> 
         *  <p>GoTo Menu Main Container marginLeft 20dp.</p>  */
        public static int goto_content_container_marginLeft_20dp=0x7f070075;
        /** <p>XML: dimen: GoTo Menu Container</p> 
         *  <p>GoTo Menu Main Container marginRight 20dp.</p>  */
        public static int goto_content_container_marginRight_20dp=0x7f070076;
        public static int goto_content_container_marginTop_45dp=0x7f070077;
        public static int goto_land_menu_main_layout_height=0x7f07006d;
        public static int goto_land_menu_main_layout_width=0x7f07006e;
        public static int goto_menu_back_to_game_button_margin_bottom=0x7f0700c7;
        public static int goto_menu_back_to_game_button_margin_top=0x7f0700bb;
        public static int goto_menu_button_container_height_wrap_content=0x7f07007c;
        public static int goto_menu_button_container_width=0x7f0700ba;
        public static int goto_menu_button_container_width_wrap_content=0x7f07007b;
        public static int goto_menu_button_more_missions_layout_height=0x7f0700b6;
        public static int goto_menu_button_more_missions_layout_height_wrap_content=0x7f0700ae;
        public static int goto_menu_button_more_missions_layout_width=0x7f0700b5;
        public static int goto_menu_button_more_missions_layout_width_wrap_content=0x7f0700ad;
        public static int goto_menu_button_more_missions_marginRight_50dp=0x7f070078;
        public static int goto_menu_button_text_size=0x7f0700b7;
        public static int goto_menu_button_text_width=0x7f0700be;
        public static int goto_menu_buttons_container2_marginTop_25dp=0x7f070088;
        public static int goto_menu_buttons_container2_marginTop_25dp_land=0x7f070089;
        public static int goto_menu_container_margin_top=0x7f0700b4;
        public static int goto_menu_land_back_button_more_missions_layout_height_wrap_content=0x7f07007e;
        public static int goto_menu_land_back_button_more_missions_layout_width_wrap_content=0x7f07007d;
        public static int goto_menu_land_back_to_game_height=0x7f0700b9;
        public static int goto_menu_land_back_to_game_width=0x7f0700b8;
        public static int goto_menu_land_button_more_missions_layout_height_wrap_content=0x7f07007a;
        public static int goto_menu_land_button_more_missions_layout_width_wrap_content=0x7f070079;
        public static int goto_menu_lower_buttons_margin_top=0x7f0700c5;
        public static int goto_menu_main_layout_height=0x7f07006b;
        public static int goto_menu_main_layout_width=0x7f07006c;
        public static int goto_menu_mini_container_margin_top=0x7f0700c6;
        public static int goto_menu_mini_height=0x7f0700c0;
        public static int goto_menu_mini_more_missions_other_games_margin_left=0x7f0700c1;
        public static int goto_menu_mini_more_missions_other_games_margin_right=0x7f0700c2;
        public static int goto_menu_mini_title_text_size=0x7f0700bc;
        public static int goto_menu_mini_width=0x7f0700bf;
        public static int goto_menu_title_text_size=0x7f0700b3;
        public static int goto_menu_title_underline_margin=0x7f0700bd;
        public static int goto_menu_top_buttons_margin_top=0x7f0700c3;
        public static int goto_menu_top_buttons_side_margin=0x7f0700c4;
        public static int goto_title_container_marginLeft_20dp=0x7f07006f;
        public static int goto_title_container_marginRight_20dp=0x7f070070;
        public static int goto_title_container_margintop_3dp=0x7f070071;
        /** <p>XML: dimen: GoTo Menu Text 1</p> 
         *  <p>GoTo Menu Text 1 Title marginBottom 15dp.</p>  */
        public static int goto_txt_1_marginBottom_15dp=0x7f070082;
        public static int goto_txt_1_marginLeft_0dp=0x7f070084;
        /** <p>XML: dimen: GoTo Menu Text 1</p> 
         *  <p>GoTo Menu Text 1 Title marginRight 50dp.</p>  */
        public static int goto_txt_1_marginRight_50dp=0x7f070081;
        public static int goto_txt_1_marginTop_5dp=0x7f070083;
        public static int goto_txt_1_textSize_20dp=0x7f0700af;
        /** <p>XML: dimen: GoTo Menu Text 2</p> 
         *  <p>GoTo Menu Text 2 layout marginBottom 15dp.</p>  */
        public static int goto_txt_2_layout_marginBottom_15dp=0x7f070086;
        /** <p>XML: dimen: GoTo Menu Text 2</p> 
         *  <p>GoTo Menu Text 2 layout marginTop 5dp.</p>  */
        public static int goto_txt_2_layout_marginTop_5dp=0x7f070087;
        /** <p>XML: dimen: GoTo Menu Text 2</p> 
         *  <p>GoTo Menu Text 2 layout width 130dp.</p>  */
        public static int goto_txt_2_layout_width_130dp=0x7f070085;
        public static int goto_txt_3_land_marginLeft_10dp=0x7f070080;
        public static int goto_txt_3_land_marginRight_63dp=0x7f07007f;
        /** <p>XML: dimen: GoTo Menu Text 3</p> 
         *  <p>GoTo Menu Text 3 layout marginBottom 15dp.</p>  */
        public static int goto_txt_3_marginBottom_15dp=0x7f07008a;
        /** <p>XML: dimen: GoTo Menu Text 3</p> 
         *  <p>GoTo Menu Text 3 layout marginLeft 10dp.</p>  */
        public static int goto_txt_3_marginLeft_10dp=0x7f07008b;
        /** <p>XML: dimen: GoTo Menu Text 3</p> 
         *  <p>GoTo Menu Text 3 layout marginRight 63dp.</p>  */
        public static int goto_txt_3_marginRight_63dp=0x7f07008c;
        /** <p>XML: dimen: GoTo Menu Text 3</p> 
         *  <p>GoTo Menu Text 3 layout marginTop 5dp.</p>  */
        public static int goto_txt_3_marginTop_5dp=0x7f07008d;
        /** <p>XML: dimen: GoTo Menu Text 4</p> 
         *  <p>GoTo Menu Text 4 layout width 130dp.</p>  */
        public static int goto_txt_4_layout_width_130dp=0x7f07008e;
        public static int goto_txt_4_marginBottom_15dp=0x7f07008f;
        public static int goto_txt_4_marginTop_5dp=0x7f070090;
        public static int gt_close_ok_btn_height=0x7f07009f;
        public static int gt_close_ok_btn_width=0x7f07009e;
        public static int gt_coins_text_size=0x7f070026;
        public static int gt_coins_web_view_container_height=0x7f0700a5;
        public static int gt_coins_web_view_container_width=0x7f0700a4;
        public static int gt_open_mission_wall_btn_height=0x7f070025;
        public static int gt_open_mission_wall_btn_width=0x7f070024;
        public static int gt_open_mission_wall_text_size=0x7f070029;
        public static int gt_open_mission_wall_web_view_container_height=0x7f070021;
        public static int gt_open_mission_wall_web_view_container_margin_bottom=0x7f070022;
        public static int gt_open_mission_wall_web_view_container_margin_left=0x7f070023;
        public static int gt_open_mission_wall_web_view_container_width=0x7f070020;
        /** <p>XML: dimen: Guided Tour open Mission Wall web view</p> 
         *  <p>Guided Tour open Mission Wall WebView height</p>  */
        public static int gt_open_mission_wall_web_view_height=0x7f07001e;
        public static int gt_open_mission_wall_web_view_margin_bottom=0x7f07001f;
        public static int gt_open_mission_wall_web_view_width=0x7f07001d;
        public static int gt_welcome_dialog_box_height=0x7f070099;
        public static int gt_welcome_dialog_box_margin_bottom=0x7f07009a;
        public static int gt_welcome_dialog_box_width=0x7f070098;
        public static int gt_welcome_text_size=0x7f070028;
        public static int gt_welcome_web_view_container_height=0x7f07009c;
        public static int gt_welcome_web_view_container_margin_bottom=0x7f07009d;
        public static int gt_welcome_web_view_container_width=0x7f07009b;
        /** <p>XML: dimen: GT XP text size</p> 
         *  <p>XP text size</p>  */
        public static int gt_xp_text_size=0x7f070027;
        public static int gt_xp_web_view_container_height=0x7f0700a3;
        public static int gt_xp_web_view_container_width=0x7f0700a2;
        public static int guided_tour_award_dialog_arrow_margin_bottom=0x7f07002a;
        public static int guided_tour_award_dialog_arrow_margin_left=0x7f0700a1;
        /** <p>XML: dimen: Guided Tour award dialog arrow margin right</p> 
         *  <p>Guided Tour award dialog arrow margin right</p>  */
        public static int guided_tour_award_dialog_arrow_margin_right=0x7f0700a0;
        /** <p>XML: dimen: Guided Tour award dialog msg margin bottom</p> 
         *  <p>Guided Tour award dialog msg margin bottom</p>  */
        public static int guided_tour_award_dialog_msg_margin_bottom=0x7f07001a;
        public static int guided_tour_award_bouncy_bill_margin_bottom=0x7f07001b;
        public static int guided_tour_launch_screen_arrow_margin_left=0x7f07001c;
        /** <p>XML: dimen: Guided Tour launch window height</p> 
         *  <p>Guided Tour launch window height</p>  */
        public static int guided_tour_launch_window_height=0x7f070018;
        public static int guided_tour_text_bubble_width=0x7f070016;
        /** <p>XML: dimen: Guided Tour text launch screen margin</p> 
         *  <p>Guided Tour text launch screen margin</p>  */
        public static int guided_tour_text_margin=0x7f070017;
        /** <p>XML: dimen: Guided Tour upper catalog title image height</p> 
         *  <p>Upper catalog title image height</p>  */
        public static int guided_tour_upper_catalog_title_cover_height=0x7f070019;
        public static int level_counterText=0x7f070096;
        public static int level_up_award_dalog_level_up_desc_margin_top=0x7f0700cb;
        public static int level_up_award_dalog_level_up_desc_text_size=0x7f0700cc;
        public static int level_up_award_dialog_bonus_coins_title_margin_left=0x7f0700cf;
        public static int level_up_award_dialog_bonus_coins_title_margin_top=0x7f0700d0;
        public static int level_up_award_dialog_bonus_title_margin_text_size=0x7f0700ce;
        public static int level_up_award_dialog_bonus_title_margin_top=0x7f0700cd;
        public static int level_up_award_dialog_icon_margin_right=0x7f0700da;
        public static int level_up_award_dialog_icon_margin_top=0x7f0700d9;
        public static int level_up_award_dialog_level_up_bonus_icon_height=0x7f0700d6;
        public static int level_up_award_dialog_level_up_bonus_icon_width=0x7f0700d5;
        public static int level_up_award_dialog_level_up_bonus_text_Size=0x7f0700d8;
        public static int level_up_award_dialog_level_up_icon_height=0x7f0700d4;
        public static int level_up_award_dialog_level_up_icon_width=0x7f0700d3;
        public static int level_up_award_dialog_stars_bottom_height=0x7f0700de;
        public static int level_up_award_dialog_stars_bottom_margin_bottom=0x7f0700df;
        public static int level_up_award_dialog_stars_bottom_width=0x7f0700dd;
        public static int level_up_award_dialog_stars_top_height=0x7f0700dc;
        public static int level_up_award_dialog_stars_top_width=0x7f0700db;
        public static int level_up_award_dialog_title_margin_left=0x7f0700c8;
        public static int level_up_award_dialog_title_margin_text_size=0x7f0700ca;
        public static int level_up_award_dialog_title_margin_top=0x7f0700c9;
        public static int level_up_award_dialog_xp_icon_height=0x7f0700d2;
        public static int level_up_award_dialog_xp_icon_width=0x7f0700d1;
        public static int loading_missions_text_margin=0x7f07002d;
        public static int m_level_up_portrait_image_layout_marginBelow=0x7f070095;
        public static int mission_award_dalog_mission_desc_margin_top=0x7f0700e3;
        public static int mission_award_dalog_mission_desc_text_size=0x7f0700e4;
        public static int mission_award_dialog_bonus_title_margin_text_size=0x7f0700e6;
        public static int mission_award_dialog_bonus_title_margin_top=0x7f0700e5;
        public static int mission_award_dialog_coins_icon_height=0x7f0700ed;
        public static int mission_award_dialog_coins_icon_margin_bottom=0x7f0700ee;
        public static int mission_award_dialog_coins_icon_margin_left=0x7f0700ef;
        public static int mission_award_dialog_coins_icon_width=0x7f0700ec;
        public static int mission_award_dialog_coins_margin_left=0x7f0700f0;
        public static int mission_award_dialog_coins_text_size=0x7f0700f1;
        public static int mission_award_dialog_height=0x7f0700f5;
        public static int mission_award_dialog_mission_icon_height=0x7f0700f3;
        public static int mission_award_dialog_mission_icon_margin_top=0x7f0700f4;
        public static int mission_award_dialog_mission_icon_width=0x7f0700f2;
        public static int mission_award_dialog_title_margin_left=0x7f0700e0;
        public static int mission_award_dialog_title_margin_text_size=0x7f0700e2;
        public static int mission_award_dialog_title_margin_top=0x7f0700e1;
        public static int mission_award_dialog_xp_icon_height=0x7f0700e8;
        public static int mission_award_dialog_xp_icon_width=0x7f0700e7;
        public static int mission_award_dialog_xp_margin_bottom=0x7f0700e9;
        public static int mission_award_dialog_xp_margin_left=0x7f0700ea;
        public static int mission_award_dialog_xp_margin_text_size=0x7f0700eb;
        /** <p>XML: dimen: Mission Wall current sort option text size</p> 
         *  <p>Mission Wall current sort option text size</p>  */
        public static int mission_wall_current_sort_text_size=0x7f07004a;
        public static int mission_wall_entry_desc_text_size=0x7f070097;
        /** <p>XML: dimen: Mission Wall sort text size</p> 
         *  <p>Mission Wall sort text size</p>  */
        public static int mission_wall_sort_text_size=0x7f070049;
        /** <p>XML: dimen: MW open drawer handle height</p> 
         *  <p>MW open drawer handle height</p>  */
        public static int missionwall_drawer_handle_height=0x7f0700ab;
        public static int ol_btn_text_size=0x7f07004d;
        /** <p>XML: dimen: Layout Description Container</p> 
         *  <p>Layout Description Container Margin Top Level up</p>  */
        public static int ol_desc_container_margin_top_7dp=0x7f07004f;
        /** <p>XML: dimen: Layout Description Container</p> 
         *  <p>Layout Description Container Size</p>  */
        public static int ol_desc_container_size=0x7f07004e;
        /** <p>XML: dimen: Layout Description Container</p> 
         *  <p>Layout Description Container Size Level up</p>  */
        public static int ol_desc_container_size_level_up=0x7f070050;
        /** <p>XML: dimen: Layout description text size</p> 
         *  <p>Overlay Description text size</p>  */
        public static int ol_desc_text_size=0x7f07004c;
        public static int ol_level_level_icon_counter_margin_right=0x7f070068;
        public static int ol_level_lup_ok_height=0x7f070055;
        public static int ol_level_lup_ok_margin_Bottom=0x7f070061;
        public static int ol_level_lup_ok_margin_right=0x7f070060;
        public static int ol_level_lup_ok_width=0x7f070054;
        public static int ol_level_notification_icon_counter_margin_left=0x7f070066;
        public static int ol_level_notification_icon_counter_margin_right=0x7f070065;
        public static int ol_level_notification_icon_counter_margin_top=0x7f070067;
        public static int ol_level_notification_icon_height=0x7f07006a;
        public static int ol_level_notification_icon_margin_left=0x7f07005f;
        public static int ol_level_notification_icon_margin_right=0x7f07005e;
        public static int ol_level_notification_icon_width=0x7f070069;
        public static int ol_level_dalrodex_logo_height=0x7f070057;
        /** <p>XML: dimen: PS Logo Size</p> 
         *  <p>PS Logo Size</p>  */
        public static int ol_level_dalrodex_logo_width=0x7f070056;
        public static int ol_level_sotification_icon_height=0x7f07005b;
        public static int ol_level_sotification_icon_width=0x7f07005a;
        public static int ol_level_up_portrait_image_height=0x7f070053;
        /** <p>XML: dimen:Level Up Portrait Height Container</p> 
         *  <p>Level Up Portrait Height Container</p>  */
        public static int ol_level_up_portrait_image_height_container=0x7f070051;
        public static int ol_level_up_portrait_image_width=0x7f070052;
        /** <p>XML: dimen: Level up x button</p> 
         *  <p>Level up x button height</p>  */
        public static int ol_level_x_btn_height=0x7f070059;
        public static int ol_level_x_btn_width=0x7f070058;
        /** <p>XML: dimen: Relative Layout Margin</p> 
         *  <p>Main Rel Layout Bottom Margin</p>  */
        public static int ol_main_rel_buttom_margin=0x7f070064;
        public static int ol_mission_portrait_image_height=0x7f070063;
        public static int ol_mission_portrait_image_width=0x7f070062;
        public static int ol_rel_margin_top=0x7f07005d;
        public static int ol_seperator_margin_top=0x7f07005c;
        /** <p>XML: dimen: Layout Title text size</p> 
         *  <p>Overlay Title text size</p>  */
        public static int ol_title_text_size=0x7f07004b;
        public static int overlay_button_height=0x7f0700f8;
        public static int overlay_button_margin_bottom=0x7f070113;
        public static int overlay_button_margin_right=0x7f070114;
        public static int overlay_button_text_size=0x7f0700f6;
        public static int overlay_button_width=0x7f0700f7;
        public static int overlay_content_height=0x7f070112;
        public static int overlay_counter_text_size=0x7f07010b;
        public static int overlay_desc_container_margin_right=0x7f070119;
        public static int overlay_desc_container_margin_top=0x7f070118;
        public static int overlay_desc_text_size=0x7f07010d;
        public static int overlay_height=0x7f0700f9;
        public static int overlay_inner_title_height=0x7f0700fd;
        public static int overlay_level_desc_container_margin_right=0x7f07011a;
        public static int overlay_level_image_height=0x7f070111;
        public static int overlay_level_image_width=0x7f070110;
        public static int overlay_level_notif_counter_height=0x7f070106;
        public static int overlay_level_notif_counter_width=0x7f070105;
        public static int overlay_level_notif_icon_margin_right=0x7f070104;
        public static int overlay_level_notif_icon_size=0x7f070103;
        public static int overlay_level_up_container_margin_left=0x7f0700fa;
        public static int overlay_level_up_image_margin_left=0x7f0700fb;
        public static int overlay_margin_top=0x7f07010a;
        public static int overlay_mission_image_height=0x7f07010f;
        public static int overlay_mission_image_width=0x7f07010e;
        public static int overlay_mission_notif_icon_margin_right=0x7f070107;
        public static int overlay_dalrodex_button_height=0x7f070102;
        public static int overlay_dalrodex_button_margin_left=0x7f070100;
        public static int overlay_dalrodex_button_width=0x7f070101;
        public static int overlay_separator_height=0x7f0700ff;
        public static int overlay_title_height=0x7f0700fc;
        public static int overlay_title_level_margin_left=0x7f070117;
        public static int overlay_title_margin_left=0x7f070116;
        public static int overlay_title_margin_top=0x7f070115;
        public static int overlay_title_text_size=0x7f07010c;
        public static int overlay_x_button_margin_right=0x7f070108;
        public static int overlay_x_button_margin_top=0x7f070109;
        public static int overlay_x_button_size=0x7f0700fe;
        public static int personal_bar_XP_bar_height=0x7f070043;
        public static int personal_bar_XP_bar_icon_size=0x7f070044;
        public static int personal_bar_XP_bar_text_size=0x7f070045;
        public static int personal_bar_XP_icon_level_text=0x7f070046;
        public static int personal_bar_XP_icon_size=0x7f070047;
        public static int personal_bar_XP_width=0x7f070042;
        public static int personal_bar_height=0x7f07002b;
        public static int personal_bar_needed_XP_icon_size=0x7f070041;
        public static int personal_bar_needed_XP_text_size=0x7f070040;
        public static int title_underline_margin=0x7f07000a;
        public static int title_underline_margin_top=0x7f07000c;
        public static int tour_more_pointer_more_margin_bottom=0x7f070011;
        public static int tour_more_pointer_more_margin_left=0x7f070010;
    }
    public static final class drawable {
        public static int ad_btn_close_idle=0x7f020000;
        public static int ad_btn_close_pressed=0x7f020001;
        public static int ad_btn_next_idle=0x7f020002;
        public static int ad_btn_next_pressed=0x7f020003;
        public static int ad_close_btn_background=0x7f020004;
        public static int ad_close_idle=0x7f020005;
        public static int ad_close_pressed=0x7f020006;
        public static int ad_mw_border_open=0x7f020007;
        public static int ad_next_btn=0x7f020008;
        public static int ad_next_btn_background=0x7f020009;
        public static int ad_separator=0x7f02000a;
        public static int ad_x_btn_background=0x7f02000b;
        public static int ad_xp_icon=0x7f02000c;
        public static int arrow_left=0x7f02000d;
        public static int arrow_right=0x7f02000e;
        public static int award_dialog_img=0x7f02000f;
        /** <p>background image of BACK button in W.C Html files, Landscape layout.</p> 
         *  <p>background image of BACK button in W.C Html files, Landscape layout.</p>  */
        public static int back_landscape_btn=0x7f020010;
        public static int back_landscape_btn_content=0x7f020011;
        public static int back_landscape_btn_selected=0x7f020012;
        public static int btn_black=0x7f020013;
        public static int btn_blue=0x7f020014;
        public static int btn_selected=0x7f020015;
        public static int cancel=0x7f020016;
        public static int cat_label=0x7f020017;
        public static int checkbox=0x7f020018;
        public static int checkbox_background=0x7f020019;
        public static int checkbox_label_background=0x7f02001a;
        public static int checkbox_off_background=0x7f02001b;
        public static int checkbox_off_background_focus_yellow=0x7f02001c;
        public static int checkbox_on_background=0x7f02001d;
        public static int checkbox_on_background_focus_yellow=0x7f02001e;
        /** <p>Exit button for goToMenu</p> 
         *  <p>Exit button for goToMenu</p>  */
        public static int close_btn=0x7f02001f;
        /** <p>Exit button for goToMenu</p> 
         *  <p>Exit button for goToMenu</p>  */
        public static int close_btn_selected=0x7f020020;
        /** <p>Exit button for goToMenu</p> 
         *  <p>Exit button for goToMenu</p>  */
        public static int close_button=0x7f020021;
        /** <p>coin icon image for mission completed dialog</p> 
         *  <p>coin icon image for mission completed dialog</p>  */
        public static int coin_icon=0x7f020022;
        /** <p>coin icon image for mission completed dialog</p> 
         *  <p>coin icon image for mission completed dialog</p>  */
        public static int coin_icon_gray=0x7f020023;
        /** <p>bonus coin icon image for level up dialog</p> 
         *  <p>bonus coin icon image for level up dialog</p>  */
        public static int coins_bonus_icon=0x7f020024;
        public static int common_dialog_button=0x7f020025;
        /** <p>background shape for goto dialogs</p> 
         *  <p>background shape for goto dialogs</p>  */
        public static int dialog_shape=0x7f020026;
        public static int dialog_shape_outlined_90=0x7f020027;
        /** <p>empty picture shown when no image is loaded in the WC</p> 
         *  <p>empty picture shown when no image is loaded in the WC</p>  */
        public static int empty_picture=0x7f020028;
        public static int facebook_btn=0x7f020029;
        public static int facebook_btn_content=0x7f02002a;
        public static int facebook_close=0x7f02002b;
        /** <p>facebook icon image for level up dialog</p> 
         *  <p>facebook icon image for level up dialog</p>  */
        public static int facebook_icon=0x7f02002c;
        /** <p>Image for flipped flag</p> 
         *  <p>Image for flipped flag</p>  */
        public static int flipped_card=0x7f02002d;
        public static int game_page_button=0x7f02002e;
        public static int game_page_button_selector=0x7f02002f;
        public static int game_page_install_button_selector=0x7f020030;
        /** <p>game page Btn Selector Drawable</p> 
         *  <p>game page Btn Selector Drawable</p>  */
        public static int game_page_play_button_selector=0x7f020031;
        public static int goto_menu_btn_back_to_game=0x7f020032;
        public static int goto_menu_btn_back_to_game_land=0x7f020033;
        public static int goto_menu_btn_more_games=0x7f020034;
        public static int goto_menu_btn_more_missions=0x7f020035;
        public static int goto_menu_btn_more_missions_other_games=0x7f020036;
        public static int gt_arrow_down=0x7f020037;
        public static int gt_arrow_up=0x7f020038;
        public static int gt_welcome_dialog_box=0x7f020039;
        /** <p>background gradient for overlay lower bar</p> 
         *  <p>background gradient for overlay lower bar</p>  */
        public static int half_overlay=0x7f02003a;
        public static int handle_down=0x7f02003b;
        public static int handle_up_closed=0x7f02003c;
        public static int handle_up_opened=0x7f02003d;
        public static int ic_menu_terms=0x7f02003e;
        public static int install=0x7f02003f;
        public static int install_selected=0x7f020040;
        public static int level_notification_icon=0x7f020041;
        public static int levelup_button_bg=0x7f020042;
        public static int levelup_button_bg_disabled=0x7f020043;
        public static int levelup_button_bg_selected=0x7f020044;
        public static int levelup_close=0x7f020045;
        public static int levelup_close_button=0x7f020046;
        public static int levelup_close_button_disabled=0x7f020047;
        public static int levelup_close_button_selected=0x7f020048;
        public static int levelup_close_disabled=0x7f020049;
        public static int levelup_close_selector=0x7f02004a;
        public static int levelup_more=0x7f02004b;
        public static int levelup_more_button=0x7f02004c;
        public static int levelup_more_button_disabled=0x7f02004d;
        public static int levelup_more_button_selected=0x7f02004e;
        public static int levelup_more_disabled=0x7f02004f;
        public static int levelup_more_selector=0x7f020050;
        public static int levelup_share=0x7f020051;
        public static int levelup_share_button=0x7f020052;
        public static int levelup_share_button_disabled=0x7f020053;
        public static int levelup_share_button_selected=0x7f020054;
        public static int levelup_share_disabled=0x7f020055;
        public static int levelup_share_selector=0x7f020056;
        public static int link_cats=0x7f020057;
        public static int link_cats_selected=0x7f020058;
        public static int link_my_games=0x7f020059;
        public static int link_my_games_selected=0x7f02005a;
        /** <p>Loading polygone behind the N</p> 
         *  <p>Loading polygone behind the N</p>  */
        public static int loading_poly=0x7f02005b;
        public static int logo_idle=0x7f02005c;
        public static int logo_selected=0x7f02005d;
        public static int logo_tri=0x7f02005e;
        /** <p>completed mission icon</p> 
         *  <p>completed mission icon</p>  */
        public static int mission_completed=0x7f02005f;
        /** <p>mission counter icon...</p> 
         *  <p>mission counter icon...</p>  */
        public static int mission_notification_icon=0x7f020060;
        /** <p>Drawables for Buttons on the personal bar</p> 
         *  <p>Drawables for Buttons on the personal bar</p>  */
        public static int more_games_button=0x7f020061;
        public static int more_games_button_selected=0x7f020062;
        public static int more_games_button_selector=0x7f020063;
        /** <p>MissionWall border bottom (open)</p> 
         *  <p>MissionWall border bottom (open)</p>  */
        public static int mw_border_open=0x7f020064;
        public static int mw_btn_sort=0x7f020065;
        public static int mw_header_tile=0x7f020066;
        public static int mw_item_background=0x7f020067;
        public static int mw_item_coin_text_color=0x7f020068;
        public static int mw_item_description_text_color=0x7f020069;
        public static int mw_item_description_text_color_completed=0x7f02006a;
        public static int mw_item_text_color=0x7f02006b;
        public static int mw_item_text_color_completed=0x7f02006c;
        public static int mw_item_xp_text_color=0x7f02006d;
        public static int mw_sample_icon=0x7f02006e;
        /** <p>MissionWall textbackground for sort label</p> 
         *  <p>MissionWall textbackground for sort label</p>  */
        public static int mw_sort_area=0x7f02006f;
        public static int new_badge=0x7f020070;
        /** <p>universal next button...</p> 
         *  <p>universal next button...</p>  */
        public static int next_btn=0x7f020071;
        public static int next_btn_content=0x7f020072;
        public static int no_thanks=0x7f020073;
        public static int no_thanks_btn=0x7f020074;
        public static int no_thanks_btn_background=0x7f020075;
        public static int no_thanks_btn_hovered=0x7f020076;
        public static int notification_counter=0x7f020077;
        public static int notification_icon=0x7f020078;
        /** <p>notification background image</p> 
         *  <p>notification background image</p>  */
        public static int notification_pop_up=0x7f020079;
        /** <p>earth icon for notification images</p> 
         *  <p>earth icon for notification images</p>  */
        public static int notify_earth=0x7f02007a;
        public static int notify_exclamation=0x7f02007b;
        public static int notify_gift_1=0x7f02007c;
        public static int notify_gift_2=0x7f02007d;
        /** <p>mission icon for notification images</p> 
         *  <p>mission icon for notification images</p>  */
        public static int notify_mission=0x7f02007e;
        /** <p>new mission notification images</p> 
         *  <p>new mission notification images</p>  */
        public static int notify_new=0x7f02007f;
        /** <p>earth and new mission icons</p> 
         *  <p>earth and new mission icons</p>  */
        public static int notify_new_ps=0x7f020080;
        public static int notify_patrick=0x7f020081;
        /** <p>logo icon for notification images</p> 
         *  <p>logo icon for notification images</p>  */
        public static int notify_dalrodex=0x7f020082;
        public static int notify_reminder=0x7f020083;
        public static int notify_update=0x7f020084;
        public static int notify_valentines=0x7f020085;
        public static int notify_xmas=0x7f020086;
        /** <p>"ok" purchase button image</p> 
         *  <p>"ok" purchase button image</p>  */
        public static int ok=0x7f020087;
        /** <p>Separator for pb</p> 
         *  <p>Separator for pb</p>  */
        public static int old_separator_portrait=0x7f020088;
        public static int overlay_back=0x7f020089;
        public static int overlay_back_selected=0x7f02008a;
        /** <p>background opacity bar for overlays</p> 
         *  <p>background opacity bar for overlays</p>  */
        public static int overlay_bg_opacity=0x7f02008b;
        public static int overlay_buttons=0x7f02008c;
        public static int overlay_close_buttons=0x7f02008d;
        public static int overlay_dialog_box_slice=0x7f02008e;
        public static int overlay_level_up=0x7f02008f;
        public static int overlay_main_button=0x7f020090;
        public static int overlay_main_button_selected=0x7f020091;
        /** <p>mission completed icom for receipt logo</p> 
         *  <p>mission completed icom for receipt logo</p>  */
        public static int overlay_mission_completed=0x7f020092;
        /** <p>More Games Buttons for End Game Screen</p> 
         *  <p>More Games Buttons for End Game Screen</p>  */
        public static int overlay_more_games=0x7f020093;
        public static int overlay_more_games_selected=0x7f020094;
        public static int overlay_more_missions=0x7f020095;
        public static int overlay_more_missions_in_other_game_selected=0x7f020096;
        public static int overlay_more_missions_in_other_games=0x7f020097;
        public static int overlay_more_missions_selected=0x7f020098;
        public static int pb_background=0x7f020099;
        /** <p>MissionWall border bottom (closed)</p> 
         *  <p>MissionWall border bottom (closed)</p>  */
        public static int pb_border_closed=0x7f02009a;
        /** <p>MissionWall border bottom (open)</p> 
         *  <p>MissionWall border bottom (open)</p>  */
        public static int pb_border_open=0x7f02009b;
        public static int pb_bottomarea_tile=0x7f02009c;
        public static int pb_coin_icon=0x7f02009d;
        public static int pb_coins_area=0x7f02009e;
        public static int pb_level_bubble=0x7f02009f;
        public static int pb_progress_bar_style=0x7f0200a0;
        public static int pb_progress_empty=0x7f0200a1;
        public static int pb_progress_full=0x7f0200a2;
        public static int pb_progress_side=0x7f0200a3;
        public static int pb_progress_tile=0x7f0200a4;
        public static int pb_xp_icon=0x7f0200a5;
        public static int play=0x7f0200a6;
        /** <p>Play Button</p> 
         *  <p>Play Button</p>  */
        public static int play_btn=0x7f0200a7;
        /** <p>Play Button</p> 
         *  <p>Play Button</p>  */
        public static int play_selected=0x7f0200a8;
        public static int dalrodex_logo=0x7f0200a9;
        public static int poly_unlock=0x7f0200aa;
        public static int ps_logo_tutorial=0x7f0200ab;
        public static int ps_mcard_idle=0x7f0200ac;
        public static int ps_mcard_pressed=0x7f0200ad;
        public static int ps_tutorial_s=0x7f0200ae;
        public static int ps_tutorial_s_large=0x7f0200af;
        public static int rate_now=0x7f0200b0;
        /** <p>background image for rate us dialog</p> 
         *  <p>background image for rate us dialog</p>  */
        public static int right_stars=0x7f0200b1;
        public static int screen_bg=0x7f0200b2;
        /** <p>Separator</p> 
         *  <p>Separator</p>  */
        public static int separator=0x7f0200b3;
        /** <p>Separator between player stats bar and all games button</p> 
         *  <p>Separator between player stats bar and all games button</p>  */
        public static int separator_landscape=0x7f0200b4;
        /** <p>Separator between player stats bar and all games button</p> 
         *  <p>Separator between player stats bar and all games button</p>  */
        public static int separator_portrait=0x7f0200b5;
        public static int sort_bar=0x7f0200b6;
        public static int special_dialog_button=0x7f0200b7;
        public static int splash_norrolio_logo=0x7f0200b8;
        /** <p>white stars for rate us dialog</p> 
         *  <p>white stars for rate us dialog</p>  */
        public static int stars=0x7f0200b9;
        public static int submit_button=0x7f0200ba;
        public static int submit_button_pressed=0x7f0200bb;
        public static int tab_normal=0x7f0200bc;
        public static int tab_selected=0x7f0200bd;
        public static int tabline=0x7f0200be;
        /** <p>top white stars for rate us dialog</p> 
         *  <p>top white stars for rate us dialog</p>  */
        public static int top_stars=0x7f0200bf;
        /** <p>xp icon image for mission completed dialog</p> 
         *  <p>xp icon image for mission completed dialog</p>  */
        public static int xp_icon=0x7f0200c0;
        /** <p>xp icon image for mission completed dialog</p> 
         *  <p>xp icon image for mission completed dialog</p>  */
        public static int xp_icon_gray=0x7f0200c1;
    }
    public static final class id {
        public static int CurrenltySortedByLabelTextView=0x7f0a0082;
        public static int MissionDescriptionTextView=0x7f0a008a;
        public static int MissionSortLabelTextView=0x7f0a0081;
        public static int MissionTitleTextView=0x7f0a0089;
        public static int MissionWallCoinValue=0x7f0a008f;
        public static int MissionWallImageView=0x7f0a008b;
        public static int MissionWallListView=0x7f0a0085;
        public static int MissionWallXpValue=0x7f0a008d;
        public static int PersonalBarContainer=0x7f0a005e;
        public static int PlayBtn=0x7f0a0051;
        /** <p>Catalog game item layout, front side (thumbnail, description etc).</p> 
         *  <p>Catalog game item layout, front side (thumbnail, description etc).</p>  */
        public static int RelativeLayoutCatalogGame=0x7f0a0047;
        public static int SortButton=0x7f0a0086;
        public static int SortOptionTextView=0x7f0a0083;
        public static int StaticHeaderTextContainer=0x7f0a0080;
        public static int ThumbnailView=0x7f0a004f;
        public static int ad_bodyText=0x7f0a0006;
        public static int ad_close_ok_Btn=0x7f0a0011;
        public static int ad_coin_img=0x7f0a000c;
        public static int ad_coin_value=0x7f0a000d;
        public static int ad_facebook_Btn=0x7f0a0012;
        public static int ad_img=0x7f0a0007;
        public static int ad_sub_title=0x7f0a0005;
        public static int ad_title=0x7f0a0002;
        public static int ad_xp_img=0x7f0a000a;
        public static int ad_xp_text=0x7f0a0009;
        public static int ad_xp_value=0x7f0a000b;
        /** <p>"All Games" button</p> 
         *  <p>"All Games" button</p>  */
        public static int all_games_button=0x7f0a005a;
        public static int award_dialog_background=0x7f0a0000;
        public static int award_dialog_background_main=0x7f0a0066;
        public static int award_dialog_in_debug=0x7f0a00ba;
        public static int award_dialog_in_debug_levelup=0x7f0a00bb;
        public static int btnNew=0x7f0a0050;
        public static int categories_tabs=0x7f0a0030;
        public static int categories_toolbar=0x7f0a002f;
        public static int category_tab1=0x7f0a0031;
        public static int category_tab1_image=0x7f0a0032;
        public static int category_tab1_image_selected=0x7f0a0033;
        public static int category_tab1_text=0x7f0a0034;
        public static int category_tab2=0x7f0a0035;
        public static int category_tab2_image=0x7f0a0036;
        public static int category_tab2_image_selected=0x7f0a0037;
        public static int category_tab2_text=0x7f0a0038;
        public static int category_tab3=0x7f0a0039;
        public static int category_tab3_image=0x7f0a003a;
        public static int category_tab3_image_selected=0x7f0a003b;
        public static int category_tab3_text=0x7f0a003c;
        public static int category_tab4=0x7f0a003d;
        public static int category_tab4_image=0x7f0a003e;
        public static int category_tab4_image_selected=0x7f0a003f;
        public static int category_tab4_text=0x7f0a0040;
        public static int category_tab5=0x7f0a0041;
        public static int category_tab5_image=0x7f0a0042;
        public static int category_tab5_image_selected=0x7f0a0043;
        public static int category_tab5_text=0x7f0a0044;
        public static int close_btn=0x7f0a00a3;
        public static int coinsContainer=0x7f0a0093;
        public static int coins_and_xp=0x7f0a0091;
        public static int coins_bubble_layout=0x7f0a00a5;
        public static int content_container=0x7f0a0004;
        public static int earned_goods=0x7f0a0008;
        public static int exception=0x7f0a00b9;
        public static int flipped_container=0x7f0a0052;
        public static int flipped_play_button=0x7f0a0049;
        public static int game_catalog_container=0x7f0a004c;
        public static int game_catalog_flipped=0x7f0a0048;
        public static int game_image_and_mission_container=0x7f0a005f;
        public static int game_image_container=0x7f0a005b;
        public static int game_page_action=0x7f0a005d;
        public static int game_page_game_description=0x7f0a0060;
        public static int game_page_game_title=0x7f0a0061;
        /** <p>Game Icon Image</p> 
         *  <p>Game Icon Image</p>  */
        public static int game_page_image=0x7f0a005c;
        /** <p>Game Page Player Stats Bar</p> 
         *  <p>Game Page Player Stats Bar</p>  */
        public static int game_page_player_stats_bar=0x7f0a0062;
        public static int gd_launch_item=0x7f0a0078;
        /** <p>"Back to game" button</p> 
         *  <p>"Back to game" button</p>  */
        public static int goto_menu_button_back_to_game=0x7f0a006d;
        /** <p>"More Games" button</p> 
         *  <p>"More Games" button</p>  */
        public static int goto_menu_button_more_games=0x7f0a006b;
        /** <p>"More Missions" button</p> 
         *  <p>"More Missions" button</p>  */
        public static int goto_menu_button_more_missions=0x7f0a0067;
        public static int goto_menu_button_more_missions_other_games=0x7f0a0069;
        /** <p>Container for catalog games gridview</p> 
         *  <p>Container for catalog games gridview</p>  */
        public static int gridViewContainer=0x7f0a0045;
        public static int gridview=0x7f0a0046;
        public static int gt_arrow_pointer_coins=0x7f0a006f;
        public static int gt_arrow_pointer_more=0x7f0a0017;
        public static int gt_arrow_pointer_xp=0x7f0a0076;
        public static int gt_award_1=0x7f0a0074;
        public static int gt_award_2=0x7f0a0075;
        public static int gt_award_flipper=0x7f0a0072;
        public static int gt_award_overlay=0x7f0a0071;
        public static int gt_close_ok_btn=0x7f0a007b;
        public static int gt_coins_text=0x7f0a0070;
        public static int gt_welcome=0x7f0a0073;
        public static int gt_welcome_1=0x7f0a007d;
        public static int gt_welcome_flipper=0x7f0a007c;
        public static int gt_welcome_overlay=0x7f0a0079;
        public static int gt_welcome_text=0x7f0a007a;
        public static int gt_xp_text=0x7f0a0077;
        public static int imageView1=0x7f0a0055;
        public static int include1=0x7f0a001b;
        public static int latest_missions=0x7f0a0065;
        public static int level_notification_icon=0x7f0a009e;
        public static int level_up_coins_bonus_text=0x7f0a0020;
        public static int level_up_coins_bonus_title=0x7f0a001f;
        public static int level_up_coins_icon=0x7f0a001e;
        public static int level_up_desc_text=0x7f0a001c;
        public static int level_up_icon=0x7f0a001d;
        public static int level_up_portrait_image=0x7f0a0096;
        public static int level_up_title_text=0x7f0a001a;
        public static int levelup_buttons_container=0x7f0a0013;
        public static int levelup_close_button=0x7f0a0016;
        public static int levelup_coins_bonus_text=0x7f0a0010;
        public static int levelup_coins_bonus_title=0x7f0a000f;
        public static int levelup_coins_icon=0x7f0a000e;
        public static int levelup_more_button=0x7f0a0014;
        public static int levelup_share_button=0x7f0a0015;
        public static int loadingMissionsText=0x7f0a0084;
        public static int loading_game_layout=0x7f0a004d;
        public static int logo=0x7f0a0059;
        public static int lup_desc=0x7f0a0099;
        public static int lup_ok=0x7f0a009a;
        public static int lup_title=0x7f0a0097;
        public static int mission_bonus_title=0x7f0a0029;
        public static int mission_coins_icon=0x7f0a0027;
        public static int mission_coins_text=0x7f0a0028;
        public static int mission_desc_text=0x7f0a0023;
        public static int mission_entity_coin_icon=0x7f0a008e;
        public static int mission_entity_xp_icon=0x7f0a008c;
        public static int mission_icon=0x7f0a0024;
        public static int mission_notification_icon=0x7f0a009d;
        public static int mission_sort_menu_completed=0x7f0a00c2;
        public static int mission_sort_menu_featured=0x7f0a00bf;
        public static int mission_sort_menu_most_rewarding=0x7f0a00c1;
        public static int mission_sort_menu_newest=0x7f0a00c0;
        public static int mission_title_text=0x7f0a0021;
        public static int mission_wall=0x7f0a0053;
        public static int mission_wall_drawer=0x7f0a00ae;
        public static int mission_wall_drawer_handle=0x7f0a00af;
        public static int mission_wall_drawer_handle_dummy=0x7f0a00b0;
        public static int mission_wall_entry=0x7f0a0088;
        public static int mission_wall_sort_bar=0x7f0a007f;
        public static int mission_wall_wrapper=0x7f0a0087;
        public static int mission_xp_icon=0x7f0a0025;
        public static int mission_xp_text=0x7f0a0026;
        public static int mw_completed_imageView=0x7f0a0090;
        public static int mw_nextXpLevelRankTextView=0x7f0a0057;
        public static int mw_remaingXpTextView=0x7f0a0056;
        public static int next_button=0x7f0a0019;
        public static int overlay_content=0x7f0a0094;
        public static int overlay_inner_title=0x7f0a009b;
        public static int overlay_level_counter=0x7f0a00a0;
        public static int overlay_level_counterText=0x7f0a00a1;
        public static int overlay_notification_counter=0x7f0a009f;
        public static int overlay_notification_counterText=0x7f0a00a2;
        public static int overlay_title=0x7f0a0095;
        public static int pb_ProgressBar=0x7f0a00a9;
        public static int pb_coinsValueTextView=0x7f0a00a6;
        public static int pb_rankTextView=0x7f0a00ac;
        public static int pb_separator_open=0x7f0a0063;
        public static int pb_xpValueTextView=0x7f0a00ab;
        public static int pb_xp_icon=0x7f0a00aa;
        public static int personal_bar_and_mission_wall=0x7f0a00ad;
        public static int personal_bar_coins_layout=0x7f0a00a4;
        public static int personal_bar_xp_layout=0x7f0a00a7;
        public static int player_stats_bar=0x7f0a0054;
        public static int dalrodex_button=0x7f0a009c;
        public static int rate_us_buttons_layout=0x7f0a00b2;
        public static int rate_us_special_text=0x7f0a00b3;
        public static int rate_us_stars=0x7f0a00b4;
        public static int rate_us_text_layout=0x7f0a00b1;
        public static int redirect_cancel_button=0x7f0a00b5;
        public static int redirect_dialog_content=0x7f0a00b7;
        public static int redirect_ok_button=0x7f0a00b6;
        public static int refresh=0x7f0a00b8;
        public static int separator_portrait=0x7f0a0098;
        public static int share_button=0x7f0a0018;
        /** <p>Show GotoMenu Normal</p> 
         *  <p>Show GotoMenu Normal</p>  */
        public static int show_goto_menu=0x7f0a00bd;
        /** <p>Show GotoMenu mini</p> 
         *  <p>Show GotoMenu mini</p>  */
        public static int show_goto_menu_mini=0x7f0a00be;
        public static int textView1=0x7f0a007e;
        public static int title_container=0x7f0a0001;
        public static int title_underline=0x7f0a0003;
        public static int title_text=0x7f0a0022;
        public static int titles_container=0x7f0a0064;
        public static int top_container=0x7f0a0058;
        public static int top_layout=0x7f0a002b;
        public static int top_level_layout=0x7f0a002a;
        public static int top_toolbar_categories=0x7f0a002d;
        public static int top_toolbar_my_games=0x7f0a002e;
        public static int top_toolbar_playbox=0x7f0a002c;
        public static int txtGameDescription=0x7f0a004b;
        public static int txtGameTitle=0x7f0a004a;
        public static int txtLoading=0x7f0a004e;
        public static int txt_1=0x7f0a0068;
        public static int txt_2=0x7f0a006a;
        public static int txt_3=0x7f0a006c;
        public static int txt_4=0x7f0a006e;
        public static int unlock_badge=0x7f0a00bc;
        /** <p>+xx XP</p> 
         *  <p>+xx XP</p>  */
        public static int xpContainer=0x7f0a0092;
        public static int xp_bubble_layout=0x7f0a00a8;
    }
    public static final class layout {
        public static int award_dialog=0x7f030000;
        public static int award_dialog_buttons=0x7f030001;
        public static int award_dialog_level_up=0x7f030002;
        public static int award_dialog_mission_completed=0x7f030003;
        public static int award_dialog_title=0x7f030004;
        public static int catalog=0x7f030005;
        public static int catalog_game=0x7f030006;
        public static int catalog_mission_wall=0x7f030007;
        public static int game_dialog=0x7f030008;
        public static int game_page=0x7f030009;
        public static int game_page_mission_wall=0x7f03000a;
        public static int goto_menu=0x7f03000b;
        public static int goto_menu_body=0x7f03000c;
        public static int goto_menu_body_mini=0x7f03000d;
        public static int goto_menu_mini=0x7f03000e;
        public static int goto_menu_title=0x7f03000f;
        public static int goto_menu_title_mini=0x7f030010;
        public static int guided_tour_award_dialog_coins_screen=0x7f030011;
        public static int guided_tour_award_dialog_more_screen=0x7f030012;
        public static int guided_tour_award_dialog_wizard=0x7f030013;
        public static int guided_tour_award_dialog_xp_screen=0x7f030014;
        public static int guided_tour_launch_overlay=0x7f030015;
        public static int guided_tour_welcome_screen=0x7f030016;
        public static int guided_tour_welcome_wizard=0x7f030017;
        public static int main=0x7f030018;
        public static int mission_wall=0x7f030019;
        public static int mission_wall_common=0x7f03001a;
        public static int mission_wall_single_column=0x7f03001b;
        public static int mw_custom_row_view=0x7f03001c;
        public static int overlay_level_up=0x7f03001d;
        public static int overlay_mission_completed=0x7f03001e;
        public static int overlay_title=0x7f03001f;
        public static int personal_bar=0x7f030020;
        public static int personal_bar_and_mission_wall=0x7f030021;
        public static int dalrodex_game_layout_container=0x7f030022;
        public static int rate_us_dialog=0x7f030023;
        public static int redirect_to_market_dialog=0x7f030024;
    }
    public static final class menu {
        public static int debug_menu=0x7f090000;
        public static int missions_sort_options=0x7f090001;
    }
    public static final class string {
        public static int CC_InstallationCanceled=0x7f060013;
        public static int CC_Installing=0x7f060011;
        public static int CC_RegistrationCompleted=0x7f060012;
        public static int Cancel=0x7f06000f;
        public static int Close=0x7f060004;
        public static int GenericBadgeIconUrl=0x7f060001;
        public static int LevelUpIconUrl=0x7f060002;
        public static int MoDi_mapper=0x7f06006f;
        public static int OK=0x7f06000e;
        public static int RegistrationTitle=0x7f060010;
        public static int SocialNetworkAppId=0x7f060000;
        public static int app_name=0x7f060005;
        public static int award_dialog_coins_bonus=0x7f06004c;
        public static int catalog_offline_mode_text=0x7f060042;
        public static int catalog_offline_mode_title=0x7f060041;
        public static int catalog_refresh_already_executing=0x7f06002d;
        public static int clicked_download_app=0x7f060008;
        public static int clicked_run_app=0x7f060007;
        public static int clicked_string=0x7f060006;
        public static int completed=0x7f060054;
        public static int congratulations=0x7f06005c;
        public static int currently_sorted_by=0x7f06004d;
        public static int download_name=0x7f060009;
        public static int download_page_downloading=0x7f060038;
        public static int eula_accept=0x7f06000c;
        public static int eula_downloading=0x7f06000b;
        public static int eula_refuse=0x7f06000d;
        /** <p>Eula fragment strings</p> 
         *  <p>Eula fragment strings</p>  */
        public static int eula_title=0x7f06000a;
        public static int featured=0x7f060051;
        public static int fortumo_purchase_message=0x7f060048;
        public static int game_catalog_free1=0x7f06003f;
        public static int game_catalog_free2=0x7f060040;
        public static int game_catalog_loading=0x7f060037;
        public static int game_catalog_unlock=0x7f060039;
        public static int game_download_canceled=0x7f06003d;
        public static int game_download_failed_short=0x7f06003e;
        public static int game_download_failed_text=0x7f06003b;
        public static int game_download_failed_title=0x7f06003a;
        public static int game_download_success=0x7f06003c;
        public static int game_has_no_missions=0x7f060068;
        public static int goto_menu_back_to_game=0x7f06007e;
        public static int goto_menu_more_games=0x7f06007f;
        public static int goto_menu_more_missions=0x7f06007c;
        public static int goto_menu_more_missions_in_other_games=0x7f06007b;
        public static int goto_menu_play_games=0x7f060086;
        public static int goto_menu_play_missions=0x7f06007d;
        public static int gt_back_prompt_body=0x7f060064;
        public static int gt_back_prompt_title=0x7f060065;
        public static int install_game_and_mission_desc=0x7f060058;
        public static int latest_missions=0x7f06005f;
        public static int level_up_description=0x7f06005b;
        public static int level_up_sub_title=0x7f06005a;
        public static int level_up_title=0x7f060059;
        public static int levelup_coins_bonus_text=0x7f060067;
        /** <p>levelup_coins_bonus_title: String</p> 
         *  <p>levelup_coins_bonus_title: String</p>  */
        public static int levelup_coins_bonus_title=0x7f060066;
        /** <p>levelup_share_subject: String</p> 
         *  <p>levelup_share_subject: String</p>  */
        public static int levelup_share_subject=0x7f060061;
        /** <p>Level up share text: String</p> 
         *  <p>Level up share text: String</p>  */
        public static int levelup_share_text=0x7f060060;
        public static int levelup_share_title=0x7f060062;
        public static int market_uri=0x7f060063;
        public static int membership_dialog_title=0x7f060019;
        public static int membership_logged_in_non_purchased=0x7f060027;
        public static int membership_login_failed=0x7f060016;
        public static int membership_offline_mode=0x7f060015;
        public static int membership_one_day_before_suspension=0x7f060017;
        public static int membership_roaming_mode=0x7f060014;
        public static int membership_suspended=0x7f060018;
        public static int menu_help=0x7f06005e;
        public static int menu_refresh=0x7f060029;
        public static int menu_register=0x7f06002b;
        public static int menu_tos=0x7f06002a;
        public static int menu_unregister=0x7f06002c;
        public static int mission_completed_title=0x7f06005d;
        public static int mission_sort=0x7f06004e;
        public static int mission_suggestion_subject=0x7f060069;
        public static int missions_completed_overlay_desc=0x7f060077;
        public static int most_rewarding=0x7f060053;
        public static int mw_loading_missions=0x7f060056;
        public static int mw_missionIsAlreadyCompleted=0x7f060055;
        public static int mw_needed_to_reach_level=0x7f060050;
        public static int mw_sorting_dialog_header_text=0x7f06004f;
        public static int newest=0x7f060052;
        public static int next=0x7f060049;
        public static int only_single_game_launch_allowed=0x7f06004a;
        public static int overlay_check_it_out=0x7f060085;
        public static int overlay_level_up=0x7f060083;
        public static int overlay_level_up_desc=0x7f060084;
        public static int overlay_level_up_text=0x7f060080;
        public static int overlay_mission_completed=0x7f060082;
        public static int overlay_see_missions=0x7f060081;
        public static int play_game_and_mission_desc=0x7f060057;
        public static int purchase_complete_with_billing=0x7f060024;
        public static int purchase_complete_without_billing=0x7f060023;
        public static int purchase_fail_without_billing_not_allowed=0x7f060025;
        public static int purchase_failed_no_sim=0x7f060044;
        public static int purchase_failed_only_in_3g=0x7f060031;
        public static int purchase_message_already_paid=0x7f060022;
        public static int purchase_message_please_wait=0x7f060026;
        public static int purchase_message_title=0x7f060021;
        public static int purchase_name=0x7f06002e;
        public static int purchase_page_checkbox=0x7f06001f;
        public static int purchase_page_eula_title=0x7f060043;
        public static int purchase_page_message=0x7f06001b;
        /** <p>Dont Subscribe Purchase button</p> 
         *  <p>Dont Subscribe Purchase button</p>  */
        public static int purchase_page_no=0x7f06001d;
        public static int purchase_page_notes_bullet=0x7f060028;
        public static int purchase_page_notes_title=0x7f060020;
        public static int purchase_page_plans_not_loaded=0x7f060030;
        public static int purchase_page_price_sub_title=0x7f06001c;
        public static int purchase_page_registration_failed=0x7f06002f;
        /** <p>subscribe purchase button</p> 
         *  <p>subscribe purchase button</p>  */
        public static int purchase_page_subscribe=0x7f06001e;
        public static int purchase_page_title=0x7f06001a;
        public static int purchase_requires_3g_text=0x7f060046;
        public static int purchase_requires_3g_title=0x7f060045;
        public static int rate_us_special_text=0x7f06006e;
        public static int rate_us_text=0x7f06006d;
        public static int rate_us_title=0x7f06006c;
        public static int redirect_dialog_text_amazon=0x7f06006b;
        public static int redirect_dialog_text_google=0x7f06006a;
        public static int refresh_dialog_text=0x7f060032;
        public static int social_share_levelup=0x7f060079;
        public static int social_share_mission_completed=0x7f060078;
        public static int social_share_play_game=0x7f06007a;
        public static int tutorial_coins=0x7f060075;
        public static int tutorial_open_mission_wall=0x7f060074;
        public static int tutorial_welcome=0x7f060072;
        public static int tutorial_welcome_from_game=0x7f060073;
        public static int tutorial_xp=0x7f060076;
        public static int unregister_unavailable=0x7f060047;
        public static int update_message_button_exit=0x7f060036;
        public static int update_message_button_update=0x7f060035;
        public static int update_message_text=0x7f060034;
        public static int update_message_title=0x7f060033;
        public static int user_data_progress_content=0x7f060071;
        public static int user_data_progress_title=0x7f060070;
        public static int welcome_caption=0x7f060003;
        public static int you_earned=0x7f06004b;
    }
    public static final class style {
        public static int game_page_game_image_style=0x7f080003;
        public static int game_page_game_title_style=0x7f080002;
        public static int mission_wall_sort_option_text_style=0x7f080001;
        public static int personal_bar_level_bubble_text_style=0x7f080000;
    }
}
