/*
 * Single-choice list of the durations in Utils.allDurations, where the row whose text equals
 * selDuration is shown checked. selDuration starts from Utils.selDuration and changes on each row
 * tap. After each tap every row is rebound, so only the tapped row stays checked, and the choice
 * stays in the public field for callers to read.
 */
package mitetec.botubes.Duration;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class DurationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    public String selDuration;

    public DurationListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Utils.allDurations.length;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Set here, before any bind, because onBindViewHolder calls equals on selDuration, so it
        // must not be null by then.
        if (selDuration == null) selDuration = Utils.selDuration;
        return new DurationHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.duration_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DurationHolder durationHolder = (DurationHolder)holder;
        CheckedTextView ctvDuration = durationHolder.ctvTitle;
        ctvDuration.setText(Utils.allDurations[position]);

        if (selDuration.equals(Utils.allDurations[position])) {
            ctvDuration.setChecked(true);
        } else {
            ctvDuration.setChecked(false);
        }

        ctvDuration.setOnClickListener(view -> {
            // The listener captures this bind's position, which stays right because the whole list
            // is rebound after each change.
            selDuration = Utils.allDurations[position];
            activity.runOnUiThread(() -> notifyDataSetChanged());
        });
    }
}
