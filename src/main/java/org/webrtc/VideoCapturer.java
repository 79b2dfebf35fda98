package org.webrtc;

import android.content.Context;

/**
 * A source of video frames. PeerConnectionFactory.createVideoSource initializes it with the
 * observer that hands its frames to the native video source; startCapture follows.
 */
public interface VideoCapturer {
    /**
     * Receives the capture's state and its frames.
     */
    public interface CapturerObserver {
        void onCapturerStarted(boolean success);
        void onCapturerStopped();
        void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp);
    }

    boolean isScreencast();
    /**
     * Called once, before startCapture; the observer given here receives every frame.
     */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);
    void startCapture(int width, int height, int framerate);
    /**
     * dispose is the last call on a capturer.
     */
    void stopCapture() throws InterruptedException;
    void dispose();
}
