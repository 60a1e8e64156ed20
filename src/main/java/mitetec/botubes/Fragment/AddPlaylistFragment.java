/*
 * Dialog fragment that shows a divided vertical list of playlists from an AddPlaylistListAdapter
 * built for the host MainActivity. The adapter and layout manager are created once in onCreate and
 * attached to the RecyclerView in onCreateView, which relies on onCreate running first. show is
 * overridden to add the fragment in a transaction committed with state loss allowed.
 */
package mitetec.botubes.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.AddPlaylist.AddPlaylistListAdapter;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class AddPlaylistFragment extends DialogFragment {
    private AddPlaylistListAdapter addPlaylistListAdapter = null;
    private LinearLayoutManager playlistListLayoutManager = null;

    public static AddPlaylistFragment newInstance()
    {
        return new AddPlaylistFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlistListLayoutManager = new LinearLayoutManager(getContext());

        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        addPlaylistListAdapter = new AddPlaylistListAdapter((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_playlist, container, false);
        TextView tvTitle = view.findViewById(R.id.add_playlist_title);
        tvTitle.setTypeface(Utils.boldPanton);

        RecyclerView playlistListView = view.findViewById(R.id.playlist_list);
        playlistListView.setHasFixedSize(true);
        playlistListView.setLayoutManager(playlistListLayoutManager);
        playlistListView.setAdapter(addPlaylistListAdapter);
        playlistListView.clearOnScrollListeners();
        // The divider follows the layout manager's orientation, vertical by default for a
        // LinearLayoutManager.
        playlistListView.addItemDecoration(new DividerItemDecoration(playlistListView.getContext(), playlistListLayoutManager.getOrientation()));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Committing with state loss allowed lets the dialog be added after the activity has
            // saved its state, though the addition may not survive a restore. Any
            // IllegalStateException still thrown is swallowed, and the dialog is then not shown.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag).addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
        }
    }
}
