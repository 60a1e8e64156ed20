package mitetec.botubes.Bass;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

/**
 * One row per entry in Utils.allControllers; Utils.uuids supplies the controller id for each
 * position and must cover every position.
 */
public class BassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Activity activity;
    /** Bass calls run one at a time in the order of the steps, so a drag ends on its last step. */
    private static final Executor bassCalls = Executors.newSingleThreadExecutor();

    @Override
    public int getItemCount() {
        return Utils.allControllers.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.bass_item, parent, false);
        return new BassHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final String uuid = Utils.uuids.get(position);
        if (uuid == null) return;

        final SoundTouchController controller = Utils.allControllers.get(uuid);
        if (controller != null) {
            BassHolder bassHolder = (BassHolder)holder;
            final TextView tvBass = bassHolder.tvBass;
            SeekBar sbBass = bassHolder.sbBass;
            // A recycled holder drops the listener of the row it showed before, so the progress
            // set below reaches no controller.
            sbBass.setOnSeekBarChangeListener(null);
            // Unsupported controllers get a disabled bar fixed at progress 9, which stands for
            // bass level 0.
            if (controller.bassAvailable) {
                tvBass.setText(controller.name);
                sbBass.setEnabled(true);
                Integer bass = Utils.basses.get(uuid);
                if (bass == null) bass = 0;
                // Seek bar progress is the bass level shifted up by 9
                sbBass.setProgress(bass + 9);

                sbBass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Runs for every progress change, whether or not it came from the user.
                        // Progress 4 sends -5 and progress 9 sends 0. Utils.basses is updated only
                        // when setBass reports success.
                        bassCalls.execute(() -> {
                            // The controller is read again by uuid inside the call rather than
                            // reusing the one captured at bind.
                            SoundTouchController controller = Utils.allControllers.get(uuid);
                            if (controller != null && controller.setBass(progress - 9)) {
                                Utils.basses.put(uuid, progress - 9);
                            }
                        });
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            else {
                tvBass.setText(controller.name + " (Unsupported)");
                sbBass.setProgress(9);
                sbBass.setEnabled(false);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public BassListAdapter(Activity activity) {
        this.activity = activity;
    }
}
