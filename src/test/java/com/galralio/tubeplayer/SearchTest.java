/*
 * Drives the search page against AppHarness.api and checks the requests it sends, the header
 * total, the rows and their details, the suggestions, the filter spinners, paging, failed requests
 * and the path from a channel to its playlists to their videos, and finally the text formats of
 * TextFormatter. Each test launches the app itself. Requests for thumbnail images are filtered out
 * by calls(), so counting and indexing see only the API calls. select and awaitNewResults take the
 * call count before an action and wait for a newer call and for the loading row to go, so a result
 * list that is already on screen does not end the wait early.
 */
package com.galralio.tubeplayer;

import static com.galralio.tubeplayer.AppHarness.api;
import static com.galralio.tubeplayer.AppHarness.header;
import static com.galralio.tubeplayer.AppHarness.rows;
import static com.galralio.tubeplayer.AppHarness.searchList;
import static com.galralio.tubeplayer.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.TextFormatter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static Spinner spinner(int id) {
        return (Spinner) VideoListFragment.instance.getView().findViewById(id);
    }

    private static void select(int spinnerId, int position) throws Exception {
        // The count is taken before the selection changes, as the change may send its request at
        // once.
        final int before = calls().size();
        spinner(spinnerId).setSelection(position);
        awaitNewResults(before);
    }

    private static void awaitNewResults(final int requestsBefore) throws Exception {
        // Both conditions are needed: a new call proves the change was sent, and the loading row
        // gone proves its answer has been shown.
        AppHarness.waitFor(() -> calls().size() > requestsBefore && !loading());
    }

    private static boolean loading() {
        return rows(searchList()).get(0).equals("Loading…");
    }

    private static List<String> calls() {
        List<String> calls = new ArrayList<String>();
        // Image requests under "thumbs/" and "vi/" are skipped, leaving the API calls in the order
        // they were made.
        for (String request : api.requests.toArray(new String[0])) {
            if (!request.startsWith("thumbs/") && !request.startsWith("vi/")) calls.add(request);
        }
        return calls;
    }

    /**
     * Counts back from the newest call: for calls [a, b, c], call(0) is c and call(1) is b.
     */
    private static String call(int fromEnd) {
        return calls().get(calls().size() - 1 - fromEnd);
    }

    private static List<String> offered() {
        Cursor cursor = MainActivity.searchView.getSuggestionsAdapter().getCursor();
        List<String> offered = new ArrayList<String>();
        // Stops at the first position the cursor cannot move to, or at once when there is no
        // cursor; column 1 holds the offered text.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            offered.add(cursor.getString(1));
        }
        return offered;
    }

    /**
     * Unlike AppHarness.rows, which binds every adapter position, this reads only the children
     * currently laid out in the list.
     */
    private static List<String> shownRows(RecyclerView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.list_textview));
        }
        return titles;
    }

    @Test
    public void searchShowsTotalInHeaderAndVideoRowsWithDetails() throws Exception {
        AppHarness.launch();
        AppHarness.search("guide");

        // The first request carries the query together with relevance order, 20 results and the
        // video type.
        assertTrue(api.requests.get(0).startsWith("search?part=snippet&q=guide&order=relevance&maxResults=20&type=video&key="));
        assertEquals("Videos (total: 22)", header());
        List<String> rows = rows(searchList());
        assertEquals(20, rows.size());
        assertEquals("Sourdough Bread Guide for Beginners", rows.get(0));
        final RecyclerView list = searchList();
        AppHarness.waitFor(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("18:40", text(row, R.id.list_length));
        // The expected date is one hour ago, cut to its first ten characters, the yyyy-MM-dd part
        // of the UTC instant.
        assertEquals(Instant.now().minus(1, ChronoUnit.HOURS).toString().substring(0, 10), text(row, R.id.list_date));
        assertEquals("Views: 254,000", text(row, R.id.list_views));
        final ImageView thumbnail = (ImageView) row.findViewById(R.id.list_imageview);
        // The tag holds the image URL, and waiting for a BitmapDrawable shows that the image was
        // fetched and set.
        assertTrue(((String) thumbnail.getTag()).endsWith("/vi/kitchen0001/3.jpg"));
        AppHarness.waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void suggestionOffersEarlierQueryAndChoosingItSearchesAgain() throws Exception {
        AppHarness.launch();
        AppHarness.search("guide");
        AppHarness.search("zeppelin");

        final SearchView.SearchAutoComplete field = (SearchView.SearchAutoComplete)
                MainActivity.searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        field.setText("GU");
        // The typed "GU" differs from "guide" only in case, and "zeppelin" is not offered.
        AppHarness.waitFor(() -> offered().equals(Arrays.asList("guide")));

        // The listener is called directly for position 0, with no parent or view.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AppHarness.waitForResults();
        assertEquals("Sourdough Bread Guide for Beginners", rows(searchList()).get(0));
        // "guide" was searched twice, yet the suggestions hold it once, ahead of "zeppelin".
        assertEquals(Arrays.asList("guide", "zeppelin"), Arrays.asList(MainActivity.suggestions));
    }

    @Test
    public void filtersChangeTheRequestAndTheRows() throws Exception {
        AppHarness.launch();
        AppHarness.search("guide");

        // Publish position 2 gives a total of 6, and position 1 narrows the list to a single row.
        select(R.id.spinner_publish, 2);
        assertEquals("Videos (total: 6)", header());
        select(R.id.spinner_publish, 1);
        // The test expects one more call after this search when it returns rows, so the search is
        // call(1).
        assertTrue(call(1).contains("&publishedAfter="));
        assertEquals(Arrays.asList("Sourdough Bread Guide for Beginners"), rows(searchList()));

        // With the duration filter set there are no results, and the search is the latest call.
        select(R.id.spinner_duration, 1);
        assertTrue(call(0).contains("&videoDuration=short"));
        assertEquals(Arrays.asList("No results"), rows(searchList()));

        // Type position 2 switches to playlists: the search drops the date and duration parameters
        // and both of their spinners are disabled.
        select(R.id.spinner_type, 2);
        assertEquals("Playlists (total: 2)", header());
        String search = call(1);
        assertTrue(search.contains("&type=playlist"));
        assertFalse(search.contains("publishedAfter") || search.contains("videoDuration"));
        assertEquals(Arrays.asList("Bread Baking Guide", "Bench Tools Guide"), rows(searchList()));
        assertFalse(spinner(R.id.spinner_publish).isEnabled() || spinner(R.id.spinner_duration).isEnabled());

        // Order position 3 sorts by title, which swaps the two playlists into alphabetical order.
        select(R.id.spinner_order, 3);
        assertTrue(call(1).contains("&order=title"));
        assertEquals(Arrays.asList("Bench Tools Guide", "Bread Baking Guide"), rows(searchList()));
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPageOnceAndKeepsShownRowsRight() throws Exception {
        AppHarness.launch();
        AppHarness.search("guide");
        final RecyclerView list = searchList();
        AppHarness.waitFor(() -> list.getChildCount() > 0);
        // The first page is requested without a page token.
        assertFalse(calls().toString().contains("pageToken"));

        list.scrollBy(0, 800);
        // 22 items means the two rows of the next page were appended to the first 20, matching the
        // total of 22.
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() == 22);
        // A further scroll after the append must not fetch the same page again.
        list.scrollBy(0, 100);
        AppHarness.idle();

        List<String> rows = rows(list);
        assertEquals(Arrays.asList("Keyboard Build Guide", "Arduino Guide: Blink and Beyond"), rows.subList(20, 22));
        // Counts occurrences by splitting the call list's text: one match gives two parts, so the
        // result is 1.
        assertEquals(1, calls().toString().split("pageToken=P20").length - 1);
        List<String> expected = new ArrayList<String>();
        // For each laid-out child, the expected title is the one at that child's adapter position,
        // so views reused after the append must show their own rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            expected.add(rows.get(list.getChildAdapterPosition(list.getChildAt(i))));
        }
        assertEquals(expected, shownRows(list));
    }

    @Test
    public void aNextPageThatFailsKeepsTheShownRows() throws Exception {
        AppHarness.launch();
        AppHarness.search("guide");
        final RecyclerView list = searchList();
        AppHarness.waitFor(() -> list.getChildCount() > 0);
        List<String> shown = rows(list);
        // Only the next page goes to the changed URL, whose path the server is expected to answer
        // with a failure.
        AppHarness.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api_url", api.getBaseUrl() + "gone/").commit();

        list.scrollBy(0, 800);
        // Waits until the failing request has been sent.
        AppHarness.waitFor(() -> calls().toString().contains("gone/search"));
        // Real time lets the request finish before the looper runs what it posted, and the rows
        // must then be unchanged.
        Thread.sleep(500);
        AppHarness.idle();
        assertEquals(shown, rows(list));
    }

    @Test
    public void channelRowLeadsToItsPlaylistsAndPlaylistRowToItsVideos() throws Exception {
        AppHarness.launch();
        // Type position 1 lists channels; it is set before the query so that the first search
        // already asks for channels.
        spinner(R.id.spinner_type).setSelection(1);
        AppHarness.idle();
        AppHarness.search("e");
        assertEquals("Channels (total: 3)", header());
        assertEquals(Arrays.asList("Sunny Kitchen", "Trail Notes", "Pixel Bench"), rows(searchList()));

        int before = calls().size();
        AppHarness.row(searchList(), 0).performClick();
        awaitNewResults(before);
        assertEquals("Playlists of the channel (total: 2)", header());
        assertEquals(Arrays.asList("Bread Baking Guide", "Quick Weeknight Dinners"), rows(searchList()));

        before = calls().size();
        // Tapping a playlist row lists its videos, fetched by a videos call.
        AppHarness.row(searchList(), 0).performClick();
        awaitNewResults(before);
        assertEquals("Videos of the playlist (total: 4)", header());
        assertTrue(call(0).startsWith("videos?"));
        assertEquals(4, rows(searchList()).size());
        assertEquals("Sourdough Bread Guide for Beginners", rows(searchList()).get(0));
    }

    @Test
    public void searchPageShowsLoadingThenNoResultsOrCheckConnection() throws Exception {
        AppHarness.launch();
        // setQuery is used without waiting so that the loading row can be seen before the answer
        // arrives.
        MainActivity.searchView.setQuery("zeppelin", true);
        assertEquals(Arrays.asList("Loading…"), rows(searchList()));
        AppHarness.waitForResults();
        assertEquals(Arrays.asList("No results"), rows(searchList()));

        // Points the app at loopback port 1, where the connection is expected to fail and the page
        // shows the connection message.
        AppHarness.context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("api_url", "http://127.0.0.1:1/").commit();
        AppHarness.search("guide");
        assertEquals(Arrays.asList("Check your internet connection"), rows(searchList()));
    }

    @Test
    public void formatsGroupDigitsAndShortenDurations() {
        // Views are grouped in threes with commas; text that is not a number is returned
        // unchanged.
        assertEquals("1,234,567", TextFormatter.formatViews("1234567"));
        assertEquals("999", TextFormatter.formatViews("999"));
        assertEquals("n/a", TextFormatter.formatViews("n/a"));
        // Durations lose their leading zero parts: hours appear only when present, and minutes are
        // padded to two digits only after an hour.
        assertEquals("1:02:03", TextFormatter.formatDuration("PT1H2M3S"));
        assertEquals("2:00:00", TextFormatter.formatDuration("PT2H"));
        assertEquals("10:00", TextFormatter.formatDuration("PT10M"));
        assertEquals("0:07", TextFormatter.formatDuration("PT7S"));
        // Input that cannot be parsed, or null, becomes an empty string.
        assertEquals("", TextFormatter.formatDuration("bad"));
        assertEquals("", TextFormatter.formatDuration(null));
    }
}
