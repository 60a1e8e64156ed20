/*
 * Fetches autocomplete suggestions for one query when run, then posts them to the thread that
 * built the runnable, where the adapter is refreshed. A null result is dropped, and the current
 * list stays as it is.
 */
package mitetec.botubes.Suggestion;

import android.os.Handler;

import mitetec.botubes.Model.YouTube;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionSearchRunnable implements Runnable {

    private final String query;
    private final Handler handler;
    private final SuggestionListAdapter suggestionListAdapter;

    public SuggestionSearchRunnable(String query, SuggestionListAdapter suggestionListAdapter) {
        // new Handler() binds to the Looper of the constructing thread, so the runnable must be
        // built on a thread that has one, such as the main thread; run itself may execute
        // elsewhere.
        handler = new Handler();
        this.query = query;
        this.suggestionListAdapter = suggestionListAdapter;
    }

    @Override
    public void run() {
        JSONArray results = YouTube.autocomplete(query);
        if (results != null) {
            // Adapter updates happen on the handler's thread, never on the thread running the
            // fetch.
            handler.post(new SuggestionResultRunnable(results));
        }
    }

    private class SuggestionResultRunnable implements Runnable {

        private final JSONArray suggestions;

        private SuggestionResultRunnable(JSONArray suggestions) {
            this.suggestions = suggestions;
        }

        @Override
        public void run() {
            try {
                // An entry that cannot be read is only logged, and the old list stays.
                suggestionListAdapter.updateAdapter(suggestions);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
