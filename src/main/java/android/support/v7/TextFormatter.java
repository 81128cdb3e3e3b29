package android.support.v7;

import android.app.Activity;
import android.content.Intent;

import com.galralio.tubeplayer.VideoPlayerFragment;
import com.galralio.tubeplayer.floating.NotVisibleActivity;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats the API's counts and durations for the rows, and hands a list of videos to the floating
 * player.
 */
public class TextFormatter {

    /**
     * Every part is optional, so a bare PT matches and gives 0:00; a duration with a day part does
     * not match and gives an empty string.
     */
    private static final Pattern DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");

    /** Groups the digits by thousands: "1234567" gives "1,234,567"; other text comes back as it is. */
    public static String formatViews(String count) {
        try {
            // Locale.US keeps the comma as separator on every device; null or non-numeric text
            // ends in the catch.
            return String.format(Locale.US, "%,d", Long.parseLong(count));
        } catch (NumberFormatException e) {
            return count;
        }
    }

    /** ISO 8601 duration to h:mm:ss, or m:ss under an hour: PT1H2M3S gives 1:02:03, PT4M5S 4:05. */
    public static String formatDuration(String duration) {
        Matcher m = duration == null ? null : DURATION.matcher(duration);
        if (m == null || !m.matches()) {
            return "";
        }
        int hours = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        int minutes = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        int seconds = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        if (hours > 0) {
            // Minutes and seconds are padded to two digits: PT1H5S gives 1:00:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Releases the inline player, then starts the floating player on the list, or loads the list
     * into the floating player that is already running.
     */
    public static void startFloatingPlayer(Activity activity, List ids) {
        // Released in both branches, before the floating player gets the list.
        VideoPlayerFragment.releasePlayer();
        // With no floating player running, the list and mode are set in statics before the
        // activity is started.
        if (NotVisibleActivity.instance == null) {
            NotVisibleActivity.mode = 2;
            NotVisibleActivity.playlist = ids;
            activity.startActivity(new Intent(activity, NotVisibleActivity.class));
        } else {
            NotVisibleActivity.loadVideoList(ids);
        }
    }
}
