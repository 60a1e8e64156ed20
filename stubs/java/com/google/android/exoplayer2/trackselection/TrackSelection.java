// Stand-in for ExoPlayer 2.9's TrackSelection: the factory type DefaultTrackSelector takes.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
