package org.webrtc;

/**
 * Camera capture formats, as the enumerators list them.
 */
public class CameraEnumerationAndroid {
    /**
     * A preview size in pixels; no frame rate is kept.
     */
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
