/*
 * Holds the web service base address as a public, non-final static string.
 */
package belnotro.tremarella.lib;

public final class Params {
    public static String SERVER_URL = "http://203.0.113.10/tremarella/webservice/";
}
