/*
 * Declares the camera queries and capturer creation a camera backend must supply, each keyed by a
 * device name from getDeviceNames.
 */
package org.webrtc;

import java.util.List;

public interface CameraEnumerator {
    public String[] getDeviceNames();
    public boolean isFrontFacing(String deviceName);
    public boolean isBackFacing(String deviceName);
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);
    public void enableTorch(boolean paramBoolean);
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
