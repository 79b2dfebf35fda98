/*
 * Camera1 capture. initialize stores the texture helper and the observer, and startCapture needs
 * both. startCapture opens the camera named by the numeric device name, picks a preview size,
 * binds the preview to the helper's SurfaceTexture and reports success or failure to the observer.
 * The capture state is the camera field plus the last requested width, height and framerate, which
 * switchCamera reuses. The public methods that change this state are synchronized on the instance,
 * and releaseCamera is the only place a camera is released.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Captures one camera through android.hardware.Camera, and hands each preview frame (NV21) to the
 * observer along with the camera's orientation.
 */
class Camera1Capturer implements CameraVideoCapturer {
    private static final String TAG = "Camera1Capturer";
    private String deviceName;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private Camera camera;
    private int width;
    private int height;
    private int framerate;

    Camera1Capturer(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    /**
     * The preview takes the supported size closest to the one asked for. A capture under way is
     * restarted.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        // Releasing first makes a repeated call restart on a freshly opened camera. The requested
        // format is stored before opening, so switchCamera can reuse it even after a failed open.
        releaseCamera();
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        final Camera.Size previewSize;
        // This read happens outside the try, so an exception from getCameraInfo or parseInt here
        // propagates to the caller.
        final int rotation = Camera1Enumerator.getCameraInfo(deviceName).orientation;
        try {
            camera = Camera.open(Integer.parseInt(deviceName));
            Camera.Parameters parameters = camera.getParameters();
            // A greedy search by summed width and height distance, compared against the current
            // preview size, which starts as the camera default. Only a strictly smaller distance
            // replaces it, so ties keep the earlier choice. Example: asking for 1280x720 with
            // 1920x1080 (640+360=1000) and 640x480 (640+240=880) supported picks 640x480, provided
            // the default is farther than 880.
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                Camera.Size chosen = parameters.getPreviewSize();
                if (Math.abs(size.width - width) + Math.abs(size.height - height)
                        < Math.abs(chosen.width - width) + Math.abs(chosen.height - height)) {
                    parameters.setPreviewSize(size.width, size.height);
                }
            }
            camera.setParameters(parameters);
            // The chosen size is held in a final local, so the preview callback reports the size
            // actually set and not the one asked for.
            previewSize = parameters.getPreviewSize();
            camera.setPreviewTexture(surfaceTextureHelper.getSurfaceTexture());
        } catch (IOException | RuntimeException e) {
            Logging.w(TAG, "Failed to open camera " + deviceName + ": " + e);
            releaseCamera();
            capturerObserver.onCapturerStarted(false);
            return;
        }
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera previewCamera) {
                // Each frame goes to the observer with the chosen size, the sensor orientation as
                // its rotation, and a monotonic timestamp in nanoseconds.
                capturerObserver.onByteBufferFrameCaptured(
                        data, previewSize.width, previewSize.height, rotation, SystemClock.elapsedRealtimeNanos());
            }
        });
        camera.startPreview();
        Logging.d(TAG, "Camera " + deviceName + " capturing " + previewSize.width + "x" + previewSize.height);
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        // onCapturerStopped is sent only when a camera was open, so stopping twice reports the
        // stop once.
        if (camera != null) {
            releaseCamera();
            capturerObserver.onCapturerStopped();
        }
    }

    /**
     * Goes on with the same format on the named camera when capturing; otherwise the next
     * startCapture opens it.
     */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler, String deviceName) {
        // The handler is ignored. A restart goes through startCapture, so the observer receives
        // onCapturerStarted again.
        this.deviceName = deviceName;
        if (camera != null) {
            startCapture(width, height, framerate);
        }
    }

    @Override
    public synchronized void dispose() {
        // dispose releases the camera without telling the observer, unlike stopCapture.
        releaseCamera();
    }

    synchronized void setTorch(boolean enabled) {
        // The torch applies only to the open camera. startCapture reads fresh parameters, so a
        // reopened camera starts without the torch setting.
        if (camera == null) {
            Logging.w(TAG, "The camera is not open, the torch is not set.");
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview callback is detached before the preview stops. Setting camera to null
            // lets the checks elsewhere see the camera as closed.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
