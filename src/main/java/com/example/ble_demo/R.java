package com.example.ble_demo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f05004c;

    public static int purple_500 = 0x7f05004d;

    public static int purple_700 = 0x7f05004e;

    public static int teal_200 = 0x7f05005b;

    public static int teal_700 = 0x7f05005c;

    public static int white = 0x7f050061;
  }

  public static final class drawable {
    private drawable() {}

    public static int battery_agm = 0x7f070050;

    public static int battery_custom = 0x7f070051;

    public static int battery_fla = 0x7f070052;

    public static int battery_gel = 0x7f070053;

    public static int battery_li_ion = 0x7f070054;

    public static int battery_lifepo4 = 0x7f070055;

    public static int battery_lmfp = 0x7f070056;

    public static int battery_sla = 0x7f070057;

    public static int battery_sodium_ion = 0x7f070058;

    public static int ic_launcher_background = 0x7f070067;

    public static int ic_launcher_foreground = 0x7f070068;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Ble_demo = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;
  }
}
