/*
 * Connects Cast session callbacks to the activity's playback state. Start and resume go to
 * onApplicationConnected, which sets Utils.playbackMode to Cast, stores the session and its
 * RemoteMediaClient, and hides the local player. It also cancels the activity's four handler
 * runnables, hands the current video to the cast and attaches a CastStatusListener. End and
 * failure go to onApplicationDisconnected, which reverses these steps. Utils.remoteMediaClient
 * doubles as the connected marker: connect does its setup only while it is null and disconnect
 * only while it is non-null, so a second start or a second end in a row changes nothing but
 * playbackMode. Both paths post their work to the UI thread, so they run there in callback order.
 */
package mitetec.botubes.Activity;

import android.view.View;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

/**
 * Session start and resume lead to onApplicationConnected. End and start or resume failure lead to
 * onApplicationDisconnected. Other callbacks are ignored.
 */
class CastSessionListener implements SessionManagerListener<CastSession> {
    /**
     * Shared with each CastStatusListener made here, which reaches the activity's views, handlers
     * and flags through owner.activity.
     */
    final MainActivity activity;

    CastSessionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        onApplicationDisconnected();
    }//onSessionEnded

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended)
    {
        onApplicationConnected(session);
    }//onSessionResumed

    @Override
    public void onSessionStarted(CastSession session, String sessionId)
    {
        onApplicationConnected(session);
    }//onSessionStarted

    @Override
    public void onSessionStarting(CastSession session) {}

    @Override
    public void onSessionStartFailed(CastSession session, int
            error){
        onApplicationDisconnected();
    }//onSessionStartFailed

    @Override
    public void onSessionEnding(CastSession session) {}

    /**
     * A suspended session changes nothing, so Cast mode and the stored client stay in place until
     * the session resumes, ends or fails.
     */
    @Override
    public void onSessionSuspended(CastSession session, int reason) {}

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {}

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        onApplicationDisconnected();
    }//onSessionResumeFailed

    /**
     * Runs on the UI thread. If a remote client already exists, only playbackMode is set, so the
     * listener is added once per connection.
     */
    private void onApplicationConnected(CastSession castSession)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Utils.playbackMode = Utils.PlaybackMode.Cast;
                if (Utils.remoteMediaClient == null) {
                    // The session is stored before its client is read from it, and it is cleared
                    // again only in onApplicationDisconnected.
                    activity.mCastSession = castSession;
                    Utils.remoteMediaClient = activity.mCastSession.getRemoteMediaClient();
                    Utils.player.setVisibility(View.INVISIBLE);
                    activity.ivCast.setVisibility(View.VISIBLE);
                    // The local player is hidden and paused. All pending runnables are cancelled
                    // before the cast takes over.
                    Utils.player.pause();

                    if (activity.hCatchSoundTouchPlay != null) {
                        activity.hCatchSoundTouchPlay.removeCallbacks(activity.mCatchSoundTouchPlay);
                    }//if (activity.hCatchSoundTouchPlay != null)
                    if (activity.hCheckSoundTouchStatus != null) {
                        activity.hCheckSoundTouchStatus.removeCallbacks(activity.mCheckSoundTouchStatus);
                    }
                    if (activity.hSwitchStream != null) {
                        activity.hSwitchStream.removeCallbacks(activity.mSwitchStream);
                    }
                    if (activity.hUpdateFromCast != null) {
                        activity.hUpdateFromCast.removeCallbacks(activity.mUpdateFromCast);
                    }
                    // Controls are set to the stopped look here. CastStatusListener switches them
                    // back on only when the cast reports PLAYING after the first-play hold.
                    activity.ibPlay.setImageResource(R.mipmap.play);
                    activity.ibResync.setEnabled(false);
                    activity.ibBackward.setVisibility(View.INVISIBLE);
                    activity.ibForward.setVisibility(View.INVISIBLE);

                    // Pauses the selected speaker on a background thread.
                    new SpeakerPauseThread(CastSessionListener.this).start();

                    // Marks that the connection happened with the player showing. The first PAUSED
                    // update uses this flag.
                    if (activity.lYouTube.getVisibility() == View.VISIBLE) {
                        activity.initRemoteConnected = true;
                    }//if(activity.lYouTube.getVisibility() == View.VISIBLE)

                    // With no current video the cast is connected but nothing is loaded, so no
                    // status change reaches the listener until a video is played.
                    if (Utils.curVideo != null) {
                        // The current video continues on the cast from the local position.
                        activity.loadCastVideo(Utils.curVideo, activity.playerPosition);
                    }//if(Utils.curVideo != null)

                    // Each connect reads a fresh client from the new session, so a new status
                    // listener is attached to that client here.
                    Utils.remoteMediaClient.addListener(new CastStatusListener(CastSessionListener.this));
                }//if(Utils.remoteMediaClient == null)
            }
        });
    }//onApplicationConnected(CastSession castSession)

    /**
     * Runs on the UI thread. The null check makes repeated end or failure callbacks do nothing
     * after the first one.
     */
    private void onApplicationDisconnected()
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Set before the null check, so even a repeated end or failure leaves the mode at
                // Local.
                Utils.playbackMode = Utils.PlaybackMode.Local;
                if (Utils.remoteMediaClient != null) {
                    // stop is sent while the reference still exists, because once the field is
                    // cleared nothing in these files can reach that client.
                    Utils.remoteMediaClient.stop();

                    // Clearing the client lets the next connect set everything up again.
                    Utils.remoteMediaClient = null;
                    activity.mCastSession = null;
                    // The cast icon becomes GONE and gives up its space, while the local player,
                    // only made INVISIBLE on connect, kept its layout and is simply shown again.
                    activity.ivCast.setVisibility(View.GONE);
                    Utils.player.setVisibility(View.VISIBLE);

                    if (activity.hCatchSoundTouchPlay != null) {
                        activity.hCatchSoundTouchPlay.removeCallbacks(activity.mCatchSoundTouchPlay);
                    }//if (activity.hCatchSoundTouchPlay != null)
                    if (activity.hCheckSoundTouchStatus != null) {
                        activity.hCheckSoundTouchStatus.removeCallbacks(activity.mCheckSoundTouchStatus);
                    }
                    if (activity.hSwitchStream != null) {
                        activity.hSwitchStream.removeCallbacks(activity.mSwitchStream);
                    }
                    if (activity.hUpdateFromCast != null) {
                        activity.hUpdateFromCast.removeCallbacks(activity.mUpdateFromCast);
                    }
                    activity.ibPlay.setImageResource(R.mipmap.play);
                    activity.ibResync.setEnabled(false);
                    activity.ibBackward.setVisibility(View.INVISIBLE);
                    activity.ibForward.setVisibility(View.INVISIBLE);

                    new Thread() {
                        @Override
                        public void run() {
                            // The speaker is looked up when the thread runs, from Utils.curUUID
                            // and Utils.allControllers. With no selected speaker or no matching
                            // controller, nothing is paused.
                            if (Utils.curUUID != null) {
                                SoundTouchController soundTouchController;

                                soundTouchController = Utils.allControllers.get(Utils.curUUID);
                                if (soundTouchController != null)
                                    soundTouchController.pause();
                            }//if (Utils.curUUID != null)
                        }
                    }.start();

                    // The flag is reset so a later PAUSED update does not clear castReady.
                    activity.initRemoteConnected = false;
                }//if(Utils.remoteMediaClient != null)
            }//public void run()
        });
    }//onApplicationDisconnected()
}
