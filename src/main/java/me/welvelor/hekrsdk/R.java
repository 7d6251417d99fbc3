package me.welvelor.hekrsdk;

public final class R {
    public static final class color {
        public static final int hekrSDK_fail_device_text_color;
        public static final int hekrSDK_success_device_text_color = 2131624025;

        static {
            hekrSDK_fail_device_text_color = 2131624024;
        }
    }

    public static final class drawable {
        public static final int appicon;
        public static final int umeng_socialize_wechat;

        static {
            appicon = 2130837590;
            umeng_socialize_wechat = 2130837754;
        }
    }

    public static final class id {
        public static final int btn_debug;
        public static final int lv;
        public static final int text;

        static {
            btn_debug = 2131689846;
            lv = 2131690039;
            text = 2131690019;
        }
    }

    public static final class layout {
        public static final int debug;
        public static final int task_item;
        public static final int window_tasks;

        static {
            debug = 2130968656;
            task_item = 2130968741;
            window_tasks = 2130968746;
        }
    }

    public static final class raw {
        public static final int webviewjavascriptbridge = 2131165188;
    }

    public static final class string {
        public static final int hekrSDK_Token_expired;
        public static final int hekrSDK_app_name;
        public static final int hekrSDK_visitor = 2131231059;

        static {
            hekrSDK_Token_expired = 2131231057;
            hekrSDK_app_name = 2131231058;
        }
    }

    public static final class style {
        public static final int hekrSDK__Transparent = 2131427733;
    }
}
