// Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter: passed to the track selection factory; the single-stream stand-in player does not adapt.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
