/*
 * initialize stores the helper and the observer and reads the projection service and screen
 * density, so it must come before startCapture. startCapture turns the stored consent result into
 * a MediaProjection. On success it creates a virtual display of the requested size that draws into
 * a Surface over the helper's SurfaceTexture. stopCapture undoes this and tells the observer. The
 * projection and display fields are set only while capturing, and a refused projection leaves both
 * null and reports failure.
 */
package org.webrtc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * Captures the screen through the media projection that the user granted: the data is the
 * result the consent Activity returned. The screen is mirrored into a virtual display of the
 * capture size, drawn on the helper's SurfaceTexture.
 */
@TargetApi(21)
public class ScreenCapturerAndroid implements VideoCapturer {
    private static final String TAG = "ScreenCapturerAndroid";
    private static final int VIRTUAL_DISPLAY_FLAGS =
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
    private final Intent mediaProjectionPermissionResultData;
    /**
     * Supplied by the caller and registered on every start, on the main looper, so it hears when
     * the system or the user ends the projection.
     */
    private final MediaProjection.Callback mediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private MediaProjectionManager mediaProjectionManager;
    private int densityDpi;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
        mediaProjectionManager = (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        densityDpi = applicationContext.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * The frame rate follows the screen's updates, so framerate is not used here.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        // The consent result is replayed as RESULT_OK on each start. A null projection means
        // onCapturerStarted(false) is reported and no state is kept.
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
        if (mediaProjection == null) {
            Logging.w(TAG, "The media projection was refused.");
            capturerObserver.onCapturerStarted(false);
            return;
        }
        mediaProjection.registerCallback(mediaProjectionCallback, new Handler(Looper.getMainLooper()));
        // The buffer size is set to the capture size so the texture matches the virtual display,
        // for example 720x1280 for both.
        surfaceTextureHelper.getSurfaceTexture().setDefaultBufferSize(width, height);
        // The density comes from the display metrics read in initialize. The Surface wrapping the
        // helper's texture is not kept in a field.
        virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", width, height, densityDpi,
                VIRTUAL_DISPLAY_FLAGS, new Surface(surfaceTextureHelper.getSurfaceTexture()), null, null);
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        // Without a projection nothing was started, so stop returns quietly and the observer is
        // not told.
        if (mediaProjection == null) {
            return;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        // The callback is unregistered before stop(), so this capturer's own stop does not reach
        // mediaProjectionCallback.
        mediaProjection.unregisterCallback(mediaProjectionCallback);
        mediaProjection.stop();
        mediaProjection = null;
        capturerObserver.onCapturerStopped();
    }

    /**
     * stopCapture has already released the projection and the display.
     */
    @Override
    public void dispose() {
    }
}
