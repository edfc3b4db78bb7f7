package com.galterix.zentry;

public final class R {
    private R() {}

    public static final class color {
        public static int primary = 0x7F0502F1;
        public static int primary_dark = 0x7F0502F2;
        public static int background = 0x7F05001D;
        public static int surface = 0x7F050301;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7F070090;
        public static int ic_launcher_foreground = 0x7F070091;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0D0000;
        public static int ic_launcher_round = 0x7F0D0001;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7F0B001C;

        private layout() {}
    }

    public static final class id {
        public static int webView = 0x7F0801C1;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7F0F001C;

        private string() {}
    }

    public static final class style {
        public static int Theme_AppCompat_Light_NoActionBar = 0x7F10021F;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7F120001;

        private xml() {}
    }
}
