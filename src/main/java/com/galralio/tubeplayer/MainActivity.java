/*
 * Sets up the main screen: a four-page ViewPager under a SlidingTabLayout, a SearchView in the
 * action bar whose submitted queries are kept as suggestions, and a drawer of saved playlists that
 * can be opened or deleted. onCreate fills the public statics (fragment manager, pager, screen
 * flags, card width) that other classes read, so they hold values only once this activity has been
 * created. A search resets VideoListFragment's static query state and refreshes the Search page,
 * while a tapped row switches to the View page with autoplay on.
 */
package com.galralio.tubeplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.MainPagerAdapter;
import android.support.v7.SearchSuggestionAdapter;
import android.support.v7.VideoAdapter;
import android.support.v7.VideoStorage;
import android.support.v7.ZoomPageTransformer;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galralio.tubeplayer.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: four pages in a ViewPager under a tab strip, the search view in the action bar, and
 * the saved playlists in a navigation drawer. Its statics are read by the other classes.
 */
public class MainActivity extends ActionBarActivity implements VideoAdapter.VideoActionListener {

    public static FragmentManager fragmentManager;
    public static ViewPager viewPager;
    public static SearchView searchView;
    /** Earlier queries, newest first, offered by SearchSuggestionAdapter. */
    public static String[] suggestions;
    /**
     * isActive is true only between onResume and onPause.
     */
    public static boolean isTablet, isLandscape, isActive;
    /** Half the screen's shorter side in pixels; FloatingWindow sizes its window from it. */
    public static int cardWidth;

    private MainPagerAdapter pagerAdapter;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fragmentManager = getSupportFragmentManager();
        Configuration config = getResources().getConfiguration();
        // A smallest width of 600dp or more counts as a tablet in either orientation.
        isTablet = config.smallestScreenWidthDp >= 600;
        isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen gives a shorter side of 1080, so cardWidth is 540 pixels.
        cardWidth = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;

        pagerAdapter = new MainPagerAdapter(fragmentManager);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // true asks the pager to draw its pages in reverse order while the transformer scales
        // them.
        viewPager.setPageTransformer(true, new ZoomPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        // All four pages stay alive, but Favorites and History come after the first layout has
        // made the Search page, as they hand VideoListFragment.instance to their adapters.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setOffscreenPageLimit(3);
            }
        });
        ((SlidingTabLayout) findViewById(R.id.sliding_tabs)).setViewPager(viewPager);

        initDrawer();
        // Opens the drawer on the first launch so that the playlist list is seen at once.
        if (VideoStorage.isFirstLaunch(this)) {
            drawerLayout.openDrawer(drawerList);
        }
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        loadPlaylistNames();

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches to the Search page first, since the playlist is opened in
                // VideoListFragment.instance, which must already exist here.
                viewPager.setCurrentItem(0);
                VideoListFragment.instance.openPlaylist((String) parent.getItemAtPosition(position));
                drawerLayout.closeDrawer(drawerList);
            }
        });

        drawerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.dialog_playlist)
                        .setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index is looked up from the pressed row view in the stored
                                // list rather than taken from the position.
                                int index = VideoStorage.indexOfPlaylistView(MainActivity.this, view, "playlists19-");
                                VideoStorage.removePlaylistName(MainActivity.this, index, "playlists19-");
                                VideoListFragment.instance.showMessage(VideoListFragment.PLAYLIST_DELETED);
                                // Reloads the names so that the deleted playlist leaves the
                                // drawer.
                                loadPlaylistNames();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
                // Returning true consumes the long press, so the item click does not also fire.
                return true;
            }
        });

        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Reloading on each opening shows playlists added since, for example by
                // NewPlaylistDialog.
                loadPlaylistNames();
            }
        });
    }

    private void loadPlaylistNames() {
        // A new adapter is built each time from the stored names rather than updating the old one.
        drawerList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                VideoStorage.getPlaylistNames(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setSuggestionsAdapter(new SearchSuggestionAdapter(this));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                search(text);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // false leaves text changes to SearchView's own handling.
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
                // Column 1 of the suggestion cursor is read as the query text; setQuery with true
                // submits it, so it goes through onQueryTextSubmit and then search.
                cursor.moveToPosition(position);
                searchView.setQuery(cursor.getString(1), true);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /** Starts a fresh search for the text on the Search page and keeps the text as a suggestion. */
    private void search(String text) {
        VideoListFragment.query = text;
        // Clearing the channel and playlist ids makes the next load a plain search rather than a
        // channel or playlist listing.
        VideoListFragment.channelId = null;
        VideoListFragment.playlistId = null;
        // Paging restarts so that the results begin at the first page.
        VideoListFragment.resetPaging();

        // Builds the new suggestions newest first without duplicates: with [cat, dog], a search
        // for dog gives [dog, cat].
        List<String> queries = new ArrayList<String>();
        queries.add(text);
        if (suggestions != null) {
            for (String s : suggestions) {
                if (!s.equals(text)) queries.add(s);
            }
        }
        suggestions = queries.toArray(new String[queries.size()]);

        viewPager.setCurrentItem(0);
        // Refreshes only when the Search fragment exists; the statics set above still hold the new
        // query.
        if (pagerAdapter.getSearchFragment() != null) {
            pagerAdapter.getSearchFragment().refreshResults();
        }
        searchView.clearFocus();
    }

    /** A tapped row: the View page opens and its player plays the video once it is ready. */
    @Override
    public void onItemSelected(String videoId) {
        // autoplay is set before the page switch, so the View page's player starts the video once
        // it is ready.
        PlaybackController.autoplay = true;
        viewPager.setCurrentItem(1);
    }

    /**
     * Keeps the inline player at 16:9 within the View page: in landscape, equal side padding so that
     * its height fits; in portrait, none.
     */
    public static void updatePadding() {
        LinearLayout layout = PlaybackController.youtubeLayout;
        // Returns when PlaybackController has no layout yet.
        if (layout == null) return;
        int side = 0;
        if (isLandscape) {
            DisplayMetrics metrics = layout.getResources().getDisplayMetrics();
            // Before the first layout the width and height are 0, so the display size is used in
            // their place.
            int height = layout.getHeight() > 0 ? layout.getHeight() : metrics.heightPixels;
            int width = layout.getWidth() > 0 ? layout.getWidth() : metrics.widthPixels;
            // The side padding is half the width left over by a 16:9 box as tall as the layout:
            // 2200x1080 gives 1080*16/9 = 1920 and a side of (2200-1920)/2 = 140. A narrower
            // layout gives 0.
            side = Math.max(0, (width - height * 16 / 9) / 2);
        }
        layout.setPadding(side, 0, side, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }
}
