package com.example.vibranium;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
    }

    public static final class id {
        private id() {}
        public static int myWebView = 0x7f08012b;
        public static int bottomNav = 0x7f08005e;
        public static int splashOverlay = 0x7f08019c;
        public static int splashLogo = 0x7f08019b;
        public static int offlineOverlay = 0x7f080143;
        public static int offlineLogo = 0x7f080142;
        public static int nav_home = 0x7f08012e;
        public static int nav_courses = 0x7f08012d;
        public static int nav_account = 0x7f08012c;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int vibranium_orange = 0x7f0502e7;
        public static int ic_launcher_background = 0x7f05005e;
        public static int white = 0x7f0502e8;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_logo = 0x7f0700de;
        public static int splash_background = 0x7f0700dd;
        public static int ic_launcher_background = 0x7f07008b;
        public static int ic_launcher_foreground = 0x7f07008c;
    }
    
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0003;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class menu {
        private menu() {}
        public static int bottom_menu = 0x7f0d0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Vibranium = 0x7f110272; 
        public static int Base_Theme_Vibranium = 0x7f110078; 
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
    }
}
