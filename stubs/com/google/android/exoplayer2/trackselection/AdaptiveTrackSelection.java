// Stand-in for ExoPlayer 2.9's AdaptiveTrackSelection: only its Factory, a plain holder, is used.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {
    }
}
