/*
 * Wraps an ExoPlayer instance for a Qt Android app. It builds the player, using Widevine DRM when
 * a license proxy URL is given, and places its PlayerView under the Qt surface in the activity's
 * content layout. It forwards playback state, errors, duration and position to native code through
 * the four native callbacks, each tagged with the instance id. Calls from native code arrive on
 * other threads, and most of them are posted to the UI thread with runOnUiThread, where the player
 * is created and used. ExoPlayer events come back through the Player.EventListener methods, which
 * turn ExoPlayer states into State codes and, through setState, into the media-state codes sent to
 * native code. A single-thread scheduler polls the position, and the subtitle methods share the
 * text renderer index, track groups and override fields with applySelection.
 */
package com.galrezo.uniqplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.qtproject.qt5.android.QtLayout;
import org.qtproject.qt5.android.QtSurface;

public class ExoPlayer2 implements Player.EventListener {
    private static final String TAG = "[UniqTV-exoPlayer2]";

    /**
     * Kept from buildDrmSessionManager; it is set only when a license proxy URL was given.
     */
    private FrameworkMediaDrm mediaDrm;

    /**
     * Created on the UI thread by init and set to null by release, so methods that run before init
     * or after release see null.
     */
    private SimpleExoPlayer mMediaPlayer;
    private boolean mMuted = false;
    /**
     * Volume in the range 0..1 as last set by setVolume; it is kept while muted so that unmuting
     * restores it.
     */
    private float mVolume = 1.0f;
    private boolean mAutoPlay = false;

    /**
     * Reused by setCurrentPosition so that each tick fills this object instead of allocating a new
     * period.
     */
    private Timeline.Period mPeriod = new Timeline.Period();
    /**
     * Pending start position in ms from play(url, msec); -1 means none. While it is set the timer
     * sends no position updates, and onPlayerStateChanged seeks to it at the first READY state.
     */
    private int mSeekPosition = -1;
    private int mNotifyInterval = 1000;
    /**
     * Last ExoPlayer playback state received by onPlayerStateChanged; -1 until the first event.
     */
    private int mPlaybackState = -1;

    // Subtitles
    private TrackGroupArray mTrackGroupArray;
    /**
     * Index of the text renderer found by setRendererIndex; -1 while none has been found, which
     * the subtitle getters report as 255 or as an empty map.
     */
    private int mRendererIndex = -1;
    private TrackSelection.Factory mTrackSelectionFactory;
    /**
     * Override built by setSubtitlesLanguage and applied by applySelection; null means the
     * renderer's overrides are cleared.
     */
    private SelectionOverride mSelectionOverride;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Written into the selector's disabled flag for the text renderer by applySelection;
     * setSubtitlesLanguage sets it to false for any id other than -1.
     */
    private boolean mSubtitlesDisabled = true;

    // Forced quality
    private String mForceBitrateQuality;
    /**
     * Force flags applied to the selector by the last setDataSource call. That method compares
     * against them so the parameters are rebuilt only when the forced quality changes.
     */
    private boolean mIsSetHigh = false;
    private boolean mIsSetLow = false;
    /**
     * Video bitrate cap in bits per second, passed to the track selector; -1 means no cap is set.
     */
    private int mMaxVideoBitrate = -1;

    /**
     * Must be an Activity, because every UI-thread post casts it to one.
     */
    private Context mContext = null;

    /**
     * Passed back with every native callback so native code can tell instances apart.
     */
    private long mID;
    private FrameLayout mFrameLayout;
    private PlayerView mPlayerView;
    private ScheduledExecutorService mScheduler;

    // media state
    private volatile int mState = UniqState.NoMedia;
    /**
     * Codes reported to onStateChangedNative, one distinct bit each. mState starts at NoMedia but
     * otherwise holds State codes; the value 1 is shared with State.Uninitialized.
     */
    private class UniqState {
        static final int NoMedia = 1;
        static final int Playing = 2;
        static final int Paused = 4;
        static final int Stopped = 8;
        static final int Loading = 16;
        static final int ErrorState = 32;
        static final int EndOfMedia = 64;
        static final int UnknownStatus = 128;
    }

