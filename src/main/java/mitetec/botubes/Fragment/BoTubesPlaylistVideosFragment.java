/*
 * Shows the videos of one saved playlist in a dialog. The caller sets btPlaylistName and
 * btPlaylistListAdapter on a new instance, onCreate builds the list adapter from that name, and
 * onViewCreated starts a background fetch when the name is a key of Utils.btPlaylists. The fetch
 * sends the stored video ids to YouTube.getVideoDetails and turns each returned item into a Media.
 * It keeps only complete, non-live entries, hands them to the adapter and to
 * Utils.selPlaylistVideos, then hides the progress bar on the UI thread. The header buttons toggle
 * edit mode, open a rename dialog whose result returns through onActivityResult, or close the
 * dialog.
 */
package mitetec.botubes.Fragment;

import android.content.Intent;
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.BoTubesPlaylist.BoTubesPlaylistListAdapter;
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

public class BoTubesPlaylistVideosFragment extends DialogFragment
{
    private VideosListAdapter videosListAdapter = null;

    private LinearLayoutManager itemListLayoutManager = null;

    private ProgressBar loadingIndicator = null;

    private TextView tvTitle;
    /**
     * Whether the list is in edit mode; it starts off and flips on each tap of the edit button.
     */
    private boolean bEdit = false;

    /**
     * Public and set by the caller right after newInstance. When it is null the title is left
     * unset and onViewCreated shows a toast instead of fetching.
     */
    public String btPlaylistName = null;
    /**
     * Not used here except to hand it on to RenameFragment together with the current name.
     */
    public BoTubesPlaylistListAdapter btPlaylistListAdapter = null;

    /**
     * First visible item position and its pixel offset, written on every scroll and read in
     * onResume. Being static, they are shared by every instance, so a newly opened dialog scrolls
     * to where the last one was left; index -1 means no scroll has been recorded yet.
     */
    private static int index = -1;
    private static int top = -1;

    public BoTubesPlaylistVideosFragment()
    {
        // Required empty public constructor
    }

