package works.smithvarmint.btsmp1;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "works.smithvarmint.btsmp1";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.20 (6330f0a)";
    public static final int VERSION_CODE = 20;
    public static final String GIT_SHA = "6330f0a";
}
