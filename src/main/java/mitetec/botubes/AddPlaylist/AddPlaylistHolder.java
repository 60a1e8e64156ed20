/*
 * Holds the title text and select button of one row in the add-to-playlist list, looked up once
 * when the row view is created, with the title set in the shared regular typeface.
 */
package mitetec.botubes.AddPlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class AddPlaylistHolder extends RecyclerView.ViewHolder {
    final TextView tvTitle;
    final Button bnSelect;

    AddPlaylistHolder(@NonNull View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.add_playlist_item_title);
        tvTitle.setTypeface(Utils.regularPanton);
        bnSelect = itemView.findViewById(R.id.add_playlist_item_select);
    }
}
