/*
 * Holds the label and seek bar of one row in the bass list, found once when the row view is
 * created, with the label set in the shared regular typeface.
 */
package mitetec.botubes.Bass;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class BassHolder extends RecyclerView.ViewHolder {
    final TextView tvBass;
    final SeekBar sbBass;

    BassHolder(@NonNull View itemView) {
        super(itemView);
        tvBass = itemView.findViewById(R.id.bass_title);
        sbBass = itemView.findViewById(R.id.bass_bar);
        tvBass.setTypeface(Utils.regularPanton);
    }
}
