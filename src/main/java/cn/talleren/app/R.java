package cn.talleren.app;

public final class R {
  public static final class drawable {
    public static final int ic_app = 0x7f020006, ic_home = 0x7f02000c,
        ic_explore = 0x7f020008, ic_settings = 0x7f020013,
        ic_location = 0x7f02000e,
        ic_speed = 0x7f020014, ic_height = 0x7f02000b,
        ic_satellite = 0x7f020011, ic_time = 0x7f020015,
        ic_fullscreen = 0x7f020009, ic_fullscreen_exit = 0x7f02000a,
        ic_log = 0x7f02000f, ic_language = 0x7f02000d,
        ic_notification = 0x7f020010,
        ic_chevron_right = 0x7f020007, ic_send = 0x7f020012,
        sat_earth_backdrop = 0x7f020016,
        flag_cn = 0x7f020000, flag_us = 0x7f020005,
        flag_eu = 0x7f020001, flag_ru = 0x7f020004,
        flag_jp = 0x7f020003, flag_in = 0x7f020002;
  }

  public static final class array {
    public static final int xposed_scope = 0x7f010000;
  }

  public static final class style {
    public static final int AppTheme = 0x7f040000;
  }

  public static final class string {
    public static final int app_name = 0x7f030000,
        xposed_description = 0x7f030002,
        update_feed_url = 0x7f030001;
  }
}
