package org.webrtc;

/**
 * A native video source, fed by the capturer that PeerConnectionFactory.createVideoSource
 * initialized.
 */
public class VideoSource {
    final long nativeSource;

    public VideoSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    /**
     * Scales and drops the captured frames down to this format before they are sent.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
        // For example, 640, 480, 15 sends frames of at most 640x480 at 15 frames a second.
        nativeAdaptOutputFormat(nativeSource, width, height, fps);
    }

    public void dispose() {
        // Frees the native source; the object must not be used afterwards.
        free(nativeSource);
    }

    private static native void nativeAdaptOutputFormat(long nativeSource, int width, int height, int fps);
    private static native void free(long nativeSource);
}
