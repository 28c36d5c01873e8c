// Stand-in for ExoPlayer 2.9's DefaultLoadControl: a plain holder, the stand-in loads a source at once.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
