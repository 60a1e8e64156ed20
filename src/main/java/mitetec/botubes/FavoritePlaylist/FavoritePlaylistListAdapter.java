/*
 * Shows each entry of Utils.fPlaylists as a row with a title, a thumbnail, a select button and a
 * delete button. The map goes from playlist id to a list of title and thumbnail URL. Select opens
 * a FavoritePlaylistVideosFragment dialog for that playlist. Delete removes the entry, saves the
 * map through Utils and refreshes. bShowEdit controls whether delete buttons are visible, and each
 * refresh goes through updateData so notifyDataSetChanged runs on the UI thread.
 */
package mitetec.botubes.FavoritePlaylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Fragment.FavoritePlaylistVideosFragment;
import mitetec.botubes.Model.ImageErrorLoadingListener;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.List;

public class FavoritePlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * In-memory caching lets a thumbnail shown again after scrolling or a refresh come from
     * memory.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();
    private boolean bShowEdit = false;

    public FavoritePlaylistListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Posted to the UI thread so a refresh can be asked for from any thread.
     */
    public void updateData() {
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    public void showEditStatus(boolean bShowEdit) {
        this.bShowEdit = bShowEdit;
        updateData();
    }

    @Override
    public int getItemCount() {
        return Utils.fPlaylists.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FavoritePlaylistHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.favorite_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The row's id is the key at this index of the key set, so row order follows the map's
        // iteration order and can shift after a removal.
        Object[] playlistIds = Utils.fPlaylists.keySet().toArray();
        if (playlistIds == null) {
            return;
        }
        if (playlistIds.length <= position) {
            return;
        }

        String playlistId = (String)playlistIds[position];
        List<String> playlistData = Utils.fPlaylists.get(playlistId);
        if (playlistData == null) {
            return;
        }

        String playlistTitle = "";

        FavoritePlaylistHolder favoriteHolder = (FavoritePlaylistHolder)holder;
        TextView tvTitle = favoriteHolder.tvTitle;
        ImageView ivThumbnail = favoriteHolder.ivThumbnail;
        // Only a two-element entry fills the title and thumbnail; otherwise a recycled holder
        // keeps what it showed before.
        if (playlistData.size() == 2) {
            playlistTitle = playlistData.get(0);
            tvTitle.setText(playlistTitle);
            // The placeholder goes in first so a recycled row does not show the old thumbnail
            // while the new one loads.
            ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_playlist);
            imageLoader.displayImage(playlistData.get(1), ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
        }

        // Copied to an effectively final local so the click listeners can capture it.
        String finalPlaylistTitle = playlistTitle;
        Button bnSelect = favoriteHolder.bnSelect;
        bnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoritePlaylistVideosFragment favVideoFragment = FavoritePlaylistVideosFragment.newInstance();
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm != null) {
                    favVideoFragment.playlistId = playlistId;
                    favVideoFragment.playlistTitle = finalPlaylistTitle;
                    favVideoFragment.show(fm, "Favorite_Playlist_Videos_Fragment");
                }
            }
        });

        Button bnDelete = favoriteHolder.bnDelete;
        if (bShowEdit) {
            bnDelete.setVisibility(View.VISIBLE);
        } else {
            bnDelete.setVisibility(View.GONE);
        }
        bnDelete.setOnClickListener(view -> {
            // The entry is removed, saved and refreshed only when the Utils storage permission
            // check passes; otherwise the tap does nothing here.
            if (Utils.isStoragePermissionGranted(activity)) {
                Utils.fPlaylists.remove(playlistId);
                Utils.saveFavoritePlaylists(activity);
                updateData();
                activity.runOnUiThread(() -> Toast.makeText(activity, finalPlaylistTitle + " deleted", Toast.LENGTH_SHORT).show());
            }
        });
    }
}
