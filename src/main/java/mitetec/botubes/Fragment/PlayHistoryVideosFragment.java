/*
 * Shows the play history in a dialog as a list of videos. After the view is created, a background
 * thread sends every id in Utils.playHistories to YouTube.getVideoDetails in one call. It turns
 * each returned item into a Media, drops incomplete entries, adds the rest to the adapter, and
 * then hides the loading indicator on the UI thread. The clear button empties the in-memory
 * history and the adapter, closes the dialog and writes an empty history to shared preferences.
 * Static scroll fields record the list position and onResume restores it.
 */
package mitetec.botubes.Fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class PlayHistoryVideosFragment extends DialogFragment {

    /**
     * index and top are static, so a reopened dialog returns to the last position; -1 means
     * nothing has been recorded.
     */
    private static int index = -1;
    private static int top = -1;
    private VideosListAdapter videosListAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;

    public PlayHistoryVideosFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PlayHistoryVideosFragment.
     */
    public static PlayHistoryVideosFragment newInstance() {
        return new PlayHistoryVideosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The adapter is created once here and filled later by fetchPlayHistoryVideos.
        videosListAdapter = new VideosListAdapter((MainActivity)getActivity(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play_history_videos, container, false);

        ImageButton clearButton = view.findViewById(R.id.play_history_videos_clear_button);
        ImageButton closeButton = view.findViewById(R.id.play_history_videos_close_button);
        TextView title = view.findViewById(R.id.play_history_videos_title);
        title.setTypeface(Utils.boldPanton);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory history and the adapter are cleared and the dialog closed first.
                // The stored history is overwritten with an empty string, and the toast shown,
                // only when the fragment still has an activity.
                Utils.playHistories.clear();
                videosListAdapter.clear();

                dismiss();
                MainActivity activity = (MainActivity)getActivity();
                if(activity != null) {
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putString(activity.getString(R.string.key_play_history), "");
                    editor.apply();
                    Toast.makeText(activity, "Play history cleared", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The close button dismisses the dialog without changing the history.
        closeButton.setOnClickListener((View btn) -> getDialog().dismiss());

        loadingIndicator = view.findViewById(R.id.play_history_videos_load);

        RecyclerView itemListView = view.findViewById(R.id.play_history_videos_list);
        itemListView.setHasFixedSize(true);
        itemListView.setLayoutManager(itemListLayoutManager);
        itemListView.setAdapter(videosListAdapter);
        itemListView.clearOnScrollListeners();
        itemListView.addItemDecoration(new DividerItemDecoration(itemListView.getContext(), itemListLayoutManager.getOrientation()));
        itemListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records the first visible position and its top offset from the padding, the same
                // way as the library lists; an empty list gives -1 and restores nothing.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            }
        });

        itemListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
                // Any touch on the list sets the shared list mode to Related. Returning false
                // never intercepts, so the rows still receive the touch.
                if (Utils.selListMode != Utils.ListMode.Related)
                    Utils.selListMode = Utils.ListMode.Related;
                return false;
            }
            @Override
            public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
            }
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fetch runs here and not in onCreate because it uses loadingIndicator, which
        // onCreateView assigns.
        fetchPlayHistoryVideos();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (index != -1) {
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void fetchPlayHistoryVideos() {

        loadingIndicator.setVisibility(View.VISIBLE);

        // Every parsed item collects in this list on the worker thread; only the filtered copy
        // reaches the adapter.
        List<Media> videoMediaList = new ArrayList<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // All history ids go out in one request for the snippet, contentDetails and
                // statistics parts. A null result skips parsing, but the indicator is still hidden
                // below.
                JSONObject info = YouTube.getVideoDetails(Utils.playHistories.toArray(), "snippet,contentDetails,statistics");
                if (info != null) {
                    try {
                        JSONArray items = info.getJSONArray("items");
                        for (int k = 0; k < items.length(); k++) {
                            JSONObject childJSON = items.getJSONObject(k);
                            // Items without an id are skipped. Items without a snippet are also
                            // never added, since the Media is built inside the snippet branch.
                            if(!childJSON.has("id"))
                                continue;
                            String itemId = childJSON.getString("id");

                            if (childJSON.has("snippet")) {
                                JSONObject snippet = childJSON.getJSONObject("snippet");
                                // Only items whose liveBroadcastContent is "none" go on; any other
                                // value skips the item.
                                if (snippet.has("liveBroadcastContent")) {
                                    String liveType = snippet.getString("liveBroadcastContent");
                                    if(!liveType.equals("none"))
                                        continue;
                                }

                                String title = null, channelTitle = null, description = null, publishedAt = null;
                                if (snippet.has("title")) {
                                    title = snippet.getString("title");
                                }
                                if (snippet.has("description")) {
                                    description = snippet.getString("description");
                                }
                                if (snippet.has("channelTitle")) {
                                    channelTitle = snippet.getString("channelTitle");
                                }
                                if (snippet.has("publishedAt")) {
                                    publishedAt = snippet.getString("publishedAt");
                                }

                                // posterURL comes from the medium thumbnail. thumbnailURL is the
                                // first of maxres, standard or high that has a url. For example,
                                // an item with only medium and default thumbnails keeps posterURL
                                // but leaves thumbnailURL null, and it is still added.
                                String posterURL = null;
                                String thumbnailURL = null;
                                if (snippet.has("thumbnails")) {
                                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                    if (thumbnails.has("medium")) {
                                        JSONObject medium = thumbnails.getJSONObject("medium");
                                        if (medium.has("url")) {
                                            posterURL = medium.getString("url");
                                        }
                                    }
                                    if (thumbnails.has("maxres") && thumbnails.getJSONObject("maxres").has("url")) {
                                        thumbnailURL = thumbnails.getJSONObject("maxres").getString("url");
                                    } else if (thumbnails.has("standard") && thumbnails.getJSONObject("standard").has("url")) {
                                        thumbnailURL = thumbnails.getJSONObject("standard").getString("url");
                                    } else if (thumbnails.has("high") && thumbnails.getJSONObject("high").has("url")) {
                                        thumbnailURL = thumbnails.getJSONObject("high").getString("url");
                                    }
                                } else {
                                    // items without thumbnails are skipped
                                    continue;
                                }

                                // The duration is converted by Utils.convertDuration; quality is
                                // the raw definition value.
                                String duration = null, quality = null;
                                if (childJSON.has("contentDetails")) {
                                    JSONObject contentDetails = childJSON.getJSONObject("contentDetails");
                                    if (contentDetails.has("duration")) {
                                        duration = contentDetails.getString("duration");
                                        if (duration != null) {
                                            duration = Utils.convertDuration(duration);
                                        }
                                    }
                                    if (contentDetails.has("definition")) {
                                        quality = contentDetails.getString("definition");
                                    }
                                }

                                // The view, like and dislike counts are each converted by
                                // Utils.convertCount, and stay null when missing.
                                String views = null, likes = null, dislikes = null;
                                if (childJSON.has("statistics")) {
                                    JSONObject statistics = childJSON.getJSONObject("statistics");
                                    if (statistics.has("viewCount")) {
                                        views = statistics.getString("viewCount");
                                        if (views != null) {
                                            views = Utils.convertCount(views);
                                        }
                                    }
                                    if (statistics.has("likeCount")) {
                                        likes = statistics.getString("likeCount");
                                        if (likes != null) {
                                            likes = Utils.convertCount(likes);
                                        }
                                    }
                                    if (statistics.has("dislikeCount")) {
                                        dislikes = statistics.getString("dislikeCount");
                                        if (dislikes != null) {
                                            dislikes = Utils.convertCount(dislikes);
                                        }
                                    }
                                }

                                // The Media is created even when some fields are null; the filter
                                // below decides whether it is kept.
                                Media videoMedia = new Media(itemId, "youtube#video", title, channelTitle, publishedAt, posterURL, thumbnailURL, description, duration, views, likes, dislikes, quality);
                                videoMediaList.add(videoMedia);
                            }
                        }

                        // Only videos with a duration, a quality and a view count are kept. For
                        // example, an item with no statistics has views null and is dropped.
                        List<Media> validVideoMediaList = new ArrayList<>();
                        for (Media video : videoMediaList) {
                            if (video.duration != null && video.quality != null && video.views != null)
                                validVideoMediaList.add(video);
                        }

                        // The filtered videos are added to the adapter in a single call after
                        // parsing ends.
                        videosListAdapter.addItemList(validVideoMediaList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // getActivity is null once the fragment is detached; in that case the indicator is
                // not touched.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> loadingIndicator.setVisibility(View.GONE));
                }
            }
        });
        thread.start();
    }

}
