// Stand-in for the YouTube Android player API: the player view, which hands out a player at once.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    /**
     * Ignores the key and never fails, unlike the real view.
     */
    public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
        PlayerStandIn player = new PlayerStandIn(getContext());
        removeAllViews();
        addView(player.view);
        listener.onInitializationSuccess(this, player, false);
    }
}
