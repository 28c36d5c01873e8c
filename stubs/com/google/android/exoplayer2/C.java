// Stand-in for ExoPlayer 2.9's C: the constants that ExoPlayer2 and this stand-in use.
package com.google.android.exoplayer2;

import java.util.UUID;

public final class C {
    /**
     * Long.MIN_VALUE here; ExoPlayer's is Long.MIN_VALUE + 1.
     */
    public static final long TIME_UNSET = Long.MIN_VALUE;

    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;

    // Widevine's DRM system id.
    public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    private C() {}
}
