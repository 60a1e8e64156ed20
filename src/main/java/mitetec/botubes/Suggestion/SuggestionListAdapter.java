/*
 * Fills a search view's suggestion list either from the stored search history or from a JSON array
 * of autocomplete results. Each source is copied into an in-memory two-column cursor and swapped
 * in with changeCursor. A flag records which source the current cursor came from, so every row
 * shows the matching icon. Each bound row can either submit its title as the query or only place
 * it in the search box for editing.
 */
package mitetec.botubes.Suggestion;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionListAdapter extends ResourceCursorAdapter {

    /**
     * Column positions within each row; they must match the order of the names in columns.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_TITLE = 1;

    /**
     * CursorAdapter needs a column named _id, which BaseColumns._ID supplies; the title column
     * holds the shown text.
     */
    private static final String[] columns = new String[]{
            BaseColumns._ID,
            "title"
    };

    private final MainActivity activity;
    private final SearchView searchView;
    /**
     * True while the cursor holds history rows and false after autocomplete rows; bindView reads
     * it for every row, so each update method sets it before calling changeCursor.
     */
    private boolean isHistory = true;

    public SuggestionListAdapter(Context context, MainActivity activity, SearchView searchView) {
        super(context, R.layout.suggestion_item, null, 0);
        this.activity = activity;
        this.searchView = searchView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A new holder is built on every bind, so the four views are looked up each time.
        SuggestionViewHolder holder = new SuggestionViewHolder(view);
        final String suggestionTitle = cursor.getString(INDEX_TITLE);
        holder.tvSuggestion.setText(suggestionTitle);

        if(isHistory) {
            holder.ivSuggestion.setImageResource(R.mipmap.search_history);
        }else {
            holder.ivSuggestion.setImageResource(R.mipmap.search);
        }

        // Passing true submits the query, so tapping the row runs the search for this title.
        holder.bnSelect.setOnClickListener(v -> searchView.setQuery(suggestionTitle, true));
        // Hides the soft keyboard as the row is touched; returning false leaves the touch
        // unconsumed, so the click listener above still fires.
        holder.bnSelect.setOnTouchListener((v, event) -> {
            MainActivity act = activity;
            if(act != null) {
                final InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                final View currentFocusedView = act.getCurrentFocus();
                if(inputManager != null && currentFocusedView != null) {
                    inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                }
            }
            return false;
        });
        // Passing false only fills the search box, so the user can edit the title before
        // searching.
        holder.ibPaste.setOnClickListener(v -> {
            searchView.setQuery(suggestionTitle, false);
        });
    }

    /**
     * Builds one row per array entry, using the entry's index as its id: ["cat","car"] gives rows
     * (0,"cat") and (1,"car"). If getString throws, changeCursor is never reached and the previous
     * list stays shown.
     */
    void updateAdapter(JSONArray suggestions) throws JSONException {
        isHistory = false;
        MatrixCursor cursor = new MatrixCursor(columns, suggestions.length());
        for (int i = 0; i < suggestions.length(); i++) {
            final String[] contents = new String[columns.length];
            contents[INDEX_ID] = Integer.toString(i);
            contents[INDEX_TITLE] = suggestions.getString(i);
            cursor.addRow(contents);
        }
        // changeCursor closes the previous cursor and redraws the list from the new one.
        changeCursor(cursor);
    }

    /**
     * Same row layout as updateAdapter, read from Utils.searchHistories; an empty history yields
     * an empty cursor and an empty list.
     */
    public void updateHistoryAdapter() {
        isHistory = true;
        MatrixCursor cursor = new MatrixCursor(columns, Utils.searchHistories.size());
        for (int i = 0; i < Utils.searchHistories.size(); i++) {
            final String[] contents = new String[columns.length];
            contents[INDEX_ID] = Integer.toString(i);
            contents[INDEX_TITLE] = Utils.searchHistories.get(i);
            cursor.addRow(contents);
        }
        changeCursor(cursor);
    }
}
