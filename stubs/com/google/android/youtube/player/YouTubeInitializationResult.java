// Stand-in for the YouTube Android player API: the result of a failed player initialisation.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * Only two of the real enum's values.
     */
    SUCCESS, INTERNAL_ERROR
}
