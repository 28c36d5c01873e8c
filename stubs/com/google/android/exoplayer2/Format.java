// Stand-in for ExoPlayer 2.9's Format: what a track is.
package com.google.android.exoplayer2;

public final class Format {
    public final String label;
    public final String language;
    public final String sampleMimeType;
    public final int bitrate;

    public Format(String label, String language, String sampleMimeType, int bitrate) {
        this.label = label;
        this.language = language;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
    }
}
