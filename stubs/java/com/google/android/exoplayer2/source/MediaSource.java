// Stand-in for ExoPlayer 2.9's MediaSource: a media address and the data source that reads it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {
    Uri getUri();

    DataSource createDataSource();
}
