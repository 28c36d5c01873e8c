// Stand-in for ExoPlayer 2.9's DefaultDrmSessionManager: holds what it is given. The stand-in plays
// nothing encrypted, so no session is opened.
package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.UUID;

public final class DefaultDrmSessionManager<T> {
    private final UUID uuid;
    private final FrameworkMediaDrm mediaDrm;
    private final HttpMediaDrmCallback callback;
    private final HashMap<String, String> optionalKeyRequestParameters;

    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters) {
        this.uuid = uuid;
        this.mediaDrm = mediaDrm;
        this.callback = callback;
        this.optionalKeyRequestParameters = optionalKeyRequestParameters;
    }
}
