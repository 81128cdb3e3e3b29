/*
 * Hosts the YouTube Android Player API fragment and keeps the YouTubePlayer in a static field that
 * the rest of the app drives through static methods. initPlayer initializes the player; its
 * success callback stores it, attaches listeners, fills in a default id and may start playback.
 * Each static call checks for null, and an IllegalStateException from the player sets the field to
 * null so later calls skip it. onItemSelected plays the chosen id at once, or starts
 * initialization when no player exists; onStop releases the player.
 */
package com.galralio.tubeplayer;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.VideoAdapter;
import android.util.Log;

import com.galralio.tubeplayer.floating.NotVisibleActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class VideoPlayerFragment extends YouTubePlayerSupportFragment implements VideoAdapter.VideoActionListener {

    /**
     * Null means no player has been initialized yet or it has been released; every method checks
     * for this before using it.
     */
    public static YouTubePlayer player;
    private PlayerStateListener stateListener;
    private PlaybackListener playbackListener;

    public static int savedPosition;

    public static String currentVideoId;
    /**
     * Runs the delayed play calls on the main thread, where the player is used and released.
     */
    private static final Handler scheduler = new Handler(Looper.getMainLooper());
    /**
     * Set by create and cleared in onDestroy; onItemSelected uses it to start initialization again
     * after the player is gone.
     */
    static  VideoPlayerFragment instance;

    @Override
    public void onItemSelected(String videoId) {

        // Stored first, so when the player has to be created, the success callback finds this id
        // and plays it.
        currentVideoId = videoId;

        if (player != null) {
            playVideo(currentVideoId);
        }
        else {
            if (instance != null) {
                instance.initPlayer(0);
            }
        }

    }

    public static void playVideo(String videoId) {

        // Ids of five characters or fewer are ignored, for example "abcde" returns at once.
        if (player == null || videoId == null || videoId.length() <= 5) return;

        try {

            // When the main screen is active, the video is cued and then the delayed play is
            // scheduled; otherwise it is loaded.
            if (MainActivity.isActive) {
                player.cueVideo(videoId);
                playDelayed();
            }
            else {
                player.loadVideo(videoId);
            }
        }
        catch (IllegalStateException e) {
            // A player that throws is dropped, so later calls see null and return without using
            // it.
            player = null;
        }
    }



    public static int getCurrentPosition() {
        // Returns 0 when there is no player or when the player throws.
        int ms = 0;
        if (player != null) {
            try {
                ms = player.getCurrentTimeMillis();
            } catch (IllegalStateException ex) {
                player = null;
            }
        }
        return ms;
    }

    public static void playDelayed() {

        // This runs on the main thread 1000 ms later and reads the static player at that time.
        Runnable playRunnable = new Runnable() {
            @Override
            public void run() {

                // The player may have been released or replaced during that second, so it is
                // checked again and an IllegalStateException drops it. Each call posts its own
                // play task.
                if (player != null) {

                    try {
                        player.play();
                    } catch (IllegalStateException e) {
                        player = null;
                    }
                }
            }
        };

        // Schedule the task to run after 1 second
        scheduler.postDelayed(playRunnable, 1000);
    }

    public static void releasePlayer() {

        if (player != null) {

            try {
                // pause() runs before the release; any IllegalStateException still clears the
                // reference.
                player.pause();
                player.release();
                player = null;
            } catch (IllegalStateException ex) {
                player = null;
            }
        }
    }

    /**
     * Each call replaces instance with a new fragment and starts player initialization at once.
     */
    public static VideoPlayerFragment create() {
        instance = new VideoPlayerFragment();
        instance.initPlayer(0);

        return instance;
    }

    private void initPlayer (final int type) {

        initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            }

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // The new player replaces any previous reference in the static field.
                player = youTubePlayer;

                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                player.setFullscreenControlFlags(3);

                stateListener = new PlayerStateListener();
                playbackListener = new PlaybackListener();
                player.setPlayerStateChangeListener(stateListener);
                player.setPlaybackEventListener(playbackListener);

                // Without a chosen video, a fixed default id is used so that currentVideoId is
                // never null after initialization.
                if (currentVideoId == null) {
                    currentVideoId = "AoizSL-TEJQ";
                }

                MainActivity.updatePadding();

                // Plays at once only when autoplay is enabled and NotVisibleActivity has no live
                // instance.
                if (PlaybackController.autoplay && NotVisibleActivity.instance == null) {
                    playVideo(currentVideoId);
                }
            }
        });
    }

    public VideoPlayerFragment() {

    }

    @Override
    public void onStop() {
        super.onStop();

        if (player != null) {

            // Stopping always releases the player and clears the field, so the next onItemSelected
            // initializes a new one through instance.
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;
    }

    /**
     * Of these callbacks, only onLoaded and onError do anything, and both only write debug logs.
     */
    private final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoading() {

        }

        @Override
        public void onAdStarted() {

        }

        @Override
        public void onVideoStarted() {

        }

        @Override
        public void onVideoEnded() {

        }

        @Override
        public void onLoaded(String s) {
            Log.d("my", "VideoFragment::: onLoaded: " + s);

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {
            Log.d("my8", "VideoFragment ::: onError ::: " + errorReason.toString() );
        }
    }

    private final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {

        @Override
        public void onPlaying() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
        }

        @Override
        public void onStopped() {
        }
    }
}
