/*
 * Holds the title, select button and delete button of one row in the saved-playlist list, looked
 * up once when the row view is created. The title uses the shared regular typeface and the delete
 * button the semi-bold one.
 */
package mitetec.botubes.BoTubesPlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class BoTubesPlaylistHolder extends RecyclerView.ViewHolder {
    final TextView tvTitle;
    final Button bnSelect;
    final Button bnDelete;

    BoTubesPlaylistHolder(@NonNull View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.botubes_playlist_item_title);
        bnSelect = itemView.findViewById(R.id.botubes_playlist_item_select);
        bnDelete = itemView.findViewById(R.id.botubes_playlist_item_delete);
        tvTitle.setTypeface(Utils.regularPanton);
        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
