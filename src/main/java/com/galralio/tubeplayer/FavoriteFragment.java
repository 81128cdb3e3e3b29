package com.galralio.tubeplayer;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * Shows the stored favorites ("fav3-") as HistoryFragment shows the history, without its clear and
 * play-all menu.
 */
public class FavoriteFragment extends HistoryFragment {

    public FavoriteFragment() {
        listName = "fav3-";
        emptyText = R.string.fav_empty;
        shownList = 2;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }
}
