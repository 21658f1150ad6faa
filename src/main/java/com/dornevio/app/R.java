package com.dornevio.app;

/** Android resource identifiers. */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        public static int WebToAppPostSplashTheme = 0x7f0a0013;

        private style() {
        }
    }

    public static final class xml {
        public static int web_to_app_file_paths = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class drawable {
        public static int web_to_app_launcher_background = 0x7f040016;
        public static int web_to_app_launcher_foreground = 0x7f040017;
        public static int web_to_app_splash_background = 0x7f040018;
        public static int web_to_app_splash_logo = 0x7f040019;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int web_to_app_launcher = 0x7f080000;
        public static int web_to_app_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }
}
