/*
 * Dialog fragment that lists a playlist's videos and fetches more as the user scrolls.
 * onViewCreated resets the shared paging state in Utils and starts the first fetch, and the scroll
 * listener starts the later ones. Each fetch runs on a new thread: it asks YouTube for one page of
 * playlist items, records the next page token, collects video ids not seen yet, requests their
 * details and passes the parsed Media list to the adapter. The fetching flag and the set of
 * requested tokens keep a page from being fetched twice, and index and top keep the scroll
 * position across resumes.
 */
package mitetec.botubes.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Media.Media;
import mitetec.botubes.Media.VideosListAdapter;
import mitetec.botubes.Model.YouTube;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing the videos of one favorite YouTube playlist, a page at a time. The caller sets
 * playlistId and playlistTitle before the dialog is shown. Paging state is kept in Utils.fp*.
 */
public class FavoritePlaylistVideosFragment extends DialogFragment
{
    private VideosListAdapter videosListAdapter = null;

    private LinearLayoutManager itemListLayoutManager = null;

    /**
     * Shown only while the first page loads, then hidden after every fetch.
     */
    private ProgressBar loadingIndicator = null;

    /**
     * Written on the fetch thread and read on the UI thread, hence volatile.
     */
    private volatile boolean fetching = false;

    /**
     * Must be set before onCreate, because the adapter receives it there.
     */
    public String playlistId = null;
    public String playlistTitle = null;

    /**
     * Static, so every instance shares one scroll position and a new dialog reopens where the last
     * one was left; -1 means no scroll has been recorded yet.
     */
    private static int index = -1;
    private static int top = -1;

    public FavoritePlaylistVideosFragment()
    {
        // Required empty public constructor
    }

