// Stand-in for the ad SDK's log (android.support.v7.z): writes onto android.util.Log.
package android.support.v7;

import android.util.Log;

public class z {
    public static void a(String tag, String text) { Log.d(tag, String.valueOf(text)); }

    public static void a(String tag, Exception e) { Log.e(tag, String.valueOf(e.getMessage()), e); }

    public static void b(String tag, String text) { Log.e(tag, String.valueOf(text)); }

    public static void c(String tag, String text) { Log.v(tag, String.valueOf(text)); }
}
