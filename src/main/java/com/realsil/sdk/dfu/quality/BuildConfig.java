package com.realsil.sdk.dfu.quality;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.realsil.sdk.dfu.quality";
    public static final String GROUP_ID = "com.realsil.sdk";
    public static final String ARTIFACT_ID = "rtk-dfu-quality";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 41;
    public static final String VERSION_NAME = "1.0.5";
}
