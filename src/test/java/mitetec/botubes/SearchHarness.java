/*
 * Works the Search page as a user would for the search tests. startSearch must run first, because
 * it sets the shared list field the tests pass to the other helpers. Queries go in through the
 * toolbar's SearchView, and every helper ends by polling or pumping Host until the page settles,
 * so a test's next read sees finished results.
 */
package mitetec.botubes;

import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.host.Host;

/** The Search page as a user works it: the list, the search box, the up arrow, scrolling. */
abstract class SearchHarness extends AppHarness {
    /**
     * The search results list; startSearch sets it, and it is null before that.
     */
    protected RecyclerView list;

    /** Starts the app and waits for the first page of popular videos. */
    protected void startSearch() {
        start();
        list = main.findViewById(R.id.search_list);
        // Needs at least 20 popular items loaded and at least one row drawn, within 20 s.
        waitFor("popular videos", () -> Utils.searchList.size() >= 20 && list.getChildCount() > 0, 20000);
    }

    protected SearchView searchView() {
        MenuItem item = ((Toolbar) main.findViewById(R.id.search_toolbar)).getMenu().findItem(R.id.action_search);
        return (SearchView) item.getActionView();
    }

    /** Taps the search icon (if the box is closed) and types text. */
    protected void type(String text, boolean submit) {
        View icon = searchView().findViewById(androidx.appcompat.R.id.search_button);
        // The search icon is visible only while the box is collapsed, so clicking it expands the
        // box before the text goes in.
        if (icon.getVisibility() == View.VISIBLE) icon.performClick();
        // With submit true the query runs at once; with false it only types, which drives the
        // suggestions.
        searchView().setQuery(text, submit);
    }

    /** Types q into the search box, submits it and waits for its first page. */
    protected void submit(String q) {
        type(q, true);
        waitForFirstPage();
    }

    protected void waitForFirstPage() {
        // The page counts as loaded once the search_load indicator is no longer visible; the 300
        // ms pump then lets the rows draw.
        waitFor("first page", () -> main.findViewById(R.id.search_load).getVisibility() != View.VISIBLE, 20000);
        Host.pump(300);
    }

    /** Scrolls the list to its end and waits until it holds size items. */
    protected static void scrollTo(RecyclerView list, int size) {
        // 100000 px is far past any page, so the list ends at its last row.
        list.scrollBy(0, 100000);
        // Waits for an exact count, so a page that goes beyond size also fails. Calling this twice
        // with the same size checks that nothing more arrives.
        waitFor("list of " + size, () -> list.getAdapter().getItemCount() == size, 20000);
        Host.pump(300);
    }

    protected static String toast() {
        // Text of the latest toast shown, or null if none has been.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the toolbar's up arrow. */
    protected void up() {
        Toolbar toolbar = main.findViewById(R.id.search_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The up arrow is the toolbar's ImageButton whose drawable is the navigation icon
            // itself, compared by identity.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon())
                child.performClick();
        }
        Host.pump(300);
    }

    /** The rows of the search box's dropdown. */
    protected List<String> suggestions() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = searchView().getSuggestionsAdapter().getCursor();
        // Reads column 1 of each cursor row. A null cursor gives an empty list, and the loop stops
        // when moveToPosition runs past the end.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) rows.add(cursor.getString(1));
        return rows;
    }

    /** The first visible row of a list whose texts contain text. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        // Unlike the row helper in PlayerHarness, this fails at once and names the rows it saw.
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }
}
