/*
 * Holds one sort row's checkable title view, looked up once when the row is inflated and given the
 * Utils.regularPanton typeface, so binding only sets text and check state.
 */
package mitetec.botubes.Sort;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class SortHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    SortHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.sort_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
