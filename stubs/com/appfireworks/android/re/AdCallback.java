// Stand-in for the ad SDK's ad callback (com.appfireworks.android.re.AdCallback): the ad, then done.
package com.appfireworks.android.re;

import org.json.JSONObject;

public interface AdCallback {
    void a(JSONObject ad);

    void a();
}
