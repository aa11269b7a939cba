package com.brirorio.devicelogger;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent_200 = 0x7f050019;

    public static int accent_700 = 0x7f05001a;

    public static int black = 0x7f050023;

    public static int primary_200 = 0x7f0503ac;

    public static int primary_500 = 0x7f0503ad;

    public static int primary_700 = 0x7f0503ae;

    public static int white = 0x7f0503c5;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700ab;

    public static int ic_launcher_foreground = 0x7f0700ac;

    public static int ic_stat_logger = 0x7f0700b6;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f1002b9;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;
  }
}
