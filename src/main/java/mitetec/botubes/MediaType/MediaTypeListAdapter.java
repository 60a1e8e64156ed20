/*
 * Shows each entry of Utils.allMediaTypes as a checkable row and checks the row whose index equals
 * Utils.preferredMediaType. A tap writes the tapped index into that shared field and into shared
 * preferences, then redraws every row so the check moves to the tapped row. The in-memory field is
 * the source of truth for binding, and the saved preference keeps the same index for later runs.
 */
package mitetec.botubes.MediaType;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

/**
 * Single-choice list over Utils.allMediaTypes. A pick is stored in Utils.preferredMediaType as
 * its index and saved at once.
 */
public class MediaTypeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for the preference key string and to post the redraw to the UI thread.
     */
    private Activity activity;

    public MediaTypeListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Utils.allMediaTypes.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MediaTypeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_type_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CheckedTextView ctvTitle = ((MediaTypeHolder) holder).ctvTitle;

        ctvTitle.setText(Utils.allMediaTypes[position]);
        // The checked state is taken from the shared field on every bind, so a recycled row never
        // keeps an earlier check.
        ctvTitle.setChecked(position == Utils.preferredMediaType);

        ctvTitle.setOnClickListener(v -> {
            // The listener captures the position from this bind, and each new bind replaces the
            // listener.
            Utils.preferredMediaType = position;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putInt(activity.getString(R.string.key_preferred_media_type), position);
            // apply saves asynchronously, but the field above is already updated, so the redraw
            // sees the new pick at once.
            editor.apply();
            // Every row is redrawn because the row that was checked before must be unchecked as
            // well.
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, so any recycled holder fits any position.
        return 0;
    }
}
