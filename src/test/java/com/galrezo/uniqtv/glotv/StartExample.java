/*
 * Launches the activity and prints its device details and installed apps. It then runs a
 * NativePlayer on a fake 5000 ms movie and an ExoPlayer2 on a temporary two-segment HLS stream
 * side by side, printing every callback as the Qt side would receive it. Both players start before
 * a six-second loop that advances the main looper and also sleeps in real time. That way both
 * posted work and timer-thread position reports get to run.
 */
package com.galrezo.uniqtv.glotv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrezo.uniqplayer.ExoPlayer2;
import com.galrezo.uniqplayer.NativePlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start example: launches UniqTV and does the Qt side's part, printing what comes back.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    // Both players' media states in one order: NativePlayer reports the index, ExoPlayer2 the bit.
    private static final String[] STATES =
            {"NoMedia", "Playing", "Paused", "Stopped", "Loading", "ErrorState", "EndOfMedia", "UnknownStatus"};

    /**
     * Prints a fixed text for -1. Otherwise an ExoPlayer2 bit becomes an index by counting
     * trailing zeros, so 16 gives 4, Loading, while a NativePlayer index is used directly.
     */
    private static String state(int state, boolean bit) {
        return state == -1 ? "(no media state)" : STATES[bit ? Integer.numberOfTrailingZeros(state) : state];
    }

    @Test
    public void run() throws Exception {
        UniqTV activity = Robolectric.buildActivity(UniqTV.class).setup().get();
        System.out.println("Device: " + activity.getDeviceManufacturer() + " " + activity.getDeviceModel()
                + " (" + activity.getDeviceName() + "), Android " + activity.getOSVersion()
                + ", id " + activity.getAndroidId() + ", language " + activity.getSystemLocale()
                + ", " + UniqTV.getDPI() + " dpi, screen " + activity.getMetrics()
                + ", TV: " + activity.isAndroidTV() + ", interfaces " + activity.getDeviceInterfaces());
        for (Application app : UniqTV.applications()) {
            System.out.println("Installed app: " + app.name + " (" + app.packageName + ")");
        }

        String movie = "http://media.local/movie.mp4";
        // The movie is 5000 ms long and takes 100 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie), new ShadowMediaPlayer.MediaInfo(5000, 100));
        // Id 1 is what print uses to label this player.
        NativePlayer nativePlayer = new NativePlayer(1, activity) {
            @Override public void onStateChangedNative(int state, long id) { print(id, "state " + state(state, false)); }
            @Override public void onDurationChangedNative(int eta, long id) { print(id, "duration " + eta + " ms"); }
            @Override public void onPositionUpdateNative(int position, long id) { print(id, "position " + position + " ms"); }
            @Override public void onErrorNative(int error, long id) { print(id, "error " + error); }
        };
        nativePlayer.setAutoPlay(true);
        nativePlayer.play(movie);

        File dir = Files.createTempDirectory("hls").toFile();
        // Declares one English subtitle rendition and one 800000-bandwidth variant.
        Files.writeString(new File(dir, "master.m3u8").toPath(), "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"subs_en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"subs\"\nvideo.m3u8\n");
        // Two 2.0 s segments make a 4000 ms stream.
        Files.writeString(new File(dir, "video.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\na.ts\n#EXTINF:2.0,\nb.ts\n#EXT-X-ENDLIST\n");
        ExoPlayer2 exoPlayer = new ExoPlayer2(2, activity, "") {
            @Override public void onStateChangedNative(int state, long id) { print(id, "state " + state(state, true)); }
            @Override public void onDurationChangedNative(int duration, long id) { print(id, "duration " + duration + " ms"); }
            @Override public void onPositionUpdateNative(int position, long id) { print(id, "position " + position + " ms"); }
            @Override public void onErrorNative(int err, long id) { print(id, "error " + err); }
        };
        exoPlayer.setForceBitrateQuality("adaptive");
        exoPlayer.play(new File(dir, "master.m3u8").getPath());

        // Each iteration idles the main looper for one second and then sleeps one real second, so
        // the players' timer threads can report positions. The subtitles are printed after the
        // second iteration.
        for (int second = 0; second < 6; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(1000);
            if (second == 1) {
                System.out.println("ExoPlayer2 subtitles: " + exoPlayer.getSubtitlesLanguages());
            }
        }
    }

    private static void print(long id, String event) {
        // Any id other than 1 is labelled ExoPlayer2.
        System.out.println((id == 1 ? "NativePlayer " : "ExoPlayer2 ") + event);
    }
}
