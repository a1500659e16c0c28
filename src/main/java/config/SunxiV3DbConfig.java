/*
 * Holds one public, mutable static database URL string, read by name.
 */
package config;

public abstract class SunxiV3DbConfig {

    public static String dbUrl = "http://192.168.100.1:80/data/sunxi.db";
}
