package com.ralbeto.oclock.phone.stepcounter;

public final class R {
    public static final class array {
        public static final int gender_text=0x7f0d0002;
        public static final int gender_value=0x7f0d0003;
        public static final int target_text=0x7f0d0000;
        public static final int target_value=0x7f0d0001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int app_view_style=0x7f020058;
        public static final int ic_launcher=0x7f020059;
        public static final int settings=0x7f02005e;
    }
    public static final class id {
        public static final int CaltextView1=0x7f09005b;
        public static final int appList=0x7f090048;
        public static final int linearlayout_graph=0x7f09005c;
        public static final int stepcounter_percent=0x7f09005d;
        public static final int textView2=0x7f09003e;
        public static final int textViewTitle=0x7f09004a;
        public static final int textView_weatherInfo=0x7f09004b;
    }
    public static final class layout {
        public static final int stepcounter_main=0x7f030023;
        public static final int stepcounter_s_view_layout=0x7f030024;
        public static final int weather_layout=0x7f030027;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int hello_world=0x7f070002;
        public static final int stepcounter_name=0x7f070039;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f08008c;
        public static final int AppTheme=0x7f080000;
    }
    public static final class xml {
        public static final int stepcounter_preference=0x7f050000;
    }
}
