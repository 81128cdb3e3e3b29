// Stand-in for the YouTube Android player API: the player interface and its nested listener types.
package com.google.android.youtube.player;

import java.util.List;

public interface c {

    /** Error reason reported to the state listener. */
    enum a { INTERNAL_ERROR, NETWORK_ERROR }

    /** Initialisation listener. */
    interface b {
        void a(f provider, c player, boolean wasRestored);

        void a(f provider, com.google.android.youtube.player.b result);
    }

    /** Playback event listener. */
    interface c_2 {
        void a();

        void b();

        void a(boolean isBuffering);

        void a(int newPositionMillis);

        void c();
    }

    /** Player state listener. */
    interface d {
        void a();

        void b();

        void c();

        void d();

        void a(String videoId);

        void a(c.a reason);
    }

    /** Player style. */
    enum e { DEFAULT, MINIMAL, CHROMELESS }

    /** Provider that initialised the player. */
    interface f {
    }

    /** Cues a video. */
    void a(String videoId);

    /** Loads and plays a video. */
    void b(String videoId);

    /** Loads and plays a video from a position in ms. */
    void a(String videoId, int startMillis);

    /** Cues a list of video ids. */
    void a(List<?> videoIds);

    /** Loads and plays a list of video ids. */
    void b(List<?> videoIds);

    /** Plays. */
    void b();

    /** Pauses. */
    void c();

    /** Releases the player; every later call throws IllegalStateException. */
    void a();

    /** Current position in ms. */
    int e();

    void a(e style);

    void a(int controlFlags);

    void a(d listener);

    void a(c_2 listener);
}
