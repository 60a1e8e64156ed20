/*
 * Runs a query, picks one option in each of the filter dialog's five lists and confirms. The
 * selections must land in Utils, and the query must rerun from its first page with filtered
 * results. The test runs under the fa qualifier, and after every pick the list creates a fresh row
 * holder, so each pick has to survive both.
 */
package mitetec.botubes;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mitetec.botubes.Media.Media;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;

/**
 * Issue 3, job 5: the filter reruns the query from its first page with the chosen filters. Issue 16:
 * on a phone that writes Persian digits, and when a list makes a new row holder after a pick.
 */
public class SearchFilterTest extends SearchHarness {

    /**
     * Clicks each view in the list whose text is exactly label. findViewsWithText matches any text
     * containing label, so the equality check keeps a longer label that contains it from being
     * clicked too.
     */
    private static void pick(View dialog, int listId, String label) {
        ArrayList<View> found = new ArrayList<>();
        ((RecyclerView) dialog.findViewById(listId)).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (texts(view).equals(label)) view.performClick();
        Host.pump(100);
        // The list makes a new row holder, as when it is redrawn: the pick stays.
        RecyclerView list = dialog.findViewById(listId);
        // createViewHolder with view type 0 only builds a holder. The pick must not be reset by
        // that creation alone.
        list.getAdapter().createViewHolder(list, 0);
    }

    @Test
    @Config(qualifiers = "fa")
    public void filterRerunsQuery() {
        startSearch();
        submit("piano");
        // Nine results before any filter is applied.
        assertEquals(9, list.getAdapter().getItemCount());
        click(main, R.id.action_filter);
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Filter_Fragment")).getDialog()
                .getWindow().getDecorView();
        pick(dialog, R.id.type_list, "Video");
        pick(dialog, R.id.sort_list, "View Count");
        pick(dialog, R.id.duration_list, "Medium (4-20 minutes)");
        pick(dialog, R.id.upload_list, "This Month");
        pick(dialog, R.id.quality_list, "HD");
        dialog.findViewById(R.id.filter_ok).performClick();
        // All five stored selections must equal the labels picked.
        assertEquals(Arrays.asList("Video", "View Count", "Medium (4-20 minutes)", "This Month", "HD"),
                Arrays.asList(Utils.selType, Utils.selSort, Utils.selDuration, Utils.selUpload, Utils.selQuality));
        waitForFirstPage();
        List<String> titles = new ArrayList<>();
        for (Media media : Utils.searchList) titles.add(media.title);
        assertEquals(Arrays.asList("Relaxing Piano for Study", "Smooth Jazz Piano Trio Live", "Jazz Cellar Jam Session"), titles);
        // pageTokenSet holds a single entry, the empty token, so only the first page was fetched
        // after the rerun.
        assertEquals(Collections.singletonList(""), Utils.pageTokenSet);
    }
}
