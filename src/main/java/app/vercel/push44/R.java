package app.vercel.push44;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 0x7f050019;
        public static int background_dark = 0x7f05001e;
        public static int black = 0x7f050023;
        public static int primary = 0x7f0502ef;
        public static int primary_dark = 0x7f0502f0;
        public static int primary_light = 0x7f0502f3;
        public static int surface_card = 0x7f050300;
        public static int surface_dark = 0x7f050301;
        public static int text_primary = 0x7f050308;
        public static int text_secondary = 0x7f050309;
        public static int white = 0x7f05030c;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070090;
        public static int progress_bar_drawable = 0x7f0700e1;

        private drawable() {}
    }

    public static final class id {
        public static int btnRetry = 0x7f080058;
        public static int errorIcon = 0x7f08009d;
        public static int errorView = 0x7f08009e;
        public static int progressBar = 0x7f080141;
        public static int rootLayout = 0x7f08014d;
        public static int swipeRefreshLayout = 0x7f080187;
        public static int webView = 0x7f0801c2;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int btn_retry = 0x7f0f0024;
        public static int download_completed = 0x7f0f0030;
        public static int download_started = 0x7f0f0031;
        public static int error_offline_desc = 0x7f0f0034;
        public static int error_offline_title = 0x7f0f0035;
        public static int press_again_to_exit = 0x7f0f00a5;

        private string() {}
    }

    public static final class style {
        public static int Theme_Push44 = 0x7f100271;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120003;

        private xml() {}
    }
}
