// Stand-in for ExoPlayer 2.9's HttpMediaDrmCallback: holds the licence URL and its data source
// factory. The stand-in plays nothing encrypted, so no licence request is made.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

public final class HttpMediaDrmCallback {
    private final String defaultLicenseUrl;
    private final DefaultHttpDataSourceFactory dataSourceFactory;

    public HttpMediaDrmCallback(String defaultLicenseUrl, DefaultHttpDataSourceFactory dataSourceFactory) {
        this.defaultLicenseUrl = defaultLicenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }
}
