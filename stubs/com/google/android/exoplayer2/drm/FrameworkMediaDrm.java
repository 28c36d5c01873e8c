// Stand-in for ExoPlayer 2.9's FrameworkMediaDrm: hands on to Android's MediaDrm.
package com.google.android.exoplayer2.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.UUID;

/**
 * Wraps Android's MediaDrm but exposes none of its session or key methods, which ExoPlayer's
 * FrameworkMediaDrm forwards.
 */
public final class FrameworkMediaDrm {
    private final MediaDrm mediaDrm;

    private FrameworkMediaDrm(MediaDrm mediaDrm) {
        this.mediaDrm = mediaDrm;
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!MediaDrm.isCryptoSchemeSupported(uuid)) {
            throw new UnsupportedDrmException("DRM scheme not supported: " + uuid);
        }
        try {
            return new FrameworkMediaDrm(new MediaDrm(uuid));
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedDrmException(e.getMessage());
        }
    }
}
