// Stand-in for ExoPlayer 2.9's ExtractorMediaSource: a progressive stream. It opens the URI to check
// that it can be read; it parses no container, so it has no tracks and no known duration.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;

    private ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public TrackGroupArray load() throws IOException {
        try (InputStream in = dataSourceFactory.open(uri)) {
            in.read();
        }
        return TrackGroupArray.EMPTY;
    }

    @Override
    public long getDurationMs() {
        return C.TIME_UNSET;
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri, Handler eventHandler, Object eventListener) {
            // The handler and listener are ignored; ExoPlayer reports load events to them.
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
