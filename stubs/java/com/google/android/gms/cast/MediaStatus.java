// Stand-in for the Cast SDK's MediaStatus: player state and idle reason constants, and a snapshot of the stand-in receiver's status.
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    public static final int IDLE_REASON_INTERRUPTED = 3;
    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;
    private final int idleReason;
    private final long streamPosition;
    private final boolean mute;

    /**
     * Holds only these four fields, while the Cast SDK's MediaStatus also carries volume, media
     * info and more.
     */
    public MediaStatus(int playerState, int idleReason, long streamPosition, boolean mute) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.streamPosition = streamPosition;
        this.mute = mute;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public long getStreamPosition() {
        return streamPosition;
    }

    public boolean isMute() {
        return mute;
    }
}
