/*
 * View holder for one equalizer row that holds its title text, set in the regular Panton typeface,
 * and its open button.
 */
package mitetec.botubes.Equalizer;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class EqualizerHolder extends RecyclerView.ViewHolder {
    final TextView tvEqualizer;
    final Button bnEqualizer;

    EqualizerHolder(View view)
    {
        super(view);
        tvEqualizer = view.findViewById(R.id.equalizer_item_title);
        bnEqualizer = view.findViewById(R.id.equalizer_open);
        tvEqualizer.setTypeface(Utils.regularPanton);
    }
}
