package com.ixrevo.spirit.android;

public final class R {
    public R() {}

    public static final class drawable {
        public drawable() {}
        public static final int gdt_ic_back = 2130837504;
        public static final int gdt_ic_browse = 2130837505;
        public static final int gdt_ic_download = 2130837506;
        public static final int gdt_ic_enter_fullscreen = 2130837507;
        public static final int gdt_ic_exit_fullscreen = 2130837508;
        public static final int gdt_ic_express_back_to_port = 2130837509;
        public static final int gdt_ic_express_close = 2130837510;
        public static final int gdt_ic_express_enter_fullscreen = 2130837511;
        public static final int gdt_ic_express_pause = 2130837512;
        public static final int gdt_ic_express_play = 2130837513;
        public static final int gdt_ic_express_volume_off = 2130837514;
        public static final int gdt_ic_express_volume_on = 2130837515;
        public static final int gdt_ic_pause = 2130837516;
        public static final int gdt_ic_play = 2130837517;
        public static final int gdt_ic_progress_thumb_normal = 2130837518;
        public static final int gdt_ic_replay = 2130837519;
        public static final int gdt_ic_seekbar_background = 2130837520;
        public static final int gdt_ic_seekbar_progress = 2130837521;
        public static final int gdt_ic_volume_off = 2130837522;
        public static final int gdt_ic_volume_on = 2130837523;
        public static final int icon = 2130837524;
    }
    public static final class color {
        public color() {}
        public static final int colorAccent = 2130771968;
        public static final int colorPrimary = 2130771969;
        public static final int colorPrimaryDark = 2130771970;
    }
    public static final class string {
        public string() {}
        public static final int app_name = 2131034112;
    }
    public static final class layout {
        public layout() {}
        public static final int activity_web_detail = 2130968576;
    }
    public static final class id {
        public id() {}
        public static final int web_frame = 2130903040;
    }
    public static final class xml {
        public xml() {}
        public static final int gdt_file_path = 2131099648;
    }
}
