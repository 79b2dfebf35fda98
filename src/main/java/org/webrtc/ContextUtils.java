package org.webrtc;

import android.content.Context;

/**
 * Process-wide state shared with the native library. The application context is set by the
 * native side of PeerConnectionFactory.initializeAndroidGlobals, and the capturers read it.
 */
public class ContextUtils {
    private static Context applicationContext;
    private static int encoderFPS;

    public static void initialize(Context context) {
        // The application context is kept, not the one passed, so no Activity is held for the life
        // of the process.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The frame rate the encoder is set up for; the client passes the factory's capture rate.
     */
    public static void setEncoderFPS(int fps) {
        // Only stored here.
        encoderFPS = fps;
    }
}
