package privalor.keysecure.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f060024;
        public static int ic_launcher_background = 0x7f060078;
        public static int purple_200 = 0x7f06033f;
        public static int purple_500 = 0x7f060340;
        public static int purple_700 = 0x7f060341;
        public static int teal_200 = 0x7f0603c5;
        public static int teal_700 = 0x7f0603c6;
        public static int white = 0x7f0603e6;
    }

    public static final class drawable {
        private drawable() {}

        public static int android12splash = 0x7f080092;
        public static int background = 0x7f080097;
        public static int cp_bg_item_new_dialog = 0x7f0800c1;
        public static int ic_baseline_close_24 = 0x7f0800d7;
        public static int ic_launcher_background = 0x7f0800e1;
        public static int ic_launcher_foreground = 0x7f0800e2;
        public static int ic_version = 0x7f0800eb;
        public static int launch_background = 0x7f0800ed;
        public static int splash = 0x7f0802f2;
        public static int splash_screen = 0x7f0802f3;
    }

    public static final class id {
        private id() {}

        public static int fl_container = 0x7f0900fe;
        public static int img_app_icon = 0x7f090138;
        public static int recycler_view = 0x7f09020e;
        public static int rv_app = 0x7f090221;
        public static int tv_app_name = 0x7f090394;
        public static int tv_cancel = 0x7f090396;
        public static int tv_title = 0x7f0903a3;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int activity_splash = 0x7f0c001f;
        public static int dialog_recycler = 0x7f0c0036;
        public static int item_share_dialog = 0x7f0c0045;
        public static int item_share_dialog_child = 0x7f0c0046;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int app_logo = 0x7f0f0000;
        public static int app_logo_test = 0x7f0f0001;
        public static int ic_launcher = 0x7f0f0005;
        public static int ic_launcher_round = 0x7f0f0006;
        public static int splash_bg = 0x7f0f0007;
        public static int splash_text = 0x7f0f0008;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f120023;
        public static int hello_blank_fragment = 0x7f120070;
        public static int tips = 0x7f12013a;
        public static int tips_not_support = 0x7f12013b;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f130129;
        public static int NormalTheme = 0x7f13013e;
        public static int SplashStyle = 0x7f1301cc;
        public static int Theme_LorsaRix = 0x7f130273;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f160000;
        public static int network_config = 0x7f160005;
    }
}
