package com.galrezo.uniqplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a player reports to the Qt side, recorded by the tests' players (the Qt side's part). */
class Callbacks {
    final List<String> events = new ArrayList<>();
    // Positions come from the player's timer thread.
    final List<Integer> positions = Collections.synchronizedList(new ArrayList<>());

    /**
     * Hands over the events since the last take and clears them, so each assertion sees only its
     * own step's events.
     */
    List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    /** Waits for the timer thread to report the position, running what it posts to the main thread. */
    boolean awaitPosition(int position) throws InterruptedException {
        // Gives the timer thread up to three seconds of real time; each pass also idles the main
        // looper so that what it posted gets run.
        long deadline = System.currentTimeMillis() + 3000;
        while (!positions.contains(position) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idleFor(0);
        }
        return positions.contains(position);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
