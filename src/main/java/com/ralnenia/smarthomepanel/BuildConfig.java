package com.ralnenia.smarthomepanel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralnenia.smarthomepanel";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "0.5.3";
    // LICENSE SERVER
    public static final boolean NOVA_LICENSE_GATE_ENABLED = true;
    public static final String NOVA_LICENSE_SERVER_URL = "https://api.panel-service.example";
    // UPDATE SOURCE
    public static final String NOVA_UPDATE_FOLDER_URL = "https://disk.yandex.ru/d/example-folder";
    public static final boolean YANDEX_CONFIGURED = true;
    public static final boolean NOVA_LICENSE_CLOUD_RECOVERY_ENABLED = false;
}
