// Stand-in for ExoPlayer 2.9's DefaultTrackSelector: holds the selection parameters (bitrate limits,
// disabled renderers, selection overrides) that the player's tracks are chosen by.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds parameters and answers override lookups but selects no tracks: setParameters only stores
 * the new set, whereas ExoPlayer's selector invalidates and makes the player select tracks again
 * when the parameters change.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    private Parameters parameters = new ParametersBuilder().build();

    /**
     * The factory is ignored here; ExoPlayer's selector uses it to build adaptive selections
     * across several tracks of a group.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        return parameters.getSelectionOverride(rendererIndex, groups);
    }

    private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
        Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry : overrides.entrySet()) {
            copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * Has only bitrate, renderer-disable and override settings, lacking ExoPlayer's other
     * Parameters fields such as preferred audio and text languages.
     */
    public static final class Parameters {
        public final int maxVideoBitrate;
        public final boolean forceLowestBitrate;
        public final boolean forceHighestSupportedBitrate;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private Parameters(ParametersBuilder builder) {
            maxVideoBitrate = builder.maxVideoBitrate;
            forceLowestBitrate = builder.forceLowestBitrate;
            forceHighestSupportedBitrate = builder.forceHighestSupportedBitrate;
            disabledRenderers = new HashSet<>(builder.disabledRenderers);
            selectionOverrides = copy(builder.selectionOverrides);
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }

        /**
         * Overrides are found by TrackGroupArray identity here, since that class has no equals,
         * where ExoPlayer matches equal arrays.
         */
        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            return overrides == null ? null : overrides.get(groups);
        }
    }

    public static final class ParametersBuilder {
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private boolean forceLowestBitrate;
        private boolean forceHighestSupportedBitrate;
        private final Set<Integer> disabledRenderers;
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides;

        private ParametersBuilder() {
            disabledRenderers = new HashSet<>();
            selectionOverrides = new HashMap<>();
        }

        private ParametersBuilder(Parameters parameters) {
            maxVideoBitrate = parameters.maxVideoBitrate;
            forceLowestBitrate = parameters.forceLowestBitrate;
            forceHighestSupportedBitrate = parameters.forceHighestSupportedBitrate;
            disabledRenderers = new HashSet<>(parameters.disabledRenderers);
            selectionOverrides = copy(parameters.selectionOverrides);
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public ParametersBuilder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        public ParametersBuilder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                SelectionOverride override) {
            Map<TrackGroupArray, SelectionOverride> overrides = selectionOverrides.get(rendererIndex);
            if (overrides == null) {
                overrides = new HashMap<>();
                selectionOverrides.put(rendererIndex, overrides);
            }
            overrides.put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            selectionOverrides.remove(rendererIndex);
            return this;
        }

        private Parameters build() {
            return new Parameters(this);
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
