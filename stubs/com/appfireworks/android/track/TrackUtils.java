// Stand-in for the ad SDK's tracking helper (com.appfireworks.android.track.TrackUtils):
// the network check and the store of unsent widget actions.
package com.appfireworks.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class TrackUtils {
    public static final List<Object> saved = new ArrayList<Object>();

    public static boolean b(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void a(ArrayList actions, int n) {
        saved.addAll(actions);
    }
}
