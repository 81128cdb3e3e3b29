// Stand-in for the YouTube Android player API: the player behind YouTubePlayer, showing its state as text.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.List;

public final class PlayerStandIn implements YouTubePlayer {
    final TextView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String videoId;
    private List<?> list;
    private boolean playing;
    private boolean released;
    private int basePosition;
    private long playingSince;
    private PlayerStyle style = PlayerStyle.DEFAULT;
    private int flags;
    /**
     * Both listeners are only stored; this stub never calls them, whereas the YouTube player
     * reports loading, video start and end, playback changes and errors through them.
     */
    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;

    PlayerStandIn(Context context) {
        view = new TextView(context);
    }

    public synchronized String videoId() {
        return videoId;
    }

    public synchronized List<?> list() {
        return list;
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    private void check() {
        if (released) throw new IllegalStateException("This YouTubePlayer has been released");
    }

    private void load(String id, List<?> ids, int startMillis, boolean play) {
        check();
        videoId = id;
        list = ids;
        basePosition = startMillis;
        playing = false;
        if (play) play();
        else show();
    }

    private void show() {
        final String text = released ? "released" : videoId == null ? "" : videoId + (playing ? " playing" : " paused");
        if (Looper.myLooper() == Looper.getMainLooper()) view.setText(text);
        else main.post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    @Override
    public synchronized void cueVideo(String id) {
        load(id, null, 0, false);
    }

    @Override
    public synchronized void loadVideo(String id) {
        load(id, null, 0, true);
    }

    @Override
    public synchronized void loadVideo(String id, int startMillis) {
        load(id, null, startMillis, true);
    }

    @Override
    public synchronized void cueVideos(List<?> ids) {
        load(ids.isEmpty() ? null : String.valueOf(ids.get(0)), ids, 0, false);
    }

    @Override
    public synchronized void loadVideos(List<?> ids) {
        load(ids.isEmpty() ? null : String.valueOf(ids.get(0)), ids, 0, true);
    }

    @Override
    public synchronized void play() {
        check();
        if (!playing && videoId != null) {
            playing = true;
            playingSince = SystemClock.uptimeMillis();
        }
        show();
    }

    @Override
    public synchronized void pause() {
        check();
        basePosition = getCurrentTimeMillis();
        playing = false;
        show();
    }

    @Override
    public synchronized void release() {
        check();
        pause();
        released = true;
        show();
    }

    @Override
    public synchronized int getCurrentTimeMillis() {
        check();
        return basePosition + (playing ? (int) (SystemClock.uptimeMillis() - playingSince) : 0);
    }

    /**
     * Style and fullscreen flags are only stored here, whereas the YouTube player applies them to
     * its controls.
     */
    @Override
    public synchronized void setPlayerStyle(PlayerStyle style) {
        check();
        this.style = style;
    }

    @Override
    public synchronized void setFullscreenControlFlags(int controlFlags) {
        check();
        flags = controlFlags;
    }

    @Override
    public synchronized void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        check();
        stateListener = listener;
    }

    @Override
    public synchronized void setPlaybackEventListener(PlaybackEventListener listener) {
        check();
        playbackListener = listener;
    }
}
