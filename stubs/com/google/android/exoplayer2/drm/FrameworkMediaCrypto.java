// Stand-in for ExoPlayer 2.9's FrameworkMediaCrypto: a plain holder type for the DRM session manager.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
}
