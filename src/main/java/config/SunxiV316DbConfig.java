/*
 * Holds one public, mutable static database URL string, read by name.
 */
package config;

public abstract class SunxiV316DbConfig {

    public static String dbUrl = "http://192.168.10.1:8082/tmp/data/.data/sqlite/sunxi.db";
}
