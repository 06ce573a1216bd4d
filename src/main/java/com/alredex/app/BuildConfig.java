package com.alredex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.alredex.app";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.1";

    public static final Boolean DEBUGGING_ENABLED = false;

    public static final String BASE_URL = "m.casino-app.example";
    public static final String BASE_URL_DESKTOP = "www.casino-app.example";

    public static final String RAGS_URL = "https://rags.casino-app.example";

}
