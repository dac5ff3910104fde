package com.ralbeto.phone.heartratecounter;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int app_view_style=0x7f020058;
        public static final int ic_launcher=0x7f020059;
        public static final int options=0x7f02005c;
        public static final int settings=0x7f02005e;
    }
    public static final class id {
        public static final int action_settings=0x7f090061;
        public static final int max_tv=0x7f090059;
        public static final int heartrateList=0x7f090043;
        public static final int avg_tv=0x7f090058;
        public static final int start_tv=0x7f090056;
        public static final int textView_data=0x7f090042;
        public static final int stop_tv=0x7f09005a;
    }
    public static final class layout {
        public static final int activity_heart_rate_count=0x7f030019;
        public static final int single_item_layout=0x7f030022;
    }
    public static final class menu {
        public static final int heart_rate_count=0x7f0e0001;
    }
    public static final class string {
        public static final int action_settings=0x7f070003;
        public static final int app_name=0x7f070001;
        public static final int hello_world=0x7f070002;
        public static final int sync_data_text=0x7f070038;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f08008c;
        public static final int AppTheme=0x7f080000;
    }
}
