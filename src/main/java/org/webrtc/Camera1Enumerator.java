package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's cameras through the android.hardware.Camera API. A camera's device name is
 * its index.
 */
public class Camera1Enumerator implements CameraEnumerator {
    private static final String TAG = "Camera1Enumerator";
    private Camera1Capturer capturer;

    /**
     * captureToTexture is kept for the callers; the capturer always hands on the preview's byte
     * buffers.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        // Names run from "0" to the count minus one. With no cameras the array is empty.
        String[] deviceNames = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < deviceNames.length; i++) {
            deviceNames[i] = String.valueOf(i);
        }
        return deviceNames;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return getCameraInfo(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return getCameraInfo(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Opens the camera for a moment to read its preview sizes, so it must not be capturing.
     */
    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        // Throws when the camera is held elsewhere, such as by a running capture.
        Camera camera = Camera.open(Integer.parseInt(deviceName));
        try {
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height));
            }
        } finally {
            // Released even when reading the parameters fails.
            camera.release();
        }
        return formats;
    }

    /**
     * Acts on the camera of the capturer this enumerator created last.
     */
    @Override
    public void enableTorch(boolean enabled) {
        if (capturer == null) {
            Logging.w(TAG, "No camera capturer to set the torch on.");
            return;
        }
        capturer.setTorch(enabled);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Replaces the previous capturer, so enableTorch then acts only on this one.
        capturer = new Camera1Capturer(deviceName);
        return capturer;
    }

    static Camera.CameraInfo getCameraInfo(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A name that isn't a decimal index throws NumberFormatException.
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info;
    }
}
