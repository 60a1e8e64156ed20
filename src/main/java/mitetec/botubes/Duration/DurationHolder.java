/*
 * View holder for one duration row that looks up its checked text view once and gives it the
 * regular Panton typeface from Utils.
 */
package mitetec.botubes.Duration;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class DurationHolder extends RecyclerView.ViewHolder {
    final CheckedTextView ctvTitle;

    DurationHolder(View view)
    {
        super(view);
        ctvTitle = view.findViewById(R.id.duration_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
