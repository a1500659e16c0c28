/*
 * Holds one public, mutable static database URL string, read by name.
 */
package config;

public abstract class DcfDbConfig {

	public static String dbUrl = "http://192.168.1.1:80/tmp/DCF.db";
}
