// Stand-in for ExoPlayer 2.9's PlaybackParameters: the playback speed the stand-in player's clock runs at.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
