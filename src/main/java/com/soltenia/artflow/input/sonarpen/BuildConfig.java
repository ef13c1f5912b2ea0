package com.soltenia.artflow.input.sonarpen;

import java.util.Date;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.soltenia.artflow.input.sonarpen";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1000010;
    public static final String VERSION_NAME = "1.0.10";
    public static final Date BUILD_TIME = new Date(1541853043521L);
    public static final int[] SEMANTIC_VERSION = { 1, 0, 10 };
}
