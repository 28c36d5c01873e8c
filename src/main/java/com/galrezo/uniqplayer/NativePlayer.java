/*
 * Wraps an Android MediaPlayer for a Qt app. It places a video SurfaceView in the activity's
 * content layout beneath Qt's own surface, and it drives the player through a bitmask state
 * machine. It reports state, duration, position and errors to native code through the JNI
 * callbacks, each tagged with the id given at construction. The player's life follows the video
 * surface: surfaceCreated builds it through init and surfaceDestroyed releases it. A source is
 * loaded by play or setDataSource, which reset the player, set the URL and post prepareAsync to
 * the UI thread; onPrepared then cancels, seeks or starts, and a completed seek starts playback
 * under autoplay.
 */
package com.galrezo.uniqplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.qtproject.qt5.android.QtSurface;

///
/// Uniq Player based on Android media player
///

public class NativePlayer
{
    /**
     * Entry points implemented in native code; each call passes mID, the id given to the
     * constructor, as its last argument.
     */
    public native void onStateChangedNative(int state, long id);
    public native void onDurationChangedNative(int eta, long id);
    public native void onPositionUpdateNative(int position, long id);
    public native void onErrorNative(int error, long id);

    /**
     * Error codes passed to onErrorNative; setError maps MediaPlayer error values onto them.
     */
    private class UniqError {
        final static int NoError = 0;
        final static int ResourceError = 1;
        final static int NetworkError = 2;
        final static int UnknownError = 3;
    };

    /**
     * State codes passed to onStateChangedNative; setState translates the internal State bits into
     * these.
     */
    private class UniqState {
        final static int NoMedia = 0;
        final static int Playing = 1;
        final static int Paused = 2;
        final static int Stopped = 3;
        final static int Loading = 4;
        final static int ErrorState = 5;
        final static int EndOfMedia = 6;
        final static int UnknownStatus = 7;
    };

    /**
     * Internal player states, each a distinct single bit, so a set of legal states can be ORed
     * into a mask and tested with mState & mask; the bits are not in lifecycle order, e.g.
     * Preparing is 0x4 while Initialized is 0x10.
     */
    private class State {
        final static int Uninitialized = 0x1;		// 0000 0001
        final static int Idle = 0x2;				// 0000 0010
        final static int Initialized = 0x10;		// 0001 0000
        final static int Preparing = 0x4;           // 0000 0100
        final static int Prepared = 0x8;			// 0000 1000
        final static int Started = 0x20;			// 0010 0000
        final static int Stopped = 0x40;			// 0100 0000
        final static int Paused = 0x80;			    // 1000 0000
        final static int PlaybackCompleted = 0x100;	// 1 0000 0000
        final static int Error = 0x200;			    // 10 0000 0000
    };

    /**
     * Null until init, and null again after release or a cancelled prepare; the surface callbacks
     * test it for null.
     */
    public MediaPlayer mMediaPlayer = null;

    private boolean mMuted = false;
    private float  mVolume = 1.0f;
    private boolean mAutoPlay = false;
    // position update interval
    private int mNotifyInterval = 1000;
    // seek position after prepare
    private int mSeekPosition = 0;
    // cancel the ongoing async prepare
    private boolean mCancel = false;

    private Context mContext = null;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private FrameLayout mFrameLayout;
    private ViewGroup mQtLayout;
    private int mWidth;
    private int mHeight;
    private ScheduledExecutorService mScheduler;
    private static final String _tag = "[nativePlayer]";
    /**
     * Holds exactly one State bit and is written only by setState; it is volatile because the
     * position task reads it from the scheduler thread.
     */
    private volatile int mState = State.Uninitialized;

    private long mID;

    /**
     * Stores the id and context and schedules the video surface; the context must be an Activity,
     * since every UI step casts it to one.
     */
    public NativePlayer(long id, Context parent)
    {
        Log.d(_tag, "NativePlayer created: "+id);
        mID = id;
        mContext = parent;

        createSurfaceView();
    }

