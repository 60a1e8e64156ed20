/*
 * Holds the speaker name, the mute button and the volume bar of one row in the volume list, and
 * applies the regular font to the name when the row's holder is created.
 */
package mitetec.botubes.Volume;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class VolumeHolder extends RecyclerView.ViewHolder {

    final TextView tvVolume;
    final ImageButton ibVolume;
    final SeekBar sbVolume;

    VolumeHolder(View view) {
        super(view);
        tvVolume = view.findViewById(R.id.volume_title);
        ibVolume = view.findViewById(R.id.volume_button);
        sbVolume = view.findViewById(R.id.volume_bar);

        tvVolume.setTypeface(Utils.regularPanton);
    }
}
