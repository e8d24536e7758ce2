package eu.tormetor.poker.cz;

public final class R {
    private R() {}
    public static final class array {
        private array() {}

        public static int bundled_in_assets = 0x7f030000;
        public static int bundled_in_lib = 0x7f030001;
        public static int bundled_libs = 0x7f030002;
        public static int load_local_libs = 0x7f030003;
        public static int qt_libs = 0x7f030004;
        public static int qt_sources = 0x7f030005;
    }
    public static final class bool {
        private bool() {}

        public static int appsflyer_on = 0x7f050003;
    }
    public static final class drawable {
        private drawable() {}

        public static int casino_games_menu_background = 0x7f0800cd;
        public static int casino_games_menu_close = 0x7f0800ce;
        public static int casino_games_menu_open = 0x7f0800cf;
        public static int casino_games_move_widget_click = 0x7f0800d0;
        public static int casino_games_move_widget_normal = 0x7f0800d1;
        public static int casino_games_show_move_widget = 0x7f0800d2;
        public static int client_logo = 0x7f0800d3;
        public static int ic_fingerprint_error = 0x7f0800ec;
        public static int ic_fingerprint_success = 0x7f0800ed;
        public static int ic_fp_40px = 0x7f0800ee;
        public static int ic_notification = 0x7f0800ef;
        public static int nav_icon_home_click = 0x7f0800f2;
        public static int nav_icon_home_normal = 0x7f0800f3;
        public static int nav_icon_leave_click = 0x7f0800f4;
        public static int nav_icon_leave_normal = 0x7f0800f5;
        public static int nav_icon_lobby_click = 0x7f0800f6;
        public static int nav_icon_lobby_normal = 0x7f0800f7;
        public static int nav_icon_tables_blink = 0x7f0800f8;
        public static int nav_icon_tables_click = 0x7f0800f9;
        public static int nav_icon_tables_disabled = 0x7f0800fa;
        public static int nav_icon_tables_normal = 0x7f0800fb;
        public static int startup_bg = 0x7f080108;
        public static int tile_drawable = 0x7f080109;
    }
    public static final class id {
        private id() {}

        public static int bg = 0x7f090058;
        public static int buttonPanel = 0x7f090064;
        public static int cancel_button = 0x7f090067;
        public static int fingerprint_container = 0x7f0900bf;
        public static int fingerprint_description = 0x7f0900c0;
        public static int fingerprint_icon = 0x7f0900c3;
        public static int fingerprint_status = 0x7f0900c4;
        public static int second_dialog_button = 0x7f09012c;
        public static int spacer = 0x7f090137;
        public static int splash_icon = 0x7f090139;
    }
    public static final class integer {
        private integer() {}

        public static int web_view_height_key = 0x7f0a0007;
        public static int web_view_y_pos_key = 0x7f0a0008;
    }
    public static final class layout {
        private layout() {}

        public static int fingerprint_dialog_container = 0x7f0c0029;
        public static int fingerprint_dialog_content = 0x7f0c002a;
        public static int splash = 0x7f0c0048;
        public static int splash_screen_layout = 0x7f0c0049;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int background = 0x7f0d0000;
        public static int foreground = 0x7f0d0001;
        public static int launcher = 0x7f0d0002;
        public static int launcher_round = 0x7f0d0003;
    }
    public static final class string {
        private string() {}

        public static int appsflyer_devkey_android = 0x7f0f001d;
        public static int biometric_activate_title = 0x7f0f001e;
        public static int biometric_negative_button = 0x7f0f001f;
        public static int biometric_title = 0x7f0f0020;
        public static int cancel = 0x7f0f0021;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f0f0022;
        public static int default_notification_channel_id = 0x7f0f004e;
        public static int default_web_client_id = 0x7f0f004f;
        public static int description_fingerprint_icon = 0x7f0f0050;
        public static int fatal_error_msg = 0x7f0f0053;
        public static int fingerprint_description = 0x7f0f0055;
        public static int fingerprint_hint = 0x7f0f005c;
        public static int fingerprint_success = 0x7f0f005e;
        public static int gcm_defaultSenderId = 0x7f0f005f;
        public static int google_api_key = 0x7f0f0061;
        public static int google_app_id = 0x7f0f0062;
        public static int google_crash_reporting_api_key = 0x7f0f0063;
        public static int google_storage_bucket = 0x7f0f0064;
        public static int ministro_needed_msg = 0x7f0f006d;
        public static int ministro_not_found_msg = 0x7f0f006e;
        public static int project_id = 0x7f0f006f;
        public static int sign_in = 0x7f0f0071;
        public static int unsupported_android_version = 0x7f0f0073;
        public static int use_password = 0x7f0f0074;
    }
    public static final class xml {
        private xml() {}

        public static int file_provider_paths = 0x7f120001;
    }
}
