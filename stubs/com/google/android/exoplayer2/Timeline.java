// Stand-in for ExoPlayer 2.9's Timeline: empty, or one period that starts at its window's start.
package com.google.android.exoplayer2;

/**
 * Holds only a period count, and getPeriod sets just positionInWindowMs, to 0, not ExoPlayer's
 * other period fields.
 */
public final class Timeline {
    public static final Timeline EMPTY = new Timeline(0);

    private final int periodCount;

    Timeline(int periodCount) {
        this.periodCount = periodCount;
    }

    public boolean isEmpty() {
        return periodCount == 0;
    }

    public Period getPeriod(int periodIndex, Period period) {
        if (periodIndex < 0 || periodIndex >= periodCount) {
            throw new IndexOutOfBoundsException("period " + periodIndex + " of " + periodCount);
        }
        period.positionInWindowMs = 0;
        return period;
    }

    public static final class Period {
        private long positionInWindowMs;

        public long getPositionInWindowMs() {
            return positionInWindowMs;
        }
    }
}
