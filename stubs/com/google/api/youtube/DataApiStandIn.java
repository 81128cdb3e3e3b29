// Stand-in for the YouTube Data API v3 (search, videos, channels, playlists, playlistItems), serving
// the data of stubs/youtube-data.json and the thumbnails it names on a free local port. It also answers
// the video thumbnails' vi/<id>/3.jpg with the channel's colour, for runs that make it their HTTP proxy.
package com.google.api.youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class DataApiStandIn {

    /** One video, channel or playlist of the data file. */
    private static class Resource {
        String kind, id, title, channelId, thumbnail, duration;
        Instant published;
        long views, likes, subscribers, seconds;
        List<Resource> items = new ArrayList<>();
    }

    /** Requests received, each as path and raw query, e.g. "search?part=snippet&q=guide&...". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final File dataFile;
    private final List<Resource> resources = new ArrayList<>();
    private final Map<String, Integer> thumbnailColors = new HashMap<>();
    private HttpServer server;
    private String baseUrl;

    public DataApiStandIn() {
        this(new File("stubs/youtube-data.json"));
    }

    public DataApiStandIn(File dataFile) {
        this.dataFile = dataFile;
    }

    /** Starts on 127.0.0.1 with a free port and returns the base address, ending with "/". */
    public String start() throws IOException, JSONException {
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void load() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        // Dates are stored as days before now, an hour earlier, so the publishedAfter windows stay valid.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.HOURS);
        Map<String, Resource> byId = new HashMap<>();
        for (String kind : new String[] {"channel", "video", "playlist"}) {
            JSONArray list = data.getJSONArray(kind + "s");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Resource r = new Resource();
                r.kind = kind;
                r.id = o.getString("id");
                r.title = o.getString("title");
                r.channelId = o.optString("channelId", r.id);
                r.published = now.minus(o.getLong("daysAgo"), ChronoUnit.DAYS);
                r.subscribers = o.optLong("subscriberCount");
                r.views = o.optLong("viewCount");
                r.likes = o.optLong("likeCount");
                if (o.has("duration")) {
                    r.duration = o.getString("duration");
                    r.seconds = Duration.parse(r.duration).getSeconds();
                }
                if (o.has("thumbnail")) {
                    r.thumbnail = o.getString("thumbnail");
                    thumbnailColors.put(r.thumbnail, Integer.parseInt(o.getString("color").substring(1), 16));
                }
                JSONArray videos = o.optJSONArray("videos");
                for (int j = 0; videos != null && j < videos.length(); j++) {
                    r.items.add(byId.get(videos.getString(j)));
                }
                if (kind.equals("video")) {
                    byId.get(r.channelId).items.add(r);
                    thumbnailColors.put("vi/" + r.id + "/3.jpg", thumbnailColors.get(byId.get(r.channelId).thumbnail));
                }
                byId.put(r.id, r);
                resources.add(r);
            }
        }
        // Channels and playlists count the views and likes of their videos.
        for (Resource r : resources) {
            for (Resource video : r.kind.equals("video") ? Collections.<Resource>emptyList() : r.items) {
                r.views += video.views;
                r.likes += video.likes;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            if (thumbnailColors.containsKey(path)) {
                type = "image/png";
                body = png(thumbnailColors.get(path));
            } else {
                Map<String, String> params = new HashMap<>();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                // Any key value is accepted here, while the real API rejects keys that are not
                // valid.
                JSONObject answer = params.containsKey("key") ? answer(path, params) : error(403, "forbidden");
                if (answer == null) {
                    answer = error(404, "notFound");
                }
                status = answer.has("error") ? answer.getJSONObject("error").getInt("code") : 200;
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | JSONException e) {
            // Bad numbers, dates or page tokens in the request.
            status = 400;
            body = ("{\"error\":{\"code\":400,\"message\":\"badRequest\"}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Errors carry only a code and a message here; the real API's error object also lists each
     * error's domain and reason.
     */
    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    /** Answers one API call, or null for an unknown call or playlist. */
    private JSONObject answer(String call, Map<String, String> params) throws JSONException {
        List<Resource> found = new ArrayList<>();
        boolean paged = true;
        String channelId = params.get("channelId");
        if (call.equals("search")) {
            List<String> types = Arrays.asList(params.getOrDefault("type", "video,channel,playlist").split(","));
            String[] terms = params.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            Instant after = params.containsKey("publishedAfter") ? Instant.parse(params.get("publishedAfter")) : null;
            String duration = params.getOrDefault("videoDuration", "any");
            for (Resource r : resources) {
                // videoDuration here just leaves out channels and playlists, where the real API
                // answers 400 unless type is video.
                boolean matches = types.contains(r.kind)
                        && (channelId == null || channelId.equals(r.channelId))
                        && (after == null || r.published.isAfter(after))
                        && (duration.equals("any") || r.kind.equals("video") && fits(r.seconds, duration));
                // Each whitespace-separated term must occur in the title, ignoring case, e.g.
                // q="Guide Pro" matches the title "pro guide"; the real search ranks on more than
                // titles and is not a plain substring test.
                for (String term : terms) {
                    matches &= r.title.toLowerCase(Locale.ROOT).contains(term);
                }
                if (matches) {
                    found.add(r);
                }
            }
            found.sort(order(params.getOrDefault("order", "relevance")));
        } else if (call.equals("playlistItems")) {
            Resource playlist = find("playlist", params.get("playlistId"));
            if (playlist == null) {
                return null;
            }
            found.addAll(playlist.items);
        } else if (Arrays.asList("videos", "channels", "playlists").contains(call)) {
            String kind = call.substring(0, call.length() - 1);
            // Lookups by id answer every id found, in the order asked; listings by channel are paged.
            paged = !params.containsKey("id");
            for (String id : paged ? new String[0] : params.get("id").split(",")) {
                if (find(kind, id) != null) {
                    found.add(find(kind, id));
                }
            }
            // Listing by channelId is answered for videos and channels as well, although the real
            // videos.list and channels.list take no channelId filter.
            for (Resource r : paged ? resources : Collections.<Resource>emptyList()) {
                if (r.kind.equals(kind) && r.channelId.equals(channelId)) {
                    found.add(r);
                }
            }
        } else {
            return null;
        }

        int max = paged ? Math.min(50, Integer.parseInt(params.getOrDefault("maxResults", "5"))) : found.size();
        String token = params.get("pageToken");
        if (token != null && !token.startsWith("P")) {
            throw new IllegalArgumentException(token);
        }
        // Page tokens are "P" plus the offset of the page's first item, e.g. "P5" for the second
        // page of five; real tokens are opaque.
        int from = token == null || !paged ? 0 : Integer.parseInt(token.substring(1));
        int to = Math.min(found.size(), from + max);
        List<String> parts = Arrays.asList(params.getOrDefault("part", "").split(","));
        JSONArray items = new JSONArray();
        for (Resource r : found.subList(Math.min(from, to), to)) {
            items.put(item(call, r, parts));
        }
        JSONObject answer = new JSONObject().put("pageInfo", new JSONObject().put("totalResults", found.size()).put("resultsPerPage", max))
                .put("items", items);
        if (to < found.size()) {
            answer.put("nextPageToken", "P" + to);
        }
        return answer;
    }

    private Resource find(String kind, String id) {
        for (Resource r : resources) {
            if (r.kind.equals(kind) && r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** short: under 4 minutes, medium: 4 to 20 minutes, long: over 20 minutes. */
    private static boolean fits(long seconds, String duration) {
        switch (duration) {
            case "short":
                return seconds < 240;
            case "medium":
                return seconds >= 240 && seconds <= 1200;
            case "long":
                return seconds > 1200;
            default:
                throw new IllegalArgumentException(duration);
        }
    }

    /** Relevance keeps the data file's order. */
    private static Comparator<Resource> order(String order) {
        switch (order) {
            case "date":
                return Comparator.comparing((Resource r) -> r.published).reversed();
            case "rating":
                return Comparator.comparingLong((Resource r) -> r.likes).reversed();
            case "title":
                return Comparator.comparing((Resource r) -> r.title.toLowerCase(Locale.ROOT));
            case "viewCount":
                return Comparator.comparingLong((Resource r) -> r.views).reversed();
            case "relevance":
                return (a, b) -> 0;
            default:
                throw new IllegalArgumentException(order);
        }
    }

    private JSONObject item(String call, Resource r, List<String> parts) throws JSONException {
        JSONObject item = new JSONObject();
        if (call.equals("search")) {
            item.put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#" + r.kind).put(r.kind + "Id", r.id));
        } else {
            // A playlist item's id is its video's id here; the real API gives each playlist item
            // an id of its own.
            item.put("kind", "youtube#" + (call.equals("playlistItems") ? "playlistItem" : r.kind)).put("id", r.id);
        }
        if (parts.contains("snippet")) {
            JSONObject snippet = new JSONObject().put("publishedAt", r.published.toString())
                    .put("channelId", r.channelId).put("title", r.title);
            if (r.thumbnail != null) {
                snippet.put("thumbnails", new JSONObject().put("default", new JSONObject().put("url", baseUrl + r.thumbnail)));
            }
            if (call.equals("playlistItems")) {
                snippet.put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", r.id));
            }
            item.put("snippet", snippet);
        }
        if (parts.contains("contentDetails")) {
            if (call.equals("playlistItems")) {
                item.put("contentDetails", new JSONObject().put("videoId", r.id));
            } else if (r.kind.equals("video")) {
                item.put("contentDetails", new JSONObject().put("duration", r.duration));
            } else if (r.kind.equals("playlist")) {
                item.put("contentDetails", new JSONObject().put("itemCount", r.items.size()));
            }
        }
        // Playlists also get statistics here, a part the real playlists resource does not have.
        if (parts.contains("statistics")) {
            JSONObject statistics = new JSONObject().put("viewCount", String.valueOf(r.views));
            if (r.kind.equals("video")) {
                statistics.put("likeCount", String.valueOf(r.likes));
            } else {
                statistics.put("subscriberCount", String.valueOf(r.subscribers)).put("videoCount", String.valueOf(r.items.size()));
            }
            item.put("statistics", statistics);
        }
        return item;
    }

    /**
     * Every thumbnail, including the vi/<id>/3.jpg paths, is served as a plain 120 by 90 PNG of
     * one colour instead of a real JPEG image.
     */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 90; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
