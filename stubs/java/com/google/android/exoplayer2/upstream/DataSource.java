// Stand-in for ExoPlayer 2.9's DataSource: how the stand-in player reads a source's bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * In this stub open takes a Uri, where ExoPlayer's DataSource takes a DataSpec, and close throws
 * nothing.
 */
public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the length in bytes, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    /** Returns the number of bytes read, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close();
}
