/*
 * Passes either a Context or an existing View straight to BaseViewWrapper, adding nothing else.
 */
package android.support.v7;

import android.content.Context;
import android.view.View;

public class ViewWrapper extends BaseViewWrapper {
    public ViewWrapper(Context context) {
        super(context);
    }

    public ViewWrapper(View innerView) {
        super(innerView);
    }
}
