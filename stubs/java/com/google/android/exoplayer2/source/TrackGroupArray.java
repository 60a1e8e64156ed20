// Stand-in for ExoPlayer 2.9's TrackGroupArray: only the type of an EventListener parameter (VideoPlayer ignores it).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
