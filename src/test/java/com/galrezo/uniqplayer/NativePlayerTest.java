/*
 * Drives NativePlayer, whose mMediaPlayer is an Android MediaPlayer, under Robolectric, with
 * ShadowMediaPlayer supplying a fake movie. The tests check its view placement, the events it
 * reports, release, and volume. As in the ExoPlayer2 tests, an anonymous subclass records the
 * native callbacks in Callbacks, and idleFor advances the main looper. Here states are plain
 * indices in StartExample's STATES order: -1 no media state, 0 NoMedia, 1 Playing, 2 Paused, 3
 * Stopped, 4 Loading, 5 ErrorState, 6 EndOfMedia.
 */
package com.galrezo.uniqplayer;

import static com.galrezo.uniqplayer.Callbacks.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galrezo.uniqtv.glotv.UniqTV;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtLayout;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {
    private static final String MOVIE = "http://media.local/movie.mp4";

    private final Callbacks callbacks = new Callbacks();
    private UniqTV activity;

    @Before
    public void launch() {
        // The movie lasts 10000 ms and takes 500 ms to prepare, so the tests idle 500 ms before
        // expecting it prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(10000, 500));
        activity = Robolectric.buildActivity(UniqTV.class).setup().get();
    }

    // The Qt side's part: it records what the player reports.
    private NativePlayer create() {
        return new NativePlayer(7, activity) {
            @Override public void onStateChangedNative(int state, long id) { callbacks.events.add("state " + state); }
            @Override public void onDurationChangedNative(int eta, long id) { callbacks.events.add("duration " + eta); }
            @Override public void onPositionUpdateNative(int position, long id) { callbacks.positions.add(position); }
            @Override public void onErrorNative(int error, long id) { callbacks.events.add("error " + error); }
        };
    }

    @Test
    public void surfaceIsPlacedUnderQtSurfaceAndFollowsSizeAndPosition() {
        FrameLayout content = activity.findViewById(android.R.id.content);
        ViewGroup qtLayout = (ViewGroup) content.getChildAt(0);
        View qtSurface = qtLayout.getChildAt(0);
        // Before any player exists, the Qt surface requests sublayer -2.
        assertEquals(-2, (int) ReflectionHelpers.getField(qtSurface, "mRequestedSubLayer"));
        qtLayout.addView(new View(activity)); // Qt's layout holds more views than its surface
        NativePlayer player = create();

        SurfaceView video = (SurfaceView) content.getChildAt(1);
        // Creating the player adds its SurfaceView as content child 1 and moves the Qt surface to
        // the end of Qt's layout.
        assertSame(qtSurface, qtLayout.getChildAt(qtLayout.getChildCount() - 1));
        // SurfaceView's sublayers: -2 for media, -1 for a media overlay
        assertEquals(-1, (int) ReflectionHelpers.getField(qtSurface, "mRequestedSubLayer"));

        // An x of -20 is raised to a left margin of 0.
        player.setSizeAndPosition(-20, 30, 640, 360);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        assertEquals(List.of(0, 30, 640, 360), List.of(params.leftMargin, params.topMargin, params.width, params.height));

        // sendViewToBack reorders the children so the video becomes child 0, under the Qt layout.
        player.sendViewToBack();
        assertSame(video, content.getChildAt(0));
        assertTrue(content.getChildAt(1) instanceof QtLayout);
    }

    @Test
    public void playback() throws Exception {
        NativePlayer player = create();
        player.setAutoPlay(true);
        player.play(MOVIE);
        // Before preparation finishes, the player reports no media state twice, then Loading (4).
        assertEquals(List.of("state -1", "state -1", "state 4"), callbacks.take());
        idleFor(500);
        // After the 500 ms preparation come Loading again, the 10000 ms duration, and Playing (1),
        // because autoplay is on.
        assertEquals(List.of("state 4", "duration 10000", "state 1"), callbacks.take());
        assertTrue(player.isPlaying());
        idleFor(1000);
        assertTrue(callbacks.awaitPosition(1000));

        player.pause();
        player.seekTo(2000);
        idleFor(0);
        assertTrue(player.isPaused());
        player.play();
        player.seekTo(4000);
        idleFor(0);
        assertEquals(4000, player.getCurrentPosition());
        player.stop();
        assertTrue(player.isStopped());
        // These five events come from pause, play and stop, ending in Stopped (3); the two seeks
        // report nothing here.
        assertEquals(List.of("state 2", "duration 10000", "state 1", "duration 10000", "state 3"), callbacks.take());

        player.play(MOVIE);
        // 500 ms to prepare plus 10000 ms of playback reaches EndOfMedia (6).
        idleFor(500 + 10000);
        assertEquals(List.of("state -1", "state -1", "state 4", "state 4", "duration 10000", "state 1", "state 6"),
                callbacks.take());

        player.setAutoPlay(false);
        // Without autoplay, the player stays paused after preparing but already sits at the 3000
        // ms start position.
        player.play(MOVIE, 3000);
        idleFor(500);
        assertFalse(player.isPlaying());
        assertEquals(3000, player.getCurrentPosition());
        player.play();
        assertTrue(player.isPlaying());

        callbacks.take();
        player.play("http://media.local/missing.mp4");
        // A source with no registered media info fails with ErrorState (5) and error 1.
        assertEquals(List.of("state -1", "state 5", "error 1"), callbacks.take());
        ScheduledExecutorService timer = ReflectionHelpers.getField(player, "mScheduler");
        // Release clears the MediaPlayer, shuts down the position timer, and reports no media
        // state and then NoMedia (0).
        player.release();
        assertNull(player.mMediaPlayer);
        assertTrue(timer.isShutdown());
        assertEquals(List.of("state -1", "state 0"), callbacks.take());
        callbacks.positions.clear();
        player.setAutoPlay(true);
        // Playing after release works again, and positions reach 1000 within 1500 ms: 500 to
        // prepare, then 1000 of playback.
        player.play(MOVIE);
        idleFor(1500);
        assertTrue(callbacks.awaitPosition(1000));
    }

    @Test
    public void stopWhilePreparingReleasesThePlayerOncePrepared() {
        NativePlayer player = create();
        player.play(MOVIE);
        // Stopping before preparation ends reports no Stopped state. Once prepared, the player
        // reports NoMedia (0) and its MediaPlayer is dropped.
        player.stop();
        idleFor(500);
        assertEquals(List.of("state -1", "state -1", "state 4", "state 4", "state 0"), callbacks.take());
        assertNull(player.mMediaPlayer);

        player.play(MOVIE);
        // play attaches the surface holder to the new MediaPlayer at once. A stop followed by a
        // fresh play must still prepare and report the 10000 ms duration.
        assertNotNull(ReflectionHelpers.getField(player.mMediaPlayer, "mSurfaceHolder"));
        player.stop();
        player.play(MOVIE);
        idleFor(500);
        assertEquals(10000, player.getDuration());
    }

    @Test
    public void volumeIsClampedAndMuteKeepsIt() {
        NativePlayer player = create();
        player.play(MOVIE);
        idleFor(500);
        // Volume is clamped into 0..1 as in ExoPlayer2. Mute keeps the stored 0.4 while the
        // MediaPlayer's left volume is 0.
        player.setVolume(1.5f);
        assertEquals(1f, player.getVolume(), 0);
        player.setVolume(-0.2f);
        assertEquals(0f, shadowOf(player.mMediaPlayer).getLeftVolume(), 0);
        player.setVolume(0.4f);
        player.mute(true);
        assertEquals(0f, shadowOf(player.mMediaPlayer).getLeftVolume(), 0);
        assertEquals(0.4f, player.getVolume(), 0);
        player.mute(false);
        assertEquals(0.4f, shadowOf(player.mMediaPlayer).getLeftVolume(), 0);
    }
}
