package com.alibaba.cloudgame.paassdk;

/**
 * Build values baked in at compile time; the version code and names must change together for each
 * release.
 */
public final class BuildConstants {
  public static final String APPLICATION_ID = "com.alibaba.cloudgame.paassdk";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 916155919;

  public static final String VERSION_NAME = "2.8.22091615_support";

  public static final String EXTRA_INFO = "";

  public static final String BASE_VERSION_NAME = "2.8.22091615";

  /**
   * FLAG_2 to FLAG_6 each copy the previous flag, so changing FLAG_1 changes all six.
   */
  public static final Boolean FLAG_1 = false;

  public static final Boolean FLAG_2 = FLAG_1;

  public static final Boolean FLAG_3 = FLAG_2;

  public static final Boolean FLAG_4 = FLAG_3;

  public static final Boolean FLAG_5 = FLAG_4;

  public static final Boolean FLAG_6 = FLAG_5;

  public static final Boolean FLAG_7 = true;

  /**
   * FLAG_9 to FLAG_12 follow FLAG_8 the same way; FLAG_7 stands alone.
   */
  public static final Boolean FLAG_8 = false;

  public static final Boolean FLAG_9 = FLAG_8;

  public static final Boolean FLAG_10 = FLAG_9;

  public static final Boolean FLAG_11 = FLAG_10;

  public static final Boolean FLAG_12 = FLAG_11;
}
