/*
 * Runs the floating YouTube player: an activity that creates a YouTubePlayerView, shows it in a
 * FloatingWindow and moves its own task to the back. All state is static so the window and the
 * inline page can drive it. mode, videoId and playlist choose what is loaded once the player
 * initializes, and startPosition gives the seek point. instance and player are null when no host
 * or player exists. When the player throws IllegalStateException in any of the static play
 * methods, the reference is dropped so later calls skip it.
 */
package com.galralio.tubeplayer.floating;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galralio.tubeplayer.MainActivity;
import com.galralio.tubeplayer.VideoPlayerFragment;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.List;

import wei.mark.standout.StandOutWindow;

public class NotVisibleActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    public static YouTubePlayer player;
    public static int startPosition = 0;
    public static int mode = 0;
    public static String videoId = "AoizSL-TEJQ";
    public static List playlist;
    public static YouTubePlayerView playerView;
    public static NotVisibleActivity instance;

    private static final Handler scheduler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Set first so PlaybackController.floatVideo sees a running host and loads into it instead
        // of launching another.
        instance = this;

        StandOutWindow.closeAll(this, FloatingWindow.class);

        // Must run before show, because FloatingWindow.createAndAttachView adds the current
        // playerView to the new window.
        initPlayer();

        StandOutWindow.show(this, FloatingWindow.class, 0);

        // Sends the task to the background so only the floating window remains on screen.
        moveTaskToBack(true);
    }

    public void initPlayer() {
        playerView = new YouTubePlayerView(this);
        playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    public static void loadVideo(String videoId) {
        // Null ids, ids of five characters or fewer, and a missing player are all ignored.
        if (player != null && videoId != null && videoId.length() > 5)
            try {
                // With MainActivity active the id is cued and playback is resumed after a delay;
                // otherwise it is loaded.
                if (MainActivity.isActive) {
                    player.cueVideo(videoId);
                    resumePlayback();
                } else player.loadVideo(videoId);

            } catch (IllegalStateException e) {
                // The player is treated as unusable from here on; nulling it makes every later
                // static call a no-op until a new player initializes.
                player = null;
            }
    }

    public static void loadVideoList(List videoList) {
        // An empty list or a missing player does nothing.
        if (player != null && videoList.size() > 0) {
            try {
                if (MainActivity.isActive) {
                    player.cueVideos(videoList);
                    resumePlayback();
                } else player.loadVideos(videoList);
            } catch (IllegalStateException e) {
                player = null;
            }
        }
    }

    public static void resumePlayback() {
        final Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    try {
                        player.play();
                    } catch (IllegalStateException e) {
                        player = null;
                    }
                }
            }
        };

        // Runs once, 1000 ms later, on the main thread like every other player call. The player is
        // checked again then because it may have been released in the meantime.
        scheduler.postDelayed(playRunnable, 1000);
    }

    public static void releasePlayer() {
        if (player != null) {
            try {
                // Paused before release; if either call throws, the reference is still cleared.
                player.pause();
                player.release();
                player = null;
            } catch (IllegalStateException e) {
                player = null;
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean restored) {
        // Stored statically so the static load, resume and release methods can reach it.
        NotVisibleActivity.player = player;

        // A restored player is left as it is and nothing is reloaded.
        if (!restored) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

            if (mode == 2) {
                NotVisibleActivity.player.loadVideos(playlist);
            } else {
                // Picks up the inline position only for the same video: floating the id the inline
                // fragment was playing resumes at savedPosition instead of the current
                // startPosition.
                if (videoId.equals(VideoPlayerFragment.currentVideoId))
                    startPosition = VideoPlayerFragment.savedPosition;

                NotVisibleActivity.player.loadVideo(videoId, startPosition);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Released directly, without the pause or exception handling of releasePlayer.
        if (player != null) {
            player.release();
            player = null;
        }

        instance = null;
        playerView = null;
        playlist = null;
    }
}