    /**
     * The work is posted to the UI thread, so mSurfaceView and the layout fields stay null until
     * the task runs; setSizeAndPosition skips its work while mSurfaceView is null.
     */
    public void createSurfaceView()
    {
        Log.d(_tag, "createSurfaceView");

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurfaceView = new SurfaceView(mContext);

                mFrameLayout = ((Activity) mContext).findViewById(android.R.id.content);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                mSurfaceView.setLayoutParams(lp);
                mSurfaceHolder = mSurfaceView.getHolder();
                // Registering the callback ties the player's life to this surface: its creation
                // builds the player and its destruction releases it.
                mSurfaceHolder.addCallback(mSurfaceHolderCallback);

                // The content frame's first child is taken as Qt's layout; the loop picks the last
                // QtSurface child in it and falls back to child 0 when none is found.
                mQtLayout = (ViewGroup) mFrameLayout.getChildAt(0);
                int index = 0;
                for (int i=0; i<mQtLayout.getChildCount(); i++) {
                    if (mQtLayout.getChildAt(i) instanceof QtSurface) {
                        index = i;
                    }
                }

                // get QtSurface from QtLayout
                SurfaceView qtSurface = (SurfaceView) mQtLayout.getChildAt(index);

                // insert below QtSurface, but above window
                mFrameLayout.addView(mSurfaceView);

                /* Move the Qt surface to the top */
                qtSurface.setZOrderMediaOverlay(true);
                // Removing and re-adding moves the Qt surface to the end of the Qt layout, which
                // sendViewToBack relies on to find it as the last child.
                mQtLayout.removeView(qtSurface);
                mQtLayout.addView(qtSurface);
            }
        });

    }

    /**
     * Clamps x and y to zero or more, e.g. (-20, 40) becomes margins (0, 40); width and height are
     * applied as given, so -1 acts as MATCH_PARENT.
     */
    public void setSizeAndPosition(final int x, final int y, final int width, final int height)
    {
        Log.d(_tag, "setSizeAndPosition");

        if(mSurfaceView != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int xPos = Math.max(0, x);
                    int yPos = Math.max(0, y);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();

                    params.leftMargin = xPos;
                    params.topMargin = yPos;
                    params.width = width;
                    params.height = height;

                    mSurfaceView.setLayoutParams(params);

                    // mWidth and mHeight record the last size only on API O and later; on older
                    // releases they keep their initial zero.
                    if ((mWidth != width || mHeight != height)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mWidth = width;
                        mHeight = height;
                    }
                }
            });
        }
    }

    /**
     * Uses two layering strategies by API level. From O on, the whole Qt layout is moved to the
     * end of the content frame with its surface set as a media overlay; before O, the video
     * surface is moved to index 0, the first of the frame's children.
     */
    public void sendViewToBack()
    {
        Log.d(_tag, "sendViewToBack");

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // createSurfaceView moved Qt's surface to the end of the Qt layout.
                    SurfaceView qtSurface = (SurfaceView)mQtLayout.getChildAt(mQtLayout.getChildCount() - 1);

                    qtSurface.setZOrderMediaOverlay(true);
                    mFrameLayout.removeView(mQtLayout);
                    mFrameLayout.addView(mQtLayout);

                } else {
                    mFrameLayout.removeView(mSurfaceView);
                    mFrameLayout.addView(mSurfaceView, 0);
                }
            }
        });
    }

    /**
     * Runs when prepareAsync finishes, with three outcomes: a stop during preparation (mCancel)
     * releases the player; a pending mSeekPosition seeks and leaves starting to the seek-complete
     * listener; otherwise playback starts only when autoplay is set.
     */
    private class MediaPlayerPreparedListener implements
        MediaPlayer.OnPreparedListener
    {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(_tag, "onPrepared");
            setState(State.Prepared);

            // The state is already Prepared here, so a cancel reports Loading and then NoMedia;
            // the scheduler keeps running, and the next setDataSource builds a new player through
            // init.
            if (mCancel) {
                mCancel = false;
                mMediaPlayer.release();
                mMediaPlayer = null;
                clearFrame(mSurfaceView);
                setState(State.Uninitialized);
                return;
            }

            if (mSeekPosition > 0) {
                seekTo(mSeekPosition);
                return;
            }

            if (!mAutoPlay)
                return;

            start();
        }
    }

    private class MediaPlayerBufferingListener implements
        MediaPlayer.OnBufferingUpdateListener {
        private int mBufferPercent = -1;
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mBufferPercent == percent) return;

            // not used
        }
    }
    /**
     * Ignores a repeat of the current internal state; Preparing and Prepared are different bits
     * but both report Loading, so native code can receive Loading twice in a row. Example: Started
     * maps to Playing (1).
     */
    private void setState(int state)
    {
        if (mState == state)
            return;
        mState = state;

        // idle and initialized are reported as -1
        int uniqState = -1;

        switch (mState) {
            case State.Uninitialized:
            uniqState = UniqState.NoMedia;
            break;

            case State.Idle:
            case State.Initialized:
            break;

            case State.Started:
            uniqState = UniqState.Playing;
            break;

            case State.Paused:
            uniqState = UniqState.Paused;
            break;

            case State.Stopped:
            uniqState = UniqState.Stopped;
            break;

            case State.Preparing:
            case State.Prepared:
            uniqState = UniqState.Loading;
            break;

            case State.Error:
            uniqState = UniqState.ErrorState;
            break;

            case State.PlaybackCompleted:
            uniqState = UniqState.EndOfMedia;
            break;

            default:
            uniqState = UniqState.UnknownStatus;
            break;
        }

        onStateChangedNative(uniqState, mID);
    }

    /**
     * Example: the failure path of setDataSource passes what = MEDIA_ERROR_UNKNOWN and extra =
     * MEDIA_ERROR_IO; what is neither special value, so extra is switched on and the result is
     * ResourceError.
     */
    public void setError(int what, int extra)
    {
        int errorCode = UniqError.UnknownError;

        // A dead server or a stream that can't be played progressively is told by what; otherwise
        // extra decides the error code. An extra value that is not listed maps to UnknownError.
        switch ((what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                || what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) ? what : extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            errorCode = UniqError.ResourceError;
            break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
            errorCode = UniqError.NetworkError;
            break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            errorCode = UniqError.UnknownError;
            break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
            errorCode = UniqError.ResourceError;
            break;

            default:
            errorCode = UniqError.UnknownError;
            break;
        }

        onErrorNative(errorCode, mID);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not follow it with a
     * completion callback; the state stays Error until reset or release.
     */
    private class MediaPlayerErrorListener implements
        MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            setState(State.Error);

            setError(what, extra);

            return true;
        }

    }

    /**
     * From PlaybackCompleted, start can replay the source and seekTo is still accepted.
     */
    private class MediaPlayerCompletionListener implements
        MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            setState(State.PlaybackCompleted);
        }
    }

    /**
     * Consumes every info event without acting on it.
     */
    private class MediaPlayerInfoListener implements
        MediaPlayer.OnInfoListener {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return true;
        }
    }

    /**
     * Runs after every seekTo, whether onPrepared or a caller made it. With autoplay on and not
     * paused it calls start and clears mSeekPosition; with autoplay off it returns first, leaving
     * mSeekPosition as it was, and the position task stays silent while that value is non-zero.
     */
    private class MediaPlayerSeekCompleteListener implements
        MediaPlayer.OnSeekCompleteListener {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // only autoplay, return when is false; a seek made while paused stays paused
            if (!mAutoPlay || (mState & State.Paused) != 0)
                return;

            // autoplay, started
            start();

            // reset seek position to start form begin
            mSeekPosition = 0;
        }
    }

    /**
     * Creation builds the player through init only if none exists, a size or format change
     * re-attaches the display, and destruction releases the player, leaving the state
     * Uninitialized.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            Log.d(_tag, "surfaceChanged - width: " + width + " height: " + height + ", " + mMediaPlayer);
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Log.d(_tag, "surfaceCreated");

            if (mMediaPlayer == null) {
                init();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Log.d(_tag, "surfaceDestroyed");

            if (mMediaPlayer != null) {
                release();
            }
        }
    };

    /**
     * The value is in milliseconds; scheduleWithFixedDelay throws IllegalArgumentException for
     * zero or a negative period when init starts the timer.
     */
    public void setNotifyInterval(int interval)
    {
        mNotifyInterval = interval;
    }

    /**
     * Read when a prepare or a seek completes: onPrepared starts playback only when it is set, and
     * onSeekComplete starts only when it is set and the player is not paused.
     */
    public void setAutoPlay(boolean flag)
    {
        mAutoPlay = flag;
    }

    /**
     * Builds the player and the position timer, each behind its own null check, so repeated calls
     * from surfaceCreated and setDataSource do not duplicate either.
     */
    private void init()
    {
        Log.d(_tag, "init");

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // Idle must be set before setVolumeHelper, which ignores calls in Uninitialized; this
            // applies the stored volume, or zero when muted, to the new player.
            setState(State.Idle);

            setVolumeHelper((mMuted)? 0.0f : mVolume);

            mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayerBufferingListener());
            mMediaPlayer.setOnCompletionListener(new MediaPlayerCompletionListener());
            mMediaPlayer.setOnInfoListener(new MediaPlayerInfoListener());
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayerSeekCompleteListener());
            mMediaPlayer.setOnErrorListener(new MediaPlayerErrorListener());
            mMediaPlayer.setOnPreparedListener(new MediaPlayerPreparedListener());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A player made while the surface is already there shows on it at once; otherwise
            // surfaceChanged attaches it.
            try {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            } catch (IllegalArgumentException ex) {
                Log.d(_tag, "IllegalArgumentException: " + ex.getMessage());
            }
        }

        /// report playback position to native at interval, until release
        if (mScheduler == null) {
            mScheduler = Executors.newScheduledThreadPool(1);
            // The period is read from mNotifyInterval here, when the timer starts. A later
            // setNotifyInterval call does not change how often this task runs.
            mScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // Reports only while Started with no seek pending; with the default 1000 ms, a
                    // playing source sends one position about every second, and a paused, stopped
                    // or completed one sends none.
                    if ((mState & State.Started) != 0){
                        if (mSeekPosition == 0) {
                            onPositionUpdateNative(getCurrentPosition(), mID);
                        }
                    }
                }
            }, 0, mNotifyInterval, TimeUnit.MILLISECONDS);
        }
    }

    // start playback of the current source
    public void play()
    {
        Log.d(_tag, "play");
        // Clearing the pending seek lets the position task report again; start itself does nothing
        // unless the source is prepared, playing, paused or completed.
        mSeekPosition = 0;

        start();
    }

    // set source url, start autoplay from the beginning
    public void play(String url)
    {
        Log.d(_tag, "play url");
        mSeekPosition = 0;
        // Playback begins only after the posted prepare completes, and only when autoplay is set;
        // otherwise the player waits in Prepared for play().
        setDataSource(url);
    }

    // set source url, seek to position or start at the beginning
    public void play(String url, int msec)
    {
        Log.d(_tag, "play url position");
        // A positive msec makes onPrepared seek there and onSeekComplete start under autoplay;
        // zero or a negative value behaves like play(url).
        mSeekPosition = msec;
        setDataSource(url);
    }

    /**
     * The mask holds the states from which MediaPlayer.start is legal; from any other state the
     * call is ignored without an error report.
     */
    public void start()
    {
        Log.d(_tag, "start");

        if ((mState & (State.Started|State.Prepared|State.Paused|State.PlaybackCompleted)) == 0)
            return;

        try {
            mMediaPlayer.start();
            // Duration is sent on every successful start, before Playing is reported; getDuration
            // accepts the current state because it is one of those checked above.
            onDurationChangedNative(getDuration(), mID);

            setState(State.Started);
        } catch (IllegalStateException ex) {
            // A rejected start leaves mState unchanged and reports nothing.
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }
    }

    public void pause()
    {
        Log.d(_tag, "pause");

        // Pausing while already Paused calls MediaPlayer.pause again, but setState drops the
        // repeated state, so no second callback is sent.
        if ((mState & (State.Started|State.Paused|State.PlaybackCompleted)) == 0)
            return;

        try {
            mMediaPlayer.pause();
            setState(State.Paused);
        } catch (IllegalStateException ex) {
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }
    }

    public void stop()
    {
        Log.d(_tag, "stop");

        // While Preparing, stop only sets mCancel and then returns at the mask check; onPrepared
        // releases the player. Example: play(url) then stop() during preparation reports Loading,
        // Loading, NoMedia. A stop that arrives before the posted prepareAsync runs sees
        // Initialized and is ignored.
        if ((mState & State.Preparing) != 0)
            mCancel = true;

        if ((mState & (State.Prepared|State.Started|State.Stopped|State.Paused|State.PlaybackCompleted)) == 0)
            return;

        try {
            mMediaPlayer.stop();
            setState(State.Stopped);
			clearFrame(mSurfaceView);
        } catch (IllegalStateException ex) {
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }
    }

    public void seekTo(int msec)
    {
        Log.d(_tag, "seekTo: " + msec);

        // Accepted only in the states where MediaPlayer allows a seek; the seek completes
        // asynchronously in MediaPlayerSeekCompleteListener, which may start playback under
        // autoplay.
        if ((mState & (State.Started|State.Prepared|State.Paused|State.PlaybackCompleted)) == 0)
            return;

        try {
            mMediaPlayer.seekTo(msec);
        } catch (IllegalStateException ex) {
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }
    }

    public boolean isPlaying()
    {
        Log.d(_tag, "isPlaying");

        // Uninitialized, Preparing and Error return false without asking the player; in other
        // states MediaPlayer.isPlaying answers.
        if ((mState & (State.Idle|State.Initialized|State.Prepared|State.Started|State.Stopped|State.Paused|State.PlaybackCompleted)) == 0)
            return false;

        boolean isPlaying = false;

        try {
            if (mMediaPlayer != null)
                isPlaying = mMediaPlayer.isPlaying();
        } catch (IllegalStateException ex) {
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }

        return isPlaying;
    }

    public boolean isPaused()
    {
        Log.d(_tag, "isPaused");

        // Read from mState only, so it reflects the last pause handled here rather than a query to
        // MediaPlayer.
        return (mState & State.Paused) != 0;
    }

    public boolean isStopped()
    {
        Log.d(_tag, "isStopped");

        return (mState & State.Stopped) != 0;
    }

    public void prepareAsync()
    {
        Log.d(_tag, "prepareAsync");

        // The state check runs on the calling thread, while the prepare and the switch to
        // Preparing happen later in a UI-thread task. Stopped is accepted, so a stopped source can
        // be prepared again before start.
        if ((mState & (State.Initialized|State.Stopped)) == 0)
            return;

        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mMediaPlayer.prepareAsync();
                        setState(State.Preparing);
                    } catch (IllegalStateException ex) {
                        Log.d(_tag, "IllegalStateException: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setDataSource(String url)
    {
        Log.d(_tag, "setDataSource: " + url);

        //  From Uninitialized and player released to idle
        if ((mState & State.Uninitialized) != 0 )
            init();

        //  Reset unless idle
        if ((mState & State.Idle) == 0)
            reset();

        // Any exception leaves the state at Idle, so the finally block takes the error branch;
        // success moves to Initialized and starts preparing at once.
        try {
            mMediaPlayer.setDataSource(url);

            setState(State.Initialized);
        } catch (IOException ex) {
            Log.d(_tag, "IOException: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            Log.d(_tag, "IllegalArgumentException: " + ex.getMessage());
        } catch (SecurityException ex) {
            Log.d(_tag, "SecurityException: " + ex.getMessage());
        } catch (IllegalStateException ex) {
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        } catch (NullPointerException ex) {
            Log.d(_tag, "NullPointerException: " + ex.getMessage());
        } finally {
            // The error branch reports ErrorState and then ResourceError, since setError maps the
            // IO extra to that code.
            if ((mState & State.Initialized) != 0) {
                prepareAsync();
            } else {
                setState(State.Error);
                setError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    public int getCurrentPosition()
    {
        // Returns 0 in Uninitialized, Preparing and Error, and also when the player call throws.
        if ((mState & (State.Idle|State.Initialized|State.Prepared|State.Started|State.Stopped|State.Paused|State.PlaybackCompleted)) == 0)
            return 0;

        int position = 0;

        try {
            position = mMediaPlayer.getCurrentPosition();
        } catch (IllegalStateException | NullPointerException ex) {
            // A release on another thread can drop the player between the state check and here.
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }
        return position;
    }

    public int getDuration()
    {
        // Duration is asked only in states where the media has been prepared, so Idle, Initialized
        // and Preparing also give 0.
        if ((mState & (State.Prepared|State.Started|State.Stopped|State.Paused|State.PlaybackCompleted)) == 0)
            return 0;

        int duration = 0;

        try {
            duration = mMediaPlayer.getDuration();
        } catch (IllegalStateException ex) {
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }
        return duration;
    }

    public void setVolume(float volume)
    {
        Log.d(_tag, "setVolume: " + volume);

        // Clamps to the range 0 to 1, e.g. 1.5 becomes 1.0 and -0.2 becomes 0; the value is stored
        // even when muted, so unmuting restores it.
        if (volume < 0f)
            volume = 0f;
        else if (volume > 1.0f)
            volume = 1.0f;

        mVolume = volume;

        if (!mMuted) {
            setVolumeHelper(mVolume);
        }
    }

    private void setVolumeHelper(float volume)
    {
        Log.d(_tag, "setVolumeHelper: " + volume);

        // Skipped in Uninitialized, Preparing and Error; the stored level is applied again on the
        // next init, mute or setVolume call. Both channels get the same level.
        if ((mState & (State.Idle|State.Initialized|State.Prepared|State.Started|State.Stopped|State.Paused|State.PlaybackCompleted)) == 0)
            return;

        try {
            mMediaPlayer.setVolume(volume, volume);
        } catch (IllegalStateException ex) {
            Log.d(_tag, "IllegalStateException: " + ex.getMessage());
        }
    }

    public float getVolume()
    {
        return mVolume;
    }

    public void mute(boolean flag)
    {
        Log.d(_tag, "setMute: " + flag);
        // mVolume is kept while muted: setVolume(0.5) then mute(true) sends 0, and mute(false)
        // sends 0.5 again.
        mMuted = flag;

        setVolumeHelper((mMuted)? 0.0f : mVolume);
    }

    public boolean isMuted()
    {
        return mMuted;
    }

    public void reset()
    {
        Log.d(_tag, "reset");

        // Error is accepted here, so reset is the way out of the Error state. Uninitialized is
        // skipped. A reset drops a prepare under way, and with it a stop's pending cancel.
        if ((mState & (State.Idle|State.Initialized|State.Preparing|State.Prepared|State.Started|State.Stopped|State.Paused|State.PlaybackCompleted|State.Error)) == 0)
            return;

        mCancel = false;
        // MediaPlayer.reset returns the player to its idle state, which matches the Idle set next;
        // setDataSource relies on this before it sets a new URL.
        mMediaPlayer.reset();

        setState(State.Idle);
    }

    public void release()
    {
        Log.d(_tag, "release");

        // Stops a playing source and resets it before releasing; an Exception here is printed and
        // the steps below still run, so the timer is shut down and NoMedia is reported.
        try {
            if (mMediaPlayer != null) {
                if (isPlaying()) {
                    stop();
                }
                reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The position timer stops with the player; the next init starts it again.
        if (mScheduler != null) {
            mScheduler.shutdown();
            mScheduler = null;
        }
        setState(State.Uninitialized);
    }

    public void clearFrame (final SurfaceView surfaceView)
    {
		((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
				// Hides and then shows the given view in one UI-thread task; stop and a cancelled
				// prepare call it with mSurfaceView.
				surfaceView.setVisibility(SurfaceView.GONE);
                surfaceView.setVisibility(SurfaceView.VISIBLE);
            }
        });
	}
}
