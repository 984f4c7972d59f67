package com.daldavel.soulz.normal2.freefull.google.global.android.common.resources;

public final class R {

    public static final class drawable {
        public static final int ic_c2s_notification_small_icon = 2130837706;
        public static final int notification_icon_soulz = 2130837724;
        public static final int notification_icon_soulz_big = 2130837725;
    }

    public static final class raw {
        public static final int hive_config = 2131099649;
    }

    public static final class string {
        public static final int app_name = 2131165240;
    }
}
