/*
 * Shows a scrolling list of trending videos, or of search results for a typed query, and loads
 * further pages as the user nears the end of the list. Each page is fetched on a worker thread
 * (TrendThread or SearchThread), which parses the JSON response, requests extra details where
 * needed, filters the items and appends them through searchListAdapter. The volatile fetching
 * flag, together with the static paging state in Utils (pageToken, pageTokenSet, mediaIdSet,
 * searchList, searchQ, userQueried), makes sure each page token is requested once and only one
 * fetch runs at a time. Submitting a query saves the current list and scroll position as a
 * QueryPage in queryPageMap, and the toolbar's up button pops the latest saved page back. On first
 * start, API keys are loaded once before the first trends page is fetched.
 */
package mitetec.botubes.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Media.Media;
import mitetec.botubes.Media.QueryPage;
import mitetec.botubes.Media.SearchListAdapter;
import mitetec.botubes.Model.TypefaceSpan;
import mitetec.botubes.Model.YouTube;
import mitetec.botubes.R;
import mitetec.botubes.Suggestion.SuggestionListAdapter;
import mitetec.botubes.Suggestion.SuggestionSearchRunnable;
import mitetec.botubes.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each newInstance call makes a new fragment, but index, top and queryPageMap are static, so the
 * scroll position and the saved query pages outlive any one instance and are shared by all of
 * them.
 */
public class SearchFragment extends Fragment {
    private SearchListAdapter searchListAdapter = null;
    /**
     * Adapter position of the first visible row, written by the scroll listener and by restored
     * pages. -1 means no position is known, and onResume then leaves the list where it is.
     */
    private static int index = -1;
    /**
     * Pixel offset of that first row from the list's top padding. It is passed with index to
     * scrollToPositionWithOffset so the row lands back at the same height.
     */
    private static int top = -1;
    /**
     * Back stack of saved result pages keyed by query text, in insertion order. The "" key holds
     * the trends page saved on the first submit, and the up button removes the last key.
     */
    public static LinkedHashMap<String, QueryPage> queryPageMap = new LinkedHashMap<>();
    private LinearLayoutManager itemListLayoutManager = null;
    private ProgressBar loadingIndicator = null;
    SuggestionListAdapter suggestionListAdapter = null;

    /**
     * One runner is reused for every trends page. Each start() creates a new Thread for it.
     */
    private TrendThread trendThread = null;
    /**
     * searchYouTubeQuery replaces this with a new runner for each request, so a stopped older
     * worker keeps its own running flag at false.
     */
    private SearchThread searchThread = null;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why hideBackFilterButton checks it
     * before use.
     */
    private MenuItem filterItem = null;
    SearchView searchView = null;

