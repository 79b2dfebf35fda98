package org.webrtc;

import android.util.Log;

/**
 * Log output of the WebRTC classes, written under the caller's tag.
 */
public class Logging {
    /**
     * Thin wrappers over android.util.Log, with no filtering or prefix added.
     */
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
