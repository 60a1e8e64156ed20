/*
 * Lists every saved playlist name with a select button that appends the video id waiting in
 * Utils.toAddVideoId to that playlist. Rows are counted and labelled from the shared
 * Utils.btPlaylists map, so a row's position is an index into its key set in iteration order. A
 * click checks for a duplicate id and for the Utils.numLimit cap, then adds the id, saves through
 * Utils.saveBoTubesPlaylists and shows a toast. In every case that reaches the checks, the dialog
 * tagged Add_Playlist_Fragment is dismissed half a second later.
 */
package mitetec.botubes.AddPlaylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.List;

public class AddPlaylistListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private MainActivity activity;

    @Override
    public int getItemCount() {
        return Utils.btPlaylists.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.add_playlist_item, parent, false);
        return new AddPlaylistHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The key array is rebuilt on each bind, so labels line up with getItemCount only while
        // the map is not changed between the count and the bind.
        Object[] playlistNames = Utils.btPlaylists.keySet().toArray();
        if (playlistNames != null) {
            // A position past the end of the key array leaves the row untouched instead of
            // throwing.
            if (playlistNames.length > position) {
                String playlistName = (String)playlistNames[position];
                AddPlaylistHolder playlistHolder = (AddPlaylistHolder)holder;
                final TextView tvTitle = playlistHolder.tvTitle;
                Button bnSelect = playlistHolder.bnSelect;
                tvTitle.setText(playlistName);
                bnSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.toAddVideoId != null) {
                            // The playlist is looked up by the title shown in the row at click
                            // time, not by the name captured at bind.
                            List<String> videoIds = Utils.btPlaylists.get(tvTitle.getText().toString());
                            if (videoIds != null) {
                                // Dismissal is scheduled before the checks, so the dialog closes
                                // after 500 ms even when the duplicate or limit check returns
                                // early.
                                v.postDelayed(() -> {
                                    Fragment addPlaylistFragment = activity.getSupportFragmentManager().findFragmentByTag("Add_Playlist_Fragment");
                                    if (addPlaylistFragment != null) ((DialogFragment)addPlaylistFragment).dismiss();
                                }, 500);

                                if (videoIds.contains(Utils.toAddVideoId)) {
                                    activity.runOnUiThread(() -> Toast.makeText(activity, "Video already existed in " + playlistName, Toast.LENGTH_SHORT).show());
                                    return;
                                }
                                else if (videoIds.size() >= Utils.numLimit) {
                                    activity.runOnUiThread(() -> Toast.makeText(activity, "BoTubes playlist supports at most " + Utils.numLimit + " videos", Toast.LENGTH_SHORT).show());
                                    return;
                                }
                                videoIds.add(Utils.toAddVideoId);
                                Utils.btPlaylists.put(playlistName, videoIds);
                                // Persists the whole playlist map after the change, and the
                                // success toast is shown only once saving has been called.
                                Utils.saveBoTubesPlaylists(activity);
                                activity.runOnUiThread(() -> Toast.makeText(activity, "Video added to " + playlistName, Toast.LENGTH_SHORT).show());
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public AddPlaylistListAdapter(MainActivity activity) {
        this.activity = activity;
    }
}
