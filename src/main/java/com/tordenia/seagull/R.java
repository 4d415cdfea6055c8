package com.tordenia.seagull;

public final class R {

  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f05005d;

    public static int purple_500 = 0x7f05005e;

    public static int purple_700 = 0x7f05005f;

    public static int teal_200 = 0x7f05006c;

    public static int teal_700 = 0x7f05006d;

    public static int white = 0x7f050072;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    public static int channel = 0x7f0d0025;

    private string() {}
  }

  public static final class style {
    public static int Theme_Seagull = 0x7f0e012e;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    private xml() {}
  }
}
