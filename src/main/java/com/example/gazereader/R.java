package com.example.gazereader;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_desc = 0x7f090000;
        public static int app_name = 0x7f090002;

        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f0c0000;

        private xml() {}
    }
}
