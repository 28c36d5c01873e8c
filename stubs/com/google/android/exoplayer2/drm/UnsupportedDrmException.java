// Stand-in for ExoPlayer 2.9's UnsupportedDrmException: the device can't do the asked DRM scheme.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {
    /**
     * ExoPlayer's takes a reason code.
     */
    public UnsupportedDrmException(String message) {
        super(message);
    }
}
