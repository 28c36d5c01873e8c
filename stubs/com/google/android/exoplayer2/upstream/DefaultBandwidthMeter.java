// Stand-in for ExoPlayer 2.9's DefaultBandwidthMeter: a plain holder.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
