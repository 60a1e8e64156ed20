/*
 * Wraps one row of the media type list, looking up its checkable title once and giving it the
 * regular typeface, so binding only has to set the text and the checked state.
 */
package mitetec.botubes.MediaType;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

/**
 * Holds the single checkable title of a media type row.
 */
class MediaTypeHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    MediaTypeHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.media_type_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
