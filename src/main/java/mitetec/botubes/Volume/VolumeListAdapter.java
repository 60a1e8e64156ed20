/*
 * Shows one row per speaker with its name, a volume bar and a mute button whose icon reflects the
 * mute state and volume level. Each row finds its speaker by position in Utils.uuids, and that
 * uuid keys the shared maps Utils.allControllers, Utils.volumes and Utils.mutes. Mute taps each
 * start a new thread, while volume changes queue on one shared background thread, so controller
 * calls stay off the UI thread. The cached volume and mute maps change only when the controller
 * call returns true, and icon changes go back through the activity's UI thread.
 */
package mitetec.botubes.Volume;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

public class VolumeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used by the mute thread to post icon changes back to the UI thread.
     */
    public Activity activity;
    /** Volume calls run one at a time in the order of the steps, so a drag ends on its last step. */
    private static final Executor volumeCalls = Executors.newSingleThreadExecutor();

    public VolumeListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The row count comes from the controllers map, while binding looks up uuids by position,
        // so positions beyond Utils.uuids get no binding.
        return Utils.allControllers.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VolumeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.volume_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int index = position;
        // Positions with no uuid, or a null one, return before any view is touched.
        if(index >= Utils.uuids.size())
            return;
        String uuid = Utils.uuids.get(index);
        if(uuid == null)
            return;

        VolumeHolder volumeHolder = (VolumeHolder) holder;
        TextView tvVolume = volumeHolder.tvVolume;
        ImageButton ibVolume = volumeHolder.ibVolume;
        SeekBar sbVolume = volumeHolder.sbVolume;

        SoundTouchController controller = Utils.allControllers.get(uuid);
        if(controller != null){
            tvVolume.setText(controller.name);
        }

        Integer volume = Utils.volumes.get(uuid);
        if(volume == null){
            // A speaker with no cached volume is shown at 0 and gets the no-volume icon unless it
            // is muted.
            volume = 0;
        }
        // A recycled row drops the listener of the speaker it showed before, so this progress
        // reaches no speaker.
        sbVolume.setOnSeekBarChangeListener(null);
        sbVolume.setProgress(volume);

        Boolean mute = Utils.mutes.get(uuid);
        boolean isMute = false;
        if(mute != null){
            isMute = mute;
        }
        // Mute wins over level; otherwise 0 shows the none icon, 1 to 21 low, 22 to 51 medium, and
        // 52 and up high, so a volume of 30 shows the medium icon.
        if(isMute){
            ibVolume.setImageResource(R.mipmap.volume_mute_setting);
        }else if(volume == 0){
            ibVolume.setImageResource(R.mipmap.volume_no_setting);
        }else if(volume < 22){
            ibVolume.setImageResource(R.mipmap.volume_low_setting);
        }else if(volume < 52){
            ibVolume.setImageResource(R.mipmap.volume_medium_setting);
        }else{
            ibVolume.setImageResource(R.mipmap.volume_high_setting);
        }

        // Each tap starts its own thread, so toggleMute never runs on the UI thread.
        ibVolume.setOnClickListener(v -> {
            (new Thread(() -> {
                Boolean wasMuted = Utils.mutes.get(uuid);
                SoundTouchController currentController = Utils.allControllers.get(uuid);
                // Nothing happens unless a controller and a cached mute state exist and toggleMute
                // reports success; only then is the cached state flipped.
                if(currentController != null && wasMuted != null && currentController.toggleMute()){
                    Utils.mutes.put(uuid, !wasMuted);
                    activity.runOnUiThread(() -> {
                        // wasMuted holds the state before the toggle, so false means the speaker is
                        // now muted.
                        if(!wasMuted){
                            ibVolume.setImageResource(R.mipmap.volume_mute_setting);
                        }else{
                            // Unmuting restores the level icon from the cached volume, with the
                            // same thresholds as binding; with no cached volume the icon is left
                            // as it is.
                            Integer currentVolume = Utils.volumes.get(uuid);
                            if(currentVolume != null){
                                if(currentVolume == 0){
                                    ibVolume.setImageResource(R.mipmap.volume_no_setting);
                                }else if(currentVolume < 22){
                                    ibVolume.setImageResource(R.mipmap.volume_low_setting);
                                }else if(currentVolume < 52){
                                    ibVolume.setImageResource(R.mipmap.volume_medium_setting);
                                }else{
                                    ibVolume.setImageResource(R.mipmap.volume_high_setting);
                                }
                            }
                        }
                    });
                }
            })).start();
        });

        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress step queues one setVolume call on the single thread, and the
                // cached volume is updated only when that call succeeds.
                volumeCalls.execute(() -> {
                    SoundTouchController currentController = Utils.allControllers.get(uuid);
                    if(currentController != null && currentController.setVolume(progress)){
                        Utils.volumes.put(uuid, progress);
                    }
                });

                // The icon follows the bar at once, before the queued call finishes, and keeps the
                // mute icon while the cached state says muted; a bar at 60 shows the high icon.
                Boolean currentMute = Utils.mutes.get(uuid);
                boolean isMuted = false;
                if(currentMute != null){
                    isMuted = currentMute;
                }
                if(isMuted){
                    ibVolume.setImageResource(R.mipmap.volume_mute_setting);
                }else if(progress == 0){
                    ibVolume.setImageResource(R.mipmap.volume_no_setting);
                }else if(progress < 22){
                    ibVolume.setImageResource(R.mipmap.volume_low_setting);
                }else if(progress < 52){
                    ibVolume.setImageResource(R.mipmap.volume_medium_setting);
                }else{
                    ibVolume.setImageResource(R.mipmap.volume_high_setting);
                }
            }

            // Only progress changes are acted on; starting and stopping a drag do nothing.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }
}
