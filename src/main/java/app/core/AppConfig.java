package app.core;

/**
 * Settings shared by the SDK. Non-final, so a run can point the SDK elsewhere.
 */
public abstract class AppConfig {

    /**
     * Read once by each DebugLog when it is loaded.
     */
    public static boolean debugEnabled = true;

    /**
     * The MSTAR01 camera's address, optionally with a port ("127.0.0.1:8080").
     */
    public static String deviceHost = "192.168.1.1";
}
