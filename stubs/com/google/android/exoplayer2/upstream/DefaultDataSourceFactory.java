// Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory: opens file URIs itself and hands http(s)
// URIs to its http factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Ignores the context and listener and returns streams itself, while ExoPlayer's factory creates
 * DataSource objects.
 */
public final class DefaultDataSourceFactory {
    private final DefaultHttpDataSourceFactory httpDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener,
            DefaultHttpDataSourceFactory baseDataSourceFactory) {
        this.httpDataSourceFactory = baseDataSourceFactory;
    }

    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return new FileInputStream(uri.getPath());
        } else if (scheme.equals("http") || scheme.equals("https")) {
            return httpDataSourceFactory.open(uri);
        }
        throw new IOException("Unsupported scheme: " + uri);
    }
}
