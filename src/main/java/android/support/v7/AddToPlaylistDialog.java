/*
 * Builds a list dialog whose first two rows are always "Favorites" and "New playlist", followed by
 * each non-empty playlist name read from the "playlists19-" preferences. The video it acts on is
 * read from VideoAdapter.selectedVideo when the fragment is constructed, so that static must be
 * set before the dialog is created. Picking row 0 appends the video to the favorites preferences.
 * Row 1 opens NewPlaylistDialog. Any later row passes its name to VideoStorage to add the video to
 * that playlist.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.galralio.tubeplayer.MainActivity;
import com.galralio.tubeplayer.R;

import java.util.ArrayList;
import java.util.List;

public class AddToPlaylistDialog extends DialogFragment {
    List playlistNames;
    /**
     * Captured once at construction; reassigning the static afterwards does not change the video
     * this dialog adds.
     */
    VideoEntry video = VideoAdapter.selectedVideo;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is rebuilt on every dialog creation, so the fixed rows always sit at indexes 0
        // and 1, which the click switch depends on.
        playlistNames = new ArrayList();
        playlistNames.add("Favorites");
        playlistNames.add("New playlist");
        loadPlaylistNames();
        String[] playlistItems = (String[]) playlistNames.toArray(new String[playlistNames.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_add)
                .setItems(playlistItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                addToFavorites();
                                break;
                            case 1:
                                DialogFragment newPlaylistDialog = new NewPlaylistDialog();
                                newPlaylistDialog.show(MainActivity.fragmentManager, "");
                                break;
                            default:
                                // Rows 2 and above index straight into playlistNames, because the
                                // item array was built from the same list in the same order.
                                addToPlaylist((String) playlistNames.get(which));
                                break;
                        }
                    }
                });
        return builder.create();
    }

    private void addToFavorites() {
        SharedPreferences prefs = getActivity().getSharedPreferences("fav3-", Context.MODE_PRIVATE);
        // Favorites are stored as numbered keys plus a count, and the new entry takes index n. For
        // example, with count 3 the video is written under id3, title3, duration3, date3 and
        // views3, and count becomes 4.
        int n = prefs.getInt("count", 0);
        for (int i = 0; i < n; i++) {
            String savedId = prefs.getString("id" + i, "");
            // A video whose id is already stored returns early, so favorites never hold
            // duplicates.
            if (video.getId().equals(savedId))
                return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id" + n, video.getId());
        editor.putString("title" + n, video.getTitle());
        editor.putString("duration" + n, video.getDuration());
        editor.putString("date" + n, video.getDate());
        editor.putString("views" + n, video.getViews());
        editor.putInt("count", n + 1);
        editor.apply();
        // The toast appears only when the video was stored.
        Toast.makeText(getActivity().getApplicationContext(), "Added to favorites", Toast.LENGTH_SHORT).show();
    }

    private void loadPlaylistNames() {
        SharedPreferences settings = getActivity().getSharedPreferences("playlists19-", Context.MODE_PRIVATE);
        int n = settings.getInt("count", 0);
        if (n > 0)
            for (int i = 0; i < n; i++) {
                String name = settings.getString("name" + i, "");
                // Empty or missing names are skipped, so only real playlist names become rows.
                if (name != null && name.length() > 0)
                    playlistNames.add(name);
            }
    }

    private void addToPlaylist(String name) {
        // VideoStorage addresses playlists by index, so the chosen name is mapped back to its
        // index first.
        int playlistIndex = VideoStorage.indexOfPlaylist(getActivity(), name);
        VideoStorage.addVideoToPlaylist(getActivity(), playlistIndex, video);
    }

}
