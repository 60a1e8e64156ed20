/*
 * Shows every entry of Utils.allQualities as a checkable row and tracks one chosen entry in
 * selQuality. selQuality is seeded from Utils.selQuality when the first holder is created.
 * Clicking a row makes it the choice and redraws the whole list.
 */
package mitetec.botubes.Quality;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class QualityListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    public String selQuality;

    public QualityListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Row count follows the shared array, so position is always a valid index into
        // Utils.allQualities in the bind below.
        return Utils.allQualities.length;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Copies the shared selection when the first holder is created. Later clicks change only
        // this adapter's copy, never Utils.selQuality.
        if (selQuality == null) selQuality = Utils.selQuality;
        return new QualityHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.quality_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        CheckedTextView ctvTitle = ((QualityHolder) holder).ctvTitle;

        ctvTitle.setText(Utils.allQualities[position]);

        // selQuality must be non-null here, so Utils.selQuality has to hold a value when the first
        // holder is created.
        if (selQuality.equals(Utils.allQualities[position])) {
            ctvTitle.setChecked(true);
        } else {
            ctvTitle.setChecked(false);
        }

        // The listener keeps this bind's position, and notifyDataSetChanged rebinds every row, so
        // the previously checked row is unchecked as well.
        ctvTitle.setOnClickListener((v) -> {
            selQuality = Utils.allQualities[position];
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }
}
