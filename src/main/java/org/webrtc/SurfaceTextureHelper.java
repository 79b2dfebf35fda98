package org.webrtc;

import android.graphics.SurfaceTexture;

/**
 * Holds the SurfaceTexture that a capturer draws into. It is made detached, so that the GL
 * thread of the shared context can attach it to a texture of its own.
 */
public class SurfaceTextureHelper {
    private final SurfaceTexture surfaceTexture;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // singleBufferMode is false. This constructor makes the texture detached and needs API 26.
        return new SurfaceTextureHelper(new SurfaceTexture(false));
    }

    private SurfaceTextureHelper(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }
}