    public static FavoritePlaylistVideosFragment newInstance()
    {
        return new FavoritePlaylistVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Made before the view, so the scroll listener and onResume can both use it.
        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The adapter copies the playlist id into Utils.detailPlaylistId when a video is picked.
        videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), playlistId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_favorite_playlist_videos, container, false);

        TextView tvTitle = v.findViewById(R.id.favorite_playlist_videos_title);
        tvTitle.setTypeface(Utils.boldPanton);
        tvTitle.setText(playlistTitle);

        ImageButton ibClose = v.findViewById(R.id.favorite_playlist_videos_close_button);
        ibClose.setOnClickListener(v1 -> getDialog().dismiss());

        loadingIndicator = v.findViewById(R.id.favorite_playlist_videos_load);

        RecyclerView rvList = v.findViewById(R.id.favorite_playlist_videos_list);
        rvList.setHasFixedSize(true);

        rvList.setLayoutManager(itemListLayoutManager);
        rvList.setAdapter(videosListAdapter);

        // Removes any earlier scroll listener, so only the one added below triggers fetches.
        rvList.clearOnScrollListeners();
        rvList.addItemDecoration(new DividerItemDecoration(rvList.getContext(), itemListLayoutManager.getOrientation()));
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View startView = recyclerView.getChildAt(0);
                // Pixel offset of the first visible row below the padding; a row scrolled 30 px
                // out of view with no padding gives -30, which onResume passes back unchanged.
                top = (startView == null) ? 0 : (startView.getTop() - recyclerView.getPaddingTop());

                // The next page loads once 80% of the list has been scrolled through.
                if(dy > 0)
                {
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    // Example: 6 visible rows starting at position 10 of 20 gives 16 >= 16, so a
                    // fetch starts. With 0 items the test is always true, and
                    // fetchFavoritePlaylistVideos' own guards stop repeats.
                    if((visibleItemCount + itemListLayoutManager.findFirstVisibleItemPosition()) >= totalItemCount * 0.8 && !fetching)
                        fetchFavoritePlaylistVideos();
                }
            }
        });
        rvList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent)
            {
                // Any touch on the list switches the global list mode to YouTube.
                if(Utils.selListMode != Utils.ListMode.YouTube)
                    Utils.selListMode = Utils.ListMode.YouTube;

                // Returning false leaves the touch to the list and its rows.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent motionEvent)
            {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowInterceptTouchEvent)
            {

            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if(playlistId != null)
        {
            // New objects, not clear(): the detail list may still hold the previous ones.
            Utils.fpPageToken = "";
            Utils.fpPageTokenSet = new ArrayList<>();
            Utils.fpVideoIdList = new ArrayList<>();
            // The empty token requests the first page.
            fetchFavoritePlaylistVideos();
        }
        else
            Toast.makeText(getActivity(), "Playlist does not exist", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restores the position recorded by the scroll listener, row index plus pixel offset.
        if(index != -1)
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved; playlistId and playlistTitle are not written to
        // outState.
        super.onSaveInstanceState(outState);
    }

    private void fetchFavoritePlaylistVideos()
    {
        // A null token means the last page has been loaded. Each token is requested once.
        if(Utils.fpPageToken == null)
        {
            if(getActivity() != null)
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "No more videos", Toast.LENGTH_SHORT).show());
            return;
        }
        // fetching blocks overlapping requests. The token set blocks a repeat request for a page,
        // even when its first request failed.
        if(fetching || Utils.fpPageTokenSet.contains(Utils.fpPageToken))
            return;

        // Set on the calling thread before the worker starts, so the next scroll event already
        // sees it.
        fetching = true;
        // Copied because the worker overwrites Utils.fpPageToken with the next page's token.
        final String pageToken = Utils.fpPageToken;
        Utils.fpPageTokenSet.add(pageToken);
        if(pageToken.equals(""))
            loadingIndicator.setVisibility(View.VISIBLE);

        new Thread(() ->
        {
            // Network work happens only on this thread.
            JSONObject page = YouTube.getPlaylistItems(playlistId, pageToken);

            // On a null page the token stays the same and is already in the set, so later calls
            // return at the guard and no more pages load.
            if(page != null)
            {
                try
                {
                    // A missing nextPageToken marks the last page; the null then triggers the "No
                    // more videos" toast on the next call.
                    if(page.has("nextPageToken"))
                        Utils.fpPageToken = page.getString("nextPageToken");
                    else
                        Utils.fpPageToken = null;

                    List<String> ids = new ArrayList<>();
                    JSONArray entries = page.getJSONArray("items");
                    for(int i = 0; i < entries.length(); ++i)
                    {
                        JSONObject entry = entries.getJSONObject(i);
                        if(entry.has("contentDetails") && entry.getJSONObject("contentDetails").has("videoId"))
                        {
                            String videoId = entry.getJSONObject("contentDetails").getString("videoId");
                            // Ids already listed from earlier pages or repeated in this page are
                            // dropped, so each video is shown once.
                            if(!Utils.fpVideoIdList.contains(videoId))
                            {
                                Utils.fpVideoIdList.add(videoId);
                                ids.add(videoId);
                            }
                        }
                    }

                    // Private or deleted entries are not returned here, so they drop out.
                    JSONObject response = YouTube.getVideoDetails(ids.toArray(), "snippet,contentDetails,statistics");
                    if(response != null)
                        videosListAdapter.addItemList(parseVideos(response));
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // getActivity() is null once the fragment is detached; then the indicator is left as
            // it is.
            if(getActivity() != null)
                getActivity().runOnUiThread(() -> loadingIndicator.setVisibility(View.GONE));

            // Cleared only after the adapter update, so the next fetch starts after this page is
            // added.
            fetching = false;
        }).start();
    }

    /**
     * Videos in response order, kept only with duration, quality and views, read like
     * BoTubesPlaylistVideosFragment reads them.
     */
    private List<Media> parseVideos(JSONObject response) throws JSONException
    {
        // Each item is checked in turn, and any missing required part skips that video, not the
        // whole list.
        List<Media> videos = new ArrayList<>();
        JSONArray items = response.getJSONArray("items");
        for(int i = 0; i < items.length(); ++i)
        {
            JSONObject video = items.getJSONObject(i);
            if(!video.has("id") || !video.has("snippet"))
                continue;
            String id = video.getString("id");
            JSONObject snippet = video.getJSONObject("snippet");
            // Live and upcoming broadcasts report a value other than "none" and are skipped.
            if(snippet.has("liveBroadcastContent") && !snippet.getString("liveBroadcastContent").equals("none"))
                continue;
            // Videos without thumbnails are skipped
            if(!snippet.has("thumbnails"))
                continue;

            String title = snippet.has("title") ? snippet.getString("title") : null;
            String description = snippet.has("description") ? snippet.getString("description") : null;
            String channelTitle = snippet.has("channelTitle") ? snippet.getString("channelTitle") : null;
            String publishAt = snippet.has("publishedAt") ? snippet.getString("publishedAt") : null;

            JSONObject thumbnails = snippet.getJSONObject("thumbnails");
            String mediumThumbnail = null;
            // Left null when the medium size has no url.
            if(thumbnails.has("medium") && thumbnails.getJSONObject("medium").has("url"))
                mediumThumbnail = thumbnails.getJSONObject("medium").getString("url");

            // The largest size that has a url: maxres, then standard, then high
            String maxThumbnail = null;
            for(String size : new String[]{"maxres", "standard", "high"})
            {
                if(thumbnails.has(size) && thumbnails.getJSONObject(size).has("url"))
                {
                    maxThumbnail = thumbnails.getJSONObject(size).getString("url");
                    break;
                }
            }

            String duration = null;
            String quality = null;
            if(video.has("contentDetails"))
            {
                JSONObject content = video.getJSONObject("contentDetails");
                if(content.has("duration"))
                    duration = Utils.convertDuration(content.getString("duration"));
                if(content.has("definition"))
                    quality = content.getString("definition");
            }
            String count = null;
            String likes = null;
            String dislikes = null;
            if(video.has("statistics"))
            {
                JSONObject stats = video.getJSONObject("statistics");
                if(stats.has("viewCount"))
                    count = Utils.convertCount(stats.getString("viewCount"));
                if(stats.has("likeCount"))
                    likes = Utils.convertCount(stats.getString("likeCount"));
                if(stats.has("dislikeCount"))
                    dislikes = Utils.convertCount(stats.getString("dislikeCount"));
            }

            // Likes and dislikes may still be null; the other three are required.
            if(duration == null || quality == null || count == null)
                continue;

            // The kind is fixed, since every item here is a video resource.
            videos.add(new Media(id, "youtube#video", title, channelTitle, publishAt, mediumThumbnail, maxThumbnail, description, duration, count, likes, dislikes, quality));
        }
        return videos;
    }
}
