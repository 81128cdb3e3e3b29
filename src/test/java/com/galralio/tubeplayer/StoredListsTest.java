/*
 * Checks the stored lists: favorites, history and named playlists, reached through each row's more
 * menu, the add-to-playlist dialog, the Favorites and History pages and the drawer of playlist
 * names. Every test launches the app and searches "guide" first, then drives the popup menus and
 * dialogs through Robolectric shadows and reads VideoStorage directly to check what was stored.
 * page moves the pager and finds the page's list by fragment type, and settle steps the drawer's
 * slide on the looper clock. Rows on the stored-list pages are compared with the getViews values
 * of the entries they hold.
 */
package com.galralio.tubeplayer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.VideoAdapter;
import android.support.v7.VideoEntry;
import android.support.v7.VideoStorage;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoredListsTest {
    private MainActivity activity;
    private RecyclerView search;

    @Before
    public void startAndSearch() throws Exception {
        activity = AppHarness.launch();
        AppHarness.search("guide");
        search = AppHarness.searchList();
    }

    /**
     * Reads each adapter item as text through getItemAtPosition; used for popup menus, dialog
     * lists and the drawer.
     */
    private static List<String> items(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) texts.add(String.valueOf(list.getItemAtPosition(i)));
        return texts;
    }

    /** AppHarness.row's fixed layout is undone by its idle; this scrolls the row in with the list's own. */
    /** Taps the row's more icon and picks the item from the shown popup menu's list. */
    private static void menu(RecyclerView list, int row, String item) {
        // The popup is the most recent popup window and its content is a ListView; the item is
        // picked by its text, so a text not in the menu gives index -1.
        AppHarness.row(list, row).findViewById(R.id.iconMore).performClick();
        AppHarness.idle();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, items(popup).indexOf(item), 0);
        AppHarness.idle();
    }

    /**
     * In the returned list, index 0 is Favorites, index 1 is New playlist, and saved playlist
     * names follow.
     */
    private static ListView addDialog(RecyclerView list, int row) {
        menu(list, row, "Add to playlist");
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    private void newPlaylist(int row, String name) {
        // New playlist opens a second dialog whose view is the name field; the positive button
        // confirms the name.
        addDialog(search, row).performItemClick(null, 1, 0);
        AppHarness.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    private VideoEntry video(int row) {
        return ((VideoAdapter) search.getAdapter()).videos[row];
    }

    /**
     * Searches all fragments of the manager for the given type and fails with an AssertionError
     * when none is found.
     */
    private RecyclerView page(int index, Class<? extends Fragment> type) {
        MainActivity.viewPager.setCurrentItem(index);
        AppHarness.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (RecyclerView) f.getView().findViewById(R.id.my_recycler_view);
        }
        throw new AssertionError(type);
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped by hand. */
    private static void settle(DrawerLayout drawer) {
        // Ten steps of 100 ms move the clock on by one second in all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    /**
     * Counts only search calls, leaving out videos, image and other requests.
     */
    private static int searches() {
        int n = 0;
        for (String request : AppHarness.api.requests.toArray(new String[0])) {
            if (request.startsWith("search?")) n++;
        }
        return n;
    }

    private static String text(int id) {
        return AppHarness.context().getString(id);
    }

    @Test
    public void rowMenuAddsTheVideoToFavoritesAndToAChosenPlaylist() throws Exception {
        newPlaylist(0, "Bakes");
        ListView dialog = addDialog(search, 1);
        // The playlist created from row 0 is listed after the two fixed entries.
        assertEquals(asList("Favorites", "New playlist", "Bakes"), items(dialog));
        // Index 0 adds row 1 to favorites; next, index 2 adds row 2 to the Bakes playlist.
        dialog.performItemClick(null, 0, 0);
        addDialog(search, 2).performItemClick(null, 2, 0);
        AppHarness.idle();

        VideoEntry favorite = VideoStorage.loadVideos(activity, "fav3-")[0];
        // The stored favorite keeps the id, views and title of the chosen video.
        assertEquals(asList(video(1).getId(), video(1).getViews(), video(1).getTitle()),
                asList(favorite.getId(), favorite.getViews(), favorite.getTitle()));
        VideoEntry[] bakes = VideoStorage.getPlaylistVideos(activity, "Bakes");
        // Bakes lists the newest addition first: row 2, then row 0.
        assertEquals(asList(video(2).getId(), video(0).getId()), asList(bakes[0].getId(), bakes[1].getId()));
    }

    @Test
    public void rowMenuGoesToTheChannelsPlaylists() throws Exception {
        // The channel page header is its string followed by the total, here 2 and a closing
        // bracket.
        menu(search, 0, "Go to channel");
        AppHarness.waitForResults();
        assertEquals(text(R.string.playlists_of_channel) + "2)", AppHarness.header());
        assertTrue(AppHarness.rows(search).contains("Bread Baking Guide"));
    }

    @Test
    public void rowMenuDeletesFromFavoritesHistoryAndPlaylist() throws Exception {
        // Stored directly with row 1 last, so it is the newest in both lists.
        for (int row = 0; row < 2; row++) {
            VideoStorage.addVideo(activity, video(row), "fav3-");
            VideoStorage.addVideo(activity, video(row), "his3-");
        }
        newPlaylist(0, "Bakes");
        String first = video(0).getViews(), second = video(1).getViews();

        RecyclerView favorites = page(2, FavoriteFragment.class);
        // Favorites show the newest first, so the first delete removes row 1's video and leaves
        // row 0's.
        menu(favorites, 0, "Delete");
        assertEquals(asList(first), AppHarness.rows(favorites));
        menu(favorites, 0, "Delete");
        assertEquals(asList(text(R.string.fav_empty)), AppHarness.rows(favorites));
        // A long press on the empty-list row adds no history and starts no activity.
        AppHarness.row(favorites, 0).performLongClick();
        assertEquals(2, VideoStorage.loadVideos(activity, "his3-").length);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        RecyclerView history = page(3, HistoryFragment.class);
        // History row 1 is the older entry, row 0's video, so row 1's video is what remains.
        menu(history, 1, "Delete");
        assertEquals(asList(second), AppHarness.rows(history));

        MainActivity.viewPager.setCurrentItem(0);
        // The playlist is opened directly on the search list, and deleting its only video leaves
        // the empty-playlist row and an empty store.
        VideoListFragment.instance.openPlaylist("Bakes");
        AppHarness.idle();
        menu(search, 0, "Delete");
        assertEquals(asList(text(R.string.playlist_empty)), AppHarness.rows(search));
        assertEquals(0, VideoStorage.getPlaylistVideos(activity, "Bakes").length);
    }

    @Test
    public void newPlaylistHoldsTheChosenVideoAndAnEmptyNameIsRefused() throws Exception {
        newPlaylist(3, "Bakes");
        assertEquals(asList("Bakes"), VideoStorage.getPlaylistNames(activity));
        assertEquals(video(3).getId(), VideoStorage.getPlaylistVideos(activity, "Bakes")[0].getId());

        // A name made only of spaces is refused with a toast and no playlist is added.
        newPlaylist(4, "  ");
        assertEquals(text(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("Bakes"), VideoStorage.getPlaylistNames(activity));
    }

    @Test
    public void favoritesPageListsTheFavoritesNewestFirst() throws Exception {
        RecyclerView favorites = page(2, FavoriteFragment.class);
        assertEquals(asList(text(R.string.fav_empty)), AppHarness.rows(favorites));
        VideoStorage.addVideo(activity, video(0), "fav3-");
        VideoStorage.addVideo(activity, video(5), "fav3-");
        // The test leaves the Favorites page and comes back before reading it again, and expects
        // the newer entry, row 5, listed first.
        page(0, VideoListFragment.class);
        favorites = page(2, FavoriteFragment.class);
        assertEquals(asList(video(5).getViews(), video(0).getViews()), AppHarness.rows(favorites));
    }

    @Test
    public void historyPageListsTappedVideosAndClearsAfterConfirm() throws Exception {
        String tapped = video(2).getViews();
        // Tapping a row adds it to history.
        AppHarness.row(search, 2).performClick();
        RecyclerView history = page(3, HistoryFragment.class);
        assertEquals(asList(tapped), AppHarness.rows(history));

        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Clearing asks for confirmation; only after the positive button are both the page and the
        // stored history empty.
        bar.getMenu().performIdentifierAction(R.id.action_clean, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals(asList(text(R.string.history_empty)), AppHarness.rows(history));
        assertEquals(0, VideoStorage.loadVideos(activity, "his3-").length);
    }

    @Test
    public void drawerListsOpensAndDeletesSavedPlaylists() throws Exception {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView names = (ListView) activity.findViewById(R.id.drawer_list);
        // The drawer is open right after the launch.
        assertTrue(drawer.isDrawerOpen(names));
        newPlaylist(0, "Bakes");
        newPlaylist(9, "Trails");
        String trail = video(9).getViews();
        // The drawer is closed and reopened, each slide settled, before the names are read.
        drawer.closeDrawers();
        settle(drawer);
        drawer.openDrawer(names);
        settle(drawer);
        assertEquals(asList("Bakes", "Trails"), items(names));

        // opened while the type filter is on channels, the playlist stays without a search
        ((Spinner) VideoListFragment.instance.getView().findViewById(R.id.spinner_type)).setSelection(1);
        AppHarness.idle();
        AppHarness.waitForResults();
        // Search calls are counted before the drawer tap, and the pager is moved away from the
        // Search page first.
        int searches = searches();
        MainActivity.viewPager.setCurrentItem(2);
        // Position 1 is Trails; opening it must go back to the Search page, close the drawer and
        // send no new search.
        names.performItemClick(names.getChildAt(1), 1, 1);
        settle(drawer);
        assertEquals(searches, searches());
        assertFalse(drawer.isDrawerOpen(names));
        assertEquals(0, MainActivity.viewPager.getCurrentItem());
        assertEquals(asList(trail), AppHarness.rows(search));
        // Header is built from its strings around the name, with the total 1 and a closing
        // bracket.
        assertEquals(text(R.string.videos_of_playlist2) + "Trails" + text(R.string.total) + "1)", AppHarness.header());

        drawer.openDrawer(names);
        settle(drawer);
        // A long press on Bakes asks to delete it; after confirming, only Trails is listed and the
        // search list shows the deleted-playlist row.
        names.getOnItemLongClickListener().onItemLongClick(names, names.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals(asList("Trails"), items(names));
        assertEquals(asList(text(R.string.playlist_deleted)), AppHarness.rows(search));
        // A new launch in the same test opens with the drawer closed, unlike the first launch
        // checked above.
        assertFalse(((DrawerLayout) AppHarness.launch().findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }
}