    // player state
    private class State {
        /**
         * Player-state codes kept in mState; setState maps each one to a media-state code before
         * notifying native code.
         */
        static final int Uninitialized = 1;
        static final int Idle = 2;
        static final int Prepared = 8;
        static final int Preparing = 4;
        static final int Initialized = 16;
        static final int Started = 32;
        static final int Paused = 128;
        static final int Stopped = 64;
        static final int PlaybackCompleted = 256;
        static final int Error = 512;
    }

    // media error
    private class UniqError {
        /**
         * Error codes reported through onErrorNative, chosen by setError.
         */
        static final int NoError = 1;
        static final int ResourceError = 2;
        static final int NetworkError = 4;
        static final int UnknownError = 8;
    }

    // native callback
    public native void onPositionUpdateNative(int position, long id);

    public native void onErrorNative(int err, long id);

    /**
     * Receives a UniqState code, or -1 for Idle and Initialized.
     */
    public native void onStateChangedNative(int newState, long id);

    /**
     * Duration in ms, cast from long in onPlayerStateChanged.
     */
    public native void onDurationChangedNative(int duration, long id);

    /**
     * Player creation is posted to the UI thread by createSurfaceView, so mMediaPlayer can still
     * be null when the timer's first tick runs at once; setCurrentPosition catches that case.
     */
    public ExoPlayer2(long id, Context context, String drmProxyUrl) {
        Log.d(TAG, "ExoPlayer2 created: " + id + " widevine proxy url is [" + drmProxyUrl + "]");
        mID = id;
        mContext = context;
        createSurfaceView(drmProxyUrl);
        // One thread is enough, because each tick only posts work to the UI thread.
        mScheduler = Executors.newScheduledThreadPool(1);

        // The delay is read once here, so setNotifyInterval after construction does not change
        // this timer's period. The timer runs until release.
        mScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // mState holds one State code at a time, so the bit test is true only in Started;
                // the READY check also covers a player that is loaded but paused.
                if (mPlaybackState == Player.STATE_READY
                        || (mState & State.Started) != 0) {
                    // Skipped while a start position is pending, so the position from before the
                    // seek is not reported.
                    if (mSeekPosition == -1) {
                        setCurrentPosition();
                    }
                }
            }
        }, 0, mNotifyInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * The player is read on the UI thread, where it was created and where ExoPlayer expects to be
     * used.
     */
    public void setCurrentPosition() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    long position = mMediaPlayer.getCurrentPosition();
                    Timeline timeline = mMediaPlayer.getCurrentTimeline();
                    if (!timeline.isEmpty()) {
                        long windowRealPosition = timeline.getPeriod(
                                mMediaPlayer.getCurrentPeriodIndex(), mPeriod).getPositionInWindowMs();
                        // Turns the window position into a period position. For example, with the
                        // period starting 10000 ms into the window and the player at 25000 ms,
                        // 15000 is reported.
                        position = position - windowRealPosition;

                        // Zero and negative results are not sent, so native code receives no
                        // update at the very start of the period.
                        if (position > 0) {
                            onPositionUpdateNative((int)position, mID);
                        }
                    }
                } catch (IllegalStateException | NullPointerException exception) {
                    // An update posted before release finds no player.
                    Log.d(TAG, "IllegalStateException: " + exception.getMessage());
                }
            }
        });
    }

    public void setNotifyInterval(int interval) {
        mNotifyInterval = interval;
    }

    public void setAutoPlay(boolean flag) {
        mAutoPlay = flag;
    }

    /**
     * Read by the next setDataSource, which accepts high, low and adaptive; any other value falls
     * back to adaptive and writes a log line.
     */
    public void setForceBitrateQuality(String bitrateQuality) {
        mForceBitrateQuality = bitrateQuality;
        Log.d(TAG, "setForceBitrateQuality " + bitrateQuality);
    }

    /**
     * Applied by the next setDataSource, and only when it is not negative.
     */
    public void setMaxVideoBitrate(int bitrate) {
        mMaxVideoBitrate = bitrate;
    }

    /**
     * Main-looper handler passed to the media sources as their event handler; it adds nothing to
     * the default message handling.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Stores a State code and reports the matching UniqState code; repeating the current state
     * reports nothing. For example, setState(State.Preparing) sends Loading (16), and a second
     * call with Preparing is dropped.
     */
    private void setState(int newState) {
        if (mState == newState) {
            return;
        }

        mState = newState;

        // -1 is reported for player states without a matching media state
        int notifyState = -1;

        switch (mState) {
            case State.Uninitialized: {
                notifyState = UniqState.NoMedia;
            }
            break;
            case State.Idle:
            case State.Initialized:
                break;
            case State.Stopped: {
                notifyState = UniqState.Stopped;
            }
            break;
            case State.Prepared:
            case State.Preparing: {
                notifyState = UniqState.Loading;
            }
            break;
            case State.PlaybackCompleted: {
                notifyState = UniqState.EndOfMedia;
            }
            break;
            case State.Started: {
                notifyState = UniqState.Playing;
            }
            break;
            case State.Paused: {
                notifyState = UniqState.Paused;
            }
            break;
            case State.Error: {
                notifyState = UniqState.ErrorState;
            }
            break;
            default:
                notifyState = UniqState.UnknownStatus;
                break;
        }

        onStateChangedNative(notifyState, mID);
    }

    /**
     * Only extra is read; what is not used, and extra values not listed give UnknownError. The
     * error state is reported before the error code, so for MEDIA_ERROR_SERVER_DIED native code
     * sees ErrorState (32) and then ResourceError (2).
     */
    public void setError(int what, int extra) {
        int err = UniqError.UnknownError;

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                err = UniqError.ResourceError;
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                err = UniqError.NetworkError;
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                err = UniqError.UnknownError;
            }
            break;
        }

        setState(State.Error);
        onErrorNative(err, mID);
    }

    /**
     * Runs on the UI thread from createSurfaceView. Without a proxy URL a plain player is built;
     * with one, a Widevine session manager is built first. An existing player is kept in both
     * cases, so a second call only reapplies the volume.
     */
    private void init(String drmProxyUrl) {
        DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;

        Log.d(TAG, "init");

        if (drmProxyUrl.isEmpty()) {
            if (mMediaPlayer == null) {
                mTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                mTrackSelector = new DefaultTrackSelector(mTrackSelectionFactory);
                mMediaPlayer = ExoPlayerFactory.newSimpleInstance(mContext, mTrackSelector);
                mMediaPlayer.addListener(this);
            }
        } else {
            try {
                // If Widevine is not supported, the exception is logged and the player is built
                // with a null session manager.
                drmSessionManager = buildDrmSessionManager(Util.getDrmUuid("widevine"), drmProxyUrl);
            } catch (UnsupportedDrmException exception) {
                Log.d(TAG, "UnsupportedDrmException: " + exception.getMessage());
            }

            if (drmSessionManager == null) {
                Log.d(TAG, "drmSessionManager cannot be null");
            }

            if (mMediaPlayer == null) {
                DefaultLoadControl loadControl = new DefaultLoadControl();
                mTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                mTrackSelector = new DefaultTrackSelector(mTrackSelectionFactory);
                mMediaPlayer = ExoPlayerFactory.newSimpleInstance(mContext, mTrackSelector, loadControl, drmSessionManager);
                mMediaPlayer.addListener(this);
            }
        }
        // A volume or mute set before the player existed applies now.
        setVolumeHelper(mMuted ? 0.0f : mVolume);
    }

    /**
     * License requests go over HTTP to licenseProxyUrl, with a user agent built from the package
     * name; the last argument leaves out optional key request parameters.
     */
    private DefaultDrmSessionManager<FrameworkMediaCrypto> buildDrmSessionManager(UUID uuid,
            String licenseProxyUrl) throws UnsupportedDrmException {
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(mContext, mContext.getPackageName()));
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseProxyUrl, httpDataSourceFactory);

        mediaDrm = FrameworkMediaDrm.newInstance(uuid);

        return new DefaultDrmSessionManager<>(uuid, mediaDrm, drmCallback, null);
    }

    /**
     * Source errors are reported as ResourceError, and renderer and unexpected errors as
     * UnknownError; any other error type is only logged.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError");

        switch (error.type) {

            case ExoPlaybackException.TYPE_SOURCE: {
                setError(-1, MediaPlayer.MEDIA_ERROR_SERVER_DIED);
            }
            break;
            case ExoPlaybackException.TYPE_RENDERER: {
                setError(-1, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
            break;
            case ExoPlaybackException.TYPE_UNEXPECTED: {
                setError(-1, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
            break;
        }
    }

    /**
     * Runs when a seek completes. While playing, the position is pushed at once so native code
     * need not wait for the next tick, and clearing mSeekPosition lets the timer report again.
     */
    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "onSeekProcessed");

        if(mMediaPlayer.getPlayWhenReady()) {
            setCurrentPosition();
        }

        // A finished seek reports playing, or paused when playback is paused.
        setState(mMediaPlayer.getPlayWhenReady() ? State.Started : State.Paused);

        mSeekPosition = -1;
    }

    /**
     * Maps ExoPlayer states: READY becomes Started only when playWhenReady is set, BUFFERING
     * becomes Preparing and ENDED becomes PlaybackCompleted; IDLE changes nothing.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "onPlayerStateChanged: " + playWhenReady + ", " + playbackState);
        mPlaybackState = playbackState;

        switch (mPlaybackState) {
            case Player.STATE_READY: {
                if(mMediaPlayer.getPlayWhenReady()) {
                    setState(State.Started);
                }
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // READY shows the view that stop hid and sends the duration known at
                            // this point.
                            mPlayerView.setVisibility(View.VISIBLE);
                            int duration = (int)mMediaPlayer.getDuration();
                            onDurationChangedNative(duration, mID);
                        }catch (IllegalStateException exception) {
                            Log.d(TAG, "IllegalStateException: " + exception.getMessage());
                        }
                    }
                });
                // A start position from play(url, msec) is applied at the first READY and then
                // cleared, so later READY events do not seek again; the state stays Preparing
                // until onSeekProcessed.
                if (mSeekPosition > -1) {
                    setState(State.Preparing);
                    mMediaPlayer.seekTo(mSeekPosition);
                    mSeekPosition = -1;
                }
            }
            break;
            case Player.STATE_BUFFERING: {
                setState(State.Preparing);
            }
            break;
            case Player.STATE_ENDED: {
                setState(State.PlaybackCompleted);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Keeps the latest track groups, which setRendererIndex and setSubtitlesLanguage check for
     * emptiness, and logs each format.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
                                TrackSelectionArray trackSelections) {
        Log.d(TAG, "onTracksChanged: " + trackGroups.length);

        mTrackGroupArray = trackGroups;

        for (int i = 0; i < trackGroups.length; ++i) {

            TrackGroup trackGroup = trackGroups.get(i);
            for (int j = 0; j < trackGroup.length; ++j) {
                Format format = trackGroup.getFormat(j);
                Log.d(TAG, "trackGroup: " + i + ", " + format.label + ", " +
                        format.language + ", " + format.sampleMimeType);
            }
        }
    }

    /**
     * Resumes the current media; clearing mSeekPosition drops any start position not yet applied.
     */
    public void play() {
        Log.d(TAG, "play");
        mSeekPosition = -1;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setPlayWhenReady(true);
                }
            }
        });
    }

    /**
     * Starts url from its beginning, with no pending seek.
     */
    public void play(String url) {
        Log.d(TAG, "play url");
        mSeekPosition = -1;
        setDataSource(url);
    }

    /**
     * The start position is stored, not sought; onPlayerStateChanged seeks there at the first
     * READY state.
     */
    public void play(String url, int msec) {
        Log.d(TAG, "play url position");
        mSeekPosition = msec;
        setDataSource(url);
    }

    /**
     * The Paused state is reported at once on the calling thread, before the player itself is
     * paused on the UI thread.
     */
    public void pause() {
        Log.d(TAG, "pause");
        setState(State.Paused);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setPlayWhenReady(false);
                }
            }
        });
    }

    /**
     * stop(true) resets the player and drops its media, so a new setDataSource is needed to play
     * again; the view stays hidden until the next READY.
     */
    public void stop() {
        Log.d(TAG, "stop");
        setState(State.Stopped);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    mSeekPosition = -1;
                    mMediaPlayer.stop(true);
                    mPlayerView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Reports Preparing until onSeekProcessed reports Started or Paused. mSeekPosition is not set
     * here, so position updates keep running during the seek.
     */
    public void seekTo(final int msec) {
        Log.d(TAG, "seekTo: " + msec);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setState(State.Preparing);
                    mMediaPlayer.seekTo(msec);
                } catch (IllegalStateException exception) {
                    Log.d(TAG, "IllegalStateException: " + exception.getMessage());
                }
            }
        });
    }

    /**
     * Checks direct children only and returns the first QtSurface, or null if there is none.
     */
    private SurfaceView getQtSurface(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); ++i) {
            View v = layout.getChildAt(i);
            if (v instanceof QtSurface) {
                return (SurfaceView) layout.getChildAt(i);
            }
        }

        return null;
    }

    /**
     * Same scan as getQtSurface, here for the first direct QtLayout child.
     */
    private QtLayout getQtLayout(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); ++i) {
            View v = layout.getChildAt(i);
            if (v instanceof QtLayout) {
                return (QtLayout) layout.getChildAt(i);
            }
        }

        return null;
    }

    /**
     * Builds the player, then places a PlayerView without controls in the content FrameLayout
     * under Qt's layout. If the Qt layout or surface is not found, no PlayerView is created and
     * mPlayerView stays null.
     */
    public void createSurfaceView(final String drmProxyUrl) {
        Log.d(TAG, "createSurfaceView");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init(drmProxyUrl);
                View decorView = ((Activity) mContext).getWindow().getDecorView();
                View viewRoot = decorView.getRootView();
                mFrameLayout = viewRoot.findViewById(android.R.id.content);

                Log.d(TAG, "I have mFrameLayout: " + mFrameLayout);

                Log.d(TAG, "get Qt Layout");

                QtLayout qtLayout = getQtLayout(mFrameLayout);

                if (qtLayout == null) {
                    Log.d(TAG, "qtLayout not found");
                    return;
                }

                SurfaceView qtSurface = getQtSurface(qtLayout);

                if (qtSurface == null) {
                    Log.d(TAG, "qtSurface not found");
                    return;
                }

                Log.d(TAG, "get Qt surface");

                mPlayerView = new PlayerView(mContext);

                mPlayerView.setUseController(false);
                mPlayerView.setPlayer(mMediaPlayer);

                // Order matters here. The PlayerView is added first, then the Qt layout is removed
                // and re-added so it is the last child and draws above the video. The
                // media-overlay z-order puts the Qt surface above the player's video surface.
                mFrameLayout.addView(mPlayerView);
                mFrameLayout.removeView(qtLayout);
                qtSurface.setZOrderMediaOverlay(true);
                mFrameLayout.addView(qtLayout);
            }
        });
    }

    /**
     * Negative x and y are clamped to 0, so (-20, 40) becomes margins 0 and 40; width and height
     * are used as given. The null check runs on the calling thread, so a call made before the view
     * exists does nothing.
     */
    public void setSizeAndPosition(final int x, final int y, final int width, final int height) {
        Log.d(TAG, "setSizeAndPosition");
        if(mPlayerView != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int posX = Math.max(0, x);
                    int posY = Math.max(0, y);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mPlayerView.getLayoutParams();
                    layoutParams.leftMargin = posX;
                    layoutParams.topMargin =  posY;
                    layoutParams.width = width;
                    layoutParams.height = height;

                    mPlayerView.setLayoutParams(layoutParams);
                }
            });
        }
    }

    /**
     * From Android O the Qt layout is moved back on top with the overlay z-order; on older
     * versions the PlayerView is moved to child index 0, the bottom of the drawing order.
     */
    public void sendViewToBack() {
        Log.d(TAG, "sendViewToBack");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    QtLayout qtLayout = getQtLayout(mFrameLayout);

                    if (qtLayout == null) {
                        Log.d(TAG, "qtLayout not found");
                        return;
                    }

                    SurfaceView qtSurface = getQtSurface(qtLayout);

                    if (qtSurface == null) {
                        Log.d(TAG, "qtSurface not found");
                        return;
                    }

                    mFrameLayout.removeView(qtLayout);
                    qtSurface.setZOrderMediaOverlay(true);
                    mFrameLayout.addView(qtLayout);
                } else {
                    mFrameLayout.removeView(mPlayerView);
                    mFrameLayout.addView(mPlayerView, 0);
                }

            }
        });
    }

    /**
     * Runs on the UI thread: it applies the bitrate cap and forced quality to the track selector,
     * resets the player, then prepares the new source and starts playback.
     */
    public void setDataSource(final String path) {
        Log.d(TAG, "setDataSource: " + path);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean setHigh = false;
                boolean setLow = false;
                final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                // A cap is set only when mMaxVideoBitrate is not negative; otherwise an earlier
                // cap stays in the selector.
                if(mMaxVideoBitrate > -1) {
                    mTrackSelector.setParameters(mTrackSelector.buildUponParameters().setMaxVideoBitrate(mMaxVideoBitrate));
                }

                switch (mForceBitrateQuality) {
                    case "high": {
                        setHigh = true;
                    }
                    break;
                    case "low": {
                        setLow = true;
                    }
                    break;
                    case "adaptive":{
                        break;
                    }
                    default : {
                        Log.d(TAG, "Unsupported value of mobile_force_stream_quality fallback to adaptive");
                    }
                }

                // Parameters are rebuilt only when the flags change. For example, high followed by
                // high sets nothing the second time, while high followed by adaptive sets both
                // force flags to false.
                if ((mIsSetHigh != setHigh) || (mIsSetLow != setLow)) {
                    Log.d(TAG, "Stream quality forced to " + mForceBitrateQuality);
                    mTrackSelector.setParameters(
                            mTrackSelector.buildUponParameters()
                                    .setForceHighestSupportedBitrate(setHigh)
                                    .setForceLowestBitrate(setLow));
                }

                mIsSetHigh = setHigh;
                mIsSetLow = setLow;

                MediaSource mediaSource = getMediaSource(Uri.parse(path), bandwidthMeter);

                // stop(true) clears the previous media, and the view drops its last frame so the
                // old content is not shown while the new one loads.
                mMediaPlayer.stop(true);
                mPlayerView.setKeepContentOnPlayerReset(false);
                if (mediaSource != null) {
                    setState(State.Preparing);
                    // Both reset flags start the new source at its default position with fresh
                    // state; playback then starts as soon as it is ready.
                    mMediaPlayer.prepare(mediaSource, true, true);
                    mMediaPlayer.setPlayWhenReady(true);
                }
            }
        });
    }

    /**
     * Builds an HLS source when Util.inferContentType detects HLS from the URI, and a progressive
     * extractor source otherwise. HTTP loads use 10000 ms connect and read timeouts and allow
     * redirects between http and https.
     */
    private MediaSource getMediaSource(Uri uri, DefaultBandwidthMeter bandwidthMeter){
        String userAgent = Util.getUserAgent(mContext, "ExoPlayer2");

        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                userAgent, bandwidthMeter, 10000,
                10000, true);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                mContext, bandwidthMeter, httpDataSourceFactory);
        int type = Util.inferContentType(uri);

        if (type == C.TYPE_HLS) {
            // A failed load is retried at least 10 times before it becomes an error, and chunkless
            // preparation builds tracks from the playlist without first loading media chunks.
            return new HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(10))
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(uri, mHandler, null);
        } else {
            return new ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(uri, mHandler, null);
        }
    }

    /**
     * Clamps the value to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0, stores it, and applies it
     * only when not muted.
     */
    public void setVolume(float volume) {

        Log.d(TAG, "setVolume: " + volume);

        if (volume < 0.0f)
            volume = 0.0f;

        if (volume > 1.0f)
            volume = 1.0f;

        mVolume = volume;

        if (!mMuted) {
            setVolumeHelper(mVolume);
        }
    }

    /**
     * Returns quietly before init has made a player; init applies the stored value later.
     */
    private void setVolumeHelper(float volume) {
        Log.d(TAG, "setVolumeHelper: " + volume);

        // volume is applied in every state, once the player exists
        if (mMediaPlayer == null) {
            return;
        }

        try {
            mMediaPlayer.setVolume(volume);
        } catch (IllegalStateException exception) {
            Log.d(TAG, "IllegalStateException: " + exception.getMessage());
        }
    }

    public float getVolume() {
        return mVolume;
    }

    /**
     * Muting sends 0 to the player but keeps mVolume, so unmuting restores the last level.
     */
    public void mute(boolean mute) {
        Log.d(TAG, "setMute: " + mute);
        mMuted = mute;
        setVolumeHelper(mute ? 0.0f : mVolume);
    }

    public boolean isMuted() {
        return this.mMuted;
    }

    /**
     * Stops the position timer and frees the player; it does nothing once the player is already
     * null, so a second call has no effect.
     */
    private void release() {
        Log.d(TAG, "release");
        if (mMediaPlayer != null) {
            mScheduler.shutdown();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mTrackSelector = null;
            mPlayerView = null;
        }
    }

    /**
     * Finds the text renderer among the mapped renderers and stores its index and track groups; if
     * there are several, the last one wins. It returns early when no tracks are mapped, and picks
     * nothing when the stored group array is empty, leaving mRendererIndex unchanged.
     */
    public void setRendererIndex() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                mTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        for (int i = 0; i < mappedTrackInfo.length; i++) {
            if ((mTrackGroupArray.length != 0) &&
                    (mMediaPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT)) {
                mTrackGroupArray =
                        mappedTrackInfo == null ? null : mappedTrackInfo.getTrackGroups(i);
                mRendererIndex = i;
            }
        }
    }

    /**
     * Maps each track group index of the text renderer to the label of a WebVTT format in that
     * group; other subtitle formats are left out. Returns an empty map before tracks are mapped or
     * when there is no text renderer.
     */
    public Map<Integer, String> getSubtitlesLanguages() {
        Log.d(TAG, "getSubtitlesLanguages");

        Map<Integer, String> languages = new HashMap<Integer, String>();

        setRendererIndex();

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                mTrackSelector.getCurrentMappedTrackInfo();
        if ((mappedTrackInfo == null) || mRendererIndex == -1) {
            return languages;
        }

        mTrackGroupArray = mappedTrackInfo == null ? null :
                mappedTrackInfo.getTrackGroups(mRendererIndex);
        if (mTrackGroupArray == null) {
            return languages;
        }

        for (int i = 0; i < mTrackGroupArray.length; ++i) {
            TrackGroup trackGroup = mTrackGroupArray.get(i);
            for (int j = 0; j < trackGroup.length; ++j) {
                Format format = trackGroup.getFormat(j);
                // When a group holds several WebVTT formats, the last label is kept for that
                // index.
                if (format.sampleMimeType.equals(MimeTypes.TEXT_VTT)) {
                    languages.put(i, format.label);
                }
            }
        }

        Log.d(TAG, "available subtitle languages: " + languages.toString());
        return languages;
    }

    /**
     * Returns the overridden group index; -1 when the text renderer is disabled or has no groups;
     * and 255 when no tracks are mapped, no text renderer is known, or no override is set.
     */
    public int getCurrentSubtitlesLanguage() {
        Log.d(TAG, "getCurrentSubtitlesLanguage");

        int currentSubtitlesLanguage;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                mTrackSelector.getCurrentMappedTrackInfo();
        setRendererIndex();
        if ((mappedTrackInfo == null) || mRendererIndex == -1) {
            currentSubtitlesLanguage = 255;
        } else {
            mTrackGroupArray = mappedTrackInfo == null ? null :
                    mappedTrackInfo.getTrackGroups(mRendererIndex);
            mSubtitlesDisabled = mTrackSelector.getParameters().getRendererDisabled(mRendererIndex);
            if (mTrackGroupArray == null || mSubtitlesDisabled) {
                currentSubtitlesLanguage = -1;
            } else {
                SelectionOverride selectionOverride = mTrackSelector.getSelectionOverride(mRendererIndex, mTrackGroupArray);
                if (selectionOverride != null) {
                    currentSubtitlesLanguage = selectionOverride.groupIndex;
                } else {
                    currentSubtitlesLanguage = 255; //unknown
                }
            }
        }

        return currentSubtitlesLanguage;
    }

    /**
     * An id of -1 disables subtitles, 255 enables the text renderer with its overrides cleared,
     * and any other id selects that track group of the text renderer; an id past the last group
     * changes nothing in the selector.
     */
    public void setSubtitlesLanguage(final int languageId) {
        Log.d(TAG, "setSubtitlesLanguage: " + languageId);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (languageId == -1) {
                    mSubtitlesDisabled = true;
                    mSelectionOverride = null;
                } else {
                    mSubtitlesDisabled = false;
                    mSelectionOverride = null;
                }

                // Both special ids only need the disabled flag applied, with no override.
                if ((languageId == -1) || (languageId == 255)) {
                    applySelection();
                    return;
                }

                MappingTrackSelector.MappedTrackInfo mappedTrackInfo =
                        mTrackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo == null) {
                    return;
                }

                for (int i = 0; i < mappedTrackInfo.length; i++) {
                    if ((mTrackGroupArray.length != 0) &&
                            (mMediaPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT)) {
                        mTrackGroupArray =
                                mappedTrackInfo == null ? null : mappedTrackInfo.getTrackGroups(i);
                        mRendererIndex = i;
                        if (mTrackGroupArray == null) { //no languages available
                            return;
                        }

                        if (languageId >= mTrackGroupArray.length) {
                            return;
                        }

                        // A subtitle group holds one track: the first.
                        int tracks[] = {0};
                        mSelectionOverride = new SelectionOverride(languageId, tracks);

                        applySelection();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Writes the disabled flag, and either the override or cleared overrides, for mRendererIndex
     * into the selector. It is called from the UI thread, where runOnUiThread runs the action at
     * once.
     */
    private void applySelection() {
        Log.d(TAG, "applySelectionOverride");

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DefaultTrackSelector.ParametersBuilder parametersBuilder =
                        mTrackSelector.buildUponParameters();

                parametersBuilder.setRendererDisabled(mRendererIndex, mSubtitlesDisabled);

                if (mSelectionOverride != null) {
                    parametersBuilder.setSelectionOverride(mRendererIndex, mTrackGroupArray, mSelectionOverride);
                } else {
                    parametersBuilder.clearSelectionOverrides(mRendererIndex);
                }

                mTrackSelector.setParameters(parametersBuilder);
            }
        });
    }
}
