package com.realsil.sdk.bbpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.realsil.sdk.bbpro";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 146;
    public static final String VERSION_NAME = "1.3.1";
    public static final String GROUP_ID = "com.realsil.sdk";
    public static final String ARTIFACT_ID = "rtk-bbpro";
    public static final String FLAVOR = "";
}
