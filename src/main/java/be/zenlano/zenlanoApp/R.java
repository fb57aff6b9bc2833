package be.zenlano.zenlanoApp;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int bc_debug = 2131034114;
    }

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099705;
        public static int colorPrimaryDark = 2131099706;
        public static int iconBackground = 2131099816;
        public static int splashscreen_background = 2131100312;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_images_introswiper_slide_1_introswiper_fr = 2131230867;
        public static int assets_images_introswiper_slide_1_introswiper_fr_dark =
                2131230868;
        public static int assets_images_introswiper_slide_1_introswiper_nl = 2131230869;
        public static int assets_images_introswiper_slide_1_introswiper_nl_be =
                2131230870;
        public static int assets_images_introswiper_slide_1_introswiper_nl_be_dark =
                2131230871;
        public static int assets_images_introswiper_slide_1_introswiper_nl_dark =
                2131230872;
        public static int assets_images_introswiper_slide_2_introswiper_fr = 2131230873;
        public static int assets_images_introswiper_slide_2_introswiper_fr_dark =
                2131230874;
        public static int assets_images_introswiper_slide_2_introswiper_nl = 2131230875;
        public static int assets_images_introswiper_slide_2_introswiper_nl_be =
                2131230876;
        public static int assets_images_introswiper_slide_2_introswiper_nl_be_dark =
                2131230877;
        public static int assets_images_introswiper_slide_2_introswiper_nl_dark =
                2131230878;
        public static int assets_images_introswiper_slide_3_introswiper_fr = 2131230879;
        public static int assets_images_introswiper_slide_3_introswiper_fr_dark =
                2131230880;
        public static int assets_images_introswiper_slide_3_introswiper_nl = 2131230881;
        public static int assets_images_introswiper_slide_3_introswiper_nl_be =
                2131230882;
        public static int assets_images_introswiper_slide_3_introswiper_nl_be_dark =
                2131230883;
        public static int assets_images_introswiper_slide_3_introswiper_nl_dark =
                2131230884;
        public static int assets_images_paywallheader = 2131230885;
        public static int node_modules_exporouter_assets_error = 2131231102;
        public static int node_modules_exporouter_assets_file = 2131231103;
        public static int node_modules_exporouter_assets_forward = 2131231104;
        public static int node_modules_exporouter_assets_pkg = 2131231105;
        public static int node_modules_reactnavigation_elements_src_assets_backicon =
                2131231106;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask =
                2131231107;
        public static int rn_edit_text_material = 2131231127;
        public static int splashscreen = 2131231129;
        public static int splashscreen_image = 2131231130;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131427387;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }

    public static final class raw {
        private raw() {}

        public static int assets_fonts_bentonmodern_bltsdk2yflxcnfcgivfae5_qp6fpvmi =
                2131755008;
        public static int assets_fonts_bentonmodern_cyplxoqtgilic2npv0ylc91ae1o2cvq =
                2131755009;
        public static int assets_fonts_bentonmodern_r0ldi7r3sjsaxe02ufwrpcsrznxj60v =
                2131755010;
        public static int assets_fonts_bentonsans_47kzgghagb17dyp2xernst4wl7biow =
                2131755011;
        public static int assets_fonts_bentonsans_crstjkshhjsuvcyz2wbf4sgy7tx6kk =
                2131755012;
        public static int assets_fonts_bentonsans_felv14uzng3_lgt3d_ofc1x8dxsare5 =
                2131755013;
        public static int assets_fonts_figtree_figtreeblack = 2131755014;
        public static int assets_fonts_figtree_figtreeblackitalic = 2131755015;
        public static int assets_fonts_figtree_figtreebold = 2131755016;
        public static int assets_fonts_figtree_figtreebolditalic = 2131755017;
        public static int assets_fonts_figtree_figtreeextrabold = 2131755018;
        public static int assets_fonts_figtree_figtreeextrabolditalic = 2131755019;
        public static int assets_fonts_figtree_figtreeitalic = 2131755020;
        public static int assets_fonts_figtree_figtreelight = 2131755021;
        public static int assets_fonts_figtree_figtreelightitalic = 2131755022;
        public static int assets_fonts_figtree_figtreemedium = 2131755023;
        public static int assets_fonts_figtree_figtreemediumitalic = 2131755024;
        public static int assets_fonts_figtree_figtreeregular = 2131755025;
        public static int assets_fonts_figtree_figtreesemibold = 2131755026;
        public static int assets_fonts_figtree_figtreesemibolditalic = 2131755027;
        public static int assets_fonts_gardengrown_gardengrownregular = 2131755028;
        public static int assets_fonts_montserrat_montserratbold = 2131755029;
        public static int assets_fonts_montserrat_montserratregular = 2131755030;
        public static int assets_fonts_rozanovageo_rozanovageoblack = 2131755031;
        public static int assets_fonts_rozanovageo_rozanovageobold = 2131755032;
        public static int assets_fonts_spacemonoregular = 2131755033;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820575;
        public static int bc_server_url = 2131820577;
        public static int blob_provider_authority = 2131820578;
        public static int default_web_client_id = 2131820643;
        public static int expo_splash_screen_resize_mode = 2131820886;
        public static int expo_splash_screen_status_bar_translucent = 2131820887;
        public static int expo_system_ui_user_interface_style = 2131820888;
        public static int firebase_database_url = 2131820903;
        public static int gcm_defaultSenderId = 2131820904;
        public static int google_api_key = 2131820908;
        public static int google_app_id = 2131820909;
        public static int google_crash_reporting_api_key = 2131820910;
        public static int google_storage_bucket = 2131820911;
        public static int project_id = 2131821019;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131886090;
        public static int ResetEditText = 2131886501;
        public static int Theme_App_SplashScreen = 2131886711;
    }
}
