/*
 * Holds the single checkable title of one row in the type picker list and applies the regular font
 * to it when the row's holder is created.
 */
package mitetec.botubes.Type;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class TypeHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    TypeHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.type_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
