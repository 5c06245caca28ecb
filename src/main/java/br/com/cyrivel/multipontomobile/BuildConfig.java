package br.com.cyrivel.multipontomobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.cyrivel.multipontomobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 71;
    public static final String VERSION_NAME = "2.3.01";
}
