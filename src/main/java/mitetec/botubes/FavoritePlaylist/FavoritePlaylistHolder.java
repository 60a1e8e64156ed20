/*
 * View holder for one favorite playlist row that finds its title, thumbnail, select and delete
 * views once and applies the Panton typefaces: regular for the title, semi-bold for the delete
 * button.
 */
package mitetec.botubes.FavoritePlaylist;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class FavoritePlaylistHolder extends RecyclerView.ViewHolder {
    final TextView tvTitle;
    final ImageView ivThumbnail;
    final Button bnSelect;
    final Button bnDelete;

    FavoritePlaylistHolder(View view)
    {
        super(view);
        tvTitle = view.findViewById(R.id.favorite_playlist_item_title);
        ivThumbnail = view.findViewById(R.id.favorite_playlist_item_thumbnail);
        bnSelect = view.findViewById(R.id.favorite_playlist_item_select);
        bnDelete = view.findViewById(R.id.favorite_playlist_item_delete);

        tvTitle.setTypeface(Utils.regularPanton);
        // The select button keeps the typeface from its layout.
        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
