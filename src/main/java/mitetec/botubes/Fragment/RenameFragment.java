/*
 * Shows a dialog for renaming one playlist in the shared Utils.btPlaylists map. Before showing it,
 * the caller sets the current name and, optionally, the adapter to refresh through the public
 * fields, and must also set a target fragment. On OK the typed name is validated, the map entry is
 * moved to the new key and saved, the target fragment receives the new name, and the adapter
 * reloads.
 */
package mitetec.botubes.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.BoTubesPlaylist.BoTubesPlaylistListAdapter;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.List;

public class RenameFragment extends DialogFragment {
    /**
     * Optional; when set, updateData runs after a successful rename so the shown list picks up the
     * new key.
     */
    public BoTubesPlaylistListAdapter btPlaylistListAdapter = null;
    /**
     * Current name, used both to prefill the text box and as the map key to move; null leaves the
     * box empty.
     */
    public String btPlaylistName = null;

    public static RenameFragment newInstance() {
        return new RenameFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rename, container, false);

        TextView tvRenameTitle = view.findViewById(R.id.rename_title);
        tvRenameTitle.setTypeface(Utils.boldPanton);

        EditText etRenameName = view.findViewById(R.id.rename_name);
        etRenameName.setTypeface(Utils.regularPanton);
        if (btPlaylistName != null) {
            etRenameName.setText(btPlaylistName);
        }

        Button btnRenameOK = view.findViewById(R.id.rename_ok);
        btnRenameOK.setTypeface(Utils.semiBoldPanton);

        Button btnRenameCancel = view.findViewById(R.id.rename_cancel);
        btnRenameCancel.setTypeface(Utils.semiBoldPanton);

        // Checks run in order: unchanged name, empty name, name already used as a key. Each
        // failing check only shows a toast and leaves the map untouched.
        btnRenameOK.setOnClickListener(v -> {
            getDialog().dismiss();

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                String name = etRenameName.getText().toString();
                if (name.equals(btPlaylistName)) {
                    mainActivity.runOnUiThread(() ->
                            Toast.makeText(mainActivity, "No change", Toast.LENGTH_SHORT).show());
                } else if (name.equals("")) {
                    mainActivity.runOnUiThread(() ->
                            Toast.makeText(mainActivity, "Null name", Toast.LENGTH_SHORT).show());
                } else if (Utils.btPlaylists.containsKey(name)) {
                    mainActivity.runOnUiThread(() ->
                            Toast.makeText(mainActivity, name + " already existed", Toast.LENGTH_SHORT).show());
                } else {
                    // The list is fetched before the old key is removed and is then stored under
                    // the new name, so the same entries move over unchanged.
                    List<String> list = Utils.btPlaylists.get(btPlaylistName);
                    Utils.btPlaylists.remove(btPlaylistName);
                    Utils.btPlaylists.put(name, list);
                    mainActivity.runOnUiThread(() ->
                            Toast.makeText(mainActivity, "Renamed", Toast.LENGTH_SHORT).show());
                    // The whole map is persisted through Utils before the target fragment is told
                    // about the change.
                    Utils.saveBoTubesPlaylists(mainActivity);
                    Intent intent = new Intent();
                    intent.putExtra("Playlist_Name", name);
                    // Calls the target's onActivityResult directly with its request code, result
                    // code 52 and the new name under Playlist_Name; this needs a target fragment
                    // set by the caller.
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            52, intent);
                    if (btPlaylistListAdapter != null) {
                        btPlaylistListAdapter.updateData();
                    }
                }
            }
        });

        // Cancel only closes the dialog and changes nothing.
        btnRenameCancel.setOnClickListener(v -> getDialog().dismiss());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
