package com.calmeto.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calmeto.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "stable";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "0.1.42";
  public static final String RELEASE_CHANNEL = "stable";
  public static final String LIBBOX_BUILD_ID = "libbox:96fc5a2b25ad10d349f67afd84f89dda484e3535deca9d8ffc4cd89523379b38";
  public static final boolean TV_BUILD = false;
  public static final boolean AWG31_EXPERIMENTAL_ENABLED = true;
  public static final boolean AWG31_BUNDLED = true;
  public static final boolean AWG31_NATIVE_VALIDATED = false;
  public static final boolean RESEARCH_ISOLATION_VALIDATED = false;
}
