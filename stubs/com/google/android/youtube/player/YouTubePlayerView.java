// Stand-in for the YouTube Android player API: the player view, which hands out a player at once.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements c.f {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public void a(String key, c.b listener) {
        PlayerStandIn player = new PlayerStandIn(getContext());
        removeAllViews();
        addView(player.view);
        listener.a(this, player, false);
    }
}
