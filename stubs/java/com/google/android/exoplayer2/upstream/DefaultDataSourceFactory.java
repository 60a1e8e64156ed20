// Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory: opens http(s) URLs with HttpURLConnection (sending the user agent) and file paths.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection connection;
            private InputStream in;

            @Override
            public long open(Uri uri) throws IOException {
                String scheme = uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        // A plain IOException here, where ExoPlayer's HTTP data source throws an
                        // InvalidResponseCodeException carrying the code.
                        throw new IOException("Response code: " + code + " for " + uri);
                    }
                    in = connection.getInputStream();
                    return connection.getContentLengthLong();
                }
                // Every other scheme is opened as a local file path, unlike ExoPlayer's factory,
                // which also reads content, asset and raw resource URIs.
                String path = uri.getPath() != null ? uri.getPath() : uri.toString();
                FileInputStream file = new FileInputStream(path);
                in = file;
                return file.getChannel().size();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return in.read(buffer, offset, readLength);
            }

            @Override
            public void close() {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        };
    }
}
