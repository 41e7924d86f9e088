package de.brivavio.trainingsschiessen;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.example.trainingsschiessen";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "SSV-M-3.0.6-R2";
    public static final int VERSION_CODE = 25522;
    public static final boolean M_PRIVATE_OWNER_EDITION = false;
    public static final String M_INTERNAL_VERSION = "M-A02570";
}
