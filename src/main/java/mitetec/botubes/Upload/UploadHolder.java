/*
 * Holds the single checkable title of one row in the upload picker list and applies the regular
 * font to it when the row's holder is created.
 */
package mitetec.botubes.Upload;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class UploadHolder extends RecyclerView.ViewHolder {

    final CheckedTextView ctvTitle;

    UploadHolder(View view) {
        super(view);
        ctvTitle = view.findViewById(R.id.upload_item_title);
        ctvTitle.setTypeface(Utils.regularPanton);
    }
}
