// Stand-in for ExoPlayer 2.9's VideoListener: video size and first frame, reported by the stand-in player.
package com.google.android.exoplayer2.video;

public interface VideoListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame();
}
