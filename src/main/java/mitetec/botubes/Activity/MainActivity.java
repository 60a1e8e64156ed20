/*
 * Plays a video in the player panel while a SoundTouch speaker plays the same video's sound. It
 * also switches the bottom-bar pages and keeps the list under the player. playVideo starts each
 * load and prepareAudio readies the speaker on a worker; only then is the video loaded, locally or
 * on the cast receiver. When the video reports ready, startSpeaker seeks the speaker and
 * mCatchSoundTouchPlay polls it until it plays. resumeVideo then starts the video at the same
 * whole second, shifted by Utils.videoDelay. State is shared through Utils statics and the fields
 * below, and every worker compares its captured load with loadId before touching the UI.
 */
package mitetec.botubes.Activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.androidnetworking.AndroidNetworking;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import mitetec.botubes.Fragment.InfoFragment;
import mitetec.botubes.Fragment.LibraryFragment;
import mitetec.botubes.Fragment.PlayHistoryVideosFragment;
import mitetec.botubes.Fragment.RateFragment;
import mitetec.botubes.Fragment.SearchFragment;
import mitetec.botubes.Fragment.SettingsFragment;
import mitetec.botubes.Media.DetailListAdapter;
import mitetec.botubes.Media.Media;
import mitetec.botubes.Model.YouTube;
import mitetec.botubes.Player.AudioServer;
import mitetec.botubes.Player.VideoCallback;
import mitetec.botubes.Player.VideoPlayer;
import mitetec.botubes.Player.YouTubeLayout;
import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: the Search, Library, Settings and Info pages with a bottom bar, and the player
 * panel. A video plays muted on the phone (or on a cast receiver) while its sound, made into a
 * file with FFmpeg and served by Utils.server, plays in step on the current speaker.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Shown when the speaker cannot be given the audio address or cannot seek to the video's
     * position.
     */
    private static final String ERROR_9 = "Failed to play audio on SoundTouch. Please try it again. [Error Code 9]";
    /**
     * Shown through videoFailed when FFmpeg cannot make the audio file or the local player reports
     * an error.
     */
    private static final String ERROR_10 = "Failed to play the video. Please try it again. [Error Code 10]";

    /**
     * The player panel; onCreate wires its onDismiss to stopPlayback, so closing it ends playback.
     */
    public YouTubeLayout lYouTube;
    View vController;
    ProgressBar pbPlayer;
    SeekBar sbProgress;
    TextView tvPosition;
    ImageButton ibPlay, ibResync, ibBackward, ibForward, ibNext;
    ImageView ivCast;
    private ImageButton ibOrder;
    private RecyclerView rvDetail;
    private LinearLayoutManager detailLayoutManager;
    private DetailListAdapter detailListAdapter;
    // One Settings page for the activity, so its sleep timer is the one the picker shows.
    private SettingsFragment settingsPage;

    CastSession mCastSession;
    private CastSessionListener sessionManagerListener;
    /**
     * Milliseconds, fed by the local player's progress callback or by mUpdateFromCast; a duration
     * of 0 makes showPosition put the bar at 0.
     */
    long playerPosition = 0;
    long playerDuration = 0;
    /**
     * Set by each load or sync and cleared by startSpeaker, so the speaker is seeked once per load
     * even if the video reports ready again.
     */
    boolean willPlay = false;
    /**
     * False while the user drags the seek bar, so progress updates do not move the thumb under the
     * finger.
     */
    boolean autoTimeSlider = true;
    boolean initRemoteConnected = false;
    /**
     * -1 means no cast status has been recorded since the last load or seek; toggle, isPlaying and
     * syncTo read these.
     */
    int lastCastPlayerState = -1;
    int lastCastIdleReason = -1;
    /**
     * Related mode's candidates for startNext; cleared by fillDetail on every load.
     */
    List<Media> relatedVideos = new ArrayList<>();

    /**
     * Counts loads; work started for an older load (or before a dismiss) drops its result.
     */
    private volatile int loadId = 0;
    /**
     * Limits mSwitchStream to one reload per playVideo.
     */
    private boolean streamSwitched = false;
    /**
     * Allows one playlist page request at a time; it is cleared on the UI thread when the page
     * arrives.
     */
    private boolean fetchingDetail = false;

    /**
     * All four handlers post to the main looper, so their runnables may touch views; the speaker
     * calls are moved to new threads inside them.
     */
    Handler hCatchSoundTouchPlay = new Handler(Looper.getMainLooper());
    Handler hCheckSoundTouchStatus = new Handler(Looper.getMainLooper());
    Handler hSwitchStream = new Handler(Looper.getMainLooper());
    Handler hUpdateFromCast = new Handler(Looper.getMainLooper());

    // Polls the speaker until it plays after a seek, then starts the video at the same position.
    final Runnable mCatchSoundTouchPlay = new Runnable() {
        @Override
        public void run() {
            // Each poll runs the status request on a new thread and reposts itself every 100 ms
            // until PLAYING; stopHandlers and pausedUI remove pending polls.
            new Thread(() -> {
                SoundTouchController controller = speaker();
                if (controller == null) return;
                if (controller.getPlaybackStatus().equals("PLAYING")) {
                    controller.cancelPauseAudio();
                    runOnUiThread(MainActivity.this::resumeVideo);
                } else hCatchSoundTouchPlay.postDelayed(this, 100);
            }).start();
        }
    };

    /**
     * Posted with a delay by resumeVideo; local() is checked again because the playback mode can
     * change during the wait.
     */
    final Runnable mStartVideo = () -> {
        if (local()) Utils.player.start(false);
    };

    // Every 10 s while playing: a speaker paused or stopped before the end pauses the video too.
    final Runnable mCheckSoundTouchStatus = new Runnable() {
        @Override
        public void run() {
            new Thread(() -> {
                SoundTouchController controller = speaker();
                if (controller == null) return;
                String status = controller.getPlaybackStatus();
                // Example: position 60000 and duration 62500 leave 2500 ms, under 3000, so a
                // stopped speaker near the end does not pause the video and the check keeps
                // repeating. After it pauses the video it is not reposted.
                if ((status.equals("PAUSED") || status.equals("STOPPED") || status.equals("IDLE"))
                        && playerDuration - playerPosition > 3000) {
                    runOnUiThread(() -> {
                        // pausedUI also covers a video stopped by the sleep timer, which pause skips.
                        if (local()) {
                            Utils.player.pause();
                            pausedUI();
                        } else if (Utils.remoteMediaClient != null) Utils.remoteMediaClient.pause();
                    });
                } else hCheckSoundTouchStatus.postDelayed(this, 10 * 1000);
            }).start();
        }
    };

    // A stream that has not started playing 15 s after its load is opened once more.
    final Runnable mSwitchStream = new Runnable() {
        @Override
        public void run() {
            // A video cleared by stopPlayback, or one already reloaded, is left alone.
            if (streamSwitched || Utils.curVideo == null) return;
            streamSwitched = true;
            // The local reload starts the source again, and loadLocal posts this runnable again,
            // but streamSwitched makes that post return at once. The cast reload resumes at
            // playerPosition.
            if (local()) loadLocal(Utils.curVideo);
            else loadCastVideo(Utils.curVideo, playerPosition);
        }
    };

    final Runnable mUpdateFromCast = new Runnable() {
        @Override
        public void run() {
            // Polling ends once the remote client is gone; otherwise it repeats every 500 ms.
            if (Utils.remoteMediaClient == null) return;
            playerPosition = Utils.remoteMediaClient.getApproximateStreamPosition();
            playerDuration = Utils.remoteMediaClient.getStreamDuration();
            if (autoTimeSlider) showPosition();
            hUpdateFromCast.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        lYouTube = findViewById(R.id.youtube_layout);
        vController = findViewById(R.id.player_controller);
        pbPlayer = findViewById(R.id.player_load);
        sbProgress = findViewById(R.id.player_progress);
        tvPosition = findViewById(R.id.player_position);
        ibPlay = findViewById(R.id.player_play);
        ibResync = findViewById(R.id.player_resync);
        ibBackward = findViewById(R.id.player_backward);
        ibForward = findViewById(R.id.player_forward);
        ibNext = findViewById(R.id.player_next);
        ibOrder = findViewById(R.id.player_order);
        ivCast = findViewById(R.id.cast_image);
        rvDetail = findViewById(R.id.detail_list);

        // Fonts come from Utils; the nav buttons share the semi-bold face.
        tvPosition.setTypeface(Utils.regularPanton);
        for (int id : new int[]{R.id.nav_search, R.id.nav_library, R.id.nav_settings, R.id.nav_info})
            ((Button) findViewById(id)).setTypeface(Utils.semiBoldPanton);
        // Full opacity marks RepeatOne, 0.4 any other play order; changeOrder keeps the same rule.
        ibOrder.setAlpha(Utils.selPlayOrder == Utils.PlayOrder.RepeatOne ? 1f : 0.4f);

        // Stored in Utils so other code reaches the view; the callback routes its events here.
        Utils.player = findViewById(R.id.video_player);
        Utils.player.setCallback(new PlayerCallback());
        lYouTube.onDismiss = this::stopPlayback;

        detailLayoutManager = new LinearLayoutManager(this);
        detailListAdapter = new DetailListAdapter(this);
        rvDetail.setLayoutManager(detailLayoutManager);
        rvDetail.setAdapter(detailListAdapter);
        rvDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Example: with 50 items loaded, reaching item 40 gives 40 >= 40 and asks for the next
            // page; fetchDetailPage ignores repeats while one is loading or the token was used.
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The favorite playlist's next page loads once 80% of the list has been seen.
                if (dy > 0 && Utils.selListMode == Utils.ListMode.YouTube
                        && detailLayoutManager.findLastVisibleItemPosition() >= detailLayoutManager.getItemCount() * 0.8)
                    fetchDetailPage();
            }
        });
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here, with the drag position converted to
                // milliseconds; the video is not moved until the touch ends.
                if (fromUser) tvPosition.setText(Utils.formatTime(getPositionValue(progress), false));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                autoTimeSlider = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // syncTo pauses both outputs, seeks and restarts them from the chosen time, and
                // turns automatic updates back on.
                syncTo(getPositionValue(seekBar.getProgress()));
            }
        });

        // After a recreation the fragment manager restores the shown page, so the Search page is
        // added only on a first start.
        if (savedInstanceState == null) openPage(findViewById(R.id.nav_search));
        sessionManagerListener = new CastSessionListener(this);
        // The notice is fetched only when a notice URL is set; NoticeListener receives the JSON
        // with the root view.
        if (YouTube.noticeUrl != null)
            AndroidNetworking.get(YouTube.noticeUrl).build().getAsJSONObject(new NoticeListener(this, findViewById(android.R.id.content)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so cast session events arrive only
        // while the screen is in front.
        CastContext.getSharedInstance(this).getSessionManager().addSessionManagerListener(sessionManagerListener, CastSession.class);
    }

    @Override
    protected void onPause() {
        CastContext.getSharedInstance(this).getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending polls, retries and cast updates are removed so none runs against this destroyed
        // screen.
        stopHandlers();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation recomputes full-screen mode; landscape with the panel open hides the bottom
        // bar.
        setPanel(lYouTube.minimized);
    }

    @Override
    public void onBackPressed() {
        // Back first minimizes an open panel and leaves the screen only when the panel is
        // minimized or hidden.
        if (lYouTube.getVisibility() == View.VISIBLE && !lYouTube.minimized) setPanel(true);
        else super.onBackPressed();
    }

    /**
     * Billing results of the purchase started from the Info page go to that page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment page = page();
        if (page instanceof InfoFragment) page.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Code 22 comes from Utils.isStoragePermissionGranted; a grant retries the collections that
     * did not load, as the Library page does for its own request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is part of the loop condition, so other requests skip the loop entirely.
        for (int i = 0; requestCode == 22 && i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                // Each collection is loaded only if it has not loaded yet, and its flag keeps the
                // result, so a failed load is tried again on the next grant.
                if (!Utils.bLoadedBoTubesPlaylists) Utils.bLoadedBoTubesPlaylists = Utils.loadBoTubesPlaylists();
                if (!Utils.bLoadedBoTubesSubscriptions) Utils.bLoadedBoTubesSubscriptions = Utils.loadBoTubesSubscriptions();
                if (!Utils.bLoadedFavoritePlaylists) Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists();
                // Reopening the Library page shows the collections that have just loaded.
                if (page() instanceof LibraryFragment) openPage(findViewById(R.id.nav_library));
            }
        }
    }

    // ---- pages and bottom bar

    public void openPage(View v) {
        // The view's id picks the page, and any id not listed opens Search.
        int id = v.getId();
        // The Settings page is created once and reused; the other pages are new on every tap.
        Fragment page = id == R.id.nav_library ? LibraryFragment.newInstance()
                : id == R.id.nav_settings ? (settingsPage == null ? settingsPage = SettingsFragment.newInstance() : settingsPage)
                : id == R.id.nav_info ? InfoFragment.newInstance() : SearchFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, page).commit();
        // Opening a page minimizes a visible player so the page can be used.
        if (lYouTube.getVisibility() == View.VISIBLE) setPanel(true);
    }

    private Fragment page() {
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    // ---- playback

    public void playVideo(Media media) {
        // loadId is raised before anything else, so workers from the previous load see a mismatch
        // and drop their results.
        int load = ++loadId;
        Utils.curVideo = media;
        // Stops both players, the FFmpeg run and all handlers before the new video's state is set.
        resetPlayer();
        willPlay = true;
        streamSwitched = false;
        pbPlayer.setVisibility(View.VISIBLE);
        sbProgress.setEnabled(false);
        // The next button stays hidden until ShowNextButton is run for a known successor.
        ibNext.setVisibility(View.INVISIBLE);
        lYouTube.setVisibility(View.VISIBLE);
        setPanel(false);
        fillDetail(media, load);

        // Newest first, each id once.
        Utils.playHistories.remove(media.mediaId);
        Utils.playHistories.add(0, media.mediaId);
        Utils.sharedPref.edit().putString(getString(R.string.key_play_history), TextUtils.join("\u00AE", Utils.playHistories)).apply();
        Utils.canReview++;

        // tip always returns true, so each tip appears once and its flag stays set.
        Utils.rotationTVShown = tip(Utils.rotationTVShown, R.string.key_rotation_tip, "Turn your phone sideways to watch the video in full screen");
        if (Utils.selListMode != Utils.ListMode.Related)
            Utils.orderTVShown = tip(Utils.orderTVShown, R.string.key_order_tip, "Tap the repeat button at the top right to repeat one video");

        // The video loads only after the speaker has its audio, on the UI thread and only while
        // this load is current. The local or cast choice is made at that moment.
        prepareAudio(media, load, () -> {
            if (local()) loadLocal(media);
            else loadCastVideo(media, 0);
        });
    }

    /**
     * Plays or pauses the current video and the speaker with it; a stopped video starts again.
     */
    public void toggle() {
        // Taps while the spinner shows are ignored, so a load or sync cannot be interrupted
        // halfway.
        if (Utils.curVideo == null || pbPlayer.getVisibility() == View.VISIBLE) return;
        // A local player that is not prepared, or an idle receiver, needs a full reload. Otherwise
        // a playing video pauses with its speaker, and a paused one is synced from where it
        // stopped.
        if (local() ? !Utils.player.isPrepared() : lastCastPlayerState == MediaStatus.PLAYER_STATE_IDLE)
            playVideo(Utils.curVideo);
        else if (isPlaying()) pausePlayback();
        else syncTo(playerPosition);
    }

    /**
     * Loads on the receiver from position; the first PLAYING (CastStatusListener) then syncs the
     * speaker, so willPlay and castReady are reset for each load.
     */
    void loadCastVideo(Media media, long position) {
        // castReady is cleared here; the first PLAYING after this load then starts the speaker
        // sync.
        Utils.castReady = false;
        willPlay = true;
        lastCastPlayerState = -1;
        lastCastIdleReason = -1;
        // Kept so the progress label shows the start point and mSwitchStream reloads from it.
        playerPosition = position;
        showPosition();
        pbPlayer.setVisibility(View.VISIBLE);
        // Any earlier retry is removed first, so one 15 s timer runs per load.
        hSwitchStream.removeCallbacks(mSwitchStream);
        hSwitchStream.postDelayed(mSwitchStream, 15 * 1000);
        // The receiver gets the stream as buffered MP4, plays at once and starts from position.
        Utils.remoteMediaClient.load(new MediaInfo.Builder(streamOf(media)).setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).build(), true, position);
    }

    long getPositionValue(int progress) {
        // Multiplying before dividing keeps precision in long arithmetic. Example: progress 250 of
        // a max of 1000 on a 200000 ms video gives 50000 ms.
        return playerDuration * progress / sbProgress.getMax();
    }

    private void loadLocal(Media media) {
        // The retry timer restarts, and onPlaybackReady cancels it once the video is ready.
        hSwitchStream.removeCallbacks(mSwitchStream);
        hSwitchStream.postDelayed(mSwitchStream, 15 * 1000);
        Utils.player.setSource(Uri.parse(streamOf(media)), true);
    }

    /**
     * On a worker: the speaker pauses, the audio file is made (once per video and media type),
     * the server is started once and the speaker is given its address; then runs on the UI thread.
     */
    private void prepareAudio(Media media, int load, Runnable then) {
        // FFmpeg.execute and the speaker calls block, so the whole sequence runs on its own
        // thread.
        new Thread(() -> {
            SoundTouchController controller = speaker();
            // Pausing first silences the previous audio while the new file is made.
            if (controller != null) controller.pause();
            // The preferred type picks MP3 with libmp3lame; any other type gives an m4a file with
            // AAC.
            boolean mp3 = "MP3".equals(Utils.allMediaTypes[Utils.preferredMediaType]);
            String name = media.mediaId + (mp3 ? ".mp3" : ".m4a");
            File file = new File(Utils.audioDir, name);
            // FFmpeg writes to the part_ name and the file is renamed only on success. A failed or
            // cancelled run never leaves a partial file under the final name, which the exists
            // check would otherwise reuse.
            File part = new File(Utils.audioDir, "part_" + name);
            // -y overwrites a part file left by an earlier run, and -vn drops the picture. A
            // nonzero exit or a failed rename counts as failure.
            if (!file.exists() && (FFmpeg.execute(new String[]{"-y", "-i", streamOf(media), "-vn", "-c:a",
                    mp3 ? "libmp3lame" : "aac", part.getPath()}) != 0 || !part.renameTo(file))) {
                // resetPlayer cancels FFmpeg after raising loadId, so a cancelled run fails here
                // without an error dialog.
                if (load == loadId) runOnUiThread(this::videoFailed);
                return;
            }
            // Locking the class keeps two workers from starting two servers. A start that throws
            // leaves Utils.server null, so the next call tries again.
            synchronized (MainActivity.class) {
                if (Utils.server == null) {
                    try {
                        NanoHTTPD server = new AudioServer();
                        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                        Utils.server = server;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The checks after the slow steps drop work that a newer load or a dismiss has
            // replaced.
            if (load != loadId) return;
            String url = "http://" + Utils.ip + ":" + AudioServer.PORT + "/" + name;
            // No current speaker, or a refused address, reports error 9 and leaves the video
            // unloaded.
            if (controller == null || !controller.initialize(url, metaData(media, url, mp3))) {
                if (load == loadId) showError(ERROR_9);
                return;
            }
            // loadId is read again on the UI thread because a new load may start between posting
            // and running.
            runOnUiThread(() -> {
                if (load == loadId) then.run();
            });
        }).start();
    }

    /**
     * The video is caught paused at playerPosition: the speaker seeks there and plays, and
     * mCatchSoundTouchPlay starts the video once the speaker reports playing.
     */
    private void startSpeaker() {
        // Needs a pending start and a chosen speaker; clearing willPlay makes later ready events
        // no-ops.
        if (!willPlay || Utils.curUUID == null) return;
        willPlay = false;
        // The load and position are captured on the UI thread, so the worker seeks to the point
        // where the video was caught.
        int load = loadId;
        long position = playerPosition;
        new Thread(() -> {
            SoundTouchController controller = speaker();
            if (controller == null || load != loadId) return;
            // The position is sent in the form Utils.formatTime gives with its flag set.
            boolean ok = controller.seek(Utils.formatTime(position, true));
            if (load != loadId) return;
            if (ok) {
                // Removing before posting keeps a single polling loop.
                hCatchSoundTouchPlay.removeCallbacks(mCatchSoundTouchPlay);
                hCatchSoundTouchPlay.post(mCatchSoundTouchPlay);
            } else showError(ERROR_9);
        }).start();
    }

    /**
     * The speaker was sent to whole seconds of playerPosition; the video starts there,
     * Utils.videoDelay later. For the cast this ends the sync, so the coming PLAYING is not
     * taken for a first one even after the PAUSED that follows a connection cleared castReady.
     */
    private void resumeVideo() {
        // Example: playerPosition 12345 with videoDelay 0.3 gives 12000 - 300 = 11700, so the
        // video seeks there with no wait. At 200 with delay 0.5, ahead is -500, so the video seeks
        // to 0 and waits 500 ms. A negative delay moves the video ahead of the speaker.
        long ahead = playerPosition / 1000 * 1000 - (long) (Utils.videoDelay * 1000);
        long position = Math.max(0, ahead);
        if (local()) {
            Utils.player.seekTo(position);
            // Near a video's start the delay is kept by waiting before the video starts.
            hCatchSoundTouchPlay.postDelayed(mStartVideo, position - ahead);
        } else if (Utils.remoteMediaClient != null) {
            // Set before seek and play, so the PLAYING that follows is not taken as the first one
            // of a load.
            Utils.castReady = true;
            Utils.remoteMediaClient.seek(position);
            Utils.remoteMediaClient.play();
        }
    }

    /**
     * Pauses the video at position and plays both from there again (seek, resync, resume).
     */
    private void syncTo(long position) {
        if (Utils.curVideo == null) return;
        // Cancels polling, status checks and the stream retry, so no old runnable starts the video
        // during the new sync.
        stopHandlers();
        playerPosition = position;
        autoTimeSlider = true;
        willPlay = true;
        showPosition();
        pbPlayer.setVisibility(View.VISIBLE);
        // Resync stays disabled until playingUI runs for the restarted video.
        ibResync.setEnabled(false);
        if (local()) {
            Utils.player.togglePlay(false);
            Utils.player.seekTo(position);
            // startSpeaker runs at once here, without waiting for onPlaybackReady, because the
            // local video is already prepared.
            startSpeaker();
        } else if (lastCastPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
            // A receiver that ended or stopped ignores seeks: the video is loaded there again.
            loadCastVideo(Utils.curVideo, position);
        } else {
            // Clearing castReady and the recorded state makes the next PLAYING start the speaker
            // sync, as after a load.
            Utils.castReady = false;
            lastCastPlayerState = -1;
            Utils.remoteMediaClient.seek(position);
            Utils.remoteMediaClient.play();
        }
    }

    private void pausePlayback() {
        if (local()) Utils.player.pause();
        else Utils.remoteMediaClient.pause();
        pauseSpeaker();
    }

    private boolean isPlaying() {
        return local() ? Utils.player.isPlaying() : lastCastPlayerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    private void pauseSpeaker() {
        SoundTouchController controller = speaker();
        // The speaker calls run on a new thread, and pauseAudio always comes before pause.
        if (controller != null) new Thread(() -> {
            controller.pauseAudio();
            controller.pause();
        }).start();
    }

    private void stopHandlers() {
        // mStartVideo shares this handler, so a delayed video start is cancelled as well.
        hCatchSoundTouchPlay.removeCallbacks(mCatchSoundTouchPlay);
        hCatchSoundTouchPlay.removeCallbacks(mStartVideo);
        hCheckSoundTouchStatus.removeCallbacks(mCheckSoundTouchStatus);
        hSwitchStream.removeCallbacks(mSwitchStream);
        hUpdateFromCast.removeCallbacks(mUpdateFromCast);
    }

    private void resetPlayer() {
        stopHandlers();
        // A running conversion is cancelled, and its worker then sees a nonzero exit.
        FFmpeg.cancel();
        Utils.player.stop();
        // The receiver is stopped too, so switching modes leaves nothing playing on the other
        // side.
        if (Utils.remoteMediaClient != null) Utils.remoteMediaClient.stop();
        playerPosition = 0;
        playerDuration = 0;
        showPosition();
        pausedUI();
    }

    /**
     * The panel's dismissView: the video stops and the speaker pauses.
     */
    private void stopPlayback() {
        // Raising loadId makes in-flight workers drop their results.
        loadId++;
        resetPlayer();
        pauseSpeaker();
        // With no current video, toggle, syncTo and mSwitchStream do nothing.
        Utils.curVideo = null;
        setPanel(false);
    }

    private void pausedUI() {
        // Speaker polling and the periodic status check stop, but the seek bar stays enabled for
        // seeking while paused.
        hCatchSoundTouchPlay.removeCallbacks(mCatchSoundTouchPlay);
        hCheckSoundTouchStatus.removeCallbacks(mCheckSoundTouchStatus);
        pbPlayer.setVisibility(View.INVISIBLE);
        ibPlay.setImageResource(R.mipmap.play);
        ibPlay.setVisibility(View.VISIBLE);
        ibResync.setEnabled(false);
        ibBackward.setVisibility(View.INVISIBLE);
        ibForward.setVisibility(View.INVISIBLE);
    }

    private void playingUI() {
        pbPlayer.setVisibility(View.INVISIBLE);
        ibPlay.setImageResource(R.mipmap.pause);
        sbProgress.setEnabled(true);
        ibResync.setEnabled(true);
        autoTimeSlider = true;
        // The 10 s speaker check restarts with each start, so only one check runs.
        hCheckSoundTouchStatus.removeCallbacks(mCheckSoundTouchStatus);
        hCheckSoundTouchStatus.postDelayed(mCheckSoundTouchStatus, 10 * 1000);
        Utils.resyncTVShown = tip(Utils.resyncTVShown, R.string.key_resync_tip, "If the sound drifts from the video, tap the resync button");
        // The nudge arrows appear only while advanced sync is on.
        ibBackward.setVisibility(Utils.enableAdvancedSync ? View.VISIBLE : View.INVISIBLE);
        ibForward.setVisibility(Utils.enableAdvancedSync ? View.VISIBLE : View.INVISIBLE);
        if (Utils.enableAdvancedSync) {
            Utils.advancedSyncTVShown = tip(Utils.advancedSyncTVShown, R.string.key_advanced_sync_tip, "The arrows beside play move the video 0.1s back or forward against the sound");
        }
    }

    private void showPosition() {
        // Example: 30000 ms of a 120000 ms video with a max of 1000 gives 250.
        sbProgress.setProgress(playerDuration > 0 ? (int) (playerPosition * sbProgress.getMax() / playerDuration) : 0);
        tvPosition.setText(Utils.formatTime(playerPosition, false));
    }

    /**
     * End of a local video, as IDLE_REASON_FINISHED in CastStatusListener.
     */
    private void onVideoEnd() {
        // RepeatOne replays through playVideo, so the replay is a fresh load with a new audio
        // sync.
        Utils.player.stop();
        if (Utils.selPlayOrder == Utils.PlayOrder.RepeatOne) {
            playVideo(Utils.curVideo);
            return;
        }
        boolean related = Utils.selListMode == Utils.ListMode.Related;
        // Outside Related mode the next video is always tried; in Related mode only with autoplay
        // on.
        if ((!related || Utils.autoplay) && startNext()) return;
        pausedUI();
        Utils.replayTVShown = tip(Utils.replayTVShown, R.string.key_replay_tip, "Tap play to watch the video again");
        // The dialog appears only when autoplay in Related mode found no related video.
        if (related && Utils.autoplay)
            new MaterialDialog.Builder(this)
                    .title(R.string.app_name)
                    .content("No related videos found")
                    .positiveText("OK")
                    .autoDismiss(false)
                    .cancelable(false)
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .show();
    }

    /**
     * Plays Utils.nextVideo, in Related mode a random related video; false if there is none.
     */
    private boolean startNext() {
        // Shuffling in place and taking the first item picks a random related video; the playNext
        // button also comes here.
        if (Utils.nextVideo == null && Utils.selListMode == Utils.ListMode.Related && relatedVideos.size() > 0) {
            Utils.shuffleArray(relatedVideos);
            Utils.nextVideo = relatedVideos.get(0);
        }
        if (Utils.nextVideo == null) return false;
        playVideo(Utils.nextVideo);
        return true;
    }

    private void videoFailed() {
        resetPlayer();
        pauseSpeaker();
        showError(ERROR_10);
    }

    private void showError(String content) {
        // Sets Utils.reviewed and stores it under the review key with the app version appended.
        Utils.reviewed = true;
        Utils.sharedPref.edit().putBoolean(getString(R.string.key_review) + Utils.appVer, Utils.reviewed).apply();
        // Posted to the UI thread because workers call this directly.
        runOnUiThread(() -> new MaterialDialog.Builder(this)
                .title(R.string.app_name)
                .content(content)
                .positiveText("OK")
                .autoDismiss(false)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    // Dismissing the panel runs onDismiss, which is stopPlayback.
                    lYouTube.dismissView();
                    dialog.dismiss();
                })
                .show());
    }

    /**
     * Shows a one-time tip unless it was shown; returns the new flag.
     */
    private boolean tip(boolean shown, int key, String text) {
        // Returns true even when the tip was already shown, so callers can assign the result to
        // their flag.
        if (!shown) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            Utils.sharedPref.edit().putBoolean(getString(key), true).apply();
        }
        return true;
    }

    private static boolean local() {
        return Utils.playbackMode == Utils.PlaybackMode.Local;
    }

    private static SoundTouchController speaker() {
        // Null when no speaker UUID is chosen or no controller is known for it.
        return Utils.curUUID == null ? null : Utils.allControllers.get(Utils.curUUID);
    }

    private static String streamOf(Media media) {
        return YouTube.streamUrl + media.mediaId + ".mp4";
    }

    /**
     * DIDL-Lite for SetAVTransportURI, escaped because the controller inserts it as is.
     */
    private static String metaData(Media media, String url, boolean mp3) {
        // The title is encoded first so the XML stays valid, then the whole text is encoded again.
        // Example: a title "A & B" becomes "A &amp; B" and then "A &amp;amp; B". A null title is
        // written as "null".
        return TextUtils.htmlEncode("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + TextUtils.htmlEncode(String.valueOf(media.title))
                + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:"
                + (mp3 ? "audio/mpeg" : "audio/mp4") + ":*\">" + url + "</res></item></DIDL-Lite>");
    }

    // ---- detail list under the player

    private void fillDetail(Media media, int load) {
        // Each load clears the successor and the related pool before the list is rebuilt.
        Utils.nextVideo = null;
        relatedVideos.clear();
        if (Utils.selListMode == Utils.ListMode.Related) {
            // Related mode fetches the list on a worker, leaving out the playing video's own id.
            Utils.detailList.clear();
            new Thread(() -> {
                List<Media> list = fetchVideos(videoIds(YouTube.getRelatedVideos(media.mediaId), "id",
                        Collections.singleton(media.mediaId)));
                runOnUiThread(() -> {
                    // A list arriving after a newer load or a dismiss is dropped.
                    if (load != loadId) return;
                    relatedVideos.addAll(list);
                    detailListAdapter.addItemList(list);
                    if (!list.isEmpty()) runOnUiThread(new ShowNextButton(this));
                });
            }).start();
        } else {
            // Limited mode shows the selected playlist; other modes keep the list already in
            // Utils.detailList.
            if (Utils.selListMode == Utils.ListMode.Limited) {
                Utils.detailList.clear();
                Utils.detailList.addAll(Utils.selPlaylistVideos);
            }
            setNext(media);
        }
        // The adapter refreshes at once, so Related mode shows an empty list until the fetch
        // returns.
        detailListAdapter.updateData();
        rvDetail.scrollToPosition(0);
    }

    /**
     * The successor in the playlist shown below the player; at the end of a favorite playlist's
     * loaded part the next page is fetched first.
     */
    private void setNext(Media media) {
        // Linear search by id; the first match decides, and a video not in the list leaves no
        // successor.
        for (int i = 0; i < Utils.detailList.size(); i++) {
            if (Utils.detailList.get(i).mediaId.equals(media.mediaId)) {
                if (i + 1 < Utils.detailList.size()) {
                    Utils.nextVideo = Utils.detailList.get(i + 1);
                    runOnUiThread(new ShowNextButton(this));
                } else if (Utils.selListMode == Utils.ListMode.YouTube) fetchDetailPage();
                return;
            }
        }
    }

    private void fetchDetailPage() {
        // The token and playlist are captured, so the worker and the later check use the values
        // this request began with.
        String token = Utils.detailPageToken;
        String playlistId = Utils.detailPlaylistId;
        // Stops while a page is loading, when no page is left (null token), or when this token was
        // already requested.
        if (fetchingDetail || token == null || playlistId == null || Utils.detailPageTokenSet.contains(token)) return;
        fetchingDetail = true;
        // The token is marked before the request, so a failed request is not sent again with the
        // same token.
        Utils.detailPageTokenSet.add(token);
        new Thread(() -> {
            JSONObject page = YouTube.getPlaylistItems(playlistId, token);
            // A reply without nextPageToken sets null, which ends paging.
            if (page != null) Utils.detailPageToken = page.optString("nextPageToken", null);
            // Ids already in the playlist's list are skipped, and new ones are recorded on the
            // worker.
            List<String> ids = videoIds(page, "contentDetails", Utils.detailVideoIdList);
            Utils.detailVideoIdList.addAll(ids);
            List<Media> list = fetchVideos(ids);
            runOnUiThread(() -> {
                fetchingDetail = false;
                // The page is dropped if the user opened another playlist or left YouTube mode
                // meanwhile.
                if (!playlistId.equals(Utils.detailPlaylistId) || Utils.selListMode != Utils.ListMode.YouTube) return;
                detailListAdapter.addItemList(list);
                if (Utils.nextVideo == null && Utils.curVideo != null) setNext(Utils.curVideo);
            });
        }).start();
    }

    /**
     * The items' key.videoId values, each once and none of seen.
     */
    private static List<String> videoIds(JSONObject page, String key, Collection<String> seen) {
        // Example: items whose videoIds are [a, b, a, c] with seen {c} give [a, b]. A missing
        // page, item list or key gives an empty list.
        List<String> ids = new ArrayList<>();
        JSONArray items = page == null ? null : page.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject object = items.optJSONObject(i).optJSONObject(key);
            String id = object == null ? null : object.optString("videoId", null);
            if (id != null && !ids.contains(id) && !seen.contains(id)) ids.add(id);
        }
        return ids;
    }

    /**
     * Details of the videos, in order, keeping those with duration, definition and views.
     */
    private static List<Media> fetchVideos(List<String> ids) {
        List<Media> list = new ArrayList<>();
        // Empty ids send no request; otherwise one request covers every id.
        JSONObject result = ids.isEmpty() ? null : YouTube.getVideoDetails(ids.toArray(), "snippet,contentDetails,statistics");
        JSONArray items = result == null ? null : result.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item.optJSONObject("snippet");
            JSONObject details = item.optJSONObject("contentDetails");
            JSONObject stats = item.optJSONObject("statistics");
            JSONObject thumbs = snippet == null ? null : snippet.optJSONObject("thumbnails");
            // Items without thumbnails, duration, definition or view count are skipped.
            if (thumbs == null || details == null || stats == null || !details.has("duration")
                    || !details.has("definition") || !stats.has("viewCount")) continue;
            String image = null;
            // The first of maxres, standard and high that exists becomes the large image.
            for (String size : new String[]{"maxres", "standard", "high"})
                if (image == null && thumbs.has(size)) image = thumbs.optJSONObject(size).optString("url", null);
            // Likes and dislikes stay null when absent; showLikes prints a null like count as 0.
            JSONObject medium = thumbs.optJSONObject("medium");
            list.add(new Media(item.optString("id"), "youtube#video", snippet.optString("title", null),
                    snippet.optString("channelTitle", null), snippet.optString("publishedAt", null),
                    medium == null ? null : medium.optString("url", null), image, snippet.optString("description", null),
                    Utils.convertDuration(details.optString("duration")), Utils.convertCount(stats.optString("viewCount")),
                    stats.has("likeCount") ? Utils.convertCount(stats.optString("likeCount")) : null,
                    stats.has("dislikeCount") ? Utils.convertCount(stats.optString("dislikeCount")) : null,
                    details.optString("definition")));
        }
        return list;
    }

    // ---- player panel buttons

    public void toggleController(View v) {
        // A tap on the minimized panel opens it; on the open panel it shows or hides the controls.
        if (lYouTube.minimized) setPanel(false);
        else vController.setVisibility(vController.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    public void closePlayer(View v) {
        // Goes through the panel's dismiss, which ends in stopPlayback.
        lYouTube.dismissView();
    }

    public void playPause(View v) {
        toggle();
    }

    public void resync(View v) {
        // Syncs both outputs again from the current position.
        syncTo(playerPosition);
    }

    public void nudgeBackward(View v) {
        nudge(-100);
    }

    public void nudgeForward(View v) {
        nudge(100);
    }

    public void playNext(View v) {
        startNext();
    }

    public void changeOrder(View v) {
        // Toggles between RepeatOne and Sequential; any other order becomes RepeatOne.
        Utils.selPlayOrder = Utils.selPlayOrder == Utils.PlayOrder.RepeatOne ? Utils.PlayOrder.Sequential : Utils.PlayOrder.RepeatOne;
        boolean repeat = Utils.selPlayOrder == Utils.PlayOrder.RepeatOne;
        ibOrder.setAlpha(repeat ? 1f : 0.4f);
        Toast.makeText(this, repeat ? "Repeat one" : "Play in order", Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves the video by ms against the sound and keeps the offset as the video delay setting.
     */
    private void nudge(long ms) {
        // The delay is rounded to tenths and clamped to [-2, 2]. Example: 0.3 s nudged forward
        // gives 3 - 1 = 2, so 0.2. Since resumeVideo subtracts the delay, the stored value keeps
        // the same offset at the next sync.
        Utils.videoDelay = Math.max(-2f, Math.min(2f, Math.round(Utils.videoDelay * 10 - ms / 100f) / 10f));
        Utils.sharedPref.edit().putFloat(getString(R.string.key_video_delay), Utils.videoDelay).apply();
        if (local()) Utils.player.seekTo(Utils.player.getCurrentPosition() + ms);
        else Utils.remoteMediaClient.seek(Utils.remoteMediaClient.getApproximateStreamPosition() + ms);
    }

    /**
     * Minimized, the panel leaves the page usable; in landscape the open panel shows only the
     * video, without the bottom bar.
     */
    private void setPanel(boolean minimized) {
        // Full screen needs an open, visible panel in landscape; minimizing always keeps the
        // bottom bar.
        boolean full = !minimized && lYouTube.getVisibility() == View.VISIBLE
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        lYouTube.setMode(minimized, full);
        vController.setVisibility(minimized ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.main_bar).setVisibility(full ? View.GONE : View.VISIBLE);
    }

    // ---- content header (content_item)

    public void toggleDescription(View v) {
        // The flag is global, so the description stays open or closed for later videos.
        Utils.openedDescription = !Utils.openedDescription;
        detailListAdapter.updateData();
    }

    public void showLikes(View v) {
        if (Utils.curVideo == null) return;
        String text = (Utils.curVideo.likes == null ? "0" : Utils.curVideo.likes) + " likes";
        if (Utils.curVideo.dislikes != null) text += " · " + Utils.curVideo.dislikes + " dislikes";
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void openSpeakers(View v) {
        // Speakers are chosen on the Settings page, which also minimizes the player.
        openPage(findViewById(R.id.nav_settings));
    }

    // ---- Settings page

    public void openPlayHistory(View v) {
        PlayHistoryVideosFragment.newInstance().show(getSupportFragmentManager(), "Play_History_Videos_Fragment");
    }

    public void clearPlayHistory(View v) {
        Utils.playHistories.clear();
        // The stored history is cleared as well, so it stays empty after a restart.
        Utils.sharedPref.edit().putString(getString(R.string.key_play_history), "").apply();
        Toast.makeText(this, "Play history cleared", Toast.LENGTH_SHORT).show();
    }

    public void clearSearchHistory(View v) {
        Utils.searchHistories.clear();
        Utils.sharedPref.edit().putString(getString(R.string.key_search_history), "").apply();
        Toast.makeText(this, "Search history cleared", Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes the row's speaker current. The old group is ended; a loaded video moves its sound to
     * the new speaker.
     */
    public void selectGroup(View v) {
        // The row's tag holds the speaker's UUID; tapping the current speaker does nothing.
        String uuid = (String) v.getTag();
        if (uuid == null || uuid.equals(Utils.curUUID)) return;
        // Whether the video was playing is read before pausing, and it decides whether playback
        // resumes.
        boolean wasPlaying = Utils.curVideo != null && isPlaying();
        if (wasPlaying) pausePlayback();
        SoundTouchController old = speaker();
        // The old master's zone is set empty on a worker only when it had members.
        if (old != null && !Utils.slaveUUIDs.isEmpty()) new Thread(() -> old.setZone(new HashSet<>())).start();
        Utils.slaveUUIDs.clear();
        Utils.curUUID = uuid;
        // Saves the choice, marks the active controllers and refreshes the Settings page.
        saveGroup();
        // The audio is prepared again for the new speaker under the current loadId, so a newer
        // load drops it.
        if (Utils.curVideo != null) prepareAudio(Utils.curVideo, loadId, () -> {
            if (wasPlaying) syncTo(playerPosition);
        });
    }

    /**
     * Join or Leave of a row: another speaker enters or leaves the current speaker's zone; Leave
     * on the current speaker ends the group.
     */
    public void joinGroup(View v) {
        String uuid = (String) v.getTag();
        SoundTouchController master = speaker();
        if (uuid == null || master == null) return;
        // Leave on the current speaker empties the group; on another row, remove toggles the
        // membership.
        if (uuid.equals(Utils.curUUID)) Utils.slaveUUIDs.clear();
        else if (!Utils.slaveUUIDs.remove(uuid)) Utils.slaveUUIDs.add(uuid);
        // The worker gets a copy, so later taps cannot change the set it sends.
        Set<String> slaves = new HashSet<>(Utils.slaveUUIDs);
        new Thread(() -> master.setZone(slaves)).start();
        saveGroup();
    }

    private void saveGroup() {
        // A controller is active when it is the current speaker or a member of its zone.
        for (Map.Entry<String, SoundTouchController> entry : Utils.allControllers.entrySet())
            entry.getValue().active = entry.getKey().equals(Utils.curUUID) || Utils.slaveUUIDs.contains(entry.getKey());
        SharedPreferences.Editor editor = Utils.sharedPref.edit();
        editor.putString(getString(R.string.key_cur_uuid), Utils.curUUID);
        // An empty member set is removed rather than stored.
        if (Utils.slaveUUIDs.isEmpty()) editor.remove(getString(R.string.key_slave_uuids));
        else editor.putStringSet(getString(R.string.key_slave_uuids), new HashSet<>(Utils.slaveUUIDs));
        editor.apply();
        Fragment page = page();
        // Refreshes the Settings page only when it is the page shown.
        if (page instanceof SettingsFragment) ((SettingsFragment) page).updateUI();
    }

    // ---- Info page

    public void contactUs(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, Utils.emailSubject);
        // The body includes the lifetime service status for support.
        intent.putExtra(Intent.EXTRA_TEXT, Utils.emailBody + "\nLifetime Service: " + (Utils.activated ? "Unlocked" : "Locked") + "\n\n");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a mail app the intent finds no activity, and a toast says so.
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void review(View v) {
        RateFragment.newInstance().show(getSupportFragmentManager(), "Rate_Fragment");
    }

    public void openWebsite(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.websiteUrl)));
    }

    public void openPrivacyPolicy(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.privacyUrl)));
    }

    /**
     * The local player's events, counterparts of the cast states in CastStatusListener; ignored
     * while casting.
     */
    private class PlayerCallback implements VideoCallback {
        @Override
        public void onVideoProgressUpdate(long currentTime) {
            // Events from the local player are ignored while casting.
            if (!local()) return;
            playerPosition = currentTime;
            if (autoTimeSlider) showPosition();
        }

        @Override
        public void onPrepared(VideoPlayer player) {
            if (!local()) return;
            // Duration in milliseconds, used for the seek bar and the end check.
            playerDuration = player.getDuration();
            player.mute();
            player.start(true);
        }

        @Override
        public void onPlaybackReady() {
            if (!local()) return;
            // A ready video cancels the reload timer, and its position becomes the point the
            // speaker seeks to.
            hSwitchStream.removeCallbacks(mSwitchStream);
            playerPosition = Utils.player.getCurrentPosition();
            startSpeaker();
        }

        @Override
        public void onImmediatePlay(VideoPlayer player) {
        }

        @Override
        public void onBuffering(VideoPlayer player, int buffering) {
        }

        @Override
        public void onCompletion(VideoPlayer player) {
            if (local()) onVideoEnd();
        }

        @Override
        public void onStarted() {
            // playingUI also restarts the 10 s speaker status check.
            if (local()) playingUI();
        }

        @Override
        public void onPaused() {
            if (local()) pausedUI();
        }

        @Override
        public void onError() {
            // A player error resets both players, pauses the speaker and shows error 10.
            if (local()) videoFailed();
        }
    }
}