    public static BoTubesPlaylistVideosFragment newInstance()
    {
        return new BoTubesPlaylistVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The adapter is built here with the playlist name, so btPlaylistName has to be assigned
        // before onCreate runs; a rename reaches the adapter through onActivityResult.
        videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), btPlaylistName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_botubes_playlist_videos, container, false);

        final ImageButton ibEdit = v.findViewById(R.id.botubes_playlist_videos_edit_button);
        final ImageButton ibRename = v.findViewById(R.id.botubes_playlist_videos_rename_button);
        final ImageButton ibClose = v.findViewById(R.id.botubes_playlist_videos_close_button);

        // Without a name the title view is never looked up, and tvTitle stays null.
        if(btPlaylistName != null)
        {
            tvTitle = v.findViewById(R.id.botubes_playlist_videos_title);
            tvTitle.setTypeface(Utils.boldPanton);
            tvTitle.setText(btPlaylistName);
        }

        // The flag, the adapter's edit controls and the button icon (edit or apply) are always
        // switched together, so they stay in step.
        ibEdit.setOnClickListener(v1 -> {
            if(bEdit){
                bEdit = false;
                videosListAdapter.showEditStatus(false);
                ibEdit.setImageResource(R.mipmap.edit);
            }
            else{
                bEdit = true;
                videosListAdapter.showEditStatus(true);
                ibEdit.setImageResource(R.mipmap.apply);
            }
        });

        ibRename.setOnClickListener(v12 -> {
            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity != null)
            {
                RenameFragment fragment = RenameFragment.newInstance();
                FragmentManager fm = mainActivity.getSupportFragmentManager();
                if(fm != null)
                {
                    fragment.btPlaylistListAdapter = btPlaylistListAdapter;
                    fragment.btPlaylistName = btPlaylistName;

                    // Request code 52 is the one onActivityResult matches to take the new name
                    // back from the rename dialog.
                    fragment.setTargetFragment(this, 52);
                    fragment.show(fm, "Rename_Fragment");
                }
            }
        });

        ibClose.setOnClickListener(v13 -> getDialog().dismiss());

        loadingIndicator = v.findViewById(R.id.botubes_playlist_videos_load);

        RecyclerView rvList = v.findViewById(R.id.botubes_playlist_videos_list);
        rvList.setHasFixedSize(true);

        rvList.setLayoutManager(itemListLayoutManager);
        rvList.setAdapter(videosListAdapter);

        rvList.clearOnScrollListeners();
        rvList.addItemDecoration(new DividerItemDecoration(rvList.getContext(), itemListLayoutManager.getOrientation()));
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Records the position for onResume. For example, if item 5 is first and its top
                // is 40 px above the padded edge, index becomes 5 and top becomes -40.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View startView = recyclerView.getChildAt(0);
                // With no child, the offset falls back to 0.
                top = (startView == null) ? 0 : (startView.getTop() - recyclerView.getPaddingTop());
            }
        });
        rvList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent)
            {
                // Any touch on the list switches the global list mode to Limited before the list
                // handles the gesture.
                if(Utils.selListMode != Utils.ListMode.Limited)
                    Utils.selListMode = Utils.ListMode.Limited;

                // Returning false never steals the touch, so scrolling and item clicks work as
                // usual.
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

        // The fetch runs only when the name maps to a stored id list; otherwise the user gets a
        // toast saying that the playlist does not exist.
        if(btPlaylistName != null && Utils.btPlaylists.containsKey(btPlaylistName))
            fetchBoTubesVideos();
        else
            Toast.makeText(getActivity(), "Playlist does not exist", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Replays the saved position. With index 5 and top -40, item 5 is placed at the top
        // shifted 40 px up, as it was when last scrolled.
        if(index != -1)
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 52)
        {
            // Takes the new name from the Playlist_Name extra and copies it into the adapter's
            // titleOrId and the title view.
            btPlaylistName = data.getStringExtra("Playlist_Name");
            videosListAdapter.titleOrId = btPlaylistName;
            tvTitle.setText(btPlaylistName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void fetchBoTubesVideos()
    {
        // Shown on the main thread before the worker starts. It is hidden again when the fetch
        // ends, also after a null response or a parse error.
        loadingIndicator.setVisibility(View.VISIBLE);

        // Filled only on the worker thread. A filtered copy is what gets handed to the adapter.
        List<Media> generatedMedia = new ArrayList<>();

        new Thread(() ->
        {
            // The call runs synchronously, which is why it sits on this thread. It sends the
            // playlist's stored ids as an array with the parts snippet, contentDetails and
            // statistics; a null result skips parsing entirely.
            JSONObject response = YouTube.getVideoDetails(Utils.btPlaylists.get(btPlaylistName).toArray(), "snippet,contentDetails,statistics");

            if(response != null)
            {
                try
                {
                    JSONArray items = response.getJSONArray("items");
                    for(int i = 0; i < items.length(); ++i)
                    {
                        JSONObject video = items.getJSONObject(i);

                        String id = null;
                        // Items without an id are skipped.
                        if(video.has("id"))
                            id = video.getString("id");

                        if(id != null)
                        {
                            JSONObject snippet = null;
                            String title = null;
                            String description = null;
                            String channelTitle = null;
                            String publishAt = null;
                            String maxThumbnail = null;

                            if(video.has("snippet"))
                            {
                                snippet = video.getJSONObject("snippet");
                                // Items whose liveBroadcastContent is present and not "none" are
                                // dropped; an item with no such field is treated as a normal
                                // video.
                                if(!snippet.has("liveBroadcastContent") || snippet.getString("liveBroadcastContent").equals("none"))
                                {
                                    if(snippet.has("title"))
                                        title = snippet.getString("title");

                                    if(snippet.has("description"))
                                        description = snippet.getString("description");

                                    if(snippet.has("channelTitle"))
                                        channelTitle = snippet.getString("channelTitle");

                                    if(snippet.has("publishedAt"))
                                        publishAt = snippet.getString("publishedAt");

                                    // Videos without thumbnails are skipped
                                    if(snippet.has("thumbnails"))
                                    {
                                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");

                                        // If there is no medium url, this stays null, but the item
                                        // is still kept.
                                        String mediumThumbnail = null;
                                        if(thumbnails.has("medium"))
                                        {
                                            JSONObject medium = thumbnails.getJSONObject("medium");
                                            if(medium.has("url"))
                                                mediumThumbnail = medium.getString("url");
                                        }

                                        // Falls back to standard, then high, when a larger size has no url
                                        if(thumbnails.has("maxres") && thumbnails.getJSONObject("maxres").has("url"))
                                            maxThumbnail = thumbnails.getJSONObject("maxres").getString("url");
                                        else if(thumbnails.has("standard") && thumbnails.getJSONObject("standard").has("url"))
                                            maxThumbnail = thumbnails.getJSONObject("standard").getString("url");
                                        else if(thumbnails.has("high") && thumbnails.getJSONObject("high").has("url"))
                                            maxThumbnail = thumbnails.getJSONObject("high").getString("url");

                                        String duration = null;
                                        String quality = null;
                                        if(video.has("contentDetails"))
                                        {
                                            JSONObject content = video.getJSONObject("contentDetails");
                                            if (content.has("duration"))
                                            {
                                                // The raw duration string is reformatted by
                                                // Utils.convertDuration before it is stored.
                                                duration = content.getString("duration");
                                                if (duration != null)
                                                    duration = Utils.convertDuration(duration);
                                            }

                                            if (content.has("definition"))
                                                quality = content.getString("definition");
                                        }
                                        String count = null;
                                        String likes = null;
                                        String dislikes = null;
                                        if(video.has("statistics"))
                                        {
                                            JSONObject stats = video.getJSONObject("statistics");
                                            if(stats.has("viewCount")) {
                                                count = stats.getString("viewCount");
                                                if(count != null)
                                                    count = Utils.convertCount(count);
                                            }
                                            // Like and dislike counts go through
                                            // Utils.convertCount. When missing they stay null, and
                                            // unlike views they do not cause the item to be
                                            // filtered out.
                                            if(stats.has("likeCount"))
                                                likes = Utils.convertCount(stats.getString("likeCount"));
                                            if(stats.has("dislikeCount"))
                                                dislikes = Utils.convertCount(stats.getString("dislikeCount"));
                                        }
                                        // Built only inside the thumbnails branch. Every Media
                                        // created here therefore has an id and comes from a
                                        // non-live snippet with thumbnails, though its title,
                                        // description and other fields may still be null.
                                        generatedMedia.add(new Media(id,"youtube#video", title, channelTitle, publishAt, mediumThumbnail, maxThumbnail, description, duration, count, likes, dislikes, quality));
                                    }
                                }
                            }
                        }
                    }

                    List<Media> playlistVideos = new ArrayList<>();

                    for(Media m : generatedMedia)
                    {
                        // Second pass: entries with a null duration, quality or views value are
                        // left out of what the list shows.
                        if(m.duration == null || m.quality == null || m.views == null)
                            continue;

                        playlistVideos.add(m);
                    }
                    // The same filtered list goes to the adapter and to Utils.selPlaylistVideos.
                    videosListAdapter.addItemList(playlistVideos);
                    Utils.selPlaylistVideos = playlistVideos;
                }
                catch(JSONException e)
                {
                    // A malformed response only prints the stack trace. Items parsed before the
                    // error are discarded, because the adapter is never updated on this path.
                    e.printStackTrace();
                }
            }

            // When the fragment is no longer attached to an activity, the indicator is left as it
            // is.
            if(getActivity() != null)
            {
                getActivity().runOnUiThread(() -> loadingIndicator.setVisibility(View.GONE));
            }
        }).start();
    }
}
