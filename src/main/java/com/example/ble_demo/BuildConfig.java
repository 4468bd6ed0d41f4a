package com.example.ble_demo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.ble_demo";
  public static final String BUILD_TYPE = "debug";
  /**
   * Eigene App-Version, z.B. 1.2.22
   */
  public static final String VERSION_NAME = "1.2.22";
  /**
   * Eigene App-Build-Number
   */
  public static final int VERSION_CODE = 10222;
  /**
   * BLE-Protokollversion
   */
  public static final String BLE_PROTOCOL_VERSION = "2.2.2";
}
