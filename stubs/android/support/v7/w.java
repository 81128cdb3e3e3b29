// Stand-in for the ad SDK's device data (android.support.v7.w): the plain object sent under "d".
package android.support.v7;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class w {
    public static JSONObject a(Context context) throws JSONException {
        return new JSONObject().put("model", Build.MODEL).put("os", Build.VERSION.RELEASE)
                .put("pkg", context.getPackageName());
    }
}
