// Stand-in for ExoPlayer 2.9's ExoPlaybackException: the error the stand-in player reports when a source fails to open.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
