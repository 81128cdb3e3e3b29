/*
 * Shows a stored list of videos in a RecyclerView and offers menu actions to clear that list or
 * send its ids to the floating player. The list is read from VideoStorage when the view is created
 * and again each time the page becomes visible. loadHistory builds a VideoAdapter whose item
 * actions go to VideoListFragment.instance, and sets the static VideoEntry.shownList so other code
 * can tell which list is on screen. onCreateView fills the adapter before onViewCreated attaches
 * it, so the adapter field is never null at that point. The protected fields choose which stored
 * list, empty text and shownList value the same code uses.
 */
package com.galralio.tubeplayer;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.TextFormatter;
import android.support.v7.VideoAdapter;
import android.support.v7.VideoEntry;
import android.support.v7.VideoStorage;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Replaced by a new VideoAdapter on every loadHistory call; onViewCreated attaches whichever
     * adapter is current at that moment.
     */
    private RecyclerView.Adapter adapter;
    private LinearLayoutManager layoutManager;

    /** The stored list shown, its empty-list text and its VideoEntry.shownList; FavoriteFragment sets its own. */
    protected String listName = "his3-";
    protected int emptyText = R.string.history_empty, shownList = 1;

    /**
     * The history is reloaded each time this page becomes visible, so entries added elsewhere show
     * up without recreating the view. Before the page is added, onCreateView loads it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getActivity and getString need an attached fragment, and getString throws
        // IllegalStateException when the fragment is not attached, so a hint that arrives too
        // early is ignored.
        if (isVisibleToUser && isAdded()) {
            loadHistory();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);


        // Needed for onCreateOptionsMenu to be called, which adds the clear and float actions from
        // menu_history.
        setHasOptionsMenu(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);

        // Runs before onViewCreated, so the adapter field is already set when the RecyclerView is
        // configured there; recyclerView is found just above, so the adapter is attached here as
        // well.
        loadHistory();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                // On ACTION_DOWN over a row, that row's card background fades from light grey
                // rgb(200, 200, 200) to 0, which is fully transparent, as touch feedback.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        View child = rv.findChildViewUnder(e.getX(), e.getY());
                        if (child != null) {
                            // Each row view must contain a LinearLayout with the id linLayoutCard,
                            // because the animator targets that view's backgroundColor property.
                            ObjectAnimator anim = ObjectAnimator.ofObject(((LinearLayout)child.findViewById(R.id.linLayoutCard)), "backgroundColor", new ArgbEvaluator(),       Color.rgb(200, 200, 200), 0);
                            AnimatorSet animTrans = new AnimatorSet();
                            animTrans.playSequentially(anim);
                            animTrans.start();
                        }
                }
                // Returning false means the listener never takes over the gesture, so row clicks
                // and scrolling still receive the events.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        // Both callbacks only call the base class, so scrolling has no side effects on this page.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void loadHistory() {

        // Entries are looked up by listName, so the same code reads whichever stored list the
        // fields select.
        VideoEntry[] history = VideoStorage.loadVideos(getActivity(), listName);


        // An empty list becomes one placeholder entry titled with the emptyText string, so the
        // page shows a message row rather than a blank list.
        if (history.length < 1) {
            history = new VideoEntry[1];
            history[0] = new VideoEntry();
            history[0].setTitle(getString(emptyText));
        }

        // The first row is always marked selected and the shared VideoEntry.shownList is set to
        // this page's list.
        // The empty case makes sure index 0 exists.
        history[0].setSelected(true);
        VideoEntry.shownList = shownList;

        // The action listener is whatever VideoListFragment.instance holds at this moment; that
        // fragment's onDestroy sets it to null.
        adapter = new VideoAdapter(history, VideoListFragment.instance);

        // When this runs before the view exists, only the adapter field is set, and onViewCreated
        // attaches it later.
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case R.id.action_clean:
                // Deletion happens only after the user confirms in a dialog; the cancel button has
                // an empty handler, so that choice just closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_history)
                        .setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                VideoStorage.clearVideos(getActivity(), "his3-");
                                // The reload after clearing finds nothing stored and therefore
                                // shows the single empty-text row.
                                loadHistory();
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();

                break;

            case R.id.action_float:
                floatHistory();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Reads the "his3-" list again from storage and passes its video ids, in stored order, to the
     * floating player. When the list is empty nothing is started, so the placeholder row is never
     * sent.
     */
    private void floatHistory() {
        VideoEntry[] history = VideoStorage.loadVideos(getActivity(), "his3-");

        if (history.length > 0) {
            List<String> data = new ArrayList<String>();

            for(VideoEntry video : history) {
                data.add(video.getId());
            }

            TextFormatter.startFloatingPlayer(getActivity(), data);
        }
    }
}
