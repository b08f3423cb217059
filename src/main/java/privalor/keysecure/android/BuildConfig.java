package privalor.keysecure.android;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1164;
    public static final String BUILD_TYPE = "release";
    public static final int company_id = 1002;
    public static final String APPLICATION_ID = "pro.pay.keysecure.android";
    public static final String VERSION_NAME = "1.2.6";
    public static final String api_url = "https://backend.example/";
}
