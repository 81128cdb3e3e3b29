/*
 * Searches for videos, channels or playlists through a VideoLoader, shows the results in a
 * RecyclerView and loads more pages as the user scrolls near the end. Query, ids, paging state,
 * playlistMode and the instance reference are static, and other screens drive this fragment
 * through instance. Any spinner change resets paging and calls refreshResults, which restarts
 * loader 2. onCreateLoader packs the spinner positions and ids into a VideoLoader, and the results
 * pass through onResultsLoaded to showResults. openPlaylist bypasses the loader and reads a stored
 * playlist directly.
 */
package com.galralio.tubeplayer;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.ChannelAdapter;
import android.support.v7.PlaylistAdapter;
import android.support.v7.TextFormatter;
import android.support.v7.VideoAdapter;
import android.support.v7.VideoEntry;
import android.support.v7.VideoLoader;
import android.support.v7.VideoStorage;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * While playlistMode is true, refreshResults does nothing, so a stored playlist opened by
     * openPlaylist is not replaced by search results.
     */
    public static boolean userVisible, playlistMode = false;
    private static boolean scrolledDown;
    /**
     * When pageNumber is 1, the next results replace the list; any higher value appends them.
     * previousItemCount is the adapter item count recorded when the last page arrived.
     */
    private static int pageNumber = 1, previousItemCount = 0;
    /**
     * While this is true, onScrolled sends no new page request until the item count grows past
     * previousItemCount; it is set back to true right after each request.
     */
    private static boolean canLoadMore = true;

    private TextView headerText;

    public static String query, channelId, playlistId;
    /**
     * Taken from getCategory of the last entry of each result page and passed to the loader as
     * paths[3]; null stops further paging, and resetPaging clears it.
     */
    private static String nextPageToken;

    private CardView spinnersCard;
    private Spinner typeSpinner, orderSpinner, publishSpinner, durationSpinner;

    /**
     * Set in onCreateView and cleared in onDestroy; HistoryFragment passes it to its adapter as
     * the item action listener.
     */
    public static VideoListFragment instance;

    private ActionBar actionBar;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * visibleThreshold is the number of items before the end at which the next page is requested.
     */
    private int visibleItemCount, totalItemCount, firstVisibleItem, visibleThreshold = 15;

    private VideoAdapter videoAdapter;
    private ChannelAdapter channelAdapter;
    private PlaylistAdapter playlistAdapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader's result must be a VideoEntry array, because the cast here is unchecked.
        onResultsLoaded(loader, (VideoEntry[])data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        instance = this;

        setHasOptionsMenu(true);

        headerText = (TextView) rootView.findViewById(R.id.tv_list_of_videos);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);

        actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

        initSpinners(rootView);

        // onCreateLoader builds a loader only for id 2, so id 0 gets none here; searches run
        // through restartLoader with id 2.
        getLoaderManager().initLoader(0, null, this);

        // The loading row stays on screen when refreshResults returns early because no query is
        // set yet.
        showMessage(LOADING);

        refreshResults();

        return rootView;
    }

    private void initSpinners (View rootView) {
        spinnersCard = (CardView) rootView.findViewById(R.id.card_view_spinners);

        typeSpinner = (Spinner) rootView.findViewById(R.id.spinner_type);
        orderSpinner = (Spinner) rootView.findViewById(R.id.spinner_order);
        publishSpinner = (Spinner) rootView.findViewById(R.id.spinner_publish);
        durationSpinner = (Spinner) rootView.findViewById(R.id.spinner_duration);

        AdapterView.OnItemSelectedListener spinnerItemListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {

                // The videos selection that openPlaylist makes leaves the stored playlist shown.
                if (playlistMode && parent == typeSpinner && position == 0) return;

                // All four spinners share this listener, and it always reads the type spinner.
                // Videos (0) clear playlistId and keep channelId, channels (1) clear both, and
                // playlists (2) clear channelId but keep playlistId, which showChannelPlaylists
                // fills with a channel id.
                switch (typeSpinner.getSelectedItemPosition()) {
                    case 0:
                        playlistId = null;
                        break;
                    case 1:
                        channelId = null;
                        playlistId = null;
                        break;
                    case 2:
                        channelId = null;
                        break;
                    default:
                        break;
                }

                // Paging is reset first, so the new request starts at page 1 with no stale token
                // and replaces the current list.
                resetPaging();
                refreshResults();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        setupSpinner(typeSpinner, R.array.type, spinnerItemListener);
        setupSpinner(orderSpinner, R.array.order, spinnerItemListener);
        setupSpinner(publishSpinner, R.array.publish, spinnerItemListener);
        setupSpinner(durationSpinner, R.array.duration, spinnerItemListener);

    }




    public void setupSpinner(Spinner spinner, int arrayId, AdapterView.OnItemSelectedListener spinnerItemListener) {
        // The spinner's entries come from the given string array resource and use the platform's
        // standard spinner layouts.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(), arrayId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(spinnerItemListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // At this point adapter already holds the one-row loading list that showMessage set in
        // onCreateView.
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        // Tablets get two columns. GridLayoutManager extends LinearLayoutManager, so
        // findFirstVisibleItemPosition in onScrolled works with either layout.
        if (MainActivity.isTablet) {
            layoutManager = new GridLayoutManager(getActivity(), 2);
            recyclerView.setLayoutManager(layoutManager);
        }
        else {
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
        }


        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        View child = rv.findChildViewUnder(e.getX(), e.getY());
                        if (child != null) {
                            // Same fade-out touch feedback as in HistoryFragment; returning false
                            // below leaves clicks and scrolling to the rows.
                            ObjectAnimator anim = ObjectAnimator.ofObject(((LinearLayout)child.findViewById(R.id.linLayoutCard)), "backgroundColor", new ArgbEvaluator(),       Color.rgb(200, 200, 200), 0);
                            AnimatorSet animTrans = new AnimatorSet();
                            animTrans.playSequentially(anim);
                            animTrans.start();
                        }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                try {
                    // Uses the direction that onScrolled last recorded. After a downward scroll
                    // the spinners are hidden, and in landscape the action bar as well; after an
                    // upward scroll both come back and the search view loses focus.
                    if (scrolledDown) {

                        if (MainActivity.isLandscape && actionBar != null) {
                            actionBar.hide();
                        }

                        setSpinnersVisible(false);
                    } else {

                        if (MainActivity.isLandscape && actionBar != null) {
                            actionBar.show();
                        }

                        if (MainActivity.searchView != null) {
                            MainActivity.searchView.clearFocus();
                        }

                        setSpinnersVisible(true);
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();

                    Mint.logExceptionMessage("Error 002", "Don't know...", npe);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The thresholds are uneven: dy = 50 marks the scroll as downward, dy = -10 marks
                // it as upward, and dy = 20 keeps the previous direction, so small downward moves
                // do not hide the spinners.
                if (dy > 40) {
                    scrolledDown = true;
                } else if (dy < -5) {
                    scrolledDown = false;
                }

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // A new page has arrived once the item count grows past the count from the last
                // arrival, for example from 20 to 40. This clears canLoadMore and records the new
                // count.
                if (canLoadMore && totalItemCount > previousItemCount) {
                    canLoadMore = false;
                    previousItemCount = totalItemCount;
                }

                // Load the next page when the end of the list comes near
                if (!canLoadMore && nextPageToken != null) {
                    // For example, with 40 items, 6 visible and the first visible at 20, 34 <= 35
                    // requests the next page; with the first visible at 18, 34 <= 33 does not.
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        pageNumber++;

                        refreshResults();

                        // This blocks further requests from later scroll events until the
                        // requested page has enlarged the list.
                        canLoadMore = true;
                    }
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            userVisible = true;
        } else {
            userVisible = false;
        }
    }

    public void setSpinnersVisible(boolean status) {
        if (status) {
            spinnersCard.setVisibility(View.VISIBLE);
        } else {
            spinnersCard.setVisibility(View.GONE);
        }
    }

    public static final int
            LOADING = 0, NO_RESULTS = 1, CHECK_CONNECTION = 2, PLAYLIST_DELETED = 3;

    /**
     * Swaps in a new one-entry VideoAdapter that shows the chosen message; an unknown value gives
     * an untitled row. The typed adapter fields keep their previous values.
     */
    public void showMessage(int which) {
        VideoEntry[] videos = {new VideoEntry()};

        switch (which) {
            case LOADING:
                videos[0].setTitle(getString(R.string.loading));
                break;

            case NO_RESULTS:
                videos[0].setTitle(getString(R.string.no_result));
                break;

            case CHECK_CONNECTION:
                videos[0].setTitle(getString(R.string.check_connection));
                break;

            case PLAYLIST_DELETED:
                videos[0].setTitle(getString(R.string.playlist_deleted));
                break;

            default:
                break;
        }

        adapter = new VideoAdapter(videos, this);
        recyclerView.setAdapter(adapter);
    }

    private void showResults(VideoEntry[] videos) {
        // videos must not be empty here, which onResultsLoaded checks before calling.
        nextPageToken = videos[videos.length-1].getCategory();

        // The type is read when the results arrive, not when they were requested, and it decides
        // which adapter builds or receives them.
        int type = typeSpinner.getSelectedItemPosition();

        // On page 1 a fresh adapter of the selected type is kept in its field so later pages can
        // append to it.
        if (pageNumber == 1) {
            switch (type) {
                case 0:
                    videoAdapter  = new VideoAdapter(videos, this);
                    adapter = videoAdapter;
                    break;
                case 1:
                    channelAdapter  = new ChannelAdapter(videos, this);
                    adapter = channelAdapter;
                    break;
                case 2:
                    playlistAdapter = new PlaylistAdapter(videos, this);
                    adapter = playlistAdapter;
                    break;
                default:
                    break;
            }


            recyclerView.setAdapter(adapter);
        }
        else {
            // Later pages are appended to the adapter of the current type; if that adapter was
            // never created, the page is dropped.
            switch (type) {
                case 0:
                    if (videoAdapter  != null) videoAdapter .addVideos(videos);
                    break;
                case 1:
                    if (channelAdapter  != null) channelAdapter .addVideos(videos);
                    break;
                case 2:
                    if (playlistAdapter != null) playlistAdapter.addVideos(videos);
                    break;
                default:
                    break;
            }
        }

        // The first entry's getPosition picks the header and the enabled filters: 0 videos, 1
        // channels, 2 playlists, 3 playlist videos, 4 playlists of a channel. Publish and duration
        // are enabled only for 0, and order is disabled for 3 and 4. Each header appends getRating
        // and a closing ")".
        switch (videos[0].getPosition()) {
            case 0:
                headerText.setText(getString(R.string.list_of_videos) + videos[0].getRating() + ")");
                orderSpinner.setEnabled(true);
                publishSpinner.setEnabled(true);
                durationSpinner.setEnabled(true);

                break;

            case 1:
                headerText.setText(getString(R.string.list_of_channels) + videos[0].getRating() + ")");
                orderSpinner.setEnabled(true);
                publishSpinner.setEnabled(false);
                durationSpinner.setEnabled(false);

                break;

            case 2:
                headerText.setText(getString(R.string.list_of_playlists) + videos[0].getRating() + ")");
                orderSpinner.setEnabled(true);
                publishSpinner.setEnabled(false);
                durationSpinner.setEnabled(false);

                break;

            case 3:
                headerText.setText(getString(R.string.videos_of_playlist) + videos[0].getRating() + ")");
                orderSpinner.setEnabled(false);
                publishSpinner.setEnabled(false);
                durationSpinner.setEnabled(false);

                break;

            case 4:
                headerText.setText(getString(R.string.playlists_of_channel) + videos[0].getRating() + ")");
                orderSpinner.setEnabled(false);
                publishSpinner.setEnabled(false);
                durationSpinner.setEnabled(false);

                break;

            default:
                break;
        }

    }

    /**
     * Static so that other code can reset paging before a new search; every call also leaves
     * playlist mode.
     */
    public static void resetPaging() {
        pageNumber = 1;
        previousItemCount = 0;
        canLoadMore = true;
        playlistMode = false;
        nextPageToken = null;
    }

    public void showChannel(String channel) {

        channelId = channel;

        actionBar.show();
        setSpinnersVisible(true);
        // Selecting the videos type fires the spinner listener, which resets paging and loads with
        // channelId kept. If videos are already selected, the selection fires nothing, so the
        // listener is called directly.
        if (typeSpinner.getSelectedItemPosition() == 0)
            typeSpinner.getOnItemSelectedListener().onItemSelected(typeSpinner, null, 0, 0);
        else typeSpinner.setSelection(0); // videos
    }

    public void openPlaylist(String id) {
        actionBar.show();
        setSpinnersVisible(true);

        // playlistMode is set after resetPaging, so the spinner callback that follows and any
        // refreshResults leave the playlist shown until a new search or filter.
        typeSpinner.setSelection(0); // videos
        resetPaging();
        playlistMode = true;

        showMessage(LOADING);
        loadPlaylistVideos(id);
    }

    public void loadPlaylistVideos(String which) {
        // Reads the saved playlist with this name from VideoStorage; callers reach here right
        // after resetPaging, so pageNumber is 1.
        VideoEntry[] videos = VideoStorage.getPlaylistVideos(getActivity(), which);

        if (pageNumber == 1) {
            if (videos.length < 1) {
                showMessage(NO_RESULTS);
            }
            else {
                videos[0].setSelected(true);
                videos[0].setSource(which);
                // Setting shownList to 0 marks a stored playlist as the list on screen, distinct
                // from the values that HistoryFragment sets.
                VideoEntry.shownList = 0;
                videoAdapter = new VideoAdapter(videos, this);
                adapter = videoAdapter;
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // The header names the playlist and its size, for example 12 stored videos gives
                // the videos_of_playlist2 text, the name, the total text and "12)".
                headerText.setText(getString(R.string.videos_of_playlist2) + which + getString(R.string.total) + videos.length  + ")");

                orderSpinner.setEnabled(false);
                publishSpinner.setEnabled(false);
                durationSpinner.setEnabled(false);
            }
        }
    }

    public void showChannelPlaylists(String channel) {

        // The channel id goes into playlistId because the type listener keeps playlistId for
        // playlists (2) and the loader receives it as paths[2].
        playlistId = channel;

        actionBar.show();
        setSpinnersVisible(true);
        typeSpinner.setSelection(2); // playlists
    }

    public void refreshResults(){

        if (playlistMode || query == null) {
            return;
        }

        if (pageNumber == 1) {
            showMessage(LOADING);
        }

        // restartLoader drops any running id 2 load and its pending result, then gets a new loader
        // from onCreateLoader built from the current spinners and paging fields.
        getLoaderManager().restartLoader(2, null, this);
    }


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;

        if (id == 2) {
            int type = typeSpinner.getSelectedItemPosition();
            int order = orderSpinner.getSelectedItemPosition();
            int publish = publishSpinner.getSelectedItemPosition();
            int duration = durationSpinner.getSelectedItemPosition();

            // Channel and playlist searches always send publish and duration as 0, matching their
            // disabled spinners.
            if (type != 0) {
                publish = duration = 0;
            }

            int[] spinnerPositions = {type, order, publish, duration};
            // VideoLoader receives the search text, the channel id, the playlist id and the page
            // token in this fixed order, and pageNumber alongside.
            String[] paths = {query, channelId, playlistId, nextPageToken};

            loader = new VideoLoader(getActivity(), paths, spinnerPositions, pageNumber);
        }

        return loader;
    }

    /**
     * A null or empty first page shows "no results" or a connection error, depending on the
     * loader's flag; a later page that brings nothing leaves the rows already shown.
     */
    public void onResultsLoaded(Loader loader, VideoEntry[] data) {

        if (data != null  &&  data.length > 0) {
            showResults(data);
        }
        else if (pageNumber == 1) {
            if (VideoLoader.noResults) {
                showMessage(NO_RESULTS);
            } else {
                showMessage(CHECK_CONNECTION);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.action_float:
                floatResults();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void floatResults() {

        // Only video lists are played.
        if (typeSpinner.getSelectedItemPosition() != 0 || videoAdapter == null) {
            return;
        }

        List<String> data = new ArrayList<String>();
        // Ids are collected in the order of the videoAdapter's videos array.
        VideoEntry[] videos = videoAdapter.videos;

        for(VideoEntry video : videos) {
            data.add(video.getId());
        }

        TextFormatter.startFloatingPlayer(getActivity(), data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that other screens stop calling into this fragment after it is destroyed.
        instance = null;
    }
}
