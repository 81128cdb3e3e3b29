package com.galralio.tubeplayer;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.VideoAdapter;
import android.util.Log;

import com.galralio.tubeplayer.floating.NotVisibleActivity;
import com.google.android.youtube.player.c;

/**
 * Player fragment. The player, the current video and the saved position are static, so other
 * screens can control playback.
 */
public class VideoPlayerFragment extends com.google.android.youtube.player.d implements VideoAdapter.VideoActionListener {

    public static c player;
    private PlayerEventListener eventListener;
    private PlaybackStateListener stateListener;

    public static int savedPosition;

    public static String currentVideoId;
    /**
     * Runs the delayed play calls on the main thread, where the player is used and released.
     */
    private static final Handler scheduler = new Handler(Looper.getMainLooper());
    static  VideoPlayerFragment instance;

    @Override
    public void onItemSelected(String videoId) {

        currentVideoId = videoId;

        // Without a player, creating one starts playback through the init callback, which plays
        // currentVideoId.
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

        // Ids of 5 characters or fewer are ignored.
        if (player == null || videoId == null || videoId.length() <= 5) return;

        try {

            // When the main screen is active, the video is loaded and then the delayed play is
            // scheduled; otherwise the b(String) call is used.
            if (MainActivity.isActive) {
                player.a(videoId);
                playDelayed();
            }
            else {
                player.b(videoId);
            }
        }
        catch (IllegalStateException e) {
            player = null;
        }
    }



    public static int getCurrentPosition() {
        int ms = 0;
        if (player != null) {
            try {
                ms = player.e();
            } catch (IllegalStateException ex) {
                player = null;
            }
        }
        return ms;
    }

    public static void playDelayed() {

        // This runs on the main thread 1000 ms later and reads the static player at that time.
        Runnable addAmountRunnable = new Runnable() {
            @Override
            public void run() {

                if (player != null) {

                    try {
                        player.b();
                    } catch (IllegalStateException e) {
                        player = null;
                    }
                }
            }
        };

        // Schedule the task to run after 1 second
        scheduler.postDelayed(addAmountRunnable, 1000);
    }

    public static void releasePlayer() {

        if (player != null) {

            try {
                // c() runs before the a() release; any IllegalStateException still clears the
                // reference.
                player.c();
                player.a();
                player = null;
            } catch (IllegalStateException ex) {
                player = null;
            }
        }
    }

    public static VideoPlayerFragment create() {
        instance = new VideoPlayerFragment();
        instance.initPlayer(0);

        return instance;
    }

    private void initPlayer (final int type) {

        a("YOUR_YOUTUBE_API_KEY", new c.b() {

            @Override
            public void a(c.f provider, com.google.android.youtube.player.b result) {
            }

            @Override
            public void a(c.f provider, c youTubePlayer, boolean wasRestored) {
                player = youTubePlayer;

                player.a(c.e.DEFAULT);
                player.a(3);

                eventListener = new PlayerEventListener();
                stateListener = new PlaybackStateListener();
                player.a(eventListener);
                player.a(stateListener);

                if (currentVideoId == null) {
                    // Fallback video when none has been picked yet.
                    currentVideoId = "AoizSL-TEJQ";
                }

                MainActivity.updatePadding();

                // Autoplay is skipped while the floating activity instance exists.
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

        // The player is released on every stop, so it is rebuilt later through initPlayer.
        if (player != null) {

            player.a();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        instance = null;
    }

    private final class PlayerEventListener implements c.d {

        @Override
        public void a() {

        }

        @Override
        public void b() {

        }

        @Override
        public void c() {

        }

        @Override
        public void d() {

        }

        @Override
        public void a(String s) { // onLoaded
            Log.d("my", "VideoFragment::: onLoaded: " + s);

        }

        @Override
        public void a(c.a errorReason) {   // onError
            Log.d("my8", "VideoFragment ::: onError ::: " + errorReason.toString() );
        }
    }

    private final class PlaybackStateListener implements c.c_2 {

        @Override
        public void a() {

        }

        @Override
        public void b() {

        }

        @Override
        public void a(boolean isBuffering) {
        }

        @Override
        public void a(int newPositionMillis) {
        }

        @Override
        public void c() {
        }
    }
}
