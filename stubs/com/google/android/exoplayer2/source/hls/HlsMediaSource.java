// Stand-in for ExoPlayer 2.9's HlsMediaSource. It reads the playlist: a master playlist gives one
// video track group with a track per variant and a text track group per subtitle rendition, and the
// duration of its first variant's media playlist; a media playlist gives its own duration.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the playlist text once in load and builds formats from BANDWIDTH, NAME and LANGUAGE
 * alone, while ExoPlayer's HLS source also reads attributes such as CODECS and RESOLUTION and
 * loads media segments.
 */
public final class HlsMediaSource implements MediaSource {
    // HLS video is H.264 unless the playlist says otherwise.
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern NAME = Pattern.compile("NAME=\"([^\"]*)\"");
    private static final Pattern LANGUAGE = Pattern.compile("LANGUAGE=\"([^\"]*)\"");

    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;
    private long durationMs = C.TIME_UNSET;

    private HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public TrackGroupArray load() throws IOException {
        List<String> lines = read(uri);
        List<Format> variants = new ArrayList<>();
        List<TrackGroup> groups = new ArrayList<>();
        String firstVariantUri = null;
        try {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.size()) {
                    // Every variant gets video/avc whatever its CODECS attribute says, so all
                    // variants land in one video group, where ExoPlayer's parser reads CODECS.
                    variants.add(new Format(null, null, VIDEO_MIME_TYPE,
                            Integer.parseInt(attribute(BANDWIDTH, line))));
                    if (firstVariantUri == null) {
                        firstVariantUri = lines.get(i + 1);
                    }
                } else if (line.startsWith("#EXT-X-MEDIA:") && line.contains("TYPE=SUBTITLES")) {
                    // Only SUBTITLES renditions become groups; AUDIO and CLOSED-CAPTIONS
                    // renditions are skipped, where ExoPlayer's HLS parser reads those as well.
                    groups.add(new TrackGroup(new Format(attribute(NAME, line), attribute(LANGUAGE, line),
                            MimeTypes.TEXT_VTT, -1)));
                }
            }
            if (variants.isEmpty()) {
                durationMs = sumOfSegments(lines);
                return TrackGroupArray.EMPTY;
            }
            groups.add(0, new TrackGroup(variants.toArray(new Format[0])));
            durationMs = sumOfSegments(read(Uri.parse(URI.create(uri.toString()).resolve(firstVariantUri).toString())));
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed playlist: " + uri, e);
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    @Override
    public long getDurationMs() {
        return durationMs;
    }

    private List<String> read(Uri playlistUri) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(dataSourceFactory.open(playlistUri), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        if (lines.isEmpty() || !lines.get(0).equals("#EXTM3U")) {
            throw new IOException("Not a playlist: " + playlistUri);
        }
        return lines;
    }

    private static String attribute(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    // The sum of the #EXTINF segment durations, in ms.
    private static long sumOfSegments(List<String> lines) {
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring("#EXTINF:".length()).split(",")[0]);
            }
        }
        return Math.round(seconds * 1000);
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        // The stand-in reads each playlist once and loads no chunks, so neither setting changes it.
        public Factory setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri, Handler eventHandler, Object eventListener) {
            return new HlsMediaSource(uri, dataSourceFactory);
        }
    }
}
