// Stand-in for the YouTube Android player API: the player interface and its nested listener types.
package com.google.android.youtube.player;

import java.util.List;

/**
 * Only part of the real interface; seeking, duration and fullscreen calls are absent.
 */
public interface YouTubePlayer {

    /** Error reason reported to the state listener. */
    enum ErrorReason { INTERNAL_ERROR, NETWORK_ERROR }

    /** Initialisation listener. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** Playback event listener. */
    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);

        void onStopped();
    }

    /** Player state listener. */
    interface PlayerStateChangeListener {
        void onLoading();

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onLoaded(String videoId);

        void onError(ErrorReason reason);
    }

    /** Player style. */
    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    /** Provider that initialised the player. */
    interface Provider {
    }

    /** Cues a video. */
    void cueVideo(String videoId);

    /** Loads and plays a video. */
    void loadVideo(String videoId);

    /** Loads and plays a video from a position in ms. */
    void loadVideo(String videoId, int startMillis);

    /** Cues a list of video ids. */
    void cueVideos(List<?> videoIds);

    /** Loads and plays a list of video ids. */
    void loadVideos(List<?> videoIds);

    /** Plays. */
    void play();

    /** Pauses. */
    void pause();

    /** Releases the player; every later call throws IllegalStateException. */
    void release();

    /** Current position in ms. */
    int getCurrentTimeMillis();

    void setPlayerStyle(PlayerStyle style);

    void setFullscreenControlFlags(int controlFlags);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);
}
