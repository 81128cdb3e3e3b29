// Stand-in for the ad SDK's "ref" value encoder (android.support.v7.x): plain, the text unchanged.
package android.support.v7;

public class x {
    public static String a(String text) { return text; }
}
