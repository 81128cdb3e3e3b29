package com.galralio.tubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galralio.tubeplayer.floating.NotVisibleActivity;
import com.google.api.youtube.DataApiStandIn;

import org.robolectric.Robolectric;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import wei.mark.standout.StandOutWindow;

/** Shared steps of the app's tests: the Data API stand-in, a launched MainActivity, waiting and reading rows. */
public class AppHarness {
    /**
     * One server for the whole JVM: launch() creates and starts it only once, so the proxy
     * settings below are set once and every later test reuses them.
     */
    public static DataApiStandIn api;

    /** Resets the statics that the app keeps between launches, points it at the stand-in and starts it. */
    public static MainActivity launch() throws Exception {
        // Only the first launch starts the server; later launches keep its base URL and its port.
        if (api == null) {
            api = new DataApiStandIn();
            URL base = new URL(api.start());
            // The video thumbnails' fixed host reaches the stand-in as the HTTP proxy; 127.* stays direct.
            System.setProperty("http.proxyHost", base.getHost());
            System.setProperty("http.proxyPort", String.valueOf(base.getPort()));
        }
        // Each test counts requests from its own launch onward; SearchTest's calls() and
        // StoredListsTest's searches() rely on this clear.
        api.requests.clear();
        // These statics outlive an activity, so without the resets a test would start with the
        // previous test's query, paging, player or floating window.
        VideoListFragment.query = VideoListFragment.channelId = VideoListFragment.playlistId = null;
        VideoListFragment.resetPaging();
        MainActivity.suggestions = null;
        PlaybackController.video = null;
        PlaybackController.autoplay = false;
        VideoPlayerFragment.player = null;
        VideoPlayerFragment.currentVideoId = null;
        NotVisibleActivity.instance = null;
        NotVisibleActivity.player = null;
        NotVisibleActivity.playlist = null;
        NotVisibleActivity.startPosition = 0;
        StandOutWindow.windows.clear();
        // commit() writes synchronously, so the API URL is stored before the activity below is
        // built.
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api_url", api.getBaseUrl()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted while starting, so the first page is in place on
        // return.
        idle();
        return activity;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on with the time waited, until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time because the looper's clock moves only by the idleFor
        // steps; each round advances it 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            // The condition is checked before the deadline, so one that becomes true in the last
            // round still passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep gives other threads real time between rounds, since idleFor only runs the
            // main looper.
            Thread.sleep(20);
        }
    }

    /** Types the query into the search view, submits it and waits until the results replace the loading row. */
    public static void search(String query) throws Exception {
        MainActivity.searchView.setQuery(query, true);
        waitForResults();
    }

    public static void waitForResults() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Assumes the list always has a first row; while loading, the loading text is that
                // row.
                return !rows(searchList()).get(0).equals(context().getString(R.string.loading));
            }
        });
    }

    public static RecyclerView searchList() {
        return (RecyclerView) VideoListFragment.instance.getView().findViewById(R.id.my_recycler_view);
    }

    public static String header() {
        return text(VideoListFragment.instance.getView(), R.id.tv_list_of_videos);
    }

    /** The title shown by each row of the list, bound through the list's own adapter. */
    public static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position, outside the list's layout, so titles come for every
            // item and not only the rows on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(text(holder.itemView, R.id.list_textview));
        }
        return titles;
    }

    /** The laid-out row at the position, scrolled into view first. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        // Throws a NullPointerException if the row is still not laid out after the scroll.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** The texts of the tabs over the pager. */
    public static List<String> tabs(MainActivity activity) {
        // The tab strip is the first child of sliding_tabs, and each of its children is a
        // TextView.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) strip.getChildAt(i)).getText()));
        }
        return titles;
    }
}
