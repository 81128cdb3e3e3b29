package com.galralio.tubeplayer.floating;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galralio.tubeplayer.MainActivity;
import com.galralio.tubeplayer.VideoPlayerFragment;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.b;
import com.google.android.youtube.player.c;

import java.util.List;

import wei.mark.standout.StandOutWindow;

/**
 * Hidden activity that owns the floating player. Callers pass the request through the static mode,
 * videoId, playlist and startPosition fields before starting it.
 */
public class NotVisibleActivity extends YouTubeBaseActivity implements c.b {
    public static c player;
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

        // Non-null instance is how PlaybackController tells that a floating player already exists.
        instance = this;

        StandOutWindow.a(this, FloatingWindow.class);

        initPlayer();

        StandOutWindow.a(this, FloatingWindow.class, 0);

        // The activity stays alive but out of sight, so only the floating window shows.
        moveTaskToBack(true);
    }

    public void initPlayer() {
        playerView = new YouTubePlayerView(this);
        playerView.a("YOUR_YOUTUBE_API_KEY", this);
    }

    public static void loadVideo(String videoId) {
        // Ids of 5 characters or fewer are ignored, and so is any call before the player is ready.
        if (player != null && videoId != null && videoId.length() > 5)
            try {
                // With MainActivity active the id goes through player.a and playback is resumed
                // after a delay; otherwise it goes through player.b.
                if (MainActivity.isActive) {
                    player.a(videoId);
                    resumePlayback();
                } else player.b(videoId);

            } catch (IllegalStateException evt) {
                // Dropping the player makes every later call skip it via the null checks.
                player = null;
            }
    }

    public static void loadVideoList(List videoList) {
        if (player != null && videoList.size() > 0) {
            try {
                if (MainActivity.isActive) {
                    player.a(videoList);
                    resumePlayback();
                } else player.b(videoList);
            } catch (IllegalStateException evt) {
                player = null;
            }
        }
    }

    public static void resumePlayback() {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    try {
                        player.b();
                    } catch (IllegalStateException evt) {
                        player = null;
                    }
                }
            }
        };

        // Runs once, 1000 ms later, on the main thread like every other player call. The player is
        // checked again then because it may have been released in the meantime.
        scheduler.postDelayed(r, 1000);
    }

    public static void releasePlayer() {
        // Afterwards player is always null, whether or not the release calls threw.
        if (player != null) {
            try {
                player.c();
                player.a();
                player = null;
            } catch (IllegalStateException e) {
                player = null;
            }
        }
    }

    @Override
    public void a(c.f provider, b youTubeInitializationResult) {
    }

    @Override
    public void a(c.f provider, c player, boolean restored) {
        NotVisibleActivity.player = player;

        // Only a fresh initialization loads content; a restored player keeps its state.
        if (!restored) {
            player.a(c.e.MINIMAL);

            // Mode 2 loads the playlist, and every other mode loads videoId.
            if (mode == 2) {
                NotVisibleActivity.player.b(playlist);
            } else {
                // Same video as the inline player, so playback continues from its saved position.
                if (videoId.equals(VideoPlayerFragment.currentVideoId))
                    startPosition = VideoPlayerFragment.savedPosition;

                NotVisibleActivity.player.a(videoId, startPosition);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.a();
            player = null;
        }

        instance = null;
        playerView = null;
        playlist = null;
    }
}
