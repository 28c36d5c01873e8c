// Stand-in for ExoPlayer 2.9's DefaultHttpDataSourceFactory: opens http(s) URIs with
// HttpURLConnection, with its user agent, timeouts and redirect flag.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ignores the bandwidth listener and opens streams itself with HttpURLConnection, while
 * ExoPlayer's factory creates DefaultHttpDataSource instances; a response outside 2xx throws a
 * plain IOException rather than ExoPlayer's InvalidResponseCodeException.
 */
public final class DefaultHttpDataSourceFactory {
    private static final int MAX_REDIRECTS = 20;
    private static final int DEFAULT_TIMEOUT_MILLIS = 8000;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this(userAgent, null, DEFAULT_TIMEOUT_MILLIS, DEFAULT_TIMEOUT_MILLIS, false);
    }

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter listener,
            int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // HttpURLConnection follows redirects within a protocol; one to another protocol is
            // followed here when the flag allows it.
            if (code >= 300 && code < 400 && location != null && allowCrossProtocolRedirects) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            return connection.getInputStream();
        }
        throw new IOException("Too many redirects: " + uri);
    }
}
