// Stand-in for the Cast SDK's RemoteMediaClient, played by a plain stand-in receiver: a load opens the URL and probes its duration with ffprobe, states (BUFFERING, PLAYING, PAUSED, IDLE with reasons) follow the requests and the clock, and every change reaches the listeners on the main looper.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.media.MediaProbe;

public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private boolean playWhenLoaded;
    private boolean mute;
    private long durationMs;
    private long basePosition;
    private long baseClock;
    private int generation;
    private boolean released;

    private final Runnable finish = () -> {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            basePosition = durationMs;
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        }
    };

    public RemoteMediaClient() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns nothing and has no thread check, while the Cast SDK's load returns a PendingResult
     * and throws IllegalStateException when it is not called on the main thread.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        if (released) {
            return;
        }
        final int loadGeneration = ++generation;
        final String url = mediaInfo.getContentId();
        this.mediaInfo = mediaInfo;
        playWhenLoaded = autoplay;
        durationMs = 0;
        setState(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        basePosition = playPosition;
        notifyListeners(false);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) {
                    throw new IOException("Response code: " + code + " for " + url);
                }
                MediaProbe probe = MediaProbe.probe(url);
                handler.post(() -> {
                    if (loadGeneration == generation && !released) {
                        durationMs = probe.durationMs;
                        basePosition = Math.min(basePosition, durationMs);
                        setState(playWhenLoaded ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (loadGeneration == generation && !released) {
                        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR);
                    }
                });
            }
        }, "CastReceiverStandInLoader").start();
    }

    /**
     * Like pause, seek, stop and setStreamMute, this returns nothing, where the Cast SDK returns a
     * PendingResult.
     */
    public void play() {
        if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
        } else if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            playWhenLoaded = true;
        }
    }

    public void pause() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
        } else if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            playWhenLoaded = false;
        }
    }

    public void seek(long position) {
        if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
            basePosition = Math.max(0, position);
        } else if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
            basePosition = Math.max(0, Math.min(position, durationMs));
            baseClock = SystemClock.elapsedRealtime();
            setState(playerState, idleReason);
        }
    }

    public void stop() {
        if (mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE) {
            generation++;
            setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        }
    }

    public void setStreamMute(boolean mute) {
        if (this.mute != mute) {
            this.mute = mute;
            notifyListeners(true);
        }
    }

    public long getApproximateStreamPosition() {
        long position = basePosition;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - baseClock;
        }
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    public long getStreamDuration() {
        return durationMs;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaInfo == null ? null : new MediaStatus(playerState, idleReason, getApproximateStreamPosition(), mute);
    }

    /** Called by the stand-in SessionManager when its session ends: the receiver stops and sends nothing more. */
    public void release() {
        released = true;
        generation++;
        handler.removeCallbacks(finish);
        listeners.clear();
    }

    private void setState(int state, int reason) {
        basePosition = getApproximateStreamPosition();
        baseClock = SystemClock.elapsedRealtime();
        playerState = state;
        idleReason = reason;
        handler.removeCallbacks(finish);
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            handler.postDelayed(finish, Math.max(0, durationMs - basePosition));
        }
        notifyListeners(true);
    }

    private void notifyListeners(boolean status) {
        handler.post(() -> {
            if (released) {
                return;
            }
            // Only onStatusUpdated and onMetadataUpdated are called; the queue, preload,
            // sending-request and ad-break callbacks never fire.
            for (Listener listener : listeners) {
                if (status) {
                    listener.onStatusUpdated();
                } else {
                    listener.onMetadataUpdated();
                }
            }
        });
    }
}
