package com.welrovan.smart.android;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.welrovan.smart.android";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    // InMobi placement ids: none is configured for this build.
    public static final long PLACEMENT_ID = 0L;
    public static final long PLACEMENT_ID_BANNER = 0L;
    public static final long PLACEMENT_ID_NATIVE = 0L;
}
