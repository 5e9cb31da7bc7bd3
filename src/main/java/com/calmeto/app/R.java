package com.calmeto.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f030004;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_action_pause = 0x7f050000;
        public static int ic_action_resume = 0x7f050001;
        public static int ic_action_stop = 0x7f050002;
        public static int ic_launcher = 0x7f050009;
        public static int ic_launcher_foreground = 0x7f05000a;
        public static int ic_launcher_monochrome = 0x7f05000b;
        public static int ic_stat_satrix = 0x7f05000c;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0a0001;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0b0000;
        public static int AppTheme_Base = 0x7f0b0001;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int network_security_config = 0x7f0d0002;
        public static int update_paths = 0x7f0d0003;
    }
}
