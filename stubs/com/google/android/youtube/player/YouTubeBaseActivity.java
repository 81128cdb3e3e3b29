// Stand-in for the YouTube Android player API: the base activity of screens holding a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Empty: the real activity manages its player views' lifecycle.
 */
public class YouTubeBaseActivity extends Activity {
}
