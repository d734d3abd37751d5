package com.vallaria.messenger.nativeapp;

public final class R {
    private R() {}
    public static final class color {
        public static int yoyo_purple_deep = 0x7f060072;
        public static int yoyo_purple = 0x7f060071;
        public static int yoyo_purple_soft = 0x7f060073;
        public static int ic_launcher_background = 0x7f060049;
        private color() {}
    }
    public static final class drawable {
        public static int ic_yoyo_notification = 0x7f0800c4;
        public static int ic_yoyo_logo = 0x7f0800c3;
        private drawable() {}
    }
    public static final class id {
        public static int yoyo_video_orientation_binder = 0x7f0a0111;
        private id() {}
    }
    public static final class layout {
        public static int chat_player_view = 0x7f0d001c;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }
    public static final class raw {
        public static int ringback = 0x7f100001;
        public static int yoyo_notify = 0x7f100002;
        private raw() {}
    }
    public static final class string {
        public static int channel_messages = 0x7f110028;
        public static int channel_calls = 0x7f110027;
        public static int app_name = 0x7f11001c;
        public static int gcm_defaultSenderId = 0x7f110085;
        public static int google_crash_reporting_api_key = 0x7f11008b;
        public static int google_api_key = 0x7f110089;
        public static int project_id = 0x7f1100d3;
        public static int google_storage_bucket = 0x7f11008c;
        public static int google_app_id = 0x7f11008a;
        private string() {}
    }
    public static final class style {
        public static int Theme_YoyoNative = 0x7f120134;
        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f140001;
        public static int file_paths = 0x7f140000;
        private xml() {}
    }
}
