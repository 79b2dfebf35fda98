/*
 * Robolectric tests for the video side, driving the process-wide VideoEngineImpl and
 * RTChatVideoClient singletons through the engine, the client or the NativeVideoEngine wrapper,
 * with two shadow cameras registered before each test. Results are read from private fields by
 * reflection and from the static maps of VideoEngineStandIn, which record tracks, renderers, the
 * views they draw into and the stream being sent. Much of the work is posted to the main looper or
 * to the client's executor, so tests call drain before checking, and tearDown drains and releases
 * so the next test starts uninitialized.
 */
package com.pribelia.videoengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Looper;
import android.view.Display;
import android.view.SurfaceView;

import com.beauty.filter.FilterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import standin.ScreenCaptureConsent;
import standin.VideoEngineStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideoEngineTest {
    /**
     * Camera ids registered in setUp, compared against ShadowCamera.getLastOpenedCameraId.
     */
    private static final int FRONT = 0;
    private static final int BACK = 1;

    /**
     * Both are shared across all tests rather than built per instance, which is why tearDown
     * releases the engine after each one.
     */
    private final VideoEngineImpl video = VideoEngineImpl.getInstance();
    private final RTChatVideoClient client = RTChatVideoClient.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        // Camera info and the CAMERA permission are in place before the engine gets the activity
        // as its context.
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        video.setContext(activity);
    }

    @After
    public void tearDown() throws Exception {
        // Draining first lets posted camera and renderer work finish before release runs.
        drain();
        video.release();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Runs what was posted to the main thread, what that queued on the client's executor, and so on. */
    private void drain() throws Exception {
        ExecutorService executor = ReflectionHelpers.getField(client, "executor");
        shadowOf(Looper.getMainLooper()).idle();
        // Idling, waiting on an empty task, then idling again covers one round trip: main-thread
        // work that queues executor work, then executor work that posts back; a longer chain needs
        // another drain.
        executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera that the client's capturer has open, or null. */
    private Camera openCamera() {
        Object capturer = ReflectionHelpers.getField(client, "cameraCapturer");
        // Gives null both when there is no capturer and when the capturer holds no camera.
        return capturer == null ? null : ReflectionHelpers.getField(capturer, "camera");
    }

    /** The ids of the live tracks that the engine draws into this view. */
    private static Set<String> tracksShowing(Object view) {
        Set<String> ids = new HashSet<>();
        // Each entry maps a track handle to its renderer handles; a track counts only if one of
        // its renderers points at this exact view (identity, not equals) and the track is not in
        // freedTracks.
        for (Map.Entry<Long, Set<Long>> entry : VideoEngineStandIn.trackRenderers.entrySet()) {
            for (Long renderer : entry.getValue()) {
                if (VideoEngineStandIn.rendererViews.get(renderer) == view
                        && !VideoEngineStandIn.freedTracks.contains(entry.getKey())) {
                    ids.add(VideoEngineStandIn.trackIds.get(entry.getKey()));
                }
            }
        }
        return ids;
    }

    private static Set<String> sentTrackIds() {
        Set<String> ids = new HashSet<>();
        // In these tests the sent stream holds CTIDv0 while the camera is the source and STIDv0
        // after screen capture is granted.
        for (Long track : VideoEngineStandIn.streamTracks.get(VideoEngineStandIn.sentStream)) {
            ids.add(VideoEngineStandIn.trackIds.get(track));
        }
        return ids;
    }

    private static Set<String> ids(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private SurfaceView startPreview() throws Exception {
        // Init returns 1 on success throughout these tests; the drain lets the camera open before
        // callers check it.
        assertEquals(1, video.Init());
        SurfaceView view = video.CreateRenderView(0);
        video.observerLocalVideo(true, view);
        drain();
        return view;
    }

    private Display screenCaptureDisplay() {
        DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displays.getDisplays()) {
            // None found means no screen capture is running.
            if ("WebRTC_ScreenCapture".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    @Test
    public void initReleaseAndInitAgain() {
        assertEquals(1, video.Init());
        Object factory = ReflectionHelpers.getField(client, "factory");
        assertNotNull(factory);
        // A second Init keeps the same factory instead of building a new one.
        assertEquals(1, video.Init());
        assertSame(factory, ReflectionHelpers.getField(client, "factory"));

        video.release();
        // After release, CreateRenderView returns null until Init runs again.
        assertNull(ReflectionHelpers.getField(client, "factory"));
        assertNull(video.CreateRenderView(0));
        assertEquals(1, video.Init());
        assertNotNull(video.CreateRenderView(0));
        video.release();

        // At API level 17 Init reports failure with 0; the finally block sets SDK_INT to 35 so
        // later tests run at that level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            assertEquals(0, video.Init());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void renderViewsAndModes() {
        assertNull(video.CreateRenderView(0));
        assertEquals(1, video.Init());
        // Mode 1 gives aspect-fill, while an out-of-range mode such as 5 gives aspect-fit, as mode
        // 0 does below.
        SurfaceView fill = video.CreateRenderView(1);
        SurfaceView outOfRange = video.CreateRenderView(5);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, ReflectionHelpers.getField(fill, "scalingType"));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, ReflectionHelpers.getField(outOfRange, "scalingType"));

        assertTrue(video.setVideoRenderMode(0, fill));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, ReflectionHelpers.getField(fill, "scalingType"));
        assertNotNull(ReflectionHelpers.getField(fill, "eglBase"));
        video.DestroyRenderView(fill);
        assertNull(ReflectionHelpers.getField(fill, "eglBase"));
    }

    @Test
    public void localPreviewSendsCameraFramesToTheSource() throws Exception {
        SurfaceView view = startPreview();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(ids("CTIDv0"), tracksShowing(view));

        // The source handle is not known here, so increases are summed over all sources and must
        // total exactly the two frames pushed.
        Map<Long, Integer> before = new HashMap<>(VideoEngineStandIn.framesBySource);
        // 640 * 480 * 3 / 2 = 460800 bytes is the size of one 640x480 YUV 4:2:0 frame.
        shadowOf(openCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        shadowOf(openCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        int received = 0;
        for (Map.Entry<Long, Integer> source : VideoEngineStandIn.framesBySource.entrySet()) {
            received += source.getValue() - before.getOrDefault(source.getKey(), 0);
        }
        assertEquals(2, received);

        Camera camera = openCamera();
        // Both checks run without a drain, so turning the preview off releases the camera and
        // clears the view within the call.
        video.observerLocalVideo(false, view);
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(tracksShowing(view).isEmpty());
    }

    @Test
    public void cameraFallsBackToAnotherFacing() throws Exception {
        // With only a back camera at id 0, the preview still opens it.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        startPreview();
        assertNotNull(openCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchCameraAndTorch() throws Exception {
        startPreview();
        // false selects the back camera and true the front; the drain lets the reopen finish
        // before the check.
        video.switchCamera(false);
        drain();
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(openCamera()).isPreviewing());

        // The torch shows as FLASH_MODE_TORCH or FLASH_MODE_OFF on the open camera, with no drain
        // needed.
        video.enableTorch(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera().getParameters().getFlashMode());
        video.enableTorch(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, openCamera().getParameters().getFlashMode());

        video.switchCamera(true);
        drain();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void screenSharingReplacesTheCamera() throws Exception {
        SurfaceView view = startPreview();
        Camera camera = openCamera();
        assertTrue(video.startScreenCapture(activity));
        // The consent screen starts with request code 1001, the code the onActivityResult calls
        // below pass back.
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // A cancelled result leaves the camera open and creates no capture display.
        video.onActivityResult(1001, Activity.RESULT_CANCELED, null, view);
        assertFalse(shadowOf(camera).isReleased());
        assertNull(screenCaptureDisplay());

        // A granted result swaps the source: the camera is released, the view shows STIDv0, and a
        // capture display of VIDEO_WIDTH by VIDEO_HEIGHT appears.
        video.onActivityResult(1001, Activity.RESULT_OK, ScreenCaptureConsent.grant(), view);
        drain();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ids("STIDv0"), tracksShowing(view));
        Display display = screenCaptureDisplay();
        assertEquals(VideoEngineStandIn.VIDEO_WIDTH, display.getWidth());
        assertEquals(VideoEngineStandIn.VIDEO_HEIGHT, display.getHeight());

        // Switching camera ends screen capture: the back camera opens, CTIDv0 returns and the
        // capture display is gone.
        video.switchCamera(false);
        drain();
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(ids("CTIDv0"), tracksShowing(view));
        assertNull(screenCaptureDisplay());
    }

    @Test
    public void sendingCameraScreenAndMovie() throws Exception {
        SurfaceView view = startPreview();
        // startSendVideo sends whichever source is current, so it is called again after each
        // change of source.
        video.startSendVideo();
        assertEquals(ids("CTIDv0"), sentTrackIds());
        video.stopSendLocalVideo();
        assertEquals(0, VideoEngineStandIn.sentStream);

        video.onActivityResult(1001, Activity.RESULT_OK, ScreenCaptureConsent.grant(), view);
        video.startSendVideo();
        assertEquals(ids("STIDv0"), sentTrackIds());

        // Once the movie view is observed, sending shows up as sentStream equal to SENDING_MOVIE.
        assertTrue(video.startObserverMovieVideo(true, view));
        video.startSendVideo();
        assertEquals(VideoEngineStandIn.SENDING_MOVIE, VideoEngineStandIn.sentStream);

        // switchCamera leaves movie mode too: the camera track is sent and shown again, from the
        // front camera.
        video.switchCamera(true);
        video.startSendVideo();
        assertEquals(ids("CTIDv0"), sentTrackIds());
        assertEquals(ids("CTIDv0"), tracksShowing(view));
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void remoteViewsForTwoUsers() throws Exception {
        // Before Init a remote view cannot be attached.
        assertFalse(video.startObserverRemoteVideo(new SurfaceView(activity), "u1"));
        assertEquals(1, video.Init());
        SurfaceView first = video.CreateRenderView(0);
        SurfaceView second = video.CreateRenderView(0);
        assertTrue(video.startObserverRemoteVideo(first, "u1"));
        // Each remote track carries the id "remote " plus the user name.
        assertTrue(video.startObserverRemoteVideo2(second, "u2"));
        drain();
        assertEquals(ids("remote u1"), tracksShowing(first));
        assertEquals(ids("remote u2"), tracksShowing(second));

        video.SwitchSomeOneView("u2");
        assertEquals("u2", VideoEngineStandIn.someOneView);
        // An empty name clears the selection, seen as someOneView going null.
        video.SwitchSomeOneView("");
        assertNull(VideoEngineStandIn.someOneView);
        // The cast only works because views from CreateRenderView are also
        // VideoRenderer.Callbacks.
        client.enableRemoteView(false, (VideoRenderer.Callbacks) second);

        video.release();
        assertTrue(tracksShowing(first).isEmpty());
        assertTrue(tracksShowing(second).isEmpty());
    }

    @Test
    public void beautyStagesTheFilter() throws Exception {
        SurfaceView view = startPreview();
        // enableBeautify flags the view and stages the filter in the engine's mNewFilterType and
        // mNewFilterParams fields.
        video.enableBeautify(true);
        assertEquals(true, ReflectionHelpers.getField(view, "beautifyEnabled"));
        assertEquals(FilterManager.FilterType.BeautyFaceHigh, video.mNewFilterType);
        assertArrayEquals(new float[]{1, 3}, video.mNewFilterParams, 0);

        video.enableBeautify(false);
        assertEquals(false, ReflectionHelpers.getField(view, "beautifyEnabled"));
        assertEquals(FilterManager.FilterType.Normal, video.mNewFilterType);

        assertEquals(1, video.Init());
        video.setFilter(FilterManager.FilterType.BeautyFace);
        video.setFilter(FilterManager.FilterType.BeautyFaceHigh);
        // setFilter leaves parameters {6, 3} for BeautyFaceHigh, where enableBeautify(true) staged
        // {1, 3}.
        assertArrayEquals(new float[]{6, 3}, video.mNewFilterParams, 0);
    }

    @Test
    public void captureControlAndErrorsOncePerSession() throws Exception {
        final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        RTChatVideoClient.RTChatVideoEvents events = new RTChatVideoClient.RTChatVideoEvents() {
            @Override
            public void onInitSuccess() {
            }

            @Override
            public void onConnectionClosed() {
            }

            @Override
            public void onConnectionError(String description) {
                errors.add(description);
            }
        };
        EglBase eglBase = EglBase.create();
        // The client is set up directly here, with its own EglBase, and closed at the end.
        client.createPeerConnectionFactory(activity, false, events, eglBase.getEglBaseContext());
        SurfaceViewRenderer view = new SurfaceViewRenderer(activity);
        // The local view is enabled with no renderer, then createLocalRender supplies one; the
        // camera track still reaches the view.
        client.enableLocalView(true, null);
        client.createLocalRender(view);
        drain();
        assertEquals(ids("CTIDv0"), tracksShowing(view));
        assertEquals(1, ((MediaStream) ReflectionHelpers.getField(client, "mediaStream")).videoTracks.size());

        Camera camera = openCamera();
        // stopVideoSource releases the camera, and startVideoSource opens one and starts the
        // preview.
        client.stopVideoSource();
        drain();
        assertTrue(shadowOf(camera).isReleased());
        client.startVideoSource();
        drain();
        assertTrue(shadowOf(openCamera()).isPreviewing());
        // After the local view is turned off and back on with the renderer, stopping the source
        // leaves no camera at all.
        client.enableLocalView(false, null);
        client.enableLocalView(true, view);
        client.stopVideoSource();
        drain();
        assertNull(openCamera());
        client.startVideoSource();
        drain();
        client.changeCaptureFormat(320, 240, 10);
        drain();
        assertTrue(VideoEngineStandIn.sourceFormats.containsValue("320x240@10"));

        // Two revocations within one session must report a single error.
        client.onActivityResult(1001, Activity.RESULT_OK, ScreenCaptureConsent.grant(), null);
        ScreenCaptureConsent.revoke();
        ScreenCaptureConsent.revoke();
        drain();
        assertEquals(Arrays.asList("User revoked permission to capture the screen."), errors);

        // Closing and recreating the factory starts a new session, where one revocation adds the
        // second error.
        client.close();
        client.createPeerConnectionFactory(activity, false, events, eglBase.getEglBaseContext());
        client.onActivityResult(1001, Activity.RESULT_OK, ScreenCaptureConsent.grant(), null);
        ScreenCaptureConsent.revoke();
        drain();
        assertEquals(2, errors.size());
        client.close();
        eglBase.release();
    }

    @Test
    public void nativeVideoEngineCalls() throws Exception {
        // The wrapper returns 0 for success and -1 for failure, as seen here before Init and for
        // video source 2.
        NativeVideoEngine engine = NativeVideoEngine.getInstance();
        assertEquals(-1, engine.ObserverRemoteTargetVideoV1("u1", new SurfaceView(activity)));
        assertEquals(1, video.Init());
        SurfaceView window = engine.CreateAVideoWindow(0);
        SurfaceView remote = engine.CreateAVideoWindow(1);
        assertEquals(0, engine.ObserverLocalVideoWindow(true, window));
        drain();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, engine.StartSendVideo());
        assertEquals(ids("CTIDv0"), sentTrackIds());
        assertEquals(0, engine.SwitchVideoSource(1));
        assertEquals(-1, engine.SwitchVideoSource(2));
        drain();
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, engine.EnableCameraTorch(true));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera().getParameters().getFlashMode());
        assertEquals(0, engine.EnableBeautifyFilter(true));
        assertEquals(true, ReflectionHelpers.getField(window, "beautifyEnabled"));
        // Window mode 1 gives aspect-fill, as CreateRenderView(1) does.
        assertEquals(0, engine.SetWindowRenderMode(1, window));
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, ReflectionHelpers.getField(window, "scalingType"));
        assertEquals(0, engine.ObserverRemoteTargetVideoV2("u2", remote));
        drain();
        assertEquals(ids("remote u2"), tracksShowing(remote));
        assertEquals(0, engine.ObserverMovieVideoWindow(true, window));
        assertEquals(0, engine.SwitchRemoteVideoShowStyle(1));
        assertEquals(0, engine.SwitchUserShowPostionIndex("u2"));
        assertEquals(0, engine.StopSendVideo());
        assertEquals(0, VideoEngineStandIn.sentStream);
        engine.DestroyAVideoWindow(remote);
        assertNull(ReflectionHelpers.getField(remote, "eglBase"));
    }
}
