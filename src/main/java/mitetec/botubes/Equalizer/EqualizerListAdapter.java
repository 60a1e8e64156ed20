/*
 * Lists one row per SoundTouch speaker. For each position it reads the uuid at that index of
 * Utils.uuids and looks up the controller for it in the Utils.allControllers map, then shows that
 * controller's name. The row count comes from the map's size while positions index the uuid list,
 * so the two collections must hold the same speakers for every row to bind.
 */
package mitetec.botubes.Equalizer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

public class EqualizerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public MainActivity activity;

    public EqualizerListAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Utils.allControllers.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EqualizerHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.equalizer_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EqualizerHolder equalizerHolder = (EqualizerHolder) holder;
        TextView tvEqualizer = equalizerHolder.tvEqualizer;
        Button bnEqualizer = equalizerHolder.bnEqualizer;

        // A position outside the uuid list leaves the row unbound instead of throwing.
        if (position < 0 || position >= Utils.uuids.size()) {
            return;
        }

        String uuid = Utils.uuids.get(position);
        SoundTouchController controller = Utils.allControllers.get(uuid);
        // A uuid with no controller in the map shows a short toast and leaves the row unbound.
        if (controller == null) {
            Toast.makeText(activity, "SoundTouch speaker not exist", Toast.LENGTH_SHORT).show();
            return;
        }
        tvEqualizer.setText(controller.name);
        bnEqualizer.setOnClickListener(view -> {

        });
    }
}
