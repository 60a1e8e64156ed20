/*
 * Caches the views of one playlist row for MediaBuilder.buildPlaylist, which fills them on every
 * bind and attaches handlers to the select and favorite buttons.
 */
package mitetec.botubes.Media;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class PlaylistHolder extends RecyclerView.ViewHolder {
    final ImageView ivThumbnail;
    final TextView tvCount;
    final TextView tvTitle;
    final TextView tvSource;
    final TextView tvTime;
    final Button bnSelect;
    /**
     * The favorite button adds this playlist to the saved favorites after a confirmation dialog;
     * the select button opens the playlist's videos.
     */
    final ImageButton ibFavoriteList;

    PlaylistHolder(View view){
        super(view);
        ivThumbnail = view.findViewById(R.id.playlist_item_thumbnail);
        tvCount = view.findViewById(R.id.playlist_item_info_count);
        tvTitle = view.findViewById(R.id.playlist_item_title);
        tvSource = view.findViewById(R.id.playlist_item_source);
        tvTime = view.findViewById(R.id.playlist_item_time);
        bnSelect = view.findViewById(R.id.playlist_item_select);
        ibFavoriteList = view.findViewById(R.id.playlist_item_favorite_list);

        // Count and title share the semi-bold face, and typefaces are set once here since recycled
        // rows keep them across binds.
        tvCount.setTypeface(Utils.semiBoldPanton);
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSource.setTypeface(Utils.regularPanton);
        tvTime.setTypeface(Utils.lightPanton);
    }
}
