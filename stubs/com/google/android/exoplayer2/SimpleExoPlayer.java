// Stand-in for ExoPlayer 2.9's SimpleExoPlayer. It decodes and draws nothing: it loads the source it
// is given, hands its tracks to the track selector and keeps the playback state and position by the
// clock. Listeners are called on the thread that created the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Position comes from SystemClock while the player is READY and playing, and ENDED comes from a
 * callback posted for the duration, so a source whose duration is unknown never ends in this stub;
 * ExoPlayer goes to ENDED when its renderers reach the end of the media.
 */
public class SimpleExoPlayer implements Player {
    /**
     * Gives only three renderers, so getRendererType and renderer indices cover video, audio and
     * text; ExoPlayer's default renderers factory also builds others, such as a metadata renderer.
     */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final DefaultTrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = () -> setPlaybackState(STATE_ENDED);

    private MediaSource source;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private Timeline timeline = Timeline.EMPTY;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    // The position at clockBaseMs (SystemClock.elapsedRealtime()); it moves on from there while
    // the player is ready and playing.
    private long positionMs;
    private long clockBaseMs;
    private float volume = 1f;

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        setPlaybackState(STATE_BUFFERING);
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetState) {
            resetState();
        }
        handler.post(() -> load(mediaSource));
    }

    private void load(MediaSource mediaSource) {
        // A stop or another prepare since this one was asked for drops it.
        if (source != mediaSource) {
            return;
        }
        TrackGroupArray groups;
        try {
            groups = mediaSource.load();
        } catch (IOException e) {
            source = null;
            setPlaybackState(STATE_IDLE);
            for (EventListener listener : listeners) {
                listener.onPlayerError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e));
            }
            return;
        }
        durationMs = mediaSource.getDurationMs();
        timeline = new Timeline(1);
        setTracks(groups);
        setPlaybackState(STATE_READY);
    }

    private void resetState() {
        timeline = Timeline.EMPTY;
        durationMs = C.TIME_UNSET;
        setTracks(TrackGroupArray.EMPTY);
    }

    private void setTracks(TrackGroupArray groups) {
        if (groups == trackGroups) {
            return;
        }
        trackGroups = groups;
        trackSelector.selectTracks(RENDERER_TYPES, groups);
        for (EventListener listener : listeners) {
            listener.onTracksChanged(groups, new TrackSelectionArray());
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        syncPosition();
        this.playWhenReady = playWhenReady;
        onPlaybackChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState) {
            return;
        }
        syncPosition();
        this.playbackState = playbackState;
        onPlaybackChanged();
    }

    private void onPlaybackChanged() {
        scheduleEndOfMedia();
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    // The end of media comes when the clock reaches the duration.
    private void scheduleEndOfMedia() {
        handler.removeCallbacks(endOfMedia);
        if (isAdvancing() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endOfMedia, durationMs - positionMs);
        }
    }

    private boolean isAdvancing() {
        return playbackState == STATE_READY && playWhenReady;
    }

    private void syncPosition() {
        positionMs = getCurrentPosition();
        clockBaseMs = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (isAdvancing()) {
            position += SystemClock.elapsedRealtime() - clockBaseMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public long getDuration() {
        return durationMs;
    }

    public void seekTo(long positionMs) {
        this.positionMs = durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs);
        clockBaseMs = SystemClock.elapsedRealtime();
        if (playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
        } else {
            scheduleEndOfMedia();
        }
        handler.post(() -> {
            for (EventListener listener : listeners) {
                listener.onSeekProcessed();
            }
        });
    }

    public void stop(boolean reset) {
        source = null;
        setPlaybackState(STATE_IDLE);
        if (reset) {
            positionMs = 0;
            resetState();
        }
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentPeriodIndex() {
        return 0;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    /**
     * Only stores the value, since this stub plays no sound, where ExoPlayer sets the volume on
     * its audio renderers.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        source = null;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }
}
