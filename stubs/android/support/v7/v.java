// Stand-in for the ad SDK's settings (android.support.v7.v): the tracking servers' base addresses,
// from the "adsdk.servers" property (comma-separated), on this machine by default.
package android.support.v7;

public class v {
    public static String[] a = System.getProperty("adsdk.servers", "http://127.0.0.1:8080/").split(",");
}
