// Stand-in for the StandOut floating window library: a window, a frame holding the content frame.
package android.support.v7;

import android.content.Context;
import android.widget.FrameLayout;

public class ap extends FrameLayout {
    public final int id;
    public final FrameLayout content;

    public ap(Context context, int id) {
        super(context);
        this.id = id;
        content = new FrameLayout(context);
        addView(content);
    }
}
