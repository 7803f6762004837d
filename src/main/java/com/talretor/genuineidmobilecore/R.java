package com.talretor.genuineidmobilecore;

public final class R
{
    private R()
    {
    }

    public static final class color
    {
        public static int colorAccent = 0x7f050037;
        public static int colorPrimary = 0x7f050038;
        public static int colorPrimaryDark = 0x7f050039;

        private color()
        {
        }
    }

    public static final class id
    {
        public static int captureLayout = 0x7f080074;
        public static int texture = 0x7f080298;

        private id()
        {
        }
    }

    public static final class layout
    {
        public static int activity_android_camera_api = 0x7f0b001c;
        public static int activity_capture_fragment = 0x7f0b0020;

        private layout()
        {
        }
    }

    public static final class string
    {
        public static int app_name = 0x7f11005f;
        public static int dontmove = 0x7f1100a0;
        public static int title_activity_genuine_idbase = 0x7f1101db;

        private string()
        {
        }
    }

    public static final class xml
    {
        public static int provider_paths = 0x7f140000;

        private xml()
        {
        }
    }
}
