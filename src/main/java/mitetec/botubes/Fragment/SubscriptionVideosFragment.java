/*
 * Shows one channel's recent videos in a dialog and lets the user subscribe to it. Callers set the
 * public channel fields before the dialog is shown. onCreate restores those fields and builds the
 * adapter. onCreateView wires the buttons and the list. onViewCreated then starts
 * fetchRecentSubscriptionVideos, which parses the channel's XML feed on a background thread, adds
 * details from a second request, filters the videos and hands them to the adapter. The scroll
 * position lives in static fields shared by every instance, and onResume restores it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Media.Media;
import mitetec.botubes.Media.VideosListAdapter;
import mitetec.botubes.Model.YouTube;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SubscriptionVideosFragment extends DialogFragment {
    /**
     * Static, so a new dialog opens where the last one was scrolled to; -1 means no scroll has
     * been recorded yet, and onResume then leaves the list at the top.
     */
    private static int index = -1;
    /**
     * Pixel offset of the first visible row's top edge, measured from the list's top padding and
     * paired with index.
     */
    private static int top = -1;
    private VideosListAdapter videosListAdapter = null;
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    /**
     * Must be set before the view is created: when null, onViewCreated shows a toast instead of
     * fetching, and the subscribe button would store a null key.
     */
    public String channelId = null;
    public String channelTitle = "";
    public String channelImage = "";
    /**
     * Read once in onCreateView to choose whether the subscribe button is visible.
     */
    public boolean showSubscribe = false;
    public static SubscriptionVideosFragment newInstance() {
        return new SubscriptionVideosFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fields come back from the bundle; title and image default to "" so
        // they stay non-null, but channelId can still be null.
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getString("channelId");
            channelTitle = savedInstanceState.getString("channelTitle", "");
            channelImage = savedInstanceState.getString("channelImage", "");
            showSubscribe = savedInstanceState.getBoolean("showSubscribe");
        }
        itemListLayoutManager = new LinearLayoutManager(getContext());
        // The adapter starts with no list; the background fetch adds items to it later through
        // addItemList.
        videosListAdapter = new VideosListAdapter((MainActivity) getActivity(), null);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_videos, container, false);
        ImageButton subButton = view.findViewById(R.id.subscription_videos_subscribe_button);
        ImageButton closeButton = view.findViewById(R.id.subscription_videos_close_button);
        TextView videos_title = view.findViewById(R.id.subscription_videos_title);
        videos_title.setTypeface(Utils.boldPanton);
        videos_title.setText(channelTitle);
        subButton.setOnClickListener(v -> {
            final MainActivity activity = (MainActivity)getActivity();
            // Nothing happens without an activity or storage permission, and this check runs
            // before the subscriptions are saved.
            if (activity != null && Utils.isStoragePermissionGranted(activity)) {
                // The limit is checked before duplicates, so a full list reports the limit even
                // for a channel that is already subscribed.
                if (Utils.btSubscriptions.size() >= Utils.numLimit)
                    activity.runOnUiThread(() -> Toast.makeText(activity, "BoTubes supports at most " + Utils.numLimit + " subscriptions", Toast.LENGTH_SHORT).show());
                else if (Utils.btSubscriptions.containsKey(channelId))
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Already existed", Toast.LENGTH_SHORT).show());
                else activity.runOnUiThread(() -> new MaterialDialog.Builder(activity).title(R.string.app_name).content("Do you subscribe it?").autoDismiss(false)
                        .cancelable(false)
                        .positiveText("Yes").onPositive((dialogInput, which) -> {
                            // Each subscription is stored under its channel id as a two-item list,
                            // with the title first and the image second.
                            List<String> details = new ArrayList<>();
                            details.add(channelTitle);
                            details.add(channelImage);
                            Utils.btSubscriptions.put(channelId, details);
                            Utils.saveBoTubesSubscriptions(activity);
                            activity.runOnUiThread(() -> Toast.makeText(activity, "Subscribed " + channelTitle, Toast.LENGTH_SHORT).show());
                            dialogInput.dismiss();
                        }).negativeText("No").onNegative((dialogInput, which) -> dialogInput.dismiss())
                        .show());
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the title does not
        // shift.
        if (showSubscribe) subButton.setVisibility(View.VISIBLE);
        else subButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(v -> SubscriptionVideosFragment.this.getDialog().dismiss());
        loadingIndicator = view.findViewById(R.id.subscription_videos_load);
        RecyclerView videoRecyclerView = view.findViewById(R.id.subscription_videos_list);
        videoRecyclerView.setHasFixedSize(true);
        videoRecyclerView.setLayoutManager(itemListLayoutManager);
        videoRecyclerView.setAdapter(videosListAdapter);
        // Existing scroll listeners are removed first so that only the listener added below tracks
        // the position.
        videoRecyclerView.clearOnScrollListeners();
        videoRecyclerView.addItemDecoration(new DividerItemDecoration(videoRecyclerView.getContext(), itemListLayoutManager.getOrientation()));
        videoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Records the first visible row and its top offset, which onResume passes to
                // scrollToPositionWithOffset.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                final View v = recyclerView.getChildAt(0);
                top = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
                // Near the end of the list, tell the user there is nothing more to load
                if (dy > 0) {
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();
                    int pastVisiblesItems = itemListLayoutManager.findFirstVisibleItemPosition();

                    // The toast fires on each downward scroll once the visible range reaches 80%
                    // of the list; with 50 items, 10 visible and the first at position 30, 10 + 30
                    // = 40 >= 40, so it shows.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount * 0.8)
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "No more recent videos", Toast.LENGTH_SHORT).show());
                }
            }
        });
        videoRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
                // Any touch on this list switches the global list mode to Related before items
                // handle the touch.
                if (Utils.selListMode != Utils.ListMode.Related)
                    Utils.selListMode = Utils.ListMode.Related;
                // Returning false leaves the touch to the rows, so taps on videos still work.
                return false;
            }
            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
            }
        });
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in onCreate because the fetch needs loadingIndicator, which
        // onCreateView assigns.
        if (channelId != null) fetchRecentSubscriptionVideos();
        else Toast.makeText(getActivity(), "Channel does not exist", Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Only restores when a scroll has been recorded, by this dialog or an earlier one.
        if (index != -1)
            itemListLayoutManager.scrollToPositionWithOffset(index, top);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("channelId", channelId);
        savedInstanceState.putString("channelTitle", channelTitle);
        savedInstanceState.putString("channelImage", channelImage);
        savedInstanceState.putBoolean("showSubscribe", showSubscribe);
    }
    /**
     * Does the network and parsing work on a new thread. allMedia maps each video id to its Media,
     * and videoIds keeps the feed order without duplicates. The progress bar is shown on the
     * calling thread and hidden from the UI thread when the work ends, whether it succeeded or
     * not.
     */
    private void fetchRecentSubscriptionVideos() {
        loadingIndicator.setVisibility(View.VISIBLE); // Show progress bar
        Map<String, Media> allMedia = new HashMap<>();
        new Thread(()-> {
            // A null feed skips all parsing, but the thread still reaches the step that hides the
            // progress bar.
            String recent_videos = YouTube.listRecentSubsVideos(channelId); // Get the recent videos feed of this channel
            if (recent_videos != null) {
                try {
                    // Now that we have the recent videos for this subscription, we convert the XML into a list of Media class items that we can keep in a list
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // Any external entity resolves to empty input, so the parser never loads it
                    // from elsewhere.
                    db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(""))); // Never resolve external entities
                    // getBytes uses the platform default charset to turn the feed back into bytes
                    // for the parser.
                    InputStream is = new ByteArrayInputStream(recent_videos.getBytes());
                    Document doc = db.parse(is);
                    // normalize merges adjacent text nodes, so getTextContent returns each value
                    // whole.
                    doc.getDocumentElement().normalize();
                    NodeList nList = doc.getElementsByTagName("entry"); // Retrieve all "entry" Nodes
                    List<String> videoIds = new ArrayList<>();
                    // Iterate over each entry Node and extract the nodes that describe videos
                    for (int i = 0; i < nList.getLength(); i++) {
                        Node nNode = nList.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            // If an entry lacks any of these tags, item(0) returns null and the
                            // call throws; the catch below then drops the whole batch, including
                            // entries already parsed.
                            String videoId = eElement.getElementsByTagName("yt:videoId").item(0).getTextContent();
                            if (videoId != null) {
                                String title = eElement.getElementsByTagName("title").item(0).getTextContent(); // Iterate over the Nodes and retrieve the data
                                if (title != null) {
                                    String description = eElement.getElementsByTagName("media:description").item(0).getTextContent();
                                    if (description != null) {
                                        // This local variable hides the field of the same name; it
                                        // holds the text of the entry's first "name" element, not
                                        // the dialog's title.
                                        String channelTitle = eElement.getElementsByTagName("name").item(0).getTextContent();
                                        if (channelTitle != null) {
                                            String publishedAt = eElement.getElementsByTagName("published").item(0).getTextContent();
                                            // The same thumbnail URL fills both image arguments of
                                            // Media.
                                            String thumbnailUrl = ((Element) eElement.getElementsByTagName("media:thumbnail").item(0)).getAttribute("url");
                                            if (thumbnailUrl != null)
                                                if (!videoIds.contains(videoId)) {
                                                    videoIds.add(videoId); // Add video ID to list
                                                    allMedia.put(videoId, new Media(videoId, "youtube#video", title, channelTitle, publishedAt, thumbnailUrl, thumbnailUrl, description));
                                                }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // All ids go out in one request for the contentDetails and statistics parts;
                    // the Media built from the feed are then completed from its items.
                    JSONObject content = YouTube.getVideoDetails(videoIds.toArray(), "contentDetails,statistics");  // Fetch the details of all video IDs at once
                    // Update the Media objects collected from the feed
                    if (content != null) {
                        JSONArray items = content.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (item.has("id")) {
                                String videoId = item.getString("id");
                                String duration = null, quality = null, views = null, likes = null, dislikes = null;
                                if (item.has("contentDetails")) {
                                    JSONObject contentDetails = item.getJSONObject("contentDetails");
                                    if (contentDetails.has("duration")) {
                                        duration = contentDetails.getString("duration");
                                        // The raw duration string goes through
                                        // Utils.convertDuration before it is stored.
                                        if (duration != null) duration = Utils.convertDuration(duration);
                                    }
                                    if (contentDetails.has("definition"))
                                        quality = contentDetails.getString("definition");
                                }
                                if (item.has("statistics")) {
                                    JSONObject statistics = item.getJSONObject("statistics");
                                    if (statistics.has("viewCount")) {
                                        views = statistics.getString("viewCount");
                                        // View, like and dislike counts go through
                                        // Utils.convertCount before they are stored.
                                        if (views != null) views = Utils.convertCount(views);
                                    }
                                    if (statistics.has("likeCount"))
                                        likes = Utils.convertCount(statistics.getString("likeCount"));
                                    if (statistics.has("dislikeCount"))
                                        dislikes = Utils.convertCount(statistics.getString("dislikeCount"));
                                }
                                // Finally get this video and update its details
                                Media video = allMedia.get(videoId);
                                if (video != null) {
                                    video.duration = duration;
                                    video.quality = quality;
                                    video.views = views;
                                    video.likes = likes;
                                    video.dislikes = dislikes;
                                    // The put stores the same object again under the same key; the
                                    // fields were already changed in place.
                                    allMedia.put(videoId, video);
                                }
                            }
                        }
                    }
                    // Walking videoIds keeps the feed's order. A video without duration, quality
                    // or views is dropped, so when the details request returns null, every video
                    // is dropped.
                    List<Media> filter = new ArrayList<>();
                    for (String id: videoIds)
                    {
                        Media video = allMedia.get(id);
                        if (video != null && video.duration != null && video.quality != null && video.views != null)
                            filter.add(video);
                    }
                    // The adapter receives the filtered list from this background thread.
                    videosListAdapter.addItemList(filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after both success and failure; when the fragment no longer has an activity,
            // the progress bar is not hidden and no toast appears.
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                loadingIndicator.setVisibility(View.GONE); // Hide progress bar
                // The adapter's count is checked after the list was added, so an empty feed, a
                // failed parse or a fully filtered list all lead to this toast.
                if (videosListAdapter.getItemCount() == 0) Toast.makeText(getActivity(), "No recent videos", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }
}
