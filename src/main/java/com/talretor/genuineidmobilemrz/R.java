package com.talretor.genuineidmobilemrz;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131820639;
        public static int mrzreader_expired = 2131820817;
        public static int mrzreader_notfound = 2131820818;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886092;

        private style() {
        }
    }

    public static final class drawable {
        public static int clip = 2131165323;
        public static int clip2 = 2131165324;
        public static int platzierrahmen_black = 2131165504;
        public static int rectanglewtf = 2131165515;
        public static int rectcorners = 2131165516;

        private drawable() {
        }
    }
}
