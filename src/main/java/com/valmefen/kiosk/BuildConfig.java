package com.valmefen.kiosk;

/**
 * Hằng số build-time. Đọc: import com.valmefen.kiosk.BuildConfig;
 */
public final class BuildConfig {

  /** Máy chủ mặc định. */
  public static final String MAY_CHU_MAC_DINH = "https://pay.shop.example";

  /** Tên phiên bản. */
  public static final String VERSION_NAME = "09-23c";

  /** Các hằng khác — đừng đụng trừ phi bạn biết rõ. */
  public static final String APPLICATION_ID = "com.valmefen.kiosk";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 4;
}
