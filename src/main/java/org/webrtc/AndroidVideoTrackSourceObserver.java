/*
 * Forwards each capturer callback to a static native method along with the handle given at
 * construction; the observer keeps no other state.
 */
package org.webrtc;

/**
 * Hands a capturer's state and frames to the native video source it was made for.
 */
public class AndroidVideoTrackSourceObserver implements VideoCapturer.CapturerObserver {
    private final long nativeSource;

    public AndroidVideoTrackSourceObserver(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        nativeCapturerStarted(nativeSource, success);
    }

    @Override
    public void onCapturerStopped() {
        nativeCapturerStopped(nativeSource);
    }

    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
        // The byte count is taken from data.length, so the whole array is handed over as one
        // frame. A null array throws here, before native code is reached.
        nativeOnByteBufferFrameCaptured(nativeSource, data, data.length, width, height, rotation, timeStamp);
    }

    private static native void nativeCapturerStarted(long nativeSource, boolean success);
    private static native void nativeCapturerStopped(long nativeSource);
    private static native void nativeOnByteBufferFrameCaptured(
            long nativeSource, byte[] data, int length, int width, int height, int rotation, long timeStamp);
}
