/*
 * A FrameLayout that runs an ExoPlayer, renders it into a child TextureView and reports playback
 * events through a VideoCallback. The player is built in onFinishInflate, so it exists only for
 * views inflated from a layout. Until then, and after release(), the getters return -1 or false
 * and most other methods return early. Preparing needs both a source from setSource and an
 * available surface, so prepare() is tried from each of those paths and runs once both are
 * present. Handlers run polling Runnables for progress, buffer percentage and a play-then-pause
 * check, which pause, stop and release cancel.
 */
package mitetec.botubes.Player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

public class VideoPlayer extends FrameLayout implements IUserMethods,
        TextureView.SurfaceTextureListener, Player.EventListener, VideoListener {

    private Context mContext;
    /**
     * Created in onFinishInflate and set to null by release(); public methods check it because the
     * view can outlive it.
     */
    private SimpleExoPlayer mPlayer;
    private DataSource.Factory mMediaDataSourceFactory;

    /**
     * Built in init as an adaptive selector fed by a bandwidth meter, then handed to the player in
     * onFinishInflate.
     */
    private DefaultTrackSelector mTrackSelector;
    private TextureView mTextureView;
    private Uri mSource;

    /**
     * Wraps the TextureView's SurfaceTexture; created when the texture becomes available, released
     * and cleared when it is destroyed.
     */
    private Surface mSurface;
    private boolean mSurfaceAvailable;
    /**
     * True from the call to player.prepare until the READY state that marks the player prepared;
     * prepareAsync uses it so it does not prepare twice.
     */
    private boolean mIsStartPrepare = false;
    /**
     * Set only in onPlayerStateChanged; it gates progress and buffer callbacks, mute, and whether
     * prepare() may run again.
     */
    private boolean mIsPrepared;
    /**
     * When false, the first READY after preparing only flips this to true, so a later READY report
     * is the one that marks the player prepared.
     */
    private boolean mAutoplay = false;

    /**
     * Latest size of the TextureView, kept so a change in video size can be fitted into it.
     */
    private int mInitialTextureWidth;
    private int mInitialTextureHeight;
    /**
     * Latest decoded video size, kept so a change in texture size can refit it.
     */
    private int mPlayerWidth;
    private int mPlayerHeight;

    private VideoCallback mCallback;

    public VideoPlayer(Context context) {
        super(context);
        init(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    @Override
    public void setSource(Uri source, boolean autoPlay) {
        // True when a source was already set; the old playback is then stopped and the new source
        // loaded directly, skipping prepare()'s surface check.
        boolean newSource = mSource != null;
        if (newSource) {
            stop();
        }
        mSource = source;
        mAutoplay = autoPlay;
        // Without a player yet, the source is only stored; the prepare() in onFinishInflate picks
        // it up.
        if (mPlayer != null) {
            if (newSource) {
                sourceChanged();
            } else {
                prepare();
            }
        }
    }

    @Override
    public void setCallback(VideoCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isPrepared() {
        return mPlayer != null && mIsPrepared;
    }

    @Override
    public boolean isPlaying() {
        // Requires both a play request and the READY state, so this is false while buffering even
        // though play was requested.
        return mPlayer != null && mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() == Player.STATE_READY;
    }

    @Override
    public long getDuration() {
        if (mPlayer == null) {
            return -1;
        }
        return mPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        if (mPlayer == null) {
            return -1;
        }
        return mPlayer.getCurrentPosition();
    }

    @Override
    public int getBufferedPercent() {
        if (mPlayer == null) {
            return -1;
        }
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public void start(boolean catchPlay) {
        if (mPlayer == null) {
            return;
        }
        togglePlay(true);
        // With catchPlay, mCatchPlay polls every 100 ms and pauses again once playback really
        // runs, reporting onPlaybackReady instead of onStarted.
        if (catchPlay) {
            if (hCatchPlay != null) {
                hCatchPlay.removeCallbacks(mCatchPlay);
                hCatchPlay.post(mCatchPlay);
            }
        } else if (mCallback != null) {
            mCallback.onStarted();
        }

        // Removing before posting keeps only one progress loop running, however often start is
        // called.
        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
            hUpdateProgress.post(mUpdateProgress);
        }
    }

    @Override
    public void seekTo(long time) {
        if (mPlayer != null) {
            mPlayer.seekTo(time);
        }
    }

    @Override
    public void setSpeed(float speed){
        if(mPlayer==null){
            return;
        }
        mPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public void mute() {
        // Muting before preparation throws rather than being ignored, unlike the other controls,
        // which return silently without a player.
        if (mPlayer == null || !mIsPrepared) {
            throw new IllegalStateException("You cannot mute player until the player is prepared.");
        }
        mPlayer.setVolume(0);
    }

    @Override
    public void pause() {
        // Nothing happens unless isPlaying() holds, so a pause while buffering neither clears the
        // play request nor fires onPaused.
        if (mPlayer != null && isPlaying()) {
            togglePlay(false);
            if (mCallback != null) {
                mCallback.onPaused();
            }
            if (hCatchPlay != null) {
                hCatchPlay.removeCallbacks(mCatchPlay);
            }
            if (hUpdateProgress != null) {
                hUpdateProgress.removeCallbacks(mUpdateProgress);
            }
        }
    }

    @Override
    public void stop() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.stop();
        // Clearing both flags lets prepare() and prepareAsync() run again for the next source.
        mIsStartPrepare = false;
        mIsPrepared = false;
        if (hCatchPlay != null) {
            hCatchPlay.removeCallbacks(mCatchPlay);
        }
        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
        }
    }

    @Override
    public void reset() {
        if (mPlayer == null) {
            return;
        }
        // Unlike stop(), this does not stop the player; it rewinds, cancels the play request and
        // clears the flags so the source can be prepared again.
        mIsStartPrepare = false;
        mIsPrepared = false;
        mPlayer.seekTo(0);
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void release() {
        // After this the player is gone: only onFinishInflate creates one. This is also one of the
        // two places that cancel the mGetBuffer loop.
        mIsPrepared = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (hCatchPlay != null) {
            hCatchPlay.removeCallbacks(mCatchPlay);
        }
        if (hUpdateProgress != null) {
            hUpdateProgress.removeCallbacks(mUpdateProgress);
        }
        if (hGetBuffer != null) {
            hGetBuffer.removeCallbacks(mGetBuffer);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skips creating the player inside the layout editor preview.
        if (isInEditMode()) return;

        setKeepScreenOn(true);

        // The player is created here rather than in the constructors, so a VideoPlayer built in
        // code and never inflated never gets one.
        mPlayer = ExoPlayerFactory.newSimpleInstance(mContext, mTrackSelector);
        mPlayer.addListener(this);
        mPlayer.addVideoListener(this);
        mPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
        mPlayer.setShuffleModeEnabled(false);
        mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The texture view is added after the player exists; its surface arrives later through
        // onSurfaceTextureAvailable.
        mTextureView = new TextureView(getContext());
        addView(mTextureView, layoutParams);
        mTextureView.setSurfaceTextureListener(this);

        // Succeeds only if a source was set before inflation and the surface is already available;
        // otherwise the texture callback tries again.
        prepare();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching releases the player, and nothing recreates it, so a view attached again cannot
        // play.
        release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mInitialTextureWidth = width;
        mInitialTextureHeight = height;
        mSurfaceAvailable = true;
        mSurface = new Surface(surface);
        // A player not yet prepared gets the surface through prepare(); a prepared one, as when
        // the texture is recreated, only has the new surface attached.
        if (!mIsPrepared) {
            prepare();
        } else {
            if (mPlayer != null) {
                mPlayer.setVideoSurface(mSurface);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mInitialTextureWidth = width;
        mInitialTextureHeight = height;
        adjustAspectRatio(width, height, mPlayerWidth, mPlayerHeight);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is detached from the surface before the surface is released, so it does not
        // keep rendering into it.
        if (mPlayer != null) {
            mPlayer.setVideoSurface(null);
        }
        mSurfaceAvailable = false;
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        // Returning true tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // When loading starts, a buffer report loop begins once per second; mGetBuffer keeps
        // rescheduling itself until release() or toggleBufferGetting(false) removes it.
        if (isLoading) {
            if (hGetBuffer != null) {
                hGetBuffer.removeCallbacks(mGetBuffer);
                hGetBuffer.post(mGetBuffer);
            }
        } else if (mCallback != null && mIsPrepared) {
            mCallback.onImmediatePlay(VideoPlayer.this);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only a READY after prepareAsync counts here; with autoplay off the first one is skipped
        // by setting mAutoplay, and the next READY report completes preparation.
        if (mIsStartPrepare && playbackState == Player.STATE_READY) {
            if (mAutoplay) {
                mIsStartPrepare = false;
                mIsPrepared = true;
                if (mCallback != null) {
                    mCallback.onPrepared(VideoPlayer.this);
                }
            } else {
                mAutoplay = true;
            }
        } else if (playbackState == Player.STATE_ENDED) {
            if (mCallback != null) {
                mCallback.onCompletion(VideoPlayer.this);
            }
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (mCallback != null) {
            mCallback.onError();
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {
        // After each seek the buffered percentage is reported once, if the player is prepared.
        toggleBufferGetting(true);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        mPlayerWidth = width;
        mPlayerHeight = height;
        adjustAspectRatio(mInitialTextureWidth, mInitialTextureHeight, width, height);
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    /**
     * Sets playWhenReady only; actual playing also depends on the player reaching READY.
     */
    public void togglePlay(boolean activate) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setPlayWhenReady(activate);
        mPlayer.getPlaybackState();
    }

    /**
     * With true it reports the buffered percentage once, when prepared and a callback exists; with
     * false it cancels the mGetBuffer loop. It never posts the loop itself.
     */
    public void toggleBufferGetting(boolean activate) {
        if (activate) {
            if (mIsPrepared && hGetBuffer != null && mCallback != null) {
                mCallback.onBuffering(VideoPlayer.this, getBufferedPercent());
            }
        } else {
            if (hGetBuffer != null) {
                hGetBuffer.removeCallbacks(mGetBuffer);
            }
        }
    }

    private void init(Context context, AttributeSet attrs) {
        // Lets AppCompat load vector drawables from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setBackgroundColor(Color.BLACK);
        mContext = context;

        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The HTTP user agent is built from the app's package name.
        mMediaDataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName()));
        mTrackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
    }

    private void sourceChanged() {
        setSourceInternal();
    }

    private void prepare() {
        if (!mSurfaceAvailable || mSource == null || mPlayer == null || mIsPrepared) {
            return;
        }
        mPlayer.setVideoSurface(mSurface);
        setSourceInternal();
    }

    private void setSourceInternal() {
        // reset() clears mIsStartPrepare first, so the prepareAsync below is not blocked by an
        // earlier preparation.
        reset();
        MediaSource videoSource = new ExtractorMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(Uri.parse(mSource.toString()));
        prepareAsync(videoSource);
    }

    private void prepareAsync(MediaSource source) {
        // Blocks a second preparation while one is still in progress.
        if (mIsStartPrepare) {
            return;
        }

        mIsStartPrepare = true;
        if (mPlayer != null) {
            mPlayer.prepare(source);
        }
    }

    /**
     * Fits the video inside the view at its own aspect ratio by scaling the TextureView's
     * transform and centring it with a translation.
     */
    private void adjustAspectRatio(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        int layoutWidth;
        int layoutHeight;
        double aspectRatio = (double) videoHeight / videoWidth;
        int viewHeightT = (int) (viewWidth * aspectRatio);
        // Example: view 1080x1920, video 1920x1080 gives a ratio of 0.5625 and viewHeightT 607.
        // Since 1920 > 607 the layout is 1080x607 with yPad (1920-607)/2 = 656, so bars go top and
        // bottom. A view wider than the fitted width takes the else branch: full height, narrower
        // width, bars left and right.
        if (viewHeight > viewHeightT) {
            layoutWidth = viewWidth;
            layoutHeight = viewHeightT;
        } else {
            layoutWidth = (int) (viewHeight / aspectRatio);
            layoutHeight = viewHeight;
        }
        int xPad = (viewWidth - layoutWidth) / 2;
        int yPad = (viewHeight - layoutHeight) / 2;
        Matrix transform = new Matrix();
        mTextureView.getTransform(transform);
        // setScale replaces whatever the fetched transform held, so each call starts fresh rather
        // than compounding earlier scales.
        transform.setScale((float) layoutWidth / viewWidth, (float) layoutHeight / viewHeight);
        transform.postTranslate(xPad, yPad);
        mTextureView.setTransform(transform);
    }

    /**
     * Polling periods in milliseconds for the progress, buffer and play-catch loops.
     */
    private static final int UPDATE_PROGRESS_INTERVAL = 100;
    private static final int GET_BUFFER_INTERVAL = 1000;
    private static final int CATCH_PLAY_INTERVAL = 100;
    /**
     * A Handler made with no Looper binds to the Looper of the thread constructing the view, so
     * every Runnable below runs on that thread.
     */
    private Handler hUpdateProgress = new Handler(); // Progress update handler
    private Handler hGetBuffer = new Handler();
    private Handler hCatchPlay = new Handler();

    /**
     * Reports the position every 100 ms once prepared. It keeps rescheduling even before
     * preparation and stops only when pause, stop or release removes it.
     */
    private final Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            if (mIsPrepared && mCallback != null) {
                mCallback.onVideoProgressUpdate(getCurrentPosition());
            }

            if (hUpdateProgress != null) {
                // Removing before reposting keeps a single pending copy even if start() has just
                // posted one too.
                hUpdateProgress.removeCallbacks(mUpdateProgress);
                hUpdateProgress.postDelayed(this, UPDATE_PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * Reports the buffered percentage once per second through toggleBufferGetting(true) for as
     * long as it stays scheduled.
     */
    private final Runnable mGetBuffer = new Runnable() {
        @Override
        public void run() {
            toggleBufferGetting(true);

            if (hGetBuffer != null) {
                hGetBuffer.removeCallbacks(mGetBuffer);
                hGetBuffer.postDelayed(this, GET_BUFFER_INTERVAL);
            }
        }
    };

    /**
     * Polls every 100 ms until the prepared player is really playing, then pauses it and fires
     * onPlaybackReady instead of rescheduling; start(true) relies on it.
     */
    private final Runnable mCatchPlay = new Runnable() {
        @Override
        public void run() {
            if (mIsPrepared && hCatchPlay != null && isPlaying()) {
                togglePlay(false);
                if (mCallback != null) {
                    mCallback.onPlaybackReady();
                }
            } else if (hCatchPlay != null) {
                hCatchPlay.removeCallbacks(mCatchPlay);
                hCatchPlay.postDelayed(this, CATCH_PLAY_INTERVAL);
            }
        }
    };
}
