// Stand-in for the StandOut floating window library: a window, a frame holding the content frame.
package wei.mark.standout.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Plain frame with no decorations or touch handling, unlike StandOut's window.
 */
public class Window extends FrameLayout {
    public final int id;
    public final FrameLayout content;

    public Window(Context context, int id) {
        super(context);
        this.id = id;
        content = new FrameLayout(context);
        addView(content);
    }
}
