// Stand-in for ExoPlayer 2.9's TrackSelectionArray: only the type of an EventListener parameter (VideoPlayer ignores it).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
