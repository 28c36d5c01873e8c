// Stand-in for ExoPlayer 2.9's DefaultLoadErrorHandlingPolicy: a plain holder.
package com.google.android.exoplayer2.upstream;

public final class DefaultLoadErrorHandlingPolicy {
    private final int minimumLoadableRetryCount;

    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
        this.minimumLoadableRetryCount = minimumLoadableRetryCount;
    }
}
