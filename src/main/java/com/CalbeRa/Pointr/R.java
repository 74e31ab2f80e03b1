package com.CalbeRa.Pointr;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int app_icon = 2131361792;
        public static int app_icon_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int unity_static_splash = 2131099771;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131492913;

        private string() {
        }
    }
}
