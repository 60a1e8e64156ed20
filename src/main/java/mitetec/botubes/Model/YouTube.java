/*
 * Builds request addresses for the YouTube data API, the channel feed and the suggestion service
 * from the shared search state in Utils, and runs them synchronously on one shared HTTP client.
 * Every public method ends in get, which gives null for a missing address, a non-success status or
 * any exception, so callers treat null as failure. API requests go through getJSON, which appends
 * the current apiKey when one is set. The label arrays in Utils map to API values by position
 * through pick, so each label array must stay aligned with its value array here.
 */
package mitetec.botubes.Model;

import mitetec.botubes.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the YouTube Data API v3, the channel Atom feed, the suggestion service and the key
 * list. Every call blocks, so it runs on worker threads only, and returns null on any failure.
 * The addresses are settings: a system property of the same name overrides each default.
 */
public class YouTube {

    /**
     * Each address is read once, when the class loads. A later property change has no effect
     * unless the field itself is reassigned.
     */
    public static String apiBaseUrl = System.getProperty("botubes.apiBaseUrl", "https://www.googleapis.com/youtube/v3/");
    public static String feedBaseUrl = System.getProperty("botubes.feedBaseUrl", "https://www.youtube.com/feeds/videos.xml");
    public static String suggestUrl = System.getProperty("botubes.suggestUrl", "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=");
    /**
     * This one has no default. While it is unset, getYTKeys returns null without making a request.
     */
    public static String keysUrl = System.getProperty("botubes.keysUrl");
    public static String noticeUrl = System.getProperty("botubes.noticeUrl");
    public static String streamUrl = System.getProperty("botubes.streamUrl");

    public static List<String> apiKeys = new ArrayList<>();
    /**
     * getJSON attaches this key. While it is null, requests are sent without a key parameter.
     */
    public static String apiKey;

    /**
     * Page size for search, trend, playlist and related requests.
     */
    private static final int MAX_RESULTS = 20;
    /**
     * Largest number of ids sent in one details request; getDetails splits longer lists into
     * batches of this size.
     */
    private static final int MAX_IDS = 50;

    // API values in the order of the labels in Utils.allTypes, allSorts, allDurations and
    // allQualities.
    private static final String[] TYPES = {"video,channel,playlist", "video", "channel", "playlist"};
    private static final String[] SORTS = {"relevance", "date", "viewCount", "rating"};
    private static final String[] DURATIONS = {"any", "short", "medium", "long"};
    private static final String[] QUALITIES = {"any", "high", "standard"};

