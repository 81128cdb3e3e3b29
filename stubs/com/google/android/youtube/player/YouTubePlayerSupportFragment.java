// Stand-in for the YouTube Android player API: the player fragment, which hands out a player once it has a view.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;

    /** Remembers the listener and calls it back with a player once the view exists. */
    public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (getView() != null) deliver();
    }

    private void deliver() {
        PlayerStandIn player = new PlayerStandIn(getActivity());
        FrameLayout frame = (FrameLayout) getView();
        frame.removeAllViews();
        frame.addView(player.view);
        listener.onInitializationSuccess(this, player, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) deliver();
    }
}
