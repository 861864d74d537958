package com.valmefen.kiosk;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_adaptive_back = 0x7f0c0001;
    public static int ic_launcher_adaptive_fore = 0x7f0c0002;
    public static int ic_launcher_round = 0x7f0c0003;
  }

  public static final class raw {
    private raw() {}
    public static int thanks = 0x7f0d0000;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e001c;
    public static int code_connect = 0x7f0e0024;
    public static int code_err_already_used = 0x7f0e0025;
    public static int code_err_empty = 0x7f0e0026;
    public static int code_err_network = 0x7f0e0027;
    public static int code_err_not_found = 0x7f0e0028;
    public static int code_hint = 0x7f0e0029;
    public static int code_placeholder = 0x7f0e002a;
    public static int code_title = 0x7f0e002b;
    public static int offline_banner = 0x7f0e002c;
    public static int offline_banner_help = 0x7f0e002d;
    public static int offline_banner_tai_cho = 0x7f0e002e;
    public static int pin_hint = 0x7f0e002f;
    public static int pin_title = 0x7f0e0030;
    public static int pin_wrong = 0x7f0e0031;
    public static int release_owner_confirm = 0x7f0e0032;
    public static int release_owner_done = 0x7f0e0033;
    public static int release_owner_fail = 0x7f0e0034;
    public static int release_owner_ok = 0x7f0e0035;
    public static int settings_change_code = 0x7f0e0037;
    public static int settings_clear_storage = 0x7f0e0038;
    public static int settings_clear_storage_confirm = 0x7f0e0039;
    public static int settings_clear_storage_done = 0x7f0e003a;
    public static int settings_clear_storage_ok = 0x7f0e003b;
    public static int settings_close = 0x7f0e003c;
    public static int settings_exit_app = 0x7f0e003d;
    public static int settings_home_launcher = 0x7f0e003e;
    public static int settings_home_pick_fail = 0x7f0e003f;
    public static int settings_home_pick_hint = 0x7f0e0040;
    public static int settings_home_unpick_hint = 0x7f0e0041;
    public static int settings_keep_screen_on = 0x7f0e0042;
    public static int settings_kiosk = 0x7f0e0043;
    public static int settings_kiosk_need_adb = 0x7f0e0044;
    public static int settings_kiosk_weak = 0x7f0e0045;
    public static int settings_lock_orientation = 0x7f0e0046;
    public static int settings_no_code = 0x7f0e0047;
    public static int settings_release_owner = 0x7f0e0048;
    public static int settings_save = 0x7f0e0049;
    public static int settings_saved = 0x7f0e004a;
    public static int settings_title = 0x7f0e004b;
    public static int settings_update = 0x7f0e004c;
    public static int settings_wifi = 0x7f0e004d;
    public static int settings_wifi_fail = 0x7f0e004e;
    public static int update_downloading = 0x7f0e0050;
    public static int update_failed = 0x7f0e0051;
    public static int update_need_permission = 0x7f0e0052;
    public static int update_not_apk = 0x7f0e0053;
    public static int update_open_permission = 0x7f0e0054;
  }

  public static final class xml {
    private xml() {}
    public static int device_admin = 0x7f110000;
    public static int file_paths = 0x7f110001;
    public static int network_security_config = 0x7f110002;
  }

  public static final class style {
    private style() {}
    public static int Theme_OrderKiosk = 0x7f0f010a;
    public static int Theme_OrderKiosk_Fullscreen = 0x7f0f010b;
  }
}
