/*
 * Shows every entry of Utils.allSorts as a checkable row and tracks one chosen entry in selSort,
 * seeded from Utils.selSort when the first holder is created. Clicking a row stores it as the
 * choice and redraws the list, so only the matching row is shown checked.
 */
package mitetec.botubes.Sort;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class SortListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    public String selSort;

    public SortListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Utils.allSorts.length;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Copies the shared selection when the first holder is created. Clicks change only this
        // adapter's copy, never Utils.selSort.
        if (selSort == null) selSort = Utils.selSort;
        return new SortHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sort_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        CheckedTextView ctvTitle = ((SortHolder) holder).ctvTitle;

        ctvTitle.setText(Utils.allSorts[position]);

        // selSort must be non-null here, which holds only if Utils.selSort had a value when the
        // first holder was created.
        if (selSort.equals(Utils.allSorts[position])) {
            ctvTitle.setChecked(true);
        } else {
            ctvTitle.setChecked(false);
        }

        // The position is captured per bind; the full refresh rebinds every row and unchecks the
        // old choice.
        ctvTitle.setOnClickListener((v) -> {
            selSort = Utils.allSorts[position];
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }
}