    /**
     * Set when a fetch starts and cleared by the worker thread when it ends, or by stop(); more
     * than one thread touches it, hence volatile. While it is true, no second page request is
     * started.
     */
    private volatile boolean fetching = false;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout manager and adapter are created once per fragment instance, so a view rebuilt
        // by onCreateView reuses them and keeps the loaded items.
        itemListLayoutManager = new LinearLayoutManager(getContext());
        searchListAdapter = new SearchListAdapter((MainActivity) getActivity());
        trendThread = new TrendThread();
        searchThread = new SearchThread();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);

        Toolbar toolbar = view.findViewById(R.id.search_toolbar);
        setHasOptionsMenu(true);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                SpannableString s = new SpannableString("Search");
                // The span covers the whole title, from 0 to its length, so the TypefaceSpan
                // applies to every character.
                s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                supportActionBar.setTitle(s);

                // The up arrow starts hidden and is shown by hideBackFilterButton(false) once a
                // query's results are on screen.
                supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        loadingIndicator = view.findViewById(R.id.search_load);

        RecyclerView recyclerView = view.findViewById(R.id.search_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(itemListLayoutManager);
        recyclerView.setAdapter(searchListAdapter);
        // Earlier scroll listeners are removed first, so only the paging listener below runs on
        // this list.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The first visible position and its offset are saved on every scroll, for
                // onResume and for the QueryPage made on the next submit. Example: the top child
                // is at y = -40 with 8 px of top padding, so top = -48, and
                // scrollToPositionWithOffset(index, -48) restores the same view.
                index = itemListLayoutManager.findFirstVisibleItemPosition();
                View topView = recyclerView.getChildAt(0);
                top = (topView == null) ? 0 : (topView.getTop() - recyclerView.getPaddingTop());

                // Only downward scrolls (dy > 0) can start paging, so scrolling back up never
                // sends a request.
                if (dy > 0) {
                    int visibleItemCount = itemListLayoutManager.getChildCount();
                    int totalItemCount = itemListLayoutManager.getItemCount();

                    // Load the next page once 80% of the list has been scrolled through
                    if ((visibleItemCount + itemListLayoutManager.findFirstVisibleItemPosition()) >= totalItemCount * 0.8 && !fetching) {
                        // The next page comes from the same source the list shows: further search
                        // pages while a query is active, otherwise further trends. Example: 5
                        // visible rows starting at position 15 out of 25 gives 20 >= 25 * 0.8 =
                        // 20, so a page is requested unless one is already in flight.
                        if (Utils.userQueried) {
                            if (Utils.searchQ != null)
                                searchYouTubeQuery(Utils.searchQ);
                        } else
                            fetchYouTubeTrends();
                    }
                }
            }
        });
        // Touching the list puts the search field back in line with what the list shows, then
        // hides the keyboard. Returning false lets the RecyclerView still handle the touch and
        // scroll.
        recyclerView.setOnTouchListener((touchedView, event) -> {
            if (searchView == null)
                return false;

            // With no active query, an expanded search field is collapsed back to its icon.
            if (Utils.searchQ == null) {
                if (!searchView.isIconified())
                    searchView.setIconified(true);
            } else if (Utils.userQueried && !Utils.searchQ.contentEquals(searchView.getQuery())) {
                // The suggestions adapter is detached while setQuery runs, so the programmatic
                // text change is not handled as typing. It is attached again 500 ms later.
                searchView.setSuggestionsAdapter(null);
                searchView.setQuery(Utils.searchQ, false);
                searchView.setIconifiedByDefault(false);
                view.postDelayed(() -> searchView.setSuggestionsAdapter(suggestionListAdapter), 500);

                // Restoring a submitted query also brings back the filter item and the up arrow.
                hideBackFilterButton(false);
            }

            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(touchedView.getWindowToken(), 0);
            }
            return false;
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Any touch on a list item sets Utils.selListMode to Related before the event goes
                // on. Returning false means the listener never takes over the touch stream.
                if (Utils.selListMode != Utils.ListMode.Related)
                    Utils.selListMode = Utils.ListMode.Related;

                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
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

        // Runs once per process state: the key request is a network call, so it runs on its own
        // thread. If no keys come back, Utils.initialized stays false and the next onViewCreated
        // tries again.
        if (!Utils.initialized) {
            Thread thread = new Thread(() -> {
                try {
                    JSONArray keys = YouTube.getYTKeys();
                    if (keys != null) {
                        if (keys.length() > 0) {
                            for (int i = 0; i < keys.length(); i++)
                                YouTube.apiKeys.add(keys.getString(i));

                            // One key is picked at random from all loaded keys. The earlier length
                            // check makes apiKeys non-empty here, so nextInt gets a positive
                            // bound.
                            int pos = new Random().nextInt(YouTube.apiKeys.size());
                            YouTube.apiKey = YouTube.apiKeys.get(pos);

                            Utils.initialized = true;
                            // Paging starts from the first page: "" is the first-page token and
                            // the set of requested tokens is emptied.
                            Utils.pageTokenSet.clear();
                            Utils.pageToken = "";

                            // This call runs on the loader thread, which is why fetchYouTubeTrends
                            // posts its indicator change to the UI thread.
                            fetchYouTubeTrends();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
            thread.start();
        }

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The rate dialog is shown when no review is recorded, Utils.canReview has reached
            // Utils.canReviewMax, and activity.lYouTube is present and INVISIBLE.
            if (!Utils.reviewed) {
                if (Utils.canReview >= Utils.canReviewMax) {
                    if (activity.lYouTube != null && activity.lYouTube.getVisibility() == View.INVISIBLE) {
                        RateFragment rateFragment = RateFragment.newInstance();
                        FragmentManager fm = activity.getSupportFragmentManager();
                        if (fm != null)
                            rateFragment.show(fm, "Rate_Fragment");
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the last saved scroll position when the fragment becomes visible again, since
        // index and top are static and survive a view rebuild.
        if (index != -1) itemListLayoutManager.scrollToPositionWithOffset(index, top);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Resolves the search field's id by name in the app's own package and sets its
            // AutoCompleteTextView threshold to 0.
            int id = getResources().getIdentifier("search_src_text", "id", activity.getPackageName());
            AutoCompleteTextView textView = searchView.findViewById(id);
            textView.setThreshold(0);
        }
        filterItem = menu.findItem(R.id.action_filter);

        // The same field, found through the appcompat R id, gets the regular Panton typeface from
        // Utils before the listeners are attached.
        TextView textView = searchView.findViewById(R.id.search_src_text);
        textView.setTypeface(Utils.regularPanton);
        setupSearchView(searchView);

        MenuItem mediaRouteMenuItem = menu.findItem(R.id.action_cast);
        // The cast button's action provider takes the route selector and the custom dialog factory
        // held in Utils.
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        mediaRouteActionProvider.setRouteSelector(Utils.mediaRouteSelector);
        mediaRouteActionProvider.setDialogFactory(Utils.customMediaRouteDialogFactory);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The up button steps back one saved page. Fetches still running are stopped first, so
            // a late response cannot append to the restored list.
            case android.R.id.home:
                if (trendThread.isRunning()) trendThread.stop();
                if (searchThread.isRunning()) searchThread.stop();

                // With nothing saved, the fragment leaves search mode: the query state is dropped,
                // the up arrow and filter are hidden, and the search field collapses.
                if (queryPageMap.isEmpty()) {
                    Utils.userQueried = false;
                    Utils.searchQ = null;

                    hideBackFilterButton(true);
                    searchView.clearFocus();
                    searchView.onActionViewCollapsed();
                } else {
                    // The most recently saved page is popped. Example: with keys ["", "cats"]
                    // while "dogs" is shown, "cats" is restored and the map keeps [""]. Pressing
                    // up again pops "", empties the map, leaves search mode and restores the
                    // trends page.
                    Object[] keys = queryPageMap.keySet().toArray();
                    if (keys != null && keys.length > 0) {
                        Utils.searchQ = (String) keys[keys.length - 1];

                        QueryPage queryPage = queryPageMap.remove(Utils.searchQ);
                        if (queryPage != null) {
                            // Popping the last entry, which is the "" trends page, means the
                            // restored list is trends, so searchQ and userQueried are reset to
                            // match.
                            if (queryPageMap.isEmpty()) {
                                Utils.userQueried = false;
                                Utils.searchQ = null;

                                hideBackFilterButton(true);
                                searchView.clearFocus();
                                searchView.onActionViewCollapsed();
                            }

                            // The field shows the restored query, which is null after the trends
                            // page is popped.
                            if (searchView != null)
                                searchView.setQuery(Utils.searchQ, false);

                            // Paging state comes back with the page, so scrolling further
                            // continues from the saved next-page token and skips ids and tokens
                            // already seen.
                            Utils.pageToken = queryPage.pageToken;
                            index = queryPage.scrollIndex;
                            top = queryPage.scrollTop;

                            Utils.mediaIdSet.clear();
                            Utils.mediaIdSet.addAll(queryPage.mediaIdSet);
                            Utils.pageTokenSet.clear();
                            Utils.pageTokenSet.addAll(queryPage.pageTokenSet);

                            // The current list is emptied, the saved media list is given to the
                            // adapter, and the indicator is hidden because nothing is loading.
                            Utils.searchList.clear();
                            searchListAdapter.addItemList(queryPage.mediaList);
                            loadingIndicator.setVisibility(View.GONE);

                            if (index != -1)
                                itemListLayoutManager.scrollToPositionWithOffset(index, top);
                        }
                    }
                }
                return true;
            case R.id.action_search:
                // Opening the search field hides the up arrow and filter while the user types.
                hideBackFilterButton(true);
                return true;
            case R.id.action_filter:
                FilterFragment filterFragment = FilterFragment.newInstance();
                // Request code 1 links this dialog's result to the check in onActivityResult.
                filterFragment.setTargetFragment(this, 1);
                FragmentManager fm = getFragmentManager();

                if (fm != null)
                    filterFragment.show(fm, "Filter_Fragment");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed filter dialog reruns the current query from its first page. Running fetches
        // are stopped and all paging state is reset, so results from the old filter are not mixed
        // in.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (trendThread.isRunning()) trendThread.stop();
            if (searchThread.isRunning()) searchThread.stop();
            Utils.mediaIdSet.clear();
            Utils.pageTokenSet.clear();
            Utils.pageToken = "";

            Utils.searchList.clear();

            if (Utils.searchQ != null)
                searchYouTubeQuery(Utils.searchQ);
        }
    }

    private void setupSearchView(SearchView searchView) {
        // The suggestions adapter is kept in a field so the list's touch listener can detach it
        // and attach it again.
        suggestionListAdapter = new SuggestionListAdapter(getActivity(), (MainActivity) getActivity(), searchView);
        searchView.setSuggestionsAdapter(suggestionListAdapter);

        searchView.setOnQueryTextListener(new SearchQueryListener());
        searchView.setOnCloseListener(new SearchCloseListener());
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener());

        // When the menu is rebuilt, a query that is still active is put back into the field and
        // the field stays expanded.
        if (Utils.searchQ != null) {
            searchView.setQuery(Utils.searchQ, false);
            searchView.setIconifiedByDefault(false);
        }

        // The up arrow and filter are shown only while results for a submitted query are on
        // screen.
        if (Utils.userQueried)
            hideBackFilterButton(false);
        else
            hideBackFilterButton(true);
    }

    private void searchSuggestions(String newText) {
        // Each text change starts a new thread running SuggestionSearchRunnable, which is given
        // the adapter that shows its results.
        new Thread(new SuggestionSearchRunnable(newText, suggestionListAdapter)).start();
    }

    /**
     * true hides both the filter menu item and the up arrow, and false shows both. The two always
     * change together.
     */
    private void hideBackFilterButton(boolean hide) {
        if (hide) {
            if (filterItem != null)
                filterItem.setVisible(false);

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                ActionBar supportActionBar = activity.getSupportActionBar();
                if (supportActionBar != null)
                    supportActionBar.setDisplayHomeAsUpEnabled(false);
            }
        } else {
            if (filterItem != null)
                filterItem.setVisible(true);

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                ActionBar supportActionBar = activity.getSupportActionBar();
                if (supportActionBar != null)
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void fetchYouTubeTrends() {
        // A null pageToken means the last response had no nextPageToken, so there is no further
        // page and a toast is shown instead.
        if (Utils.pageToken != null) {
            // Each token is requested once. Example: token "" is added to pageTokenSet on the
            // first request, so a second scroll trigger for "" does nothing until a reset clears
            // the set.
            if (!fetching && !Utils.pageTokenSet.contains(Utils.pageToken)) {
                fetching = true;
                Utils.pageTokenSet.add(Utils.pageToken);

                // Only the first page ("") shows the full loading indicator. The change is posted
                // to the UI thread because this method is also called from the key-loading thread.
                if (Utils.pageToken.equals("") && getActivity() != null)
                    getActivity().runOnUiThread(() -> loadingIndicator.setVisibility(View.VISIBLE));
                trendThread.start();
            }
        } else {
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "No more videos", Toast.LENGTH_SHORT).show());
        }
    }

    private void searchYouTubeQuery(String q) {
        if (Utils.pageToken != null) {
            // A fetch needs both a non-empty query and a non-empty Utils.selType.
            if (!q.equals("") && !Utils.selType.equals("")) {
                if (!fetching && !Utils.pageTokenSet.contains(Utils.pageToken)) {
                    fetching = true;
                    Utils.pageTokenSet.add(Utils.pageToken);

                    // The indicator is set directly because the callers in this class (scroll
                    // listener, query submit, filter result) run on the UI thread.
                    if (Utils.pageToken.equals("")) loadingIndicator.setVisibility(View.VISIBLE);
                    // A new runner holds this request's query, and its running flag is separate
                    // from any stopped worker that is still finishing.
                    searchThread = new SearchThread();
                    searchThread.setQuery(q);
                    searchThread.start();
                }
            }
        } else {
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "No more results", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Runs one search page on a worker thread: the search call, three batched detail calls for
     * videos, playlists and channels, then filtering and appending. It checks isRunning() after
     * each network call, so stop() can cancel it between stages.
     */
    public class SearchThread implements Runnable {
        private String query;
        private Thread worker;

        private final AtomicBoolean running;

        SearchThread() {
            running = new AtomicBoolean(false);
        }

        void setQuery(String q) {
            query = q;
        }

        boolean isRunning() {
            return running.get();
        }

        /**
         * running is set before the thread starts, so the worker's first isRunning() check sees
         * true.
         */
        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        /**
         * running is cleared before the interrupt, so the worker stops at its next check. fetching
         * is cleared here because a stopped worker never clears it itself.
         */
        void stop() {
            running.set(false);
            worker.interrupt();
            fetching = false;
        }

        @Override
        public void run() {
            // One map per media kind collects this page's ids, and their key sets become the
            // batched detail requests. idList keeps search order and idMap holds the Media built
            // for each id.
            Map<String, Integer> videoIndexMap = new LinkedHashMap<>();
            Map<String, Integer> playlistIndexMap = new LinkedHashMap<>();
            Map<String, Integer> channelIndexMap = new LinkedHashMap<>();

            List<String> idList = new ArrayList<>();
            Map<String, Media> idMap = new HashMap<>();

            // Blocking network call, which is why run() is always on a worker thread.
            JSONObject jsonObject = YouTube.searchQuery(query);

            // A stopped worker discards its response here and leaves the indicator and fetching,
            // which stop() has cleared, to the request that replaced it.
            if (isRunning() && jsonObject != null) {
                try {
                    // A missing nextPageToken marks the last page: pageToken becomes null and
                    // later calls show "No more results".
                    if (jsonObject.has("nextPageToken"))
                        Utils.pageToken = jsonObject.getString("nextPageToken");
                    else
                        Utils.pageToken = null;

                    JSONArray jsonArray = jsonObject.getJSONArray("items");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objItems = jsonArray.getJSONObject(i);

                        if (objItems.has("id")) {
                            JSONObject objId = objItems.getJSONObject("id");

                            // The id field depends on kind: videoId, channelId or playlistId. An
                            // item with the wrong field or an unknown kind is skipped.
                            String mediaId = null;
                            if (objId.has("kind")) {
                                String mediaKind = objId.getString("kind");
                                switch (mediaKind) {
                                    case "youtube#video":
                                        if (objId.has("videoId")) {
                                            mediaId = objId.getString("videoId");
                                            // Ids already in Utils.mediaIdSet were shown on an
                                            // earlier page, so they are skipped to avoid duplicate
                                            // rows.
                                            if (Utils.mediaIdSet.contains(mediaId)) continue;
                                        } else
                                            continue;

                                        break;
                                    case "youtube#channel":
                                        if (objId.has("channelId")) {
                                            mediaId = objId.getString("channelId");
                                            if (Utils.mediaIdSet.contains(mediaId)) continue;
                                        } else
                                            continue;

                                        break;
                                    case "youtube#playlist":
                                        if (objId.has("playlistId")) {
                                            mediaId = objId.getString("playlistId");
                                            if (Utils.mediaIdSet.contains(mediaId)) continue;
                                        } else
                                            continue;

                                        break;
                                    default:
                                        continue;
                                }

                                String title = null;
                                String description = null;
                                String channelTitle = null;
                                String publishedDateTime = null;
                                String mediumThumbnailUrl = null;
                                String highThumbnailUrl = null;

                                if (objItems.has("snippet")) {
                                    JSONObject objSnippet = objItems.getJSONObject("snippet");

                                    // Items whose liveBroadcastContent is anything but "none" are
                                    // dropped, so only regular items reach the list.
                                    if (objSnippet.has("liveBroadcastContent") &&
                                            !objSnippet.getString("liveBroadcastContent").equals("none"))
                                        continue;

                                    if (objSnippet.has("title"))
                                        title = objSnippet.getString("title");
                                    if (objSnippet.has("description"))
                                        description = objSnippet.getString("description");
                                    if (objSnippet.has("channelTitle"))
                                        channelTitle = objSnippet.getString("channelTitle");

                                    if (objSnippet.has("publishedAt"))
                                        publishedDateTime = objSnippet.getString("publishedAt");

                                    // Items without thumbnails are skipped
                                    if (objSnippet.has("thumbnails")) {
                                        JSONObject objThumbnail = objSnippet.getJSONObject("thumbnails");

                                        if (objThumbnail.has("medium")) {
                                            JSONObject objMedium = objThumbnail.getJSONObject("medium");
                                            if (objMedium.has("url"))
                                                mediumThumbnailUrl = objMedium.getString("url");
                                        }
                                        // The largest size that has a url: maxres, then standard, then high.
                                        if (objThumbnail.has("maxres") && objThumbnail.getJSONObject("maxres").has("url"))
                                            highThumbnailUrl = objThumbnail.getJSONObject("maxres").getString("url");
                                        else if (objThumbnail.has("standard") && objThumbnail.getJSONObject("standard").has("url"))
                                            highThumbnailUrl = objThumbnail.getJSONObject("standard").getString("url");
                                        else if (objThumbnail.has("high") && objThumbnail.getJSONObject("high").has("url"))
                                            highThumbnailUrl = objThumbnail.getJSONObject("high").getString("url");
                                    } else
                                        continue;
                                } else
                                    continue;

                                // The id goes into its kind's map for the detail requests. Only
                                // channels reach the default branch, since the kind switch above
                                // let only three kinds through.
                                switch (mediaKind) {
                                    case "youtube#video":
                                        videoIndexMap.put(mediaId, idMap.size());
                                        break;
                                    case "youtube#playlist":
                                        playlistIndexMap.put(mediaId, idMap.size());
                                        break;
                                    default:
                                        channelIndexMap.put(mediaId, idMap.size());
                                        break;
                                }

                                // The id is marked as seen before its details arrive, so an item
                                // that fails the later detail checks is still not shown again on a
                                // later page.
                                idList.add(mediaId);
                                Utils.mediaIdSet.add(mediaId);

                                idMap.put(mediaId, new Media(mediaId, mediaKind, title, channelTitle, publishedDateTime,
                                        mediumThumbnailUrl, highThumbnailUrl, description));
                            }
                        }
                    }

                    // All of this page's video ids go in one request asking for the contentDetails
                    // and statistics parts.
                    JSONObject videoJsonObject = YouTube.getVideoDetails(videoIndexMap.keySet().toArray(), "contentDetails,statistics");
                    if (isRunning() && videoJsonObject != null) {
                        JSONArray videoJsonArray = videoJsonObject.getJSONArray("items");
                        for (int i = 0; i < videoJsonArray.length(); i++) {
                            JSONObject objIds = videoJsonArray.getJSONObject(i);

                            if (objIds.has("id")) {
                                String mediaId = objIds.getString("id");

                                String duration = null;
                                String quality = null;
                                String views = null;
                                String likes = null;
                                String dislikes = null;

                                if (objIds.has("contentDetails")) {
                                    JSONObject objContentDetail = objIds.getJSONObject("contentDetails");
                                    if (objContentDetail.has("duration")) {
                                        duration = objContentDetail.getString("duration");
                                        // Duration is passed through Utils.convertDuration, and
                                        // counts through Utils.convertCount, before being stored
                                        // for display.
                                        if (duration != null) duration = Utils.convertDuration(duration);
                                    }
                                    if (objContentDetail.has("definition"))
                                        quality = objContentDetail.getString("definition");
                                }

                                if (objIds.has("statistics")) {
                                    JSONObject objStatistic = objIds.getJSONObject("statistics");

                                    if (objStatistic.has("viewCount")) {
                                        views = objStatistic.getString("viewCount");
                                        if (views != null) views = Utils.convertCount(views);
                                    }

                                    if (objStatistic.has("likeCount"))
                                        likes = Utils.convertCount(objStatistic.getString("likeCount"));
                                    if (objStatistic.has("dislikeCount"))
                                        dislikes = Utils.convertCount(objStatistic.getString("dislikeCount"));
                                }

                                // Details are merged into the Media built in the first pass,
                                // matched by the id the details response returns.
                                Media media = idMap.get(mediaId);
                                media.duration = duration;
                                media.quality = quality;
                                media.views = views;
                                media.likes = likes;
                                media.dislikes = dislikes;

                                idMap.put(mediaId, media);
                            }
                        }
                    }

                    // Playlists need only their itemCount, which stays 0 when the response lacks
                    // it.
                    JSONObject playlistJsonObject = YouTube.getPlaylistDetails(playlistIndexMap.keySet().toArray(), "contentDetails");
                    if (isRunning() && playlistJsonObject != null) {
                        JSONArray playlistJsonArray = playlistJsonObject.getJSONArray("items");
                        for (int i = 0; i < playlistJsonArray.length(); i++) {
                            JSONObject objIds = playlistJsonArray.getJSONObject(i);

                            if (objIds.has("id")) {
                                String mediaId = objIds.getString("id");

                                int items = 0;

                                if (objIds.has("contentDetails")) {
                                    JSONObject objContentDetail = objIds.getJSONObject("contentDetails");
                                    if (objContentDetail.has("itemCount"))
                                        items = objContentDetail.getInt("itemCount");
                                }

                                Media media = idMap.get(mediaId);
                                media.items = items;

                                idMap.put(mediaId, media);
                            }
                        }
                    }

                    // Channels get their view and subscriber counts from the statistics part.
                    JSONObject channelJsonObject = YouTube.getChannelDetails(channelIndexMap.keySet().toArray(), "statistics");
                    if (isRunning() && channelJsonObject != null) {
                        JSONArray channelJsonArray = channelJsonObject.getJSONArray("items");
                        for (int i = 0; i < channelJsonArray.length(); i++) {
                            JSONObject objIds = channelJsonArray.getJSONObject(i);

                            if (objIds.has("id")) {
                                String mediaId = objIds.getString("id");

                                String views = null;
                                String subscribers = null;

                                if (objIds.has("statistics")) {
                                    JSONObject objStatistic = objIds.getJSONObject("statistics");

                                    if (objStatistic.has("viewCount")) {
                                        views = objStatistic.getString("viewCount");
                                        if (views != null) views = Utils.convertCount(views);
                                    }

                                    if (objStatistic.has("subscriberCount")) {
                                        subscribers = objStatistic.getString("subscriberCount");
                                        if (subscribers != null)
                                            subscribers = Utils.convertCount(subscribers);
                                    }
                                }

                                Media media = idMap.get(mediaId);
                                media.views = views;
                                media.subscribers = subscribers;

                                idMap.put(mediaId, media);
                            }
                        }
                    }

                    // A stopped worker adds nothing to the list. Items are
                    // appended in search order, and each kind must have its required details.
                    // Videos need duration, quality and views, and channels need views and
                    // subscribers. Playlists are always kept.
                    if (isRunning()) {
                        List<Media> mediaList = new ArrayList<>();
                        for (String mediaId : idList) {
                            if (idMap.containsKey(mediaId)) {
                                Media media = idMap.get(mediaId);
                                switch (media.kind) {
                                    case "youtube#video":
                                        if (media.duration != null && media.quality != null && media.views != null)
                                            mediaList.add(media);

                                        break;
                                    case "youtube#playlist":
                                        mediaList.add(media);

                                        break;
                                    default:
                                        if (media.views != null && media.subscribers != null)
                                            mediaList.add(media);

                                        break;
                                }
                            }
                        }

                        // The filtered page is appended to what is already listed, so earlier
                        // pages stay in place.
                        searchListAdapter.addItemList(mediaList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Only a worker that was not stopped updates the UI, setting the up arrow and filter
            // from userQueried and hiding the loading indicator.
            if (isRunning() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (Utils.userQueried)
                        hideBackFilterButton(false);
                    else
                        hideBackFilterButton(true);

                    loadingIndicator.setVisibility(View.GONE);
                });
            }

            // Clearing fetching lets the scroll listener ask for the next page. A stopped worker
            // skips this, since stop() already cleared it and a newer request may own it.
            if (isRunning()) fetching = false;
        }
    }

    /**
     * Same lifecycle as SearchThread, but one instance is reused: start() creates a fresh worker
     * each time, and stop() cancels it between stages.
     */
    public class TrendThread implements Runnable {
        private Thread worker;

        private final AtomicBoolean running;

        TrendThread() {
            running = new AtomicBoolean(false);
        }

        boolean isRunning() {
            return running.get();
        }

        void start() {
            worker = new Thread(this);
            running.set(true);
            worker.start();
        }

        void stop() {
            running.set(false);
            worker.interrupt();
            fetching = false;
        }

        @Override
        public void run() {
            List<Media> mediaList = new ArrayList<>();
            // The trends response carries contentDetails and statistics for each item, so no
            // second details request is made.
            JSONObject jsonObject = YouTube.fetchTrends();

            // A response that arrives after stop() is discarded, and the indicator and fetching are
            // left to the request that replaced it.
            if (isRunning() && jsonObject != null) {
                try {
                    // As in search, a missing nextPageToken sets pageToken to null, so the next
                    // scroll trigger shows "No more videos".
                    if (jsonObject.has("nextPageToken"))
                        Utils.pageToken = jsonObject.getString("nextPageToken");
                    else
                        Utils.pageToken = null;

                    JSONArray jsonArray = jsonObject.getJSONArray("items");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objItems = jsonArray.getJSONObject(i);

                        if (objItems.has("id")) {
                            String mediaId = objItems.getString("id");
                            // Trend items are always videos, and their id is a plain string rather
                            // than an object.
                            String mediaKind = "youtube#video";

                            // Videos already shown on an earlier page are skipped.
                            if (Utils.mediaIdSet.contains(mediaId)) continue;

                            String title = null;
                            String description = null;
                            String channelTitle = null;
                            String publishedDateTime = null;
                            String mediumThumbnailUrl = null;
                            String highThumbnailUrl = null;

                            if (objItems.has("snippet")) {
                                JSONObject objSnippet = objItems.getJSONObject("snippet");

                                if (objSnippet.has("liveBroadcastContent") &&
                                        !objSnippet.getString("liveBroadcastContent").equals("none"))
                                    continue;

                                if (objSnippet.has("title"))
                                    title = objSnippet.getString("title");
                                if (objSnippet.has("description"))
                                    description = objSnippet.getString("description");
                                if (objSnippet.has("channelTitle"))
                                    channelTitle = objSnippet.getString("channelTitle");

                                if (objSnippet.has("publishedAt"))
                                    publishedDateTime = objSnippet.getString("publishedAt");

                                // Items without thumbnails are skipped
                                if (objSnippet.has("thumbnails")) {
                                    JSONObject objThumbnail = objSnippet.getJSONObject("thumbnails");

                                    if (objThumbnail.has("medium")) {
                                        JSONObject objMedium = objThumbnail.getJSONObject("medium");
                                        if (objMedium.has("url"))
                                            mediumThumbnailUrl = objMedium.getString("url");
                                    }
                                    // The largest size that has a url: maxres, then standard, then high.
                                    if (objThumbnail.has("maxres") && objThumbnail.getJSONObject("maxres").has("url"))
                                        highThumbnailUrl = objThumbnail.getJSONObject("maxres").getString("url");
                                    else if (objThumbnail.has("standard") && objThumbnail.getJSONObject("standard").has("url"))
                                        highThumbnailUrl = objThumbnail.getJSONObject("standard").getString("url");
                                    else if (objThumbnail.has("high") && objThumbnail.getJSONObject("high").has("url"))
                                        highThumbnailUrl = objThumbnail.getJSONObject("high").getString("url");
                                } else
                                    continue;
                            } else
                                continue;

                            String duration = null;
                            String quality = null;
                            String views = null;
                            String likes = null;
                            String dislikes = null;

                            if (objItems.has("contentDetails")) {
                                JSONObject objContentDetail = objItems.getJSONObject("contentDetails");
                                if (objContentDetail.has("duration")) {
                                    duration = objContentDetail.getString("duration");
                                    if (duration != null) duration = Utils.convertDuration(duration);
                                }
                                if (objContentDetail.has("definition"))
                                    quality = objContentDetail.getString("definition");
                            }

                            if (objItems.has("statistics")) {
                                JSONObject objStatistic = objItems.getJSONObject("statistics");

                                if (objStatistic.has("viewCount")) {
                                    views = objStatistic.getString("viewCount");
                                    if (views != null) views = Utils.convertCount(views);
                                }

                                if (objStatistic.has("likeCount"))
                                    likes = Utils.convertCount(objStatistic.getString("likeCount"));
                                if (objStatistic.has("dislikeCount"))
                                    dislikes = Utils.convertCount(objStatistic.getString("dislikeCount"));
                            }

                            // The id is marked as seen even if the item is dropped by the filter
                            // below.
                            Utils.mediaIdSet.add(mediaId);

                            Media media = new Media(mediaId, mediaKind, title, channelTitle, publishedDateTime,
                                    mediumThumbnailUrl, highThumbnailUrl, description,
                                    duration, views, likes, dislikes, quality);
                            mediaList.add(media);
                        }
                    }

                    // Only videos that have duration, quality and views are appended. A stopped
                    // worker appends nothing.
                    if (isRunning()) {
                        List<Media> list = new ArrayList<>();
                        for (Media media : mediaList) {
                            if (media.duration != null && media.quality != null && media.views != null)
                                list.add(media);
                        }

                        searchListAdapter.addItemList(list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // As in SearchThread, only a worker that was not stopped hides the indicator and
            // clears fetching.
            if (isRunning() && getActivity() != null)
                getActivity().runOnUiThread(() -> loadingIndicator.setVisibility(View.GONE));

            if (isRunning()) fetching = false;
        }
    }

    /**
     * Sets the up arrow and filter from focus: both are hidden while the field has focus or when
     * no query was submitted, and shown when focus leaves a field with an active query.
     */
    private class SearchFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Focusing an empty field shows the search history instead of suggestions.
                if (searchView.getQuery().length() == 0)
                    suggestionListAdapter.updateHistoryAdapter();
            }

            if (hasFocus || !Utils.userQueried)
                hideBackFilterButton(true);
            else
                hideBackFilterButton(false);
        }
    }

    /**
     * Closing the search field hides the up arrow and filter. Returning false lets SearchView
     * carry out its usual close.
     */
    private class SearchCloseListener implements SearchView.OnCloseListener {
        @Override
        public boolean onClose() {
            hideBackFilterButton(true);
            return false;
        }
    }

    /**
     * Handles query submit and text changes from the toolbar's SearchView.
     */
    private class SearchQueryListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            MainActivity activity = (MainActivity) getActivity();
            // Before new results replace the list, the current list is saved. On the first submit
            // that is the trends page, stored under "".
            if (queryPageMap.isEmpty()) {
                QueryPage q = new QueryPage(Utils.searchList, Utils.pageToken, Utils.pageTokenSet,
                        Utils.mediaIdSet, index, top);
                queryPageMap.put("", q);
            } else {
                // Resubmitting the shown query saves nothing. Otherwise the current page is stored
                // under the previous query, trimmed.
                if (!query.equals(Utils.searchQ)) {
                    String s = Utils.searchQ.trim();
                    if (!s.equals("")) {
                        // The key is removed before it is put, because putting an existing key
                        // into a LinkedHashMap keeps its old place. Removing it first moves the
                        // page to the end of the stack.
                        queryPageMap.remove(s);
                        QueryPage q = new QueryPage(Utils.searchList, Utils.pageToken, Utils.pageTokenSet,
                                Utils.mediaIdSet, index, top);
                        queryPageMap.put(s, q);

                        // Above Utils.numLimit entries, keys[1] is evicted. keys[0] is the ""
                        // trends page, so the oldest saved query goes and the way back to trends
                        // is kept.
                        if (queryPageMap.size() > Utils.numLimit) {
                            Object[] keys = queryPageMap.keySet().toArray();
                            if (keys != null) {
                                queryPageMap.remove(keys[1]);
                            }
                        }
                    }
                }
            }

            // Results for a submitted query are shown, so the up arrow and filter become
            // available.
            hideBackFilterButton(false);

            Utils.searchQ = query;
            try {
                // A page still loading is stopped, so its response cannot fill the new query's list.
                if (trendThread.isRunning()) trendThread.stop();
                if (searchThread.isRunning()) searchThread.stop();
                // The new query starts from the first page with an empty seen-id set, so ids shown
                // for the previous query can appear again.
                Utils.mediaIdSet.clear();
                Utils.pageTokenSet.clear();
                Utils.pageToken = "";

                Utils.searchList.clear();

                // userQueried is set before the request, so the scroll listener pages further
                // results of this query and not trends.
                Utils.userQueried = true;
                searchYouTubeQuery(query);

                if (activity != null) {
                    try {
                        View view = activity.getCurrentFocus();
                        if (view != null) {
                            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden and the focused view cleared, so the results
                            // are visible right after submit.
                            if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                            view.clearFocus();
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }

                    // History keeps at most 5 recent queries, newest first and without duplicates.
                    // Example: ["a","b","c","d","e"] plus "f" drops "e" and gives
                    // ["f","a","b","c","d"], while resubmitting "c" gives ["c","a","b","d","e"].
                    String s = query.trim();
                    if (!s.equals("")) {
                        if (Utils.searchHistories.contains(s))
                            Utils.searchHistories.remove(s);
                        else if (Utils.searchHistories.size() >= 5)
                            Utils.searchHistories.remove(Utils.searchHistories.size() - 1);

                        Utils.searchHistories.add(0, s);
                        SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(activity.getString(R.string.key_search_history), TextUtils.join("\u00ae", Utils.searchHistories));
                        editor.apply();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Returning false leaves SearchView's default submit handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Clearing the field shows the saved history again. Any other text starts a suggestion
            // lookup for that text.
            if (newText.length() == 0)
                suggestionListAdapter.updateHistoryAdapter();
            else
                searchSuggestions(newText);

            return false;
        }
    }
}
