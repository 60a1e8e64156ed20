/*
 * Asks for a new playlist name in a dialog and, on OK, adds it to Utils.btPlaylists. The new list
 * starts with Utils.toAddVideoId when that is set, otherwise it is empty. The map is then saved
 * with Utils.saveBoTubesPlaylists and the optional btPlaylistListAdapter is refreshed. A name that
 * is already a key is rejected with an alert, and nothing is stored.
 */
package mitetec.botubes.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.BoTubesPlaylist.BoTubesPlaylistListAdapter;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreateFragment extends DialogFragment
{
    /**
     * Set by the caller. When it is null the playlist is still created and saved, but no list is
     * refreshed.
     */
    public BoTubesPlaylistListAdapter btPlaylistListAdapter = null;

    public CreateFragment()
    {
        // Required empty public constructor
    }

    public static CreateFragment newInstance()
    {
        return new CreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_create, container, false);

        TextView title = v.findViewById(R.id.create_title);
        title.setTypeface(Utils.boldPanton);

        final EditText etName = v.findViewById(R.id.create_name);
        etName.setTypeface(Utils.regularPanton);

        final Button btOk = v.findViewById(R.id.create_ok);
        btOk.setTypeface(Utils.semiBoldPanton);

        Button btCancel = v.findViewById(R.id.create_cancel);
        btCancel.setTypeface(Utils.semiBoldPanton);

        btOk.setOnClickListener(v1 -> {
            // Dismisses first, so the dialog closes whether or not the name is accepted.
            getDialog().dismiss();

            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity != null)
            {
                // The name is used exactly as typed.
                String playlistName = etName.getText().toString();

                // An existing key only brings up an alert; the stored list under that name is not
                // touched.
                if(Utils.btPlaylists.containsKey(playlistName))
                {
                    mainActivity.runOnUiThread(() -> new MaterialDialog.Builder(mainActivity).title(R.string.app_name).content(playlistName + " already existed").positiveText("OK").autoDismiss(false).cancelable(false).onPositive((dialog, which) -> dialog.dismiss()).show());
                }
                else
                {
                    List<String> newList = new ArrayList<>();
                    // A pending video id seeds the new playlist and changes the toast; otherwise
                    // the playlist is created empty.
                    if(Utils.toAddVideoId == null)
                    {
                        Utils.btPlaylists.put(playlistName, newList);
                        mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, playlistName + " created", Toast.LENGTH_SHORT).show());
                    }
                    else
                    {
                        newList.add(Utils.toAddVideoId);
                        Utils.btPlaylists.put(playlistName, newList);
                        mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity, "Video added to " + playlistName, Toast.LENGTH_SHORT).show());
                    }

                    // Saved after each successful creation, before the adapter is refreshed.
                    Utils.saveBoTubesPlaylists(mainActivity);

                    if(btPlaylistListAdapter != null)
                        btPlaylistListAdapter.updateData();
                }
            }
        });

        btCancel.setOnClickListener(v12 -> getDialog().dismiss());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
}
