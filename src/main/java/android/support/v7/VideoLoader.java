package android.support.v7;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Loads one page of results from the YouTube Data API v3, whose base address is the "api_url"
 * entry of the "settings" preferences, and turns them into rows for the list adapters.
 */
public class VideoLoader extends AsyncTaskLoader<VideoEntry[]> {

    /**
     * Set by the last load: true when the API answered with no items, false when it could not be
     * reached or its answer could not be read.
     */
    public static volatile boolean noResults;

    private static final String KEY = "YOUR_YOUTUBE_API_KEY";
    private static final int PAGE_SIZE = 20;
    private static final String[] ORDERS = {"relevance", "date", "rating", "title", "viewCount"};
    private static final int[] PUBLISHED_DAYS = {0, 1, 7, 30, 365};
    private static final String[] DURATIONS = {null, "short", "medium", "long"};
    private static final String[] ID_FIELDS = {"videoId", "channelId", "playlistId"};
    /**
     * Second call per kind; search and playlistItems only give ids, the details come from here.
     */
    private static final String[] DETAILS = {"videos?part=snippet,contentDetails,statistics",
            "channels?part=snippet,statistics", "playlists?part=snippet,contentDetails",
            "videos?part=snippet,contentDetails,statistics"};

    private final String base;
    private final String[] paths;
    private final int[] spinners;

    /**
     * paths: query, channel id, playlist id, page token; spinners: type, order, publish, duration.
     * The page itself is chosen by the token, so pageNumber is not needed here.
     */
    public VideoLoader(Context context, String[] paths, int[] spinnerPositions, int pageNumber) {
        super(context);
        base = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("api_url", "https://www.googleapis.com/youtube/v3/");
        this.paths = paths;
        this.spinners = spinnerPositions;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    /**
     * The first entry's position is the kind (0 videos, 1 channels, 2 playlists, 3 videos of a
     * playlist, 4 playlists of a channel) and its rating the total; the last entry's category is
     * the next page token.
     */
    @Override
    public VideoEntry[] loadInBackground() {
        // Reset first; a failed call leaves it false, so an empty answer can be told apart from an
        // error.
        noResults = false;
        String channelId = paths[1], playlistId = paths[2];
        try {
            // A null token asks for the first page.
            String page = "&maxResults=" + PAGE_SIZE + (paths[3] == null ? "" : "&pageToken=" + encode(paths[3]));
            // spinners[1] must be 0 to 4 to index ORDERS.
            String search = "search?part=snippet&q=" + encode(paths[0]) + "&order=" + ORDERS[spinners[1]] + page;
            int kind;
            JSONObject list;
            if (spinners[0] == 1) {
                kind = 1;
                list = call(search + "&type=channel");
            } else if (spinners[0] == 2 && playlistId == null) {
                kind = 2;
                list = call(search + "&type=playlist");
            } else if (spinners[0] == 2) {
                // The fragment keeps a channel id in playlistId for this case.
                kind = 4;
                // This answer already has snippet and contentDetails, so kind 4 skips the second
                // call below.
                list = call("playlists?part=snippet,contentDetails&channelId=" + encode(playlistId) + page);
            } else if (channelId != null) {
                // The fragment keeps a playlist id in channelId for this case.
                kind = 3;
                list = call("playlistItems?part=contentDetails&playlistId=" + encode(channelId) + page);
            } else {
                kind = 0;
                list = call(search + "&type=video" + videoFilters());
            }

            JSONArray items = list.getJSONArray("items");
            // Kinds 0 to 3 get only ids from the first call; their details come from one batched
            // call.
            if (kind != 4 && items.length() > 0) {
                StringBuilder ids = new StringBuilder();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Only kind 3 takes the contentDetails branch, so ID_FIELDS, with three
                    // entries, is indexed by 0 to 2 only.
                    ids.append(i > 0 ? "," : "").append(kind == 3
                            ? item.getJSONObject("contentDetails").getString("videoId")
                            : item.getJSONObject("id").getString(ID_FIELDS[kind]));
                }
                // From here items hold the detailed objects, and their count sets the number of
                // rows.
                items = call(DETAILS[kind] + "&id=" + encode(ids.toString())).getJSONArray("items");
            }
            // The first and last rows are written below, so an empty list must return before them.
            if (items.length() == 0) {
                noResults = true;
                return null;
            }

            VideoEntry[] entries = new VideoEntry[items.length()];
            for (int i = 0; i < entries.length; i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");
                JSONObject statistics = item.optJSONObject("statistics");
                VideoEntry entry = new VideoEntry();
                entry.setId(item.getString("id"));
                // Fields are filled by this layout, not by their names: the title goes in views
                // and the view count in title.
                entry.setViews(snippet.getString("title"));
                entry.setDate(snippet.getString("publishedAt"));
                if (kind == 0 || kind == 3) {
                    entry.setTitle(statistics.optString("viewCount", "0"));
                    entry.setDuration(item.getJSONObject("contentDetails").getString("duration"));
                    entry.setDescription(snippet.getString("channelId"));
                } else {
                    // Channels and playlists store their default thumbnail address in channel.
                    entry.setChannel(snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url"));
                    if (kind == 1) {
                        entry.setTitle(statistics.optString("viewCount", "0"));
                        entry.setThumbnail(statistics.optString("videoCount", "0"));
                        entry.setAuthor(statistics.optString("subscriberCount", "0"));
                    } else {
                        // For playlists, thumbnail holds the item count.
                        entry.setThumbnail(item.getJSONObject("contentDetails").getString("itemCount"));
                    }
                }
                entries[i] = entry;
            }
            entries[0].setPosition(kind);
            // The total comes from the first answer, as the details call covers only this page.
            entries[0].setRating(list.getJSONObject("pageInfo").getString("totalResults"));
            // Null when there is no next page, which marks the last one.
            entries[entries.length - 1].setCategory(list.optString("nextPageToken", null));
            return entries;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private String videoFilters() throws IOException {
        String filters = "";
        // Position 0 means no filter, so PUBLISHED_DAYS[0] and DURATIONS[0] are never used.
        // Position 2, for example, asks for videos from the last 7 days, counted in UTC.
        if (spinners[2] > 0) {
            Calendar after = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            after.add(Calendar.DATE, -PUBLISHED_DAYS[spinners[2]]);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(after.getTimeZone());
            filters += "&publishedAfter=" + encode(format.format(after.getTime()));
        }
        if (spinners[3] > 0) {
            filters += "&videoDuration=" + DURATIONS[spinners[3]];
        }
        return filters;
    }

    /**
     * A null value becomes an empty parameter; the IOException covers UnsupportedEncodingException
     * from the charset name.
     */
    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private JSONObject call(String request) throws IOException, JSONException {
        // base must end with a slash, and every request already holds a '?', so the key is added
        // with '&'.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + request + "&key=" + KEY).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // The connection is closed on success and on failure alike.
        try {
            return new JSONObject(u.readStream(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }
}
