package org.webrtc;

/**
 * A capturer reading one of the device's cameras.
 */
public interface CameraVideoCapturer extends VideoCapturer {
    /**
     * Camera events a caller may ask for; RTChatVideoClient passes null.
     */
    public interface CameraEventsHandler {
    }

    /**
     * Told when a switch is done; RTChatVideoClient passes null.
     */
    public interface CameraSwitchHandler {
    }

    /**
     * Goes on capturing from the named camera, one of the enumerator's device names.
     */
    void switchCamera(CameraSwitchHandler switchEventsHandler, String deviceName);
}
