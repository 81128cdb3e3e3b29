// Stand-in for Splunk MINT crash reporting: logs handled exceptions to android.util.Log.
package com.splunk.mint;

import android.util.Log;

public final class Mint {

    public static void logExceptionMessage(String key, String value, Exception e) {
        // Only writes to Logcat; the real Mint sends the exception to its service.
        Log.e("Mint", key + ": " + value, e);
    }
}