    /**
     * One client serves every call, so connections are reused. Connecting, reading and writing
     * each give up after 10 seconds, and get then returns null.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * try-with-resources closes the response on every path. Any status outside 200 to 299 counts
     * as failure, and caught exceptions are printed, not rethrown.
     */
    private static String get(String url) {
        if (url == null) return null;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The key is appended to the builder the caller has already filled. A body that is not a JSON
     * object, such as an array, also gives null.
     */
    private static JSONObject getJSON(HttpUrl.Builder url) {
        if (apiKey != null) url.addQueryParameter("key", apiKey);
        String body = get(url.build().toString());
        if (body == null) return null;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when apiBaseUrl plus resource is not a valid http or https address, and every
     * caller checks for that. The resource is appended with no separator, so apiBaseUrl must end
     * with a slash.
     */
    private static HttpUrl.Builder api(String resource) {
        HttpUrl url = HttpUrl.parse(apiBaseUrl + resource);
        return url == null ? null : url.newBuilder();
    }

    /**
     * The label's position in labels selects the value at the same position. An unknown label, or
     * one beyond the end of values, falls back to values[0]. Example: "View Count" is index 2 of
     * allSorts and gives "viewCount", while null or an unlisted label gives "relevance".
     */
    private static String pick(String[] values, String[] labels, String label) {
        int i = Arrays.asList(labels).indexOf(label);
        return i >= 0 && i < values.length ? values[i] : values[0];
    }

    /**
     * A null or empty regionCode is left out, and so is a null or empty pageToken, which then asks
     * for the first page.
     */
    private static void addPaging(HttpUrl.Builder url, String pageToken) {
        if (Utils.regionCode != null && !Utils.regionCode.equals(""))
            url.addQueryParameter("regionCode", Utils.regionCode);
        if (pageToken != null && !pageToken.equals(""))
            url.addQueryParameter("pageToken", pageToken);
        url.addQueryParameter("maxResults", String.valueOf(MAX_RESULTS));
    }

    /**
     * The key list must be a JSON array. Anything else, or a failed download, gives null.
     */
    public static JSONArray getYTKeys() {
        String body = get(keysUrl);
        if (body == null) return null;
        try {
            return new JSONArray(body);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One page of search results for q with the filters in Utils.sel* and the page in
     * Utils.pageToken.
     */
    public static JSONObject searchQuery(String q) {
        HttpUrl.Builder url = api("search");
        if (url == null) return null;
        // The type is resolved first because the video filters depend on it. "All" maps to three
        // comma-joined types, which never equals "video", so those filters are skipped.
        String type = pick(TYPES, Utils.allTypes, Utils.selType);
        url.addQueryParameter("part", "snippet")
                .addQueryParameter("q", q)
                .addQueryParameter("type", type)
                .addQueryParameter("order", pick(SORTS, Utils.allSorts, Utils.selSort));
        // The API accepts duration and definition only for videos.
        if (type.equals("video")) {
            String duration = pick(DURATIONS, Utils.allDurations, Utils.selDuration);
            String quality = pick(QUALITIES, Utils.allQualities, Utils.selQuality);
            // "any" is left out rather than sent, so no filter is applied.
            if (!duration.equals("any")) url.addQueryParameter("videoDuration", duration);
            if (!quality.equals("any")) url.addQueryParameter("videoDefinition", quality);
        }
        // A label with no entry in uploadMap adds no date limit. The mapped text is sent as it is.
        String publishedAfter = Utils.uploadMap.get(Utils.selUpload);
        if (publishedAfter != null) url.addQueryParameter("publishedAfter", publishedAfter);
        // Paging comes from the shared Utils.pageToken, so that field must hold the wanted page
        // before the call.
        addPaging(url, Utils.pageToken);
        return getJSON(url);
    }

    /**
     * One page of the most popular videos in Utils.regionCode, from Utils.pageToken, with the
     * snippet, contentDetails and statistics parts.
     */
    public static JSONObject fetchTrends() {
        HttpUrl.Builder url = api("videos");
        if (url == null) return null;
        url.addQueryParameter("part", "snippet,contentDetails,statistics")
                .addQueryParameter("chart", "mostPopular");
        addPaging(url, Utils.pageToken);
        return getJSON(url);
    }

    /**
     * Thin wrappers that only choose the resource. Each id is added by its string form.
     */
    public static JSONObject getVideoDetails(Object[] ids, String part) {
        return getDetails("videos", ids, part);
    }

    public static JSONObject getPlaylistDetails(Object[] ids, String part) {
        return getDetails("playlists", ids, part);
    }

    public static JSONObject getChannelDetails(Object[] ids, String part) {
        return getDetails("channels", ids, part);
    }

    /**
     * Asks for the ids 50 at a time and returns {"items": [...]} with every answer's items in
     * order. No ids gives empty items without a request.
     */
    private static JSONObject getDetails(String resource, Object[] ids, String part) {
        // A null ids array throws inside the try, so the call returns null.
        try {
            JSONArray items = new JSONArray();
            // Example: 120 ids make three requests starting at 0, 50 and 100, with batches of 50,
            // 50 and 20.
            for (int start = 0; start < ids.length; start += MAX_IDS) {
                StringBuilder idList = new StringBuilder();
                for (int i = start; i < Math.min(ids.length, start + MAX_IDS); i++) {
                    // A comma goes only between ids, so the list never starts or ends with one.
                    if (idList.length() > 0) idList.append(',');
                    idList.append(ids[i]);
                }
                HttpUrl.Builder url = api(resource);
                if (url == null) return null;
                url.addQueryParameter("part", part)
                        .addQueryParameter("id", idList.toString());
                JSONObject response = getJSON(url);
                // One failed batch discards everything gathered so far, and the whole call returns
                // null.
                if (response == null) return null;
                // An answer without an items array adds nothing but does not fail the call.
                JSONArray page = response.optJSONArray("items");
                if (page != null)
                    for (int i = 0; i < page.length(); i++) items.put(page.get(i));
            }
            JSONObject result = new JSONObject();
            result.put("items", items);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One page of a playlist's entries (contentDetails.videoId each); pageToken "" or null asks
     * for the first page.
     */
    public static JSONObject getPlaylistItems(String playlistId, String pageToken) {
        HttpUrl.Builder url = api("playlistItems");
        if (url == null) return null;
        url.addQueryParameter("part", "contentDetails")
                .addQueryParameter("playlistId", playlistId);
        // Unlike addPaging, no regionCode is added here.
        if (pageToken != null && !pageToken.equals(""))
            url.addQueryParameter("pageToken", pageToken);
        url.addQueryParameter("maxResults", String.valueOf(MAX_RESULTS));
        return getJSON(url);
    }

    /**
     * Search results (snippet part, id.videoId) of videos related to videoId.
     */
    public static JSONObject getRelatedVideos(String videoId) {
        HttpUrl.Builder url = api("search");
        if (url == null) return null;
        // No page token is sent, so only the first page of related results is ever fetched.
        url.addQueryParameter("part", "snippet")
                .addQueryParameter("type", "video")
                .addQueryParameter("relatedToVideoId", videoId)
                .addQueryParameter("maxResults", String.valueOf(MAX_RESULTS));
        return getJSON(url);
    }

    /**
     * The channel's Atom feed of recent uploads, as text.
     */
    public static String listRecentSubsVideos(String channelId) {
        HttpUrl url = HttpUrl.parse(feedBaseUrl);
        if (url == null) return null;
        // This is not an API call. No key is added, and the feed text comes back unparsed.
        return get(url.newBuilder().addQueryParameter("channel_id", channelId).build().toString());
    }

    /**
     * Suggestions for query as a flat array of strings. The service answers [query, [s1, s2,
     * ...]].
     */
    public static JSONArray autocomplete(String query) {
        try {
            // The query is form-encoded, so a space becomes "+". It is appended directly, so
            // suggestUrl must end with the query parameter's name and equals sign. A null query
            // throws and gives null.
            String body = get(suggestUrl + URLEncoder.encode(query, "UTF-8"));
            if (body == null) return null;
            // Only element 1 of the answer is kept. An answer of any other shape throws and gives
            // null.
            return new JSONArray(body).getJSONArray(1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
