/*
 * Persists lists of videos in private SharedPreferences files, each holding a "count" and slot
 * keys such as id0, title0 … up to count-1. Playlist names live the same way in the "playlists19-"
 * file as name0, name1 …, and a playlist's videos sit in "playlists_items19-" plus that name's
 * slot number, so name lookups must run before item access. Adding appends at slot count; removing
 * blanks a slot's keys without lowering count, leaving gaps that the readers skip. A separate
 * "settings" file keeps a first-launch flag.
 */
package android.support.v7;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class VideoStorage {

    /**
     * The flag defaults to true when absent and is written false with a synchronous commit, so
     * only the first call ever returns true.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean first = settings.getBoolean("firstLaunch", true);
        if (first) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstLaunch", false);
            editor.commit();
        }
        return first;
    }

    /**
     * Blank slots left by removePlaylistName are skipped, so list positions can differ from slot
     * numbers: slots "A", "", "C" give ["A", "C"], where "C" is at position 1 but slot 2. An empty
     * result is replaced by the single "No playlists" entry, so size never reaches 0.
     */
    public static ArrayList getPlaylistNames(Context context) {
        ArrayList list = new ArrayList();

        SharedPreferences prefs = context.getSharedPreferences("playlists19-", Context.MODE_PRIVATE);
        final int count = prefs.getInt("count", 0);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String name = prefs.getString("name" + i, "");
                if (name != null && name.length() > 0) {
                    list.add(name);
                }
            }
        }
        if (list.size() < 1) {
            list.add("No playlists");
        }
        return list;
    }

    /**
     * Matches the text of the view's text1 child against the names in the given file; the loop
     * doesn't stop early, so the last matching slot wins, and -1 means no match.
     */
    public static int indexOfPlaylistView(Context context, View v, String name) {
        int index = -1;
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        final int count = prefs.getInt("count", 0);
        if (count > 0) {
            String viewName = (String) ((TextView) v.findViewById(android.R.id.text1)).getText();
            for (int i = 0; i < count; i++) {
                String s = prefs.getString("name" + i, "");
                if (s != null && s.length() > 0 && s.equals(viewName)) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Same last-match search, by name, in the playlist-name file.
     */
    public static int indexOfPlaylist(Context context, String name) {
        int index = -1;
        SharedPreferences prefs = context.getSharedPreferences("playlists19-", Context.MODE_PRIVATE);
        final int count = prefs.getInt("count", 0);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String s = prefs.getString("name" + i, "");
                if (s != null && s.length() > 0 && s.equals(name)) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Only the name key is removed; count and the playlist's item file stay, so the slot becomes a
     * gap.
     */
    public static void removePlaylistName(Context context, int index, String name) {

        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("name" + index);
        editor.apply();
    }

    /**
     * Any slot already holding this id stops the add with a toast and no write. Otherwise the five
     * fields go into slot count, e.g. count 3 writes id3 … views3 and sets count to 4; apply
     * writes asynchronously.
     */
    public static void addVideoToPlaylist(Context context, int index, VideoEntry vid) {
        String key = "playlists_items19-" + index;
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        Log.d("my3", "File name: " + key);
        int max = prefs.getInt("count", 0);
        for (int i = 0; i < max; i++) {
            String id = prefs.getString("id" + i, "");
            if (vid.getId().equals(id)) {
                Log.d("my3", "Video =" + vid.getId() + "= exist");
                Toast.makeText(context.getApplicationContext(), "Video is exist", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id" + max, vid.getId());
        editor.putString("title" + max, vid.getTitle());
        editor.putString("duration" + max, vid.getDuration());
        editor.putString("date" + max, vid.getDate());
        editor.putString("views" + max, vid.getViews());
        max++;
        editor.putInt("count", max);
        editor.apply();
        Log.d("my3", "count2 = " + max);
        Log.d("my3", "Video =" + vid.getId() + "= saved");
        Toast.makeText(context.getApplicationContext(), "Video saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the name to its slot as indexOfPlaylist does; with no match the file suffix is -1,
     * and a file never written holds count 0, giving an empty array.
     */
    public static VideoEntry[] getPlaylistVideos(Context context, String name) {
        int index = -1;
        SharedPreferences prefs = context.getSharedPreferences("playlists19-", Context.MODE_PRIVATE);
        final int count = prefs.getInt("count", 0);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String s = prefs.getString("name" + i, "");
                if (s != null && s.length() > 0 && s.equals(name)) {
                    index = i;
                }
            }
        }
        return loadVideos(context, "playlists_items19-" + index);
    }

    /**
     * Same duplicate check and append as addVideoToPlaylist, silent and for any file; blanked
     * slots are never reused.
     */
    public static void addVideo(Context context, VideoEntry vid, String name) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int max = prefs.getInt("count", 0);
        for (int i = 0; i < max; i++) {
            String id = prefs.getString("id" + i, "");
            if (vid.getId().equals(id)) {
                return;
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id" + max, vid.getId());
        editor.putString("title" + max, vid.getTitle());
        editor.putString("duration" + max, vid.getDuration());
        editor.putString("date" + max, vid.getDate());
        editor.putString("views" + max, vid.getViews());
        max++;
        editor.putInt("count", max);
        editor.apply();
    }

    /**
     * Two passes use the same test, an id longer than one character, so the array size matches the
     * number filled. With count 3 and slot 1 removed the result is [slot 2, slot 0].
     */
    public static VideoEntry[] loadVideos(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int j = 0;
        int max = prefs.getInt("count", 0);
        for (int i = 0; i < max; i++) {
            if (prefs.getString("id" + i, "").length() > 1) {
                j++;
            }
        }
        VideoEntry[] vids = new VideoEntry[j];
        j = 0;
        // newest entries first
        for (int i = 0; i < max; i++) {
            int n = max - i - 1;
            if (prefs.getString("id" + n, "").length() > 1) {
                vids[j] = new VideoEntry();
                vids[j].setId(prefs.getString("id" + n, ""));
                vids[j].setTitle(prefs.getString("title" + n, ""));
                vids[j].setDuration(prefs.getString("duration" + n, ""));
                vids[j].setDate(prefs.getString("date" + n, ""));
                vids[j].setViews(prefs.getString("views" + n, ""));
                j++;
            }
        }
        return vids;
    }

    public static void clearVideos(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Count is read before its key is removed so the loop still covers every old slot; count
        // itself is committed first, the slot removals applied later.
        final int count = prefs.getInt("count", 0);
        editor.remove("count");
        editor.commit();
        for (int i = 0; i < count; i++) {
            editor.remove("id" + i);
            editor.remove("title" + i);
            editor.remove("duration" + i);
            editor.remove("date" + i);
            editor.remove("views" + i);
        }
        editor.apply();
    }

    /**
     * The last slot with a matching id loses its five keys while count stays, so loadVideos skips
     * it; with no match the removed keys carry the suffix -1.
     */
    public static void removeVideo(Context context, String name, String videoid) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        int index = -1;
        final int count = prefs.getInt("count", 0);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                String s = prefs.getString("id" + i, "");
                if (s != null && s.length() > 0 && s.equals(videoid)) {
                    index = i;
                }
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("id" + index);
        editor.remove("title" + index);
        editor.remove("duration" + index);
        editor.remove("date" + index);
        editor.remove("views" + index);
        editor.apply();
    }
}
