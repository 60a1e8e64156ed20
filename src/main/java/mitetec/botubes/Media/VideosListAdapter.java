/*
 * Lists the videos of one playlist or feed, named by titleOrId, in a list the adapter owns. It
 * lets the user play a video or, in edit mode, delete it from a saved playlist. addItemList and
 * clear change the list and redraw on the UI thread, and showEditStatus switches every row between
 * the add-to-list and delete buttons. Tapping select may copy state into Utils and closes the
 * hosting dialog. It then plays or toggles the video once a controller exists and the app is
 * activated or within its trial. Deleting updates both this list and Utils.btPlaylists and saves
 * the latter.
 */
package mitetec.botubes.Media;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class VideosListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    private final MediaBuilder mbMediaBuilder;
    private List<Media> videosList;
    /**
     * Playlist key or ID for this list; it is copied into Utils.detailPlaylistId on select and
     * used to find the saved playlist on delete, where a null value disables deletion.
     */
    public String titleOrId;
    /**
     * Read during bind, so a change takes effect only through the full refresh in showEditStatus.
     */
    private boolean bShowEdit = false;


    public VideosListAdapter(MainActivity activity, String titleOrId) {
        this.activity = activity;
        mbMediaBuilder = new MediaBuilder(activity);
        videosList = new ArrayList<>();
        this.titleOrId = titleOrId;
    }


    /**
     * Refreshes all rows on the UI thread, so the delete handler and showEditStatus can call it
     * from any thread.
     */
    private void updateData(){
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }


    /**
     * Empties only this adapter's list; the Utils playlists and detail state stay as they are.
     */
    public void clear() {
        videosList.clear();
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }


    public void showEditStatus(boolean bStatus){
        bShowEdit = bStatus;
        updateData();
    }


    public void addItemList(List<Media> itemList) {
        if (itemList != null) {
            // Appends to the current items; a null argument is ignored without a refresh.
            videosList.addAll(itemList);
            activity.runOnUiThread(() -> notifyDataSetChanged());
        }
    }


    @Override
    public int getItemCount() {
        return videosList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single video layout, so the type is constant and onCreateViewHolder
        // ignores it.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new VideoHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Every holder is a VideoHolder because onCreateViewHolder only makes those; MediaBuilder
        // fills the row first, then this method sets the buttons and listeners.
        mbMediaBuilder.buildVideo((VideoHolder) viewHolder, videosList.get(position));

        final Button bnSelect = ((VideoHolder) viewHolder).bnSelect;
        final Button bnDelete = ((VideoHolder) viewHolder).bnDelete;
        final ImageButton ibAddToList = ((VideoHolder) viewHolder).ibAddToList;

        // Visibility is set in both branches because a recycled holder keeps the state from its
        // previous binding.
        if(bShowEdit){
            ibAddToList.setVisibility(View.GONE);
            bnDelete.setVisibility(View.VISIBLE);

        } else{
            bnDelete.setVisibility(View.GONE);
            ibAddToList.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind and capture position as it was at bind time.
        bnSelect.setOnClickListener(v -> {
            if(Utils.selListMode==Utils.ListMode.YouTube){
                // In YouTube mode the visible items are copied into Utils.detailList. The page
                // token fields and video ID list are assigned by reference, and titleOrId becomes
                // the detail playlist ID, so code reading the detail fields sees this list and its
                // paging state.
                Utils.detailList.clear();
                Utils.detailList.addAll(videosList);
                Utils.detailPageToken = Utils.fpPageToken;
                Utils.detailPageTokenSet = Utils.fpPageTokenSet;
                Utils.detailVideoIdList = Utils.fpVideoIdList;
                Utils.detailPlaylistId = titleOrId;
            }

            // The hosting dialog closes after 500 ms while playback starts at once below. The
            // fragment tag depends on the list mode: Related closes either of two tags, and any
            // mode other than Limited or Related closes the favorites tag. A fragment that is not
            // found is skipped.
            v.postDelayed(() -> {
                if(Utils.selListMode==Utils.ListMode.Limited){
                    final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("BoTubes_Playlist_Videos_Fragment");
                    if(fragment!=null){
                        ((DialogFragment) fragment).dismiss();
                    }

                } else if(Utils.selListMode==Utils.ListMode.Related){
                    final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Subscription_Videos_Fragment");
                    if(fragment!=null){
                        ((DialogFragment) fragment).dismiss();
                    }
                    final Fragment fragment2 = activity.getSupportFragmentManager().findFragmentByTag("Play_History_Videos_Fragment");
                    if(fragment2!=null){
                        ((DialogFragment) fragment2).dismiss();
                    }

                } else{
                    final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment");
                    if(fragment!=null){
                        ((DialogFragment) fragment).dismiss();
                    }
                }
            }, 500);

            // With no discovered controllers nothing plays and only an informational dialog
            // appears; the delayed dismissal above still runs.
            if(Utils.allControllers.isEmpty()){
                new MaterialDialog.Builder(activity)
                        .title(R.string.app_name)
                        .content("No SoundTouch found\nStill discovering")
                        .positiveText("OK")
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();

            } else{
                // Activated users go straight to playback: tapping the current video toggles it,
                // and any other video is started with playVideo.
                if(Utils.activated){
                    if(Utils.curVideo!=null && videosList.get(position).mediaId.equals(Utils.curVideo.mediaId)){
                        activity.toggle();

                    } else {
                        activity.playVideo(videosList.get(position));
                    }

                } else if(Utils.uniDevId==null || Utils.curYearMonth==null || Utils.preYearMonth==null){
                    new MaterialDialog.Builder(activity)
                            .title(R.string.app_name)
                            .content("Please \"Unlock Lifetime Service\" on \"Info\" page. If you have purchased, you can \"Restore Purchase\" on \"Info\" page. Please contact us if not working. Thanks for your support!")
                            .positiveText("OK")
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();

                } else{
                    // First use starts the trial: record its start locally and remotely
                    if(Utils.limitDate==null){
                        // The start time is stored as text with a timezone offset under
                        // LimitDate/curYearMonth/uniDevId in Firebase and under key_limit_date in
                        // shared preferences. Utils.limitDate keeps the Date in memory, so the
                        // next tap takes the else branch.
                        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
                        Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                        final String sTime = simpleDateFormat.format(Utils.limitDate);

                        FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(sTime);

                        final SharedPreferences.Editor editor = Utils.sharedPref.edit();
                        editor.putString(activity.getString(R.string.key_limit_date), sTime);
                        editor.apply();

                        // The first trial play waits for the user to confirm this dialog and then
                        // makes the same toggle-or-play choice.
                        new MaterialDialog.Builder(activity)
                                .title(R.string.app_name)
                                .content("Please enjoy 2-day free trial. If you have purchased, you can \"Restore Purchase\" on \"Info\" page. Please contact us if not working. Thanks for your support!")
                                .positiveText("OK")
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> {
                                    if (Utils.curVideo != null && videosList.get(position).mediaId.equals(Utils.curVideo.mediaId)) {
                                        activity.toggle();

                                    } else {
                                        activity.playVideo(videosList.get(position));
                                    }
                                    dialog.dismiss();
                                })
                                .show();

                    } else{
                        // The trial ends when Utils.daysBetween from the stored start to now is
                        // above 2: a count of 2 still plays, and 3 shows the expiry dialog. The
                        // start is recorded only while limitDate is null, so later taps measure
                        // from that first tap.
                        if(Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault()))>2){
                            new MaterialDialog.Builder(activity)
                                    .title(R.string.app_name)
                                    .content("Free trial is over. If you like BoTubes, please \"Unlock Lifetime Service\" on \"Info\" page. If you have purchased, you can \"Restore Purchase\" on \"Info\" page. Please contact us if not working. Thanks for your support!")
                                    .positiveText("OK")
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .onPositive((dialog, which) -> {
                                        dialog.dismiss();
                                    })
                                    .show();

                        } else{
                            // Within the trial a tap behaves as it does for activated users.
                            if(Utils.curVideo!=null && videosList.get(position).mediaId.equals(Utils.curVideo.mediaId)){
                                activity.toggle();

                            } else {
                                activity.playVideo(videosList.get(position));
                            }
                        }
                    }
                }
            }
        });

        bnDelete.setOnClickListener(v -> {
            // Deletion applies only when titleOrId names a saved playlist in Utils.btPlaylists;
            // for other lists the button does nothing.
            if(titleOrId!=null && Utils.btPlaylists.containsKey(titleOrId)){
                // Removes the row at the position captured at bind time, then drops the same media
                // ID from the saved list; List.remove(Object) removes only the first matching
                // entry.
                final Media delMedia = videosList.remove(position);
                final List<String> btPlaylist = Utils.btPlaylists.get(titleOrId);
                if(btPlaylist!=null){
                    btPlaylist.remove(delMedia.mediaId);
                    // The list is put back and saved so the change persists; updateData then
                    // redraws all rows, which rebinds the listeners with current positions.
                    Utils.btPlaylists.put(titleOrId, btPlaylist);
                    Utils.saveBoTubesPlaylists(activity);
                    updateData();
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Video deleted", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
