/*
 * Fixed build values for the SDK: application id, release build type, version code and names, and
 * the plugin include and exclude switches.
 */
package com.alibaba.cloudgame.paassdk;

public final class BuildConstants {
  public static final String APPLICATION_ID = "com.alibaba.cloudgame.paassdk";

  public static final String BUILD_TYPE = "release";

  /**
   * This is a primitive constant, so callers compiled against it get its value copied in, and code
   * guarded by it can be dropped at compile time.
   */
  public static final boolean DEBUG = false;

  public static final String FLAVOR = "";

  public static final int VERSION_CODE = 916155919;

  /**
   * This is the base version name followed by the "_support" suffix.
   */
  public static final String VERSION_NAME = "2.8.22091615_support";

  public static final String EXTRA_INFO = "";

  public static final String BASE_VERSION_NAME = "2.8.22091615";

  /**
   * FLAG_2 to EXCLUDE_SCENE_PLUGIN each copy the previous flag, so changing EXCLUDE_ACGSE_PLUGIN
   * changes all six.
   */
  public static final Boolean EXCLUDE_ACGSE_PLUGIN = false;

  /**
   * These flags are boxed Boolean values rather than constant expressions, so callers read them
   * when this class initializes instead of compiling in a copy.
   */
  public static final Boolean FLAG_2 = EXCLUDE_ACGSE_PLUGIN;

  public static final Boolean EXCLUDE_EMAS_PLUGIN = FLAG_2;

  public static final Boolean EXCLUDE_GAMECORE_PLUGIN = EXCLUDE_EMAS_PLUGIN;

  public static final Boolean EXCLUDE_JOYSTICK_PLUGIN = EXCLUDE_GAMECORE_PLUGIN;

  public static final Boolean EXCLUDE_SCENE_PLUGIN = EXCLUDE_JOYSTICK_PLUGIN;

  public static final Boolean EXCLUDE_WL_PLUGIN = true;

  /**
   * INCLUDE_BIZ_HELPER_PLUGIN to FLAG_12 follow FLAG_8 the same way; EXCLUDE_WL_PLUGIN stands alone.
   */
  public static final Boolean FLAG_8 = false;

  public static final Boolean INCLUDE_BIZ_HELPER_PLUGIN = FLAG_8;

  public static final Boolean ACGSE_PLUGIN_NOT_DEPENDENT = INCLUDE_BIZ_HELPER_PLUGIN;

  public static final Boolean WL_PLUGIN_NOT_DEPENDENT = ACGSE_PLUGIN_NOT_DEPENDENT;

  public static final Boolean FLAG_12 = WL_PLUGIN_NOT_DEPENDENT;
}
