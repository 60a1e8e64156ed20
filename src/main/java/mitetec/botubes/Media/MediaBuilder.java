/*
 * Fills the rows of the media lists and wires their buttons, reading and writing shared state in
 * Utils. buildContent fills the header row from Utils.curVideo. buildVideo, buildPlaylist and
 * buildChannel each fill one row from a Media item, stamp its kind, and attach click handlers.
 * Handlers open add-to-playlist, playlist or channel dialog fragments through the activity's
 * fragment manager, save favorites and settings, or start and toggle playback on the activity. The
 * video select handler also gates playback on Utils.activated or a trial period, whose start date
 * is stored both in shared preferences and in Firebase.
 */
package mitetec.botubes.Media;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Fragment.AddPlaylistFragment;
import mitetec.botubes.Fragment.CreateFragment;
import mitetec.botubes.Fragment.FavoritePlaylistVideosFragment;
import mitetec.botubes.Fragment.SubscriptionVideosFragment;
import mitetec.botubes.Model.ImageErrorLoadingListener;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class MediaBuilder {
    /**
     * Needed for the fragment manager, string resources, dialogs and the playback calls made from
     * the click handlers.
     */
    MainActivity activity = null;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Thumbnails are cached in memory, so rows that scroll back into view can show them without
     * fetching again.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();

    MediaBuilder(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Does nothing when Utils.curVideo is null, leaving the row as it was. Null title, likes,
     * dislikes or description leave the previous text in place.
     */
    void buildContent(ContentHolder holder){
        if(Utils.curVideo != null) {
            if (Utils.curVideo.title != null) {
                holder.tvContentTitle.setText(Utils.curVideo.title);
            }
            String viewTimeText = Utils.curVideo.views + " views";
            if (Utils.curVideo.time != null) {
                // The time suffix is added only when convertTime returns non-null, so the line
                // becomes either "N views" or "N views · <time>".
                String timeText = Utils.convertTime(Utils.curVideo.time); //convert time
                if (timeText != null) {
                    viewTimeText = viewTimeText + " · " + timeText;
                }
            }
            holder.tvContentViewsTime.setText(viewTimeText);

            if (Utils.curVideo.likes != null) {
                holder.tvLikes.setText(Utils.curVideo.likes);
            }

            if (Utils.curVideo.dislikes != null) {
                holder.tvDislikes.setText(Utils.curVideo.dislikes);
            }

            if (Utils.curVideo.description != null) {
                holder.tvContentDescription.setText(Utils.curVideo.description);
            }

            // The description's visibility and the toggle icon are set together from
            // Utils.openedDescription, so a rebind restores the current open or closed state.
            if(Utils.openedDescription){
                holder.ibDescription.setImageResource(R.mipmap.close_description);
                holder.tvContentDescription.setVisibility(View.VISIBLE);
            } else {
                holder.ibDescription.setImageResource(R.mipmap.open_description);
                holder.tvContentDescription.setVisibility(View.GONE);
            }

            // With no playlists yet, the create dialog opens; otherwise the add dialog opens. In
            // both branches Utils.toAddVideoId is set just before show, which is how the dialog
            // learns which video to add; nothing happens without storage permission.
            holder.ibAddToList.setOnClickListener(v -> {
                if (Utils.isStoragePermissionGranted(activity)) {
                    if (Utils.btPlaylists.isEmpty()) {
                        CreateFragment cFragment = CreateFragment.newInstance();
                        @SuppressWarnings("ConstantConditions") FragmentManager fManager = activity.getSupportFragmentManager();
                        if (fManager != null) {
                            Utils.toAddVideoId = Utils.curVideo.mediaId;
                            cFragment.show(fManager, "Create_Fragment");
                        }
                    } else {
                        AddPlaylistFragment addFragment = AddPlaylistFragment.newInstance();
                        @SuppressWarnings("ConstantConditions") FragmentManager fManager = activity.getSupportFragmentManager();
                        if (fManager != null) {
                            Utils.toAddVideoId = Utils.curVideo.mediaId;
                            addFragment.show(fManager, "Add_Playlist_Fragment");
                        }
                    }
                }
            });

            // The autoplay control is visible only in the Related list mode; all other modes hide
            // it.
            if(Utils.selListMode == Utils.ListMode.Related) holder.vAutoplay.setVisibility(View.VISIBLE);
            else holder.vAutoplay.setVisibility(View.GONE);

            // The switch state is set before the listener is attached, so this setChecked does not
            // write the preference again.
            holder.swAutoplay.setChecked(Utils.autoplay);
            // Each toggle updates Utils.autoplay and saves it under the autoplay key with apply,
            // which writes without blocking the UI thread.
            holder.swAutoplay.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Utils.autoplay = isChecked;
                SharedPreferences.Editor ed = Utils.sharedPref.edit();
                ed.putBoolean(activity.getString(R.string.key_autoplay), Utils.autoplay);
                ed.apply();
            });
        }
    }

    /**
     * Fills one video row from item and attaches its add-to-list and select handlers. A null title
     * or source hides that view with INVISIBLE, so the row keeps its layout height.
     */
    void buildVideo(VideoHolder holder, Media item){
        item.kind = "youtube#video";
        if (item.title != null) {
            holder.tvTitle.setText(item.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else holder.tvTitle.setVisibility(View.INVISIBLE);

        if (item.source != null) {
            holder.tvSource.setText(item.source);
            holder.tvSource.setVisibility(View.VISIBLE);
        } else holder.tvSource.setVisibility(View.INVISIBLE);

        // The HD label appears only when quality is exactly "hd"; any other value hides it.
        if(item.quality.equals("hd")){
            holder.tvQuality.setText(R.string.video_hd);
            holder.tvQuality.setVisibility(View.VISIBLE);
        } else holder.tvQuality.setVisibility(View.INVISIBLE);

        holder.tvDuration.setText(item.duration);

        String viewTimeText = item.views + " views";
        if (item.time != null) {
            String timeText = Utils.convertTime(item.time); //convert time
            if (timeText != null) {
                viewTimeText = viewTimeText + " · " + timeText;
            }
        }
        holder.tvViewsTime.setText(viewTimeText);

        // The placeholder is set first so a recycled row never briefly shows the previous item's
        // thumbnail while the new one loads.
        holder.ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_video);
        if (item.thumbnailURL != null) {
            imageLoader.displayImage(item.thumbnailURL, holder.ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
        }

        // Same flow as the header's add button, but the id comes from this row's item rather than
        // from Utils.curVideo.
        holder.ibAddToList.setOnClickListener(v -> {
            if (Utils.isStoragePermissionGranted(activity)) {
                if (Utils.btPlaylists.isEmpty()) {
                    CreateFragment cFragment = CreateFragment.newInstance();
                    @SuppressWarnings("ConstantConditions") FragmentManager fManager = activity.getSupportFragmentManager();
                    if (fManager != null) {
                        Utils.toAddVideoId = item.mediaId;
                        cFragment.show(fManager, "Create_Fragment");
                    }
                } else {
                    AddPlaylistFragment addFragment = AddPlaylistFragment.newInstance();
                    @SuppressWarnings("ConstantConditions") FragmentManager fManager = activity.getSupportFragmentManager();
                    if (fManager != null) {
                        Utils.toAddVideoId = item.mediaId;
                        addFragment.show(fManager, "Add_Playlist_Fragment");
                    }
                }
            }
        });

        holder.bnSelect.setOnClickListener(v -> {
            //close dialog
            v.postDelayed(() -> {
                if (Utils.selListMode == Utils.ListMode.Limited) {
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("BoTubes_Playlist_Videos_Fragment");
                    if (fragment != null) {
                        DialogFragment df = (DialogFragment) fragment;
                        df.dismiss();
                    }
                } else if (Utils.selListMode == Utils.ListMode.Related) {
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Subscription_Videos_Fragment");
                    if (fragment != null) {
                        DialogFragment df = (DialogFragment) fragment;
                        df.dismiss();
                    }
                } else {
                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Favorite_Playlist_Videos_Fragment");
                    if (fragment != null) {
                        DialogFragment df = (DialogFragment) fragment;
                        df.dismiss();
                    }
                }
            }, 500);

            // With no controllers found yet, only a notice is shown and nothing plays.
            if(Utils.allControllers.isEmpty()){
                new MaterialDialog.Builder(activity)
                        .title(R.string.app_name)
                        .content("No SoundTouch found\nStill discovering")
                        .positiveText("OK")
                        .autoDismiss(false)
                        .cancelable(false)
                        .onPositive((dialog2, which2) -> dialog2.dismiss())
                        .show();
            }else if(Utils.activated) {
                if(Utils.curVideo != null && item.mediaId.equals(Utils.curVideo.mediaId)){ //same video
                    activity.toggle();
                }else activity.playVideo(item);
            }else if(Utils.uniDevId != null && Utils.curYearMonth != null && Utils.preYearMonth != null){
                // A null Utils.limitDate means no trial has begun, so the first video selected
                // starts it.
                if(Utils.limitDate == null){
                    //no stored limit date yet: start the trial now and save it
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.getDefault());
                    Utils.limitDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
                    String limitString = sdf.format(Utils.limitDate);
                    // The start date is stored under LimitDate, then the current year-month, then
                    // the device id in Firebase, and also in shared preferences under the
                    // limit-date key.
                    FirebaseDatabase.getInstance().getReference().child("LimitDate").child(Utils.curYearMonth).child(Utils.uniDevId).setValue(limitString);

                    SharedPreferences.Editor ed = Utils.sharedPref.edit();
                    ed.putString(activity.getString(R.string.key_limit_date), limitString);
                    ed.apply();

                    // Playback starts only when the user confirms the trial notice, and the dialog
                    // cannot be cancelled any other way.
                    new MaterialDialog.Builder(activity)
                            .title(R.string.app_name)
                            .content("Please enjoy 2-day free trial. If you have purchased," +
                                    " you can \"Restore Purchase\" on \"Info\" page. Please contact us" +
                                    " if not working. Thanks for your support!")
                            .positiveText("OK")
                            .autoDismiss(false)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                if(Utils.curVideo != null && item.mediaId.equals(Utils.curVideo.mediaId)){ //same video
                                    activity.toggle();
                                }else activity.playVideo(item);

                                dialog.dismiss();
                            })
                            .show();
                }else{
                    //days from trial start to today
                    long days = Utils.daysBetween(Utils.dateToCalendar(Utils.limitDate), Calendar.getInstance(TimeZone.getDefault()));
                    if (days > 2) {
                        new MaterialDialog.Builder(activity)
                                .title(R.string.app_name)
                                .content("Free trial is over. If you like BoTubes, please \"Unlock Lifetime Service\" on \"Info\" page." +
                                        " If you have purchased, you can \"Restore Purchase\" on \"Info\" page. Please contact us if not working. Thanks for your support!")
                                .positiveText("OK")
                                .autoDismiss(false)
                                .cancelable(false)
                                .onPositive((dialog, which) -> dialog.dismiss())
                                .show();
                    } else { //trial still running
                        if(Utils.curVideo != null && item.mediaId.equals(Utils.curVideo.mediaId)){ //same video
                            activity.toggle();
                        }else activity.playVideo(item);
                    }
                }
            }else new MaterialDialog.Builder(activity)
                    .title(R.string.app_name)
                    .content("Please \"Unlock Lifetime Service\" on \"Info\" page." +
                            " If you have purchased, you can \"Restore Purchase\" on \"Info\" page." +
                            " Please contact us if not working. Thanks for your support!")
                    .positiveText("OK")
                    .autoDismiss(false)
                    .cancelable(false)
                    .onPositive((dialog2, which2) -> dialog2.dismiss())
                    .show();
        });
    }

    /**
     * Fills one playlist row, shows its item count, and wires the favorite and open buttons. A
     * null time hides the time view; a non-null time shows whatever convertTime returns.
     */
    void buildPlaylist(PlaylistHolder holder, Media item){
        item.kind = "youtube#playlist";
        // Formatting with the default locale writes the count in that locale's digits.
        holder.tvCount.setText(String.format(Locale.getDefault(), "%d", item.items));

        if (item.title != null) {
            holder.tvTitle.setText(item.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else holder.tvTitle.setVisibility(View.INVISIBLE);

        if (item.source != null) {
            holder.tvSource.setText(item.source);
            holder.tvSource.setVisibility(View.VISIBLE);
        } else holder.tvSource.setVisibility(View.INVISIBLE);

        if (item.time != null) {
            String timeText = Utils.convertTime(item.time); //convert time
            holder.tvTime.setText(timeText);
            holder.tvTime.setVisibility(View.VISIBLE);
        } else holder.tvTime.setVisibility(View.INVISIBLE);

        holder.ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_playlist);
        if (item.thumbnailURL != null) {
            imageLoader.displayImage(item.thumbnailURL, holder.ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
        }

        // Requires storage permission, and checks the limit before checking for duplicates. With
        // Utils.numLimit at 10 and ten favorites saved, only the limit toast shows, even if this
        // playlist is already one of them.
        holder.ibFavoriteList.setOnClickListener(v -> {
            if (Utils.isStoragePermissionGranted(activity)) {
                if(Utils.fPlaylists.size() >= Utils.numLimit){
                    activity.runOnUiThread(() -> Toast.makeText(activity, "BoTubes supports at most " + Utils.numLimit + " favorite playlists", Toast.LENGTH_SHORT).show());
                }else if(Utils.fPlaylists.containsKey(item.mediaId)){
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Already existed", Toast.LENGTH_SHORT).show());
                }else{
                    activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                            .title(R.string.app_name)
                            .content("Do you add it to favorite playlists?")
                            .autoDismiss(false)
                            .cancelable(false)
                            .positiveText("Yes")
                            .onPositive((dialog, which) -> {
                                // Each favorite is stored as a two-entry list in the fixed order
                                // title then thumbnail URL, keyed by the playlist id, and
                                // Utils.saveFavoritePlaylists persists the whole map.
                                List<String> playlistData = new ArrayList<>();
                                playlistData.add(item.title);
                                playlistData.add(item.thumbnailURL);
                                Utils.fPlaylists.put(item.mediaId, playlistData);
                                Utils.saveFavoritePlaylists(activity);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, item.title + " added", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                dialog.dismiss();
                            })
                            .negativeText("No")
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .show());
                }
            }
        });

        // Opens the playlist's videos in a dialog under the same tag that the video select handler
        // looks up to dismiss it in the favorite-playlist mode.
        holder.bnSelect.setOnClickListener(v -> {
            FavoritePlaylistVideosFragment vFragment = FavoritePlaylistVideosFragment.newInstance();
            @SuppressWarnings("ConstantConditions") FragmentManager fManager = activity.getSupportFragmentManager();
            if(fManager != null) {
                vFragment.playlistId = item.mediaId;
                vFragment.playlistTitle = item.title;
                vFragment.show(fManager, "Favorite_Playlist_Videos_Fragment");
            }
        });
    }

    /**
     * Fills one channel row and wires its select button. The subscribers line is always shown,
     * while a null views value hides the views line.
     */
    void buildChannel(ChannelHolder holder, Media item){
        item.kind = "youtube#channel";
        if (item.title != null) {
            holder.tvTitle.setText(item.title);
            holder.tvTitle.setVisibility(View.VISIBLE);
        } else holder.tvTitle.setVisibility(View.INVISIBLE);

        String countText = item.subscribers + " subscribers";
        holder.tvSubscribers.setText(countText);

        if(item.views != null) {
            countText = item.views+ " views";
            holder.tvViews.setText(countText);
            holder.tvViews.setVisibility(View.VISIBLE);
        }else holder.tvViews.setVisibility(View.INVISIBLE);

        holder.ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_channel);
        if (item.thumbnailURL != null) {
            imageLoader.displayImage(item.thumbnailURL, holder.ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
        }

        // Opens the channel's videos in a dialog under the tag that the video select handler
        // dismisses in the Related mode, passing the channel's id, title and thumbnail.
        holder.bnSelect.setOnClickListener(v -> {
            SubscriptionVideosFragment vFragment = SubscriptionVideosFragment.newInstance();
            @SuppressWarnings("ConstantConditions") FragmentManager fManager = activity.getSupportFragmentManager();
            if(fManager != null) {
                vFragment.channelId = item.mediaId;
                vFragment.channelTitle = item.title;
                vFragment.channelImage = item.thumbnailURL;
                // showSubscribe is always true from this path.
                vFragment.showSubscribe = true;
                vFragment.show(fManager, "Subscription_Videos_Fragment");
            }
        });
    }
}
