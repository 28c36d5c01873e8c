/*
 * Drives an ExoPlayer2 under Robolectric against a small HLS master playlist written to a
 * temporary folder. An anonymous subclass plays the Qt side's part and records each native
 * callback into one shared Callbacks instance. setUp builds the activity and playlists before each
 * test, and create builds a player. Each test then calls the player and advances the main looper
 * with idleFor, so posted work runs before events are checked with take. State numbers are bits in
 * StartExample's STATES order: 2 Playing, 4 Paused, 8 Stopped, 16 Loading, 32 ErrorState, 64
 * EndOfMedia.
 */
package com.galrezo.uniqplayer;

import static com.galrezo.uniqplayer.Callbacks.idleFor;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galrezo.uniqtv.glotv.UniqTV;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtLayout;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Callbacks callbacks = new Callbacks();
    private UniqTV activity;
    /**
     * Path of the master playlist, which every test passes to play.
     */
    private String master;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(UniqTV.class).setup().get();
        // Declares two subtitle renditions, English then Deutsch, which getSubtitlesLanguages
        // later reports as indices 0 and 1, and two variants that share that subtitle group.
        master = write("master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"de.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,SUBTITLES=\"subs\"\nhigh.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000,SUBTITLES=\"subs\"\nlow.m3u8\n");
        // Only the high variant gets a media playlist. Its segments add up to 4.0 + 4.0 + 2.5 =
        // 10.5 s, which is the 10500 ms duration the tests expect.
        write("high.m3u8", "#EXTM3U\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:2.5,\nc.ts\n#EXT-X-ENDLIST\n");
    }

    private String write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    // The Qt side's part: it records what the player reports, and picks the stream quality.
    private ExoPlayer2 create(String drmProxyUrl) {
        // Player id 9 is handed back to each callback as id; the overrides ignore it.
        ExoPlayer2 player = new ExoPlayer2(9, activity, drmProxyUrl) {
            @Override public void onStateChangedNative(int state, long id) { callbacks.events.add("state " + state); }
            @Override public void onDurationChangedNative(int duration, long id) { callbacks.events.add("duration " + duration); }
            @Override public void onPositionUpdateNative(int position, long id) { callbacks.positions.add(position); }
            @Override public void onErrorNative(int err, long id) { callbacks.events.add("error " + err); }
        };
        // Adaptive sets neither forced-bitrate flag, as forcedQualityReachesTheTrackSelector
        // shows.
        player.setForceBitrateQuality("adaptive");
        return player;
    }

    @Test
    public void playerViewIsPlacedUnderQtLayoutWithOrWithoutDrm() {
        // Runs the same checks without and with a DRM proxy URL, on a fresh activity each time so
        // the view order starts out the same.
        for (String drmProxyUrl : new String[] {"", "http://localhost/widevine"}) {
            activity = Robolectric.buildActivity(UniqTV.class).setup().get();
            FrameLayout content = activity.findViewById(android.R.id.content);
            ExoPlayer2 player = create(drmProxyUrl);
            // Creating the player inserts its PlayerView below the Qt layout as content child 0,
            // and the Qt surface then requests sublayer -1.
            assertTrue(content.getChildAt(0) instanceof PlayerView);
            ViewGroup qtLayout = (ViewGroup) content.getChildAt(1);
            assertTrue(qtLayout instanceof QtLayout);
            assertEquals(-1, (int) ReflectionHelpers.getField(qtLayout.getChildAt(0), "mRequestedSubLayer"));

            // A negative x comes out as a left margin of 0; y, width and height are kept as given.
            player.setSizeAndPosition(-5, 40, 320, 180);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(0).getLayoutParams();
            assertEquals(List.of(0, 40, 320, 180), List.of(params.leftMargin, params.topMargin, params.width, params.height));
            content.addView(new View(activity));
            player.sendViewToBack();
            // After a view is added above it, sendViewToBack leaves the Qt layout as the topmost
            // child again.
            assertSame(qtLayout, content.getChildAt(content.getChildCount() - 1));

            player.play(master);
            idleFor(0);
            // The events are Loading (16), then Playing (2), then the 10500 ms duration. The
            // callbacks are shared across loop iterations, so take clears them each time.
            assertEquals(List.of("state 16", "state 2", "duration 10500"), callbacks.take());
        }
    }

    @Test
    public void playback() throws Exception {
        ExoPlayer2 player = create("");
        player.play(master);
        idleFor(0);
        assertEquals(List.of("state 16", "state 2", "duration 10500"), callbacks.take());
        // Positions come from the timer thread, so after the looper advances 2 s, awaitPosition
        // polls for the 2000 report.
        idleFor(2000);
        assertTrue(callbacks.awaitPosition(2000));

        player.pause();
        player.play();
        // Seeking while playing reports the new position at once.
        player.seekTo(5000);
        idleFor(0);
        assertTrue(callbacks.positions.contains(5000));
        player.pause();
        player.seekTo(6000);
        idleFor(0);
        player.stop();
        idleFor(0);
        // Traced: pause gives 4 plus the duration, play gives 2 plus the duration, and
        // seekTo(5000) gives Loading 16 then Playing 2. Pausing again gives 4 plus the duration,
        // seekTo(6000) while paused gives 16 then 4 again, and stop gives 8.
        assertEquals(List.of("state 4", "duration 10500", "state 2", "duration 10500", "state 16", "state 2",
                "state 4", "duration 10500", "state 16", "state 4", "state 8"), callbacks.take());

        player.play(master, 3000);
        idleFor(0);
        // Starting at 3000 ms adds a second Loading and Playing pair for the seek to the start
        // position.
        assertEquals(List.of("state 16", "state 2", "duration 10500", "state 16", "state 2"), callbacks.take());
        assertTrue(callbacks.positions.contains(3000));
        // 3000 + 7500 = 10500, the end of the stream, so EndOfMedia (64) is reported.
        idleFor(7500);
        assertEquals(List.of("state 64"), callbacks.take());

        // A file holding plain text rather than a playlist still reaches Playing, but with a
        // duration of 0.
        player.play(write("movie.mp4", "progressive"));
        idleFor(0);
        assertEquals(List.of("state 16", "state 2", "duration 0"), callbacks.take());
        // A missing playlist gives ErrorState (32) and error code 2.
        player.play(new File(folder.getRoot(), "missing.m3u8").getPath());
        idleFor(0);
        assertEquals(List.of("state 16", "state 32", "error 2"), callbacks.take());
        ScheduledExecutorService timer = ReflectionHelpers.getField(player, "mScheduler");
        // Release is reached reflectively and must shut down the scheduler that posts position
        // updates.
        ReflectionHelpers.callInstanceMethod(player, "release"); // as the Qt side calls it
        assertTrue(timer.isShutdown());
    }

    @Test
    public void forcedQualityReachesTheTrackSelector() {
        ExoPlayer2 player = create("");
        DefaultTrackSelector selector = ReflectionHelpers.getField(player, "mTrackSelector");
        // Each quality takes effect on the next play. The table holds the expected
        // forceHighestSupportedBitrate and forceLowestBitrate pair, so low gives {false, true}.
        // Repeating low after adaptive, and using best after low, checks that earlier flags are
        // cleared.
        String[] qualities = {"high", "low", "adaptive", "low", "best"};
        boolean[][] highLow = {{true, false}, {false, true}, {false, false}, {false, true}, {false, false}};
        for (int i = 0; i < qualities.length; i++) {
            player.setForceBitrateQuality(qualities[i]);
            player.play(master);
            DefaultTrackSelector.Parameters parameters = selector.getParameters();
            assertEquals(qualities[i], highLow[i][0], parameters.forceHighestSupportedBitrate);
            assertEquals(qualities[i], highLow[i][1], parameters.forceLowestBitrate);
        }
        // The bitrate cap stays at Integer.MAX_VALUE until setMaxVideoBitrate is called, and it
        // takes effect on the next play.
        assertEquals(Integer.MAX_VALUE, selector.getParameters().maxVideoBitrate);
        player.setMaxVideoBitrate(800000);
        player.play(master);
        assertEquals(800000, selector.getParameters().maxVideoBitrate);
    }

    @Test
    public void subtitles() throws Exception {
        ExoPlayer2 player = create("");
        // Before any media is played, the player reports 255.
        assertEquals(255, player.getCurrentSubtitlesLanguage());
        player.play(master);
        idleFor(0);
        // The Qt side asks from its own thread.
        assertEquals(Map.of(0, "English", 1, "Deutsch"), CompletableFuture.supplyAsync(player::getSubtitlesLanguages).get());
        player.setSubtitlesLanguage(1);
        assertEquals(1, player.getCurrentSubtitlesLanguage());
        player.setSubtitlesLanguage(0);
        DefaultTrackSelector selector = ReflectionHelpers.getField(player, "mTrackSelector");
        // Renderer index 2 holds the subtitle track groups here. Choosing language 0 sets a
        // selection override for track 0 of that group array.
        TrackGroupArray subtitles = selector.getCurrentMappedTrackInfo().getTrackGroups(2);
        assertArrayEquals(new int[] {0}, selector.getParameters().getSelectionOverride(2, subtitles).tracks);
        // Both -1 and 255 are stored and read back exactly as given.
        player.setSubtitlesLanguage(-1);
        assertEquals(-1, player.getCurrentSubtitlesLanguage());
        player.setSubtitlesLanguage(255);
        assertEquals(255, player.getCurrentSubtitlesLanguage());
    }

    @Test
    public void volumeIsClampedAndMuteKeepsIt() {
        ExoPlayer2 player = create("");
        // Mute set before play is applied to the SimpleExoPlayer that play creates.
        player.mute(true);
        player.play(master);
        idleFor(0);
        SimpleExoPlayer exoPlayer = ReflectionHelpers.getField(player, "mMediaPlayer");
        assertEquals(0f, exoPlayer.getVolume(), 0);
        player.mute(false);
        // setVolume clamps into 0..1: 1.5 reads back as 1, and -0.2 reaches the underlying player
        // as 0.
        player.setVolume(1.5f);
        assertEquals(1f, player.getVolume(), 0);
        player.setVolume(-0.2f);
        assertEquals(0f, exoPlayer.getVolume(), 0);
        player.setVolume(0.4f);
        // While muted, the underlying player gets 0, but getVolume keeps the stored 0.4, which
        // unmuting restores.
        player.mute(true);
        assertEquals(0f, exoPlayer.getVolume(), 0);
        assertEquals(0.4f, player.getVolume(), 0);
        player.mute(false);
        assertEquals(0.4f, exoPlayer.getVolume(), 0);
    }
}
