package com.talteza.guanjia;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050063;
        public static int notify_accent = 0x7f05024c;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f07008f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f100111;
        public static int NormalTheme = 0x7f100125;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120000;
    }
}
