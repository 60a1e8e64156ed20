// Stand-in for ExoPlayer 2.9's BandwidthMeter: the type AdaptiveTrackSelection.Factory takes.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
