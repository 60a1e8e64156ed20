/*
 * Builds the settings screen: four lists backed by adapters made once in onCreate, a slider for
 * the video delay, switches for advanced sync and for lowering volume during sleep, and a sleep
 * timer picker. Changes are written straight into static fields on Utils, and the slider and
 * switches also save them to Utils.sharedPref. The sleep timer counts the picker down one step per
 * minute through a java.util.Timer whose ticks are posted to a Handler, optionally lowering the
 * volume of the current controller and of each slave controller. When the countdown runs out, it
 * stops playback. Scroll position is kept in Utils across view recreation.
 */
package mitetec.botubes.Fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Bass.BassListAdapter;
import mitetec.botubes.Group.GroupListAdapter;
import mitetec.botubes.MediaType.MediaTypeListAdapter;
import mitetec.botubes.Model.TypefaceSpan;
import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;
import mitetec.botubes.Volume.VolumeListAdapter;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends Fragment {

    /**
     * Adapters and layout managers are made once per instance in onCreate and reattached each time
     * the view is rebuilt.
     */
    private GroupListAdapter groupListAdapter = null;
    private LinearLayoutManager groupListLayoutManager = null;
    private VolumeListAdapter volumeListAdapter = null;
    private LinearLayoutManager volumeListLayoutManager = null;
    private BassListAdapter bassListAdapter = null;
    private LinearLayoutManager bassListLayoutManager = null;
    private MediaTypeListAdapter mediaTypeListAdapter = null;
    private LinearLayoutManager mediaTypeListLayoutManager = null;

    /**
     * Kept so the scroll offsets can be read when the view is torn down or state is saved.
     */
    private NestedScrollView scrollView = null;

    /**
     * The sleep timer and the picker it moves are shared by every instance of this page, so a new
     * instance shows the running timer's ticks and a change on it stops that timer.
     */
    private static NumberPicker npSleepTimer = null;

    /**
     * Static like the picker, so stopUpdateSleepTime on any instance cancels a countdown that
     * another instance started.
     */
    private static Timer tUpdate = null;
    private static TimerTask ttUpdate = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; ticks
     * from the Timer's own thread are posted here, so the picker and Utils fields change on that
     * looper.
     */
    private Handler hUpdate = new Handler();

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is passed to three adapters; onCreate runs after the fragment is attached,
        // so the activity is available here.
        groupListLayoutManager = new LinearLayoutManager(getContext());
        groupListAdapter = new GroupListAdapter();

        bassListLayoutManager = new LinearLayoutManager(getContext());
        bassListAdapter = new BassListAdapter(getActivity());

        volumeListLayoutManager = new LinearLayoutManager(getContext());
        volumeListAdapter = new VolumeListAdapter(getActivity());

        mediaTypeListLayoutManager = new LinearLayoutManager(getContext());
        mediaTypeListAdapter = new MediaTypeListAdapter(getActivity());
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);

        scrollView = view.findViewById(R.id.settings_scroll);
        TextView tvSettingsGroup = view.findViewById(R.id.settings_group);
        TextView tvSettingsBass = view.findViewById(R.id.settings_bass);
        TextView tvSettingsVolume = view.findViewById(R.id.settings_volume);
        TextView tvSettingsOption = view.findViewById(R.id.settings_option);
        TextView tvSettingsMediaType = view.findViewById(R.id.settings_media_type);
        TextView tvVideoDelayTitle = view.findViewById(R.id.video_delay_title);
        TextView tvVideoDelayNumber = view.findViewById(R.id.video_delay_number);
        TextView tvSleepTimerTitle = view.findViewById(R.id.sleep_timer_title);
        SeekBar sbVideoDelayBar = view.findViewById(R.id.video_delay_bar);
        Switch swDevolume = view.findViewById(R.id.sleep_timer_decrease_volume);
        TextView tvPlayHistoryTitle = view.findViewById(R.id.play_history_title);
        Button btnClearPlayHistory = view.findViewById(R.id.clear_play_history_button);
        Button btnClearSearchHistory = view.findViewById(R.id.clear_search_history_button);
        // Replaces the shared static picker with this view's one, so a countdown that is already
        // running moves the picker now on screen.
        npSleepTimer = view.findViewById(R.id.sleep_timer_time);

        tvSettingsGroup.setTypeface(Utils.semiBoldPanton);
        tvSettingsBass.setTypeface(Utils.semiBoldPanton);
        tvSettingsVolume.setTypeface(Utils.semiBoldPanton);
        tvSettingsOption.setTypeface(Utils.semiBoldPanton);
        tvSettingsMediaType.setTypeface(Utils.semiBoldPanton);
        tvVideoDelayTitle.setTypeface(Utils.regularPanton);
        tvVideoDelayNumber.setTypeface(Utils.regularPanton);
        tvSleepTimerTitle.setTypeface(Utils.regularPanton);
        swDevolume.setTypeface(Utils.regularPanton);
        tvPlayHistoryTitle.setTypeface(Utils.regularPanton);
        btnClearPlayHistory.setTypeface(Utils.regularPanton);
        btnClearSearchHistory.setTypeface(Utils.regularPanton);

        Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
        // The host must be an AppCompatActivity; the toolbar in this layout becomes its action
        // bar.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        appCompatActivity.setSupportActionBar(toolbar);

        setHasOptionsMenu(true);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            // The title is a spannable with the bold font applied over its whole length.
            SpannableString s = new SpannableString("Settings");
            s.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0,
                    s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        RecyclerView rvGroupList = view.findViewById(R.id.group_list);
        rvGroupList.setHasFixedSize(true);
        rvGroupList.setLayoutManager(groupListLayoutManager);
        rvGroupList.setAdapter(groupListAdapter);
        rvGroupList.addItemDecoration(new DividerItemDecoration(rvGroupList.getContext(),
                groupListLayoutManager.getOrientation()));

        RecyclerView rvBassList = view.findViewById(R.id.bass_list);
        rvBassList.setHasFixedSize(true);
        rvBassList.setLayoutManager(bassListLayoutManager);
        rvBassList.setAdapter(bassListAdapter);
        rvBassList.addItemDecoration(new DividerItemDecoration(rvBassList.getContext(),
                bassListLayoutManager.getOrientation()));

        RecyclerView rvVolumeList = view.findViewById(R.id.volume_list);
        rvVolumeList.setHasFixedSize(true);
        rvVolumeList.setLayoutManager(volumeListLayoutManager);
        rvVolumeList.setAdapter(volumeListAdapter);
        rvVolumeList.addItemDecoration(new DividerItemDecoration(rvVolumeList.getContext(),
                volumeListLayoutManager.getOrientation()));

        RecyclerView rvMediaTypeList = view.findViewById(R.id.media_type_list);
        rvMediaTypeList.setHasFixedSize(true);
        rvMediaTypeList.setLayoutManager(mediaTypeListLayoutManager);
        rvMediaTypeList.setAdapter(mediaTypeListAdapter);
        rvMediaTypeList.addItemDecoration(new DividerItemDecoration(rvMediaTypeList.getContext(),
                mediaTypeListLayoutManager.getOrientation()));

        // Bar progress is the delay in tenths of a second, offset by 20 (progress 0 = -2.0s)
        sbVideoDelayBar.setProgress((int) ((Utils.videoDelay * 10) + 20));
        // Shows the delay with one decimal, e.g. 1.5s; Locale.US keeps a dot as the decimal
        // separator.
        tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));

        sbVideoDelayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the initial mapping: progress 35 gives (35 - 20) / 10 = 1.5 s and
                // progress 5 gives -1.5 s; Utils.videoDelay changes continuously while the user
                // drags.
                Utils.videoDelay = (progress - 20.0f) / 10.0f;
                tvVideoDelayNumber.setText(String.format(Locale.US, "%.1fs", Utils.videoDelay));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only when a drag ends, giving one preference write per
                // gesture.
                SharedPreferences.Editor editor = Utils.sharedPref.edit();
                editor.putFloat(getString(R.string.key_video_delay), Utils.videoDelay);
                editor.apply();
            }
        });

        Switch swAdvancedSync = view.findViewById(R.id.advanced_sync);
        swAdvancedSync.setTypeface(Utils.regularPanton);
        // The checked state is set before the listener is attached, so showing the stored value
        // causes no preference write.
        swAdvancedSync.setChecked(Utils.enableAdvancedSync);

        swAdvancedSync.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.enableAdvancedSync = isChecked;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_enable_advanced_sync), Utils.enableAdvancedSync);
            editor.apply();
        });

        // The picker covers 0 to 120 and shows labels from Utils.sleepTimes, which needs at least
        // 121 entries; wrapping is off, so scrolling stops at both ends.
        npSleepTimer.setMinValue(0);
        npSleepTimer.setMaxValue(120);
        npSleepTimer.setDisplayedValues(Utils.sleepTimes);
        npSleepTimer.setWrapSelectorWheel(false);
        npSleepTimer.setValue(Utils.sleepTime);
        npSleepTimer.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Any running countdown is stopped first, so a change never leaves two timers running;
            // a new value of 0 simply leaves the timer off.
            stopUpdateSleepTime();
            Utils.sleepTime = newVal;
            if (Utils.sleepTime > 0) {
                // Confirmation appears only when moving from off to the first step. Cancel stops
                // the countdown started below and returns the picker to 0; NumberPicker.setValue
                // does not call the change listener, so that reset does not come back here.
                if (oldVal == 0 && newVal == 1) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(() -> {
                            new MaterialDialog.Builder(mainActivity)
                                    .title(R.string.app_name)
                                    .content("Set sleep timer?")
                                    .positiveText("OK")
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onPositive((dialog, which) -> dialog.dismiss())
                                    .negativeText("Cancel")
                                    .onNegative((dialog, which) -> {
                                        dialog.dismiss();
                                        stopUpdateSleepTime();
                                        Utils.sleepTime = 0;
                                        npSleepTimer.setValue(0);
                                    })
                                    .show();
                        });
                    }
                }

                // The step spreads the current volume over the chosen minutes; e.g. volume 30 with
                // sleepTime 20 gives 1.5 per minute, and the accumulator restarts at 0. This is
                // skipped when no volume is stored for curUUID.
                Integer volume = Utils.volumes.get(Utils.curUUID);
                if (Utils.enableDevolume && volume != null) {
                    Utils.totalDevolume = 0;
                    Utils.devolumePerMin = Math.max(0, (double) volume / Utils.sleepTime);
                }
                // The first tick comes one minute later, not immediately.
                startUpdateSleepTime();
            }
        });

        // Set before the listener is attached, so the initial state is not written back.
        swDevolume.setChecked(Utils.enableDevolume);

        // Turning the switch on during a countdown recomputes the step from the current volume and
        // the minutes left. Turning it off keeps the old step, but ticks then stop lowering the
        // volume.
        swDevolume.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.enableDevolume = isChecked;
            SharedPreferences.Editor editor = Utils.sharedPref.edit();
            editor.putBoolean(getString(R.string.key_enable_volume_decrease), Utils.enableDevolume);
            editor.apply();
            Integer volume = Utils.volumes.get(Utils.curUUID);
            if (Utils.enableDevolume && Utils.sleepTime > 0 && volume != null) {
                Utils.totalDevolume = 0;
                Utils.devolumePerMin = Math.max(0, (double) volume / Utils.sleepTime);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Offsets go to the shared Utils array so the next view of this page, even from a new
        // instance, can return to them.
        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Utils.settingsScrollPosition[0] = scrollView.getScrollX();
        Utils.settingsScrollPosition[1] = scrollView.getScrollY();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted so the scroll runs after the new view has been laid out; scrollTo on an
        // unmeasured view may have no effect.
        scrollView.post(() -> scrollView.scrollTo(Utils.settingsScrollPosition[0],
                Utils.settingsScrollPosition[1]));
    }

    /**
     * Refreshes only the group and volume lists; the bass and media type lists are left alone. The
     * adapters are made in onCreate, so that must have run first.
     */
    public void updateUI() {
        groupListAdapter.notifyDataSetChanged();
        volumeListAdapter.notifyDataSetChanged();
    }

    private void startUpdateSleepTime() {
        // updateSleepTime must run before schedule because it builds the task that schedule uses.
        // A fresh Timer and task are made on each start, since a cancelled Timer or an already
        // scheduled TimerTask cannot be scheduled again.
        tUpdate = new Timer();
        updateSleepTime();
        tUpdate.schedule(ttUpdate, 60000L, 60000L);
    }

    private void updateSleepTime() {
        // Only builds and stores the task; startUpdateSleepTime is what schedules it.
        ttUpdate = new TimerTask() {
            @Override
            public void run() {
                hUpdate.post(() -> {
                    // Above 1, a tick counts down one step; at exactly 1, the tick ends the
                    // countdown, so a value of n halts playback on the nth tick.
                    if (Utils.sleepTime > 1) {
                        Utils.sleepTime--;
                        npSleepTimer.setValue(Utils.sleepTime);
                        Integer volume = Utils.volumes.get(Utils.curUUID);
                        if (Utils.enableDevolume && Utils.curUUID != null && volume != null) {
                            // A stored volume above 100 is treated as 100 before subtracting.
                            if (volume > 100) {
                                volume = 100;
                            }
                            // Whole units are taken from the running total and the fraction is
                            // carried over; with a step of 1.5, the first tick lowers the volume
                            // by 1 leaving 0.5, and the second lowers it by 2 leaving 0.
                            Utils.totalDevolume += Utils.devolumePerMin;
                            double dec = Math.floor(Utils.totalDevolume);
                            Utils.totalDevolume -= dec;
                            if (dec > 0) {
                                // The stored value changes only when setVolume reports success, so
                                // after a failed call the next tick subtracts from the old level.
                                int finalVolume = volume - (int) dec;
                                // setVolume calls run on a new thread, off the handler's looper.
                                // The same value goes to the current controller first and then to
                                // each slave UUID, and slaves are reached only when the current
                                // controller exists.
                                new Thread(() -> {
                                    SoundTouchController stc = Utils.allControllers.get(Utils.curUUID);
                                    if (stc != null) {
                                        if (stc.setVolume(finalVolume)) {
                                            Utils.volumes.put(Utils.curUUID, finalVolume);
                                        }
                                        for (String slaveUUID : Utils.slaveUUIDs) {
                                            stc = Utils.allControllers.get(slaveUUID);
                                            if (stc != null) {
                                                if (stc.setVolume(finalVolume)) {
                                                    Utils.volumes.put(slaveUUID, finalVolume);
                                                }
                                            }
                                        }
                                    }
                                }).start();
                            }
                        }
                    } else if (Utils.sleepTime == 1) {
                        // The timer is stopped and the picker reset before playback halts through
                        // the local player or the remote client, chosen by playbackMode.
                        stopUpdateSleepTime();
                        Utils.sleepTime = 0;
                        npSleepTimer.setValue(0);
                        if (Utils.playbackMode == Utils.PlaybackMode.Local) {
                            Utils.player.stop();
                        } else {
                            Utils.remoteMediaClient.stop();
                        }
                        // The pause of the current controller runs on its own thread.
                        new Thread(() -> {
                            if (Utils.curUUID != null) {
                                SoundTouchController stc = Utils.allControllers.get(Utils.curUUID);
                                if (stc != null) {
                                    stc.pause();
                                }
                            }
                        }).start();
                    }
                });
            }
        };
    }

    /**
     * Does nothing when no timer exists; otherwise it cancels the timer and clears both static
     * references, so the next start builds new ones.
     */
    private void stopUpdateSleepTime() {
        if (tUpdate != null) {
            tUpdate.cancel();
            tUpdate = null;
            ttUpdate = null;
        }
    }
}
