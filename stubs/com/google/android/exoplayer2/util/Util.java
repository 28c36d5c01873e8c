// Stand-in for ExoPlayer 2.9's Util: the helpers that ExoPlayer2 calls.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;
import java.util.UUID;

/**
 * Only .m3u8 maps to HLS and widevine to a UUID; ExoPlayer's Util also recognises DASH,
 * SmoothStreaming, PlayReady and ClearKey.
 */
public final class Util {
    private Util() {}

    public static int inferContentType(Uri uri) {
        String path = uri.getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".m3u8") ? C.TYPE_HLS : C.TYPE_OTHER;
    }

    public static UUID getDrmUuid(String drmScheme) {
        return "widevine".equalsIgnoreCase(drmScheme) ? C.WIDEVINE_UUID : null;
    }

    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
