package com.priralia.breitbandmessung;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.priralia.breitbandmessung";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final long VERSION_CODE = 385;
    public static final String VERSION_NAME = "2.2.4";
}
