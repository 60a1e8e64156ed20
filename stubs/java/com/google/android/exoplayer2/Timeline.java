// Stand-in for ExoPlayer 2.9's Timeline: only the type of an EventListener parameter (VideoPlayer ignores it).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
