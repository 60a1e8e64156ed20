// Stand-in for ExoPlayer 2.9's SimpleExoPlayer: a plain renderer that opens its source on a loader thread (failure gives onPlayerError), takes duration and video size from ffprobe, runs its position on SystemClock.elapsedRealtime() and reports BUFFERING, READY and ENDED to its listeners on the main looper.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.media.MediaProbe;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();

    private volatile int generation;
    private volatile int bufferedPercent;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long basePosition;
    private long baseClock;
    private float speed = 1f;
    private float volume = 1f;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private int videoScalingMode;
    private Surface surface;
    private Surface renderedSurface;

    /**
     * Position here is clock time only, so playback never stalls for missing data, and any repeat
     * mode other than off restarts at zero without the onPositionDiscontinuity call ExoPlayer
     * makes when it loops.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (getCurrentPosition() >= durationMs) {
                if (repeatMode == REPEAT_MODE_OFF) {
                    setState(STATE_ENDED);
                } else {
                    basePosition = 0;
                    baseClock = SystemClock.elapsedRealtime();
                }
            }
            schedule();
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void setRepeatMode(int repeatMode) {
        if (this.repeatMode != repeatMode) {
            this.repeatMode = repeatMode;
            for (Player.EventListener listener : listeners) listener.onRepeatModeChanged(repeatMode);
        }
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        if (this.shuffleModeEnabled != shuffleModeEnabled) {
            this.shuffleModeEnabled = shuffleModeEnabled;
            for (Player.EventListener listener : listeners) listener.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    public void setVideoScalingMode(int videoScalingMode) {
        // Only stored; nothing in this stub reads it.
        this.videoScalingMode = videoScalingMode;
    }

    public void setVolume(float volume) {
        // Only stored: this stub plays no sound, unlike ExoPlayer, which applies the volume to its
        // audio renderer.
        this.volume = volume;
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        renderFirstFrame();
    }

    public void prepare(MediaSource source) {
        final int loadGeneration = ++generation;
        handler.removeCallbacks(tick);
        durationMs = C.TIME_UNSET;
        bufferedPercent = 0;
        renderedSurface = null;
        basePosition = 0;
        setState(STATE_BUFFERING);
        // onTimelineChanged and onTracksChanged are never called in this stub, while ExoPlayer
        // calls them once the source is prepared.
        for (Player.EventListener listener : listeners) listener.onLoadingChanged(true);
        new Thread(() -> load(source, loadGeneration), "ExoPlayerStandInLoader").start();
    }

    private void load(MediaSource source, int loadGeneration) {
        DataSource dataSource = source.createDataSource();
        try {
            Uri uri = source.getUri();
            long length = dataSource.open(uri);
            String scheme = uri.getScheme();
            boolean web = "http".equals(scheme) || "https".equals(scheme);
            MediaProbe probe = MediaProbe.probe(web || uri.getPath() == null ? uri.toString() : uri.getPath());
            // READY follows the probe at once, before the bytes are read, whereas ExoPlayer
            // reaches READY only when enough media is buffered.
            handler.post(() -> {
                if (loadGeneration == generation) sourceReady(probe);
            });
            byte[] buffer = new byte[64 * 1024];
            long read = 0;
            int count;
            while (loadGeneration == generation && (count = dataSource.read(buffer, 0, buffer.length)) != -1) {
                read += count;
                if (length > 0 && loadGeneration == generation) bufferedPercent = (int) (read * 100 / length);
            }
            handler.post(() -> {
                if (loadGeneration == generation) {
                    bufferedPercent = 100;
                    for (Player.EventListener listener : listeners) listener.onLoadingChanged(false);
                }
            });
        } catch (IOException e) {
            handler.post(() -> {
                if (loadGeneration == generation) fail(e);
            });
        } finally {
            dataSource.close();
        }
    }

    private void sourceReady(MediaProbe probe) {
        durationMs = probe.durationMs;
        setState(STATE_READY);
        schedule();
        if (probe.width > 0 && probe.height > 0) {
            for (VideoListener listener : videoListeners) listener.onVideoSizeChanged(probe.width, probe.height, 0, 1f);
        }
        renderFirstFrame();
    }

    private void fail(IOException e) {
        generation++;
        handler.removeCallbacks(tick);
        setState(STATE_IDLE);
        ExoPlaybackException error = new ExoPlaybackException(e);
        for (Player.EventListener listener : listeners) listener.onPlayerError(error);
    }

    private void renderFirstFrame() {
        if (surface != null && surface != renderedSurface && (playbackState == STATE_READY || playbackState == STATE_ENDED)) {
            renderedSurface = surface;
            // The first frame is reported without anything being drawn to the surface.
            for (VideoListener listener : videoListeners) listener.onRenderedFirstFrame();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            anchor();
            this.playWhenReady = playWhenReady;
            for (Player.EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, playbackState);
            schedule();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = basePosition;
        if (playbackState == STATE_READY && playWhenReady) {
            position += (long) ((SystemClock.elapsedRealtime() - baseClock) * speed);
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public int getBufferedPercentage() {
        return bufferedPercent;
    }

    public void seekTo(long positionMs) {
        basePosition = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        baseClock = SystemClock.elapsedRealtime();
        if (playbackState == STATE_ENDED && basePosition < durationMs) {
            setState(STATE_READY);
        }
        schedule();
        // Only onSeekProcessed follows a seek here, with no onPositionDiscontinuity call as
        // ExoPlayer makes for a seek.
        handler.post(() -> {
            for (Player.EventListener listener : listeners) listener.onSeekProcessed();
        });
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        anchor();
        speed = playbackParameters.speed;
        schedule();
        for (Player.EventListener listener : listeners) listener.onPlaybackParametersChanged(playbackParameters);
    }

    public void stop() {
        generation++;
        handler.removeCallbacks(tick);
        setState(STATE_IDLE);
    }

    public void release() {
        generation++;
        handler.removeCallbacks(tick);
        listeners.clear();
        videoListeners.clear();
        surface = null;
        playbackState = STATE_IDLE;
    }

    private void anchor() {
        basePosition = getCurrentPosition();
        baseClock = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (playbackState != state) {
            anchor();
            playbackState = state;
            for (Player.EventListener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        if (playbackState == STATE_READY && playWhenReady && speed > 0 && durationMs != C.TIME_UNSET) {
            long remaining = (long) Math.ceil((durationMs - getCurrentPosition()) / speed);
            handler.postDelayed(tick, Math.max(remaining, 0));
        }
    }
}
