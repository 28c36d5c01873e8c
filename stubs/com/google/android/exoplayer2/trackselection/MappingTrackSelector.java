// Stand-in for ExoPlayer 2.9's MappingTrackSelector: maps the player's track groups to its
// renderers by MIME type.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads only each group's first format, while ExoPlayer checks every format against each
 * renderer's capabilities and keeps groups no renderer takes as unmapped track groups in
 * MappedTrackInfo.
 */
public class MappingTrackSelector {
    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Called by the player with its renderers' track types; a group that no renderer takes is left out. */
    public final void selectTracks(int[] rendererTypes, TrackGroupArray groups) {
        TrackGroupArray[] mapped = new TrackGroupArray[rendererTypes.length];
        for (int renderer = 0; renderer < rendererTypes.length; renderer++) {
            List<TrackGroup> taken = new ArrayList<>();
            for (int i = 0; i < groups.length; i++) {
                if (trackType(groups.get(i).getFormat(0).sampleMimeType) == rendererTypes[renderer]) {
                    taken.add(groups.get(i));
                }
            }
            mapped[renderer] = new TrackGroupArray(taken.toArray(new TrackGroup[0]));
        }
        currentMappedTrackInfo = new MappedTrackInfo(mapped);
    }

    private static int trackType(String mimeType) {
        if (mimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (mimeType.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        } else if (mimeType.startsWith("text/")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    public static final class MappedTrackInfo {
        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }
}
