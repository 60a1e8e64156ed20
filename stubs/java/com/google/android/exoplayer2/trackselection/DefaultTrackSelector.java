// Stand-in for ExoPlayer 2.9's DefaultTrackSelector: the stand-in player plays the single stream of its source, so it only keeps the factory.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    final TrackSelection.Factory adaptiveTrackSelectionFactory;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }
}
