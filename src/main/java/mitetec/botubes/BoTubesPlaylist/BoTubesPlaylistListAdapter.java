/*
 * Shows each saved playlist from Utils.btPlaylists as a row whose select button opens a dialog of
 * that playlist's videos and whose delete button, visible only in edit mode, removes the playlist.
 * Rows index into the map's key set in iteration order, so count and labels follow the shared map.
 * updateData posts a full refresh to the UI thread, and showEditStatus stores the edit flag before
 * refreshing so every row rebinds with the new delete-button visibility. The videos dialog is
 * handed this adapter and the playlist name before it is shown.
 */
package mitetec.botubes.BoTubesPlaylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Fragment.BoTubesPlaylistVideosFragment;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.List;

public final class BoTubesPlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;
    private boolean bShowEdit = false;

    /**
     * Posting through runOnUiThread lets callers on any thread request the refresh.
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
        return Utils.btPlaylists.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.botubes_playlist_item, parent, false);
        return new BoTubesPlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object[] playlistNames = Utils.btPlaylists.keySet().toArray();
        if (playlistNames != null) {
            if (playlistNames.length > position) {
                String playlistName = (String)playlistNames[position];
                BoTubesPlaylistHolder playlistHolder = (BoTubesPlaylistHolder)holder;
                final TextView tvTitle = playlistHolder.tvTitle;
                tvTitle.setText(playlistName);
                playlistHolder.bnSelect.setOnClickListener(v -> {
                    List<String> videoIds = Utils.btPlaylists.get(playlistName);
                    if (videoIds != null) {
                        // An empty playlist gets a toast and no dialog.
                        if (videoIds.isEmpty()) {
                            activity.runOnUiThread(() -> Toast.makeText(activity, "No videos in " + playlistName, Toast.LENGTH_SHORT).show());
                            return;
                        }
                        BoTubesPlaylistVideosFragment boTubesPlaylistVideosFragment = BoTubesPlaylistVideosFragment.newInstance();
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();

                        if (fragmentManager != null) {
                            boTubesPlaylistVideosFragment.btPlaylistListAdapter = this;
                            boTubesPlaylistVideosFragment.btPlaylistName = playlistName;
                            boTubesPlaylistVideosFragment.show(fragmentManager, "BoTubes_Playlist_Videos_Fragment");
                        }
                    }
                });

                Button bnDelete = playlistHolder.bnDelete;
                // Visibility is set on every bind because holders are recycled; without it a row
                // would keep the delete button state of the row it showed before.
                if (bShowEdit) bnDelete.setVisibility(View.VISIBLE);
                else bnDelete.setVisibility(View.GONE);

                bnDelete.setOnClickListener(v -> {
                    if (Utils.isStoragePermissionGranted(activity)) {
                        // Deletion uses the title currently shown in the row and runs only when
                        // storage permission is granted; otherwise the click does nothing.
                        Utils.btPlaylists.remove(tvTitle.getText().toString());
                        Utils.saveBoTubesPlaylists(activity);
                        // Refreshing after the save shrinks the list to the new map size.
                        updateData();
                        activity.runOnUiThread(() -> Toast.makeText(activity, tvTitle.getText().toString() + " deleted", Toast.LENGTH_SHORT).show());
                    }
                });
            }
        }
    }

    public BoTubesPlaylistListAdapter(MainActivity activity) {
        this.activity = activity;
    }
}
