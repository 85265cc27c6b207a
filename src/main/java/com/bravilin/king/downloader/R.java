package com.bravilin.king.downloader;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903041;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903042;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903043;

        private array() {}
    }

    public static final class color {
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099703;
        public static int iconBackground = 2131099775;
        public static int splashscreen_background = 2131100626;

        private color() {}
    }

    public static final class drawable {
        public static int assets_images_avatars_avatar_1 = 2131230839;
        public static int assets_images_avatars_avatar_10 = 2131230840;
        public static int assets_images_avatars_avatar_11 = 2131230841;
        public static int assets_images_avatars_avatar_12 = 2131230842;
        public static int assets_images_avatars_avatar_13 = 2131230843;
        public static int assets_images_avatars_avatar_14 = 2131230844;
        public static int assets_images_avatars_avatar_15 = 2131230845;
        public static int assets_images_avatars_avatar_16 = 2131230846;
        public static int assets_images_avatars_avatar_17 = 2131230847;
        public static int assets_images_avatars_avatar_18 = 2131230848;
        public static int assets_images_avatars_avatar_19 = 2131230849;
        public static int assets_images_avatars_avatar_2 = 2131230850;
        public static int assets_images_avatars_avatar_20 = 2131230851;
        public static int assets_images_avatars_avatar_21 = 2131230852;
        public static int assets_images_avatars_avatar_22 = 2131230853;
        public static int assets_images_avatars_avatar_23 = 2131230854;
        public static int assets_images_avatars_avatar_24 = 2131230855;
        public static int assets_images_avatars_avatar_25 = 2131230856;
        public static int assets_images_avatars_avatar_26 = 2131230857;
        public static int assets_images_avatars_avatar_27 = 2131230858;
        public static int assets_images_avatars_avatar_28 = 2131230859;
        public static int assets_images_avatars_avatar_29 = 2131230860;
        public static int assets_images_avatars_avatar_3 = 2131230861;
        public static int assets_images_avatars_avatar_30 = 2131230862;
        public static int assets_images_avatars_avatar_4 = 2131230863;
        public static int assets_images_avatars_avatar_5 = 2131230864;
        public static int assets_images_avatars_avatar_6 = 2131230865;
        public static int assets_images_avatars_avatar_7 = 2131230866;
        public static int assets_images_avatars_avatar_8 = 2131230867;
        public static int assets_images_avatars_avatar_9 = 2131230868;
        public static int assets_images_editor_musiccircle = 2131230869;
        public static int assets_images_extractor_tutorial1 = 2131230870;
        public static int assets_images_extractor_tutorial2 = 2131230871;
        public static int assets_images_home_image_erase = 2131230872;
        public static int assets_images_home_image_watermark = 2131230873;
        public static int assets_images_home_mre = 2131230874;
        public static int assets_images_home_re = 2131230875;
        public static int assets_images_home_video_2_gif = 2131230876;
        public static int assets_images_home_video_compress = 2131230877;
        public static int assets_images_home_video_cover = 2131230878;
        public static int assets_images_home_video_crop = 2131230879;
        public static int assets_images_home_video_duration_crop = 2131230880;
        public static int assets_images_home_video_erase = 2131230881;
        public static int assets_images_home_video_extract_audio = 2131230882;
        public static int assets_images_home_video_mirror = 2131230883;
        public static int assets_images_home_video_modify_md5 = 2131230884;
        public static int assets_images_home_video_speed_up = 2131230885;
        public static int assets_images_home_video_watermark = 2131230886;
        public static int assets_images_img_list_empty = 2131230887;
        public static int assets_images_loginlastway = 2131230888;
        public static int assets_images_loginqq = 2131230889;
        public static int assets_images_loginwechat = 2131230890;
        public static int assets_images_mine_vipbg = 2131230891;
        public static int assets_images_mine_vipicon = 2131230892;
        public static int ic_launcher_background = 2131231029;
        public static int node_modules_exporouter_assets_arrow_down = 2131231179;
        public static int node_modules_exporouter_assets_error = 2131231180;
        public static int node_modules_exporouter_assets_file = 2131231181;
        public static int node_modules_exporouter_assets_forward = 2131231182;
        public static int node_modules_exporouter_assets_pkg = 2131231183;
        public static int node_modules_exporouter_assets_sitemap = 2131231184;
        public static int node_modules_exporouter_assets_unmatched = 2131231185;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231186;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231187;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231188;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231189;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231190;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_angularluminance = 2131231191;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_arrowicon = 2131231192;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackgradient = 2131231193;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_blackradial = 2131231194;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_circularhue = 2131231195;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_grid = 2131231196;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_hue = 2131231197;
        public static int node_modules_reanimatedcolorpicker_lib_src_assets_transparenttexture = 2131231198;
        public static int rn_edit_text_material = 2131231221;
        public static int splashscreen_logo = 2131231229;

        private drawable() {}
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427401;

        private integer() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_monochrome = 2131755011;
        public static int ic_launcher_round = 2131755012;

        private mipmap() {}
    }

    public static final class raw {
        public static int keep = 2131886082;
        public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131886088;
        public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131886089;
        public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131886090;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886091;
        public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131886092;
        public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131886093;
        public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131886094;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951699;
        public static int com_google_firebase_crashlytics_version_control_info = 2131951700;
        public static int expo_splash_screen_resize_mode = 2131951796;
        public static int expo_system_ui_user_interface_style = 2131951797;
        public static int gcm_defaultSenderId = 2131951811;
        public static int google_api_key = 2131951815;
        public static int google_app_id = 2131951816;
        public static int google_crash_reporting_api_key = 2131951817;
        public static int google_storage_bucket = 2131951818;
        public static int project_id = 2131951963;
        public static int react_native_dev_server_ip = 2131951965;

        private string() {}
    }

    public static final class style {
        public static int AppAlertDialogButton = 2132017165;
        public static int AppAlertDialogTheme = 2132017166;
        public static int AppAlertDialogTitle = 2132017167;
        public static int AppDateTimePickerDialogTheme = 2132017168;
        public static int AppTheme = 2132017169;
        public static int Theme_App_SplashScreen = 2132017809;

        private style() {}
    }
}
