/*
 * Shows an alert dialog with one text field. On Create the trimmed name goes to createPlaylist,
 * which refuses an empty name with a toast. Otherwise it appends the name to the "playlists19-"
 * preferences and adds the currently selected video to the new playlist.
 */
package android.support.v7;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.galralio.tubeplayer.R;

/**
 * Asks for a name, stores a new playlist in the next "playlists19-" slot and adds the selected
 * video to it; an empty name is refused.
 */
public class NewPlaylistDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameInput = new EditText(getActivity());
        nameInput.setHint(R.string.playlist_name);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_playlist)
                .setView(nameInput)
                .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming first means a name made only of spaces counts as empty below.
                        createPlaylist(nameInput.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    private void createPlaylist(String name) {
        if (name.length() < 1) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("playlists19-", Context.MODE_PRIVATE);
        // count is both the number of stored playlists and the index the new one takes: with count
        // 3 the name is saved as name3 and count becomes 4.
        int index = prefs.getInt("count", 0);
        // commit writes before returning, so the name and the new count are stored before the
        // video is added at that index.
        prefs.edit().putString("name" + index, name).putInt("count", index + 1).commit();
        VideoStorage.addVideoToPlaylist(getActivity(), index, VideoAdapter.selectedVideo);
    }
}
