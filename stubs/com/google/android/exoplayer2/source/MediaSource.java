// Stand-in for ExoPlayer 2.9's MediaSource: what the stand-in player loads.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /** Opens and reads the source and gives its track groups; throws when it can't be read. */
    TrackGroupArray load() throws IOException;

    /** The duration that load() found, in ms, or C.TIME_UNSET. */
    long getDurationMs();
}
