/*
 * Translates the cast receiver's status updates into the activity's playback UI, its periodic
 * handler runnables and the SoundTouch speaker. Every callback reads the shared
 * Utils.remoteMediaClient, so it depends on CastSessionListener having set that field. State lives
 * in Utils and in the activity reached through owner, none in this class. Repeated updates are
 * filtered by comparing with activity.lastCastPlayerState and activity.lastCastIdleReason. Three
 * flags form a load handshake: the first PLAYING with castReady false holds the cast paused and
 * seeks the speaker, ignoreStopAnimating makes the following PAUSED keep the spinner, and
 * initRemoteConnected lets the first PAUSED after a connect clear castReady again.
 */
package mitetec.botubes.Activity;

import android.content.SharedPreferences;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

/**
 * Turns cast player status updates into UI and SoundTouch actions. One instance is added per new
 * cast connection.
 */
class CastStatusListener implements RemoteMediaClient.Listener {
    /**
     * Gives access to the activity as owner.activity. The listener keeps no other state of its
     * own.
     */
    final CastSessionListener owner;

    CastStatusListener(CastSessionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onStatusUpdated() {
        // Status updates arrive for any change, so the same state repeats often. Each branch acts
        // only on a change, checked against lastCastPlayerState.
        int nStatus = Utils.remoteMediaClient.getPlayerState();
        // The state is read from the shared Utils.remoteMediaClient rather than from a client
        // passed in, so it reflects whichever client CastSessionListener stored last.
        switch (nStatus) {
            case MediaStatus.PLAYER_STATE_IDLE:
                // Example: updates IDLE, IDLE, IDLE run this reset once. A PLAYING between them
                // would let the next IDLE run it again.
                if (owner.activity.lastCastPlayerState != MediaStatus.PLAYER_STATE_IDLE) {
                    owner.activity.lastCastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
                    // These removals run on the callback's thread before the UI reset is posted,
                    // so pending cast updates and speaker checks are dropped first.
                    if (owner.activity.hCheckSoundTouchStatus != null)
                        owner.activity.hCheckSoundTouchStatus.removeCallbacks(owner.activity.mCheckSoundTouchStatus);
                    if (owner.activity.hUpdateFromCast != null)
                        owner.activity.hUpdateFromCast.removeCallbacks(owner.activity.mUpdateFromCast);
                    // View changes go through runOnUiThread. Position and seek bar are reset to
                    // zero.
                    owner.activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            owner.activity.sbProgress.setProgress(0);
                            owner.activity.playerPosition = 0;
                            // The false form of formatTime is used for on-screen text here, while
                            // the true form is the one passed to the speaker seek.
                            owner.activity.tvPosition.setText(Utils.formatTime(owner.activity.playerPosition, false));
                            owner.activity.ibPlay.setImageResource(R.mipmap.play);
                            owner.activity.ibResync.setEnabled(false);
                            owner.activity.ibBackward.setVisibility(View.INVISIBLE);
                            owner.activity.ibForward.setVisibility(View.INVISIBLE);
                        }
                    });
                }//if (owner.activity.lastCastPlayerState != nStatus)
                // nStatus now holds the idle reason. This is checked on every idle update, even
                // when the player state was already idle, with its own lastCastIdleReason guard.
                nStatus = Utils.remoteMediaClient.getIdleReason();
                switch (nStatus) {
                    // NONE, INTERRUPTED and CANCELED only record the reason. Recording them still
                    // matters because FINISHED and ERROR act only when the stored reason differs.
                    // For example, CANCELED followed by FINISHED runs the FINISHED branch.
                    case MediaStatus.IDLE_REASON_NONE:
                        if (owner.activity.lastCastIdleReason != MediaStatus.IDLE_REASON_NONE) {
                            owner.activity.lastCastIdleReason = MediaStatus.IDLE_REASON_NONE;
                        }//if (owner.activity.lastCastIdleReason != nStatus)
                        break;
                    case MediaStatus.IDLE_REASON_FINISHED:
                        if (owner.activity.lastCastIdleReason != MediaStatus.IDLE_REASON_FINISHED) {
                            owner.activity.lastCastIdleReason = MediaStatus.IDLE_REASON_FINISHED;
                            // The seek bar stays disabled while the next step is chosen. Only the
                            // branches that stop playback enable it again.
                            owner.activity.sbProgress.setEnabled(false);
                            // RepeatOne wins over the list mode. Related mode needs autoplay.
                            // Other modes play nextVideo only if one is set.
                            if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
                                // RepeatOne replays Utils.curVideo through playVideo whatever the
                                // list mode or autoplay setting.
                                owner.activity.playVideo(Utils.curVideo);
                            } else if (Utils.selListMode == Utils.ListMode.Related) {
                                // In Related mode with autoplay off, playback ends instead of a
                                // video being picked.
                                if (Utils.autoplay) {
                                    // A nextVideo that is already set is played as is, in the else
                                    // below. The random pick is made only when none is set.
                                    if (Utils.nextVideo == null) {
                                        if (owner.activity.relatedVideos.size() > 0) {
                                            // Shuffling and taking element 0 picks a random
                                            // related video. The list is reordered in place and
                                            // the pick is kept as Utils.nextVideo.
                                            Utils.shuffleArray(owner.activity.relatedVideos);
                                            // Example: with five related videos, the shuffle
                                            // reorders all five, and the one now at index 0 is
                                            // played and kept in Utils.nextVideo.
                                            Utils.nextVideo = owner.activity.relatedVideos.get(0);
                                            owner.activity.playVideo(Utils.nextVideo);
                                        } else {
                                            // Empty related list: playback stops here and only
                                            // this dialog is shown. autoDismiss and cancelable are
                                            // off, so only OK closes it.
                                            owner.activity.runOnUiThread(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    new MaterialDialog.Builder(owner.activity)
                                                            .title(R.string.app_name)
                                                            .content("No related videos found")
                                                            .positiveText("OK")
                                                            .autoDismiss(false)
                                                            .cancelable(false)
                                                            .onPositive(new MaterialDialog.SingleButtonCallback()
                                                            {
                                                                @Override
                                                                public void onClick(MaterialDialog dialog, DialogAction which)
                                                                {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .show();
                                                }
                                            });
                                        }
                                    } else {
                                        owner.activity.playVideo(Utils.nextVideo);
                                    }
                                } else {
                                    // Autoplay is off, so playback ends and the seek bar is
                                    // enabled again.
                                    Utils.player.togglePlay(false);
                                    owner.activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            owner.activity.sbProgress.setEnabled(true);
                                        }
                                    });
                                }//if (Utils.autoplay)
                            } else {
                                // Any list mode other than Related plays Utils.nextVideo when it
                                // is set. Autoplay is not checked on this path.
                                if (Utils.nextVideo != null) {
                                    owner.activity.playVideo(Utils.nextVideo);
                                } else {
                                    // With nothing queued, the local player is toggled off and the
                                    // seek bar is enabled again, the same ending as the
                                    // autoplay-off branch.
                                    Utils.player.togglePlay(false);
                                    owner.activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            owner.activity.sbProgress.setEnabled(true);
                                        }
                                    });
                                }//if (Utils.nextVideo != null)
                            }//if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne)
                        }//if (owner.activity.lastCastIdleReason != nStatus)
                        break;
                    case MediaStatus.IDLE_REASON_INTERRUPTED:
                        if (owner.activity.lastCastIdleReason != MediaStatus.IDLE_REASON_INTERRUPTED) {
                            owner.activity.lastCastIdleReason = MediaStatus.IDLE_REASON_INTERRUPTED;
                        }//if (owner.activity.lastCastIdleReason != nStatus)
                        break;
                    case MediaStatus.IDLE_REASON_CANCELED:
                        if (owner.activity.lastCastIdleReason != MediaStatus.IDLE_REASON_CANCELED) {
                            owner.activity.lastCastIdleReason = MediaStatus.IDLE_REASON_CANCELED;
                        }//if (owner.activity.lastCastIdleReason != nStatus)
                        break;
                    case MediaStatus.IDLE_REASON_ERROR:
                        // Playback error: cancel all pending runnables, stop the cast, pause the
                        // speaker, save the review flag, then show error 10.
                        if (owner.activity.lastCastIdleReason != MediaStatus.IDLE_REASON_ERROR) {
                            owner.activity.lastCastIdleReason = MediaStatus.IDLE_REASON_ERROR;
                            // The UI cleanup is only posted. The cast stop, speaker pause and flag
                            // save below run right away on this thread without waiting for it.
                            owner.activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    owner.activity.ibBackward.setVisibility(View.INVISIBLE);
                                    owner.activity.ibForward.setVisibility(View.INVISIBLE);

                                    if (owner.activity.hCheckSoundTouchStatus != null)
                                    {
                                        owner.activity.hCheckSoundTouchStatus.removeCallbacks(owner.activity.mCheckSoundTouchStatus);
                                    }

                                    if (owner.activity.hCatchSoundTouchPlay != null)
                                    {
                                        owner.activity.hCatchSoundTouchPlay.removeCallbacks(owner.activity.mCatchSoundTouchPlay);
                                    }

                                    if (owner.activity.hSwitchStream != null)
                                    {
                                        owner.activity.hSwitchStream.removeCallbacks(owner.activity.mSwitchStream);
                                    }

                                    if (owner.activity.hUpdateFromCast != null)
                                    {
                                        owner.activity.hUpdateFromCast.removeCallbacks(owner.activity.mUpdateFromCast);
                                    }

                                    owner.activity.ibResync.setEnabled(false);
                                }
                            });
                            // Sent once per change into ERROR, because of the lastCastIdleReason
                            // guard above.
                            Utils.remoteMediaClient.stop();
                            // The speaker is paused on a background thread, not on the caller's
                            // thread.
                            new Thread(
                                    new Runnable() {
                                        public void run() {
                                            // curUUID is read when this thread runs, so the
                                            // speaker selected at that moment is the one paused.
                                            if (Utils.curUUID != null)
                                            {
                                                SoundTouchController soundTouchController;

                                                soundTouchController = Utils.allControllers.get(Utils.curUUID);
                                                if (soundTouchController != null)
                                                    soundTouchController.pause();
                                            }//if (Utils.curUUID != null)
                                        }})
                            .start();
                            // The flag is saved under the review key string joined with appVer, so
                            // each app version keeps its own flag.
                            Utils.reviewed = true;
                            SharedPreferences.Editor spEditor;
                            spEditor = Utils.sharedPref.edit();
                            spEditor.putBoolean(owner.activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                            // apply writes the preference in the background, while Utils.reviewed
                            // already holds the new value in memory.
                            spEditor.apply();
                            owner.activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    new MaterialDialog.Builder(owner.activity)
                                            .title(R.string.app_name)
                                            .content("Failed to play the video. Please try it again. [Error Code 10]")
                                            .positiveText("OK")
                                            .autoDismiss(false)
                                            .cancelable(false)
                                            .onPositive(new MaterialDialog.SingleButtonCallback()
                                            {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which)
                                                {
                                                    // Closing the dialog also dismisses the player view.
                                                    owner.activity.lYouTube.dismissView();
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }//if (owner.activity.lastCastIdleReason != nStatus)
                        break;
                }//switch (nStatus)
                break;
            // PLAYING has two paths chosen by Utils.castReady: the hold path on the first PLAYING
            // of a load, and the else branch on each later change into PLAYING.
            case MediaStatus.PLAYER_STATE_PLAYING:
                // First PLAYING after a load, while castReady is false: pause the cast at once and
                // set ignoreStopAnimating, so the next PAUSED update leaves the spinner showing.
                // lastCastPlayerState is not set here, so the next PLAYING update takes the else
                // branch.
                if (!Utils.castReady) {
                    // Both flags are set before pause is sent, so the PAUSED update this pause
                    // causes finds them already in place.
                    Utils.castReady = true;
                    Utils.ignoreStopAnimating = true;
                    Utils.remoteMediaClient.pause();
                    owner.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The spinner stays visible through the hold. The PAUSED branch skips
                            // hiding it while ignoreStopAnimating is set, and the PLAYING else
                            // branch hides it.
                            owner.activity.pbPlayer.setVisibility(View.VISIBLE);
                            // Pending mCatchSoundTouchPlay and mSwitchStream runs from an earlier
                            // load are removed before a fresh mCatchSoundTouchPlay may be posted
                            // below.
                            if (owner.activity.hCatchSoundTouchPlay != null) {
                                owner.activity.hCatchSoundTouchPlay.removeCallbacks(owner.activity.mCatchSoundTouchPlay);
                            }//if (owner.activity.hCatchSoundTouchPlay != null)
                            if (owner.activity.hSwitchStream != null) {
                                owner.activity.hSwitchStream.removeCallbacks(owner.activity.mSwitchStream);
                            }//if (owner.activity.hSwitchStream != null)
                            // playerDuration comes from the cast stream. playerPosition is worked
                            // out from the current seek bar progress.
                            owner.activity.playerDuration = Utils.remoteMediaClient.getStreamDuration();
                            owner.activity.playerPosition = owner.activity.getPositionValue(owner.activity.sbProgress.getProgress());
                            // willPlay is cleared so the speaker seek runs once per load, and only
                            // when a speaker is selected.
                            if (owner.activity.willPlay && Utils.curUUID != null) {
                                owner.activity.willPlay = false;
                                if (owner.activity.hCatchSoundTouchPlay != null) {
                                    // mCatchSoundTouchPlay is posted before the seek thread
                                    // starts. After that the two run without any ordering between
                                    // them.
                                    owner.activity.hCatchSoundTouchPlay.post(owner.activity.mCatchSoundTouchPlay);
                                }//if (owner.activity.hCatchSoundTouchPlay != null)
                                // The seek runs off the UI thread. Only the failure dialog is
                                // posted back to it.
                                new Thread(
                                    new Runnable() {
                                        public void run() {
                                            SoundTouchController soundTouchController =
                                                Utils.allControllers.get(Utils.curUUID);
                                            // With no matching controller, no seek is made and no
                                            // dialog appears. playerPosition is read when this
                                            // thread runs, after the UI thread set it above.
                                            if (soundTouchController != null) {
                                                // The speaker seeks to the same position the cast
                                                // was paused at. A false return means the seek
                                                // failed, which saves the review flag and shows
                                                // error 9.
                                                if (!soundTouchController.seek(Utils.formatTime(owner.activity.playerPosition, true))) {
                                                    // The same review flag and key as the error 10 path
                                                    // are saved, before the window-focus check decides
                                                    // on the dialog.
                                                    Utils.reviewed = true;
                                                    SharedPreferences.Editor spEditor;
                                                    spEditor = Utils.sharedPref.edit();
                                                    spEditor.putBoolean(owner.activity.getString(R.string.key_review) + Utils.appVer, Utils.reviewed);
                                                    spEditor.apply();
                                                    owner.activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            // The error dialog is skipped when the activity has
                                                            // no window focus. The flag is still saved.
                                                            if (owner.activity.hasWindowFocus()) {
                                                                new MaterialDialog.Builder(owner.activity)
                                                                        .title(R.string.app_name)
                                                                        .content("Failed to play audio on SoundTouch. Please try it again. [Error Code 9]")
                                                                        .positiveText("OK")
                                                                        .autoDismiss(false)
                                                                        .cancelable(false)
                                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                            @Override
                                                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                                                // Closing error 9 also dismisses the player view, as
                                                                                // the error 10 dialog does.
                                                                                owner.activity.lYouTube.dismissView();
                                                                                dialog.dismiss();
                                                                            }
                                                                        })
                                                                        .show();
                                                            }//if (owner.activity.hasWindowFocus())
                                                        }
                                                    });
                                                }//if(!soundTouchController.seek(Utils.formatTime(owner.activity.playerPosition, true)))
                                            }//if (soundTouchController != null)
                                        }
                                    }).start();
                            }//if(owner.activity.willPlay && Utils.curUUID != null)
                        }//public void run()
                    });
                }//if(!Utils.castReady)
                else if (owner.activity.lastCastPlayerState != MediaStatus.PLAYER_STATE_PLAYING)
                {
                    // Later PLAYING updates: cancel the periodic runnables, then restart them on
                    // the UI thread.
                    owner.activity.lastCastPlayerState = MediaStatus.PLAYER_STATE_PLAYING;
                    // These removals run on this thread. The UI runnable removes mUpdateFromCast
                    // and mCheckSoundTouchStatus again just before posting, which also drops any
                    // copy queued in between.
                    if (owner.activity.hCheckSoundTouchStatus != null)
                        owner.activity.hCheckSoundTouchStatus.removeCallbacks(owner.activity.mCheckSoundTouchStatus);
                    if (owner.activity.hUpdateFromCast != null)
                        owner.activity.hUpdateFromCast.removeCallbacks(owner.activity.mUpdateFromCast);
                    // autoTimeSlider is switched on at every change into PLAYING after the
                    // first-play hold.
                    owner.activity.autoTimeSlider = true;
                    owner.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            owner.activity.pbPlayer.setVisibility(View.INVISIBLE);
                            owner.activity.ibPlay.setImageResource(R.mipmap.pause);
                            // The play button is shown only while the controller overlay is
                            // visible.
                            if (owner.activity.vController.getVisibility() == View.VISIBLE) {
                                owner.activity.ibPlay.setVisibility(View.VISIBLE);
                            } else {
                                owner.activity.ibPlay.setVisibility(View.INVISIBLE);
                            }//if (owner.activity.vController.getVisibility() == View.VISIBLE)
                            // The seek bar and resync become usable here, once the cast is
                            // actually playing after the hold.
                            owner.activity.sbProgress.setEnabled(true);
                            owner.activity.ibResync.setEnabled(true);
                            // Remove before post, so only one copy of each runnable is ever
                            // queued.
                            if (owner.activity.hUpdateFromCast != null) {
                                owner.activity.hUpdateFromCast.removeCallbacks(owner.activity.mUpdateFromCast);
                                // mUpdateFromCast is posted with no delay, so the first cast
                                // position update runs right away.
                                owner.activity.hUpdateFromCast.post(owner.activity.mUpdateFromCast);
                            }//if (owner.activity.hUpdateFromCast != null)
                            if (owner.activity.hCheckSoundTouchStatus != null) {
                                owner.activity.hCheckSoundTouchStatus.removeCallbacks(owner.activity.mCheckSoundTouchStatus);
                                // The first SoundTouch status check runs 10 * 1000 = 10000 ms
                                // after playback starts.
                                owner.activity.hCheckSoundTouchStatus.postDelayed(owner.activity.mCheckSoundTouchStatus, 10 * 1000);
                            }//if (owner.activity.hCheckSoundTouchStatus != null)
                            // The backward and forward buttons appear only when advanced sync is
                            // on.
                            if (Utils.enableAdvancedSync) {
                                owner.activity.ibBackward.setVisibility(View.VISIBLE);
                                owner.activity.ibForward.setVisibility(View.VISIBLE);
                            }//if (Utils.enableAdvancedSync)
                        }
                    });
                }//if (owner.activity.lastCastPlayerState != nStatus)
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                // This branch runs only when the stored state was something else. Example of the
                // handshake: the hold pause from a first PLAYING arrives here, sets the play icon
                // and uses up ignoreStopAnimating, and a later PLAYING enters the else branch
                // above.
                if (owner.activity.lastCastPlayerState != MediaStatus.PLAYER_STATE_PAUSED) {
                    owner.activity.lastCastPlayerState = MediaStatus.PLAYER_STATE_PAUSED;
                    if (owner.activity.hCheckSoundTouchStatus != null)
                        owner.activity.hCheckSoundTouchStatus.removeCallbacks(owner.activity.mCheckSoundTouchStatus);
                    if (owner.activity.hUpdateFromCast != null)
                        owner.activity.hUpdateFromCast.removeCallbacks(owner.activity.mUpdateFromCast);
                    owner.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The play icon is set at every change into PAUSED, including the hold
                            // pause of the first-play path.
                            owner.activity.ibPlay.setImageResource(R.mipmap.play);
                        }
                    });
                    // The first PAUSED after connecting with the player open clears castReady. The
                    // next PLAYING then goes through the first-play path again.
                    if (owner.activity.initRemoteConnected) {
                        // Cleared first, so only one PAUSED after a connect resets castReady.
                        owner.activity.initRemoteConnected = false;
                        Utils.castReady = false;
                    }//if (owner.activity.initRemoteConnected)
                    // ignoreStopAnimating is used up by one PAUSED update, the one caused by the
                    // pause in the first-play path.
                    if (Utils.ignoreStopAnimating) {
                        // Example: the hold pause set the flag, this update clears it and leaves
                        // the spinner showing, and the next ordinary pause takes the else branch.
                        Utils.ignoreStopAnimating = false;
                    } else {
                        // Any other pause, such as one started on the receiver, hides the spinner,
                        // shows the play button, and turns off resync and the jump buttons.
                        owner.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                owner.activity.pbPlayer.setVisibility(View.INVISIBLE);
                                owner.activity.ibPlay.setVisibility(View.VISIBLE);
                                owner.activity.ibResync.setEnabled(false);
                                owner.activity.ibBackward.setVisibility(View.INVISIBLE);
                                owner.activity.ibForward.setVisibility(View.INVISIBLE);
                            }
                        });
                    }//if (Utils.ignoreStopAnimating)
                }//if (owner.activity.lastCastPlayerState != nStatus)
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                if (owner.activity.lastCastPlayerState != MediaStatus.PLAYER_STATE_BUFFERING) {
                    // Recording BUFFERING makes the PLAYING that follows count as a change, so
                    // mUpdateFromCast restarts. Example: PLAYING, BUFFERING, PLAYING restarts it
                    // once.
                    owner.activity.lastCastPlayerState = MediaStatus.PLAYER_STATE_BUFFERING;
                    // Buffering stops only the cast position updates. The SoundTouch status check
                    // keeps running.
                    if (owner.activity.hUpdateFromCast != null)
                        owner.activity.hUpdateFromCast.removeCallbacks(owner.activity.mUpdateFromCast);
                }//if (owner.activity.lastCastPlayerState != nStatus)
                break;
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                // The unknown state is kept and gets the same reset as the idle change.
                if (owner.activity.lastCastPlayerState != MediaStatus.PLAYER_STATE_UNKNOWN) {
                    owner.activity.lastCastPlayerState = MediaStatus.PLAYER_STATE_UNKNOWN;
                    if (owner.activity.hCheckSoundTouchStatus != null)
                        owner.activity.hCheckSoundTouchStatus.removeCallbacks(owner.activity.mCheckSoundTouchStatus);
                    if (owner.activity.hUpdateFromCast != null)
                        owner.activity.hUpdateFromCast.removeCallbacks(owner.activity.mUpdateFromCast);
                    owner.activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            owner.activity.sbProgress.setProgress(0);
                            owner.activity.playerPosition = 0;
                            owner.activity.tvPosition.setText(Utils.formatTime(owner.activity.playerPosition, false));
                            owner.activity.ibPlay.setImageResource(R.mipmap.play);
                            owner.activity.ibResync.setEnabled(false);
                            owner.activity.ibBackward.setVisibility(View.INVISIBLE);
                            owner.activity.ibForward.setVisibility(View.INVISIBLE);
                        }
                    });
                }//if (owner.activity.lastCastPlayerState != MediaStatus.PLAYER_STATE_UNKNOWN)
                break;
        }
    }//onStatusUpdated

    /**
     * The queue, preload, request and ad-break callbacks are left empty. Only status and metadata
     * updates act.
     */
    @Override
    public void onQueueStatusUpdated() {}

    @Override
    public void onMetadataUpdated() {
        // The cast stream is muted again on every metadata update, so new media on the receiver
        // stays muted.
        Utils.remoteMediaClient.setStreamMute(true);
    }//onMetadataUpdated()

    @Override
    public void onPreloadStatusUpdated() {}

    @Override
    public void onSendingRemoteMediaRequest() {}

    @Override
    public void onAdBreakStatusUpdated() {}
}
