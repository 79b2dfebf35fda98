/*
 * Keeps one shared client that captures local video from a front or back camera or from the
 * screen, puts it into one local media stream, and shows remote video tracks in view callbacks,
 * keyed by uid for multi-party streams. createPeerConnectionFactory resets the state and builds
 * the factory, the peer connection and the stream, so it must run before any method that uses
 * them. enableLocalView, switchCamera and onActivityResult swap the capturer, source and track in
 * the stream and then tell the peer connection to switch tracks. currentVideoSourceStatus,
 * videoCapturerStopped and isError are shared by all paths. Observer callbacks, capture start and
 * stop, and error reports run on one executor thread, while most public methods run directly on
 * the caller's thread. close disposes the objects and drops the listener, so
 * createPeerConnectionFactory must be called again before the client is reused.
 */
package com.pribelia.videoengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.ContextUtils;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoMovieRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Only one instance exists, reached through getInstance, because the constructor is private.
 */
public class RTChatVideoClient {
  private static final String TAG = "RTChatVideoClient";
  private static final String CAMERA_TRACK_ID = "CTIDv0";
  private static final String SCREEN_TRACK_ID = "STIDv0";
  private  boolean startPreviewed;

  /**
   * The instance is built when the class loads, but the constructor only creates the executor and
   * sets the source status, so no WebRTC object exists until createPeerConnectionFactory.
   */
  private static final RTChatVideoClient instance = new RTChatVideoClient();
  private final PCObserver pcObserver = new PCObserver();
  /**
   * Tasks run one at a time in the order they are queued, so observer callbacks, error reports and
   * capture start and stop never overlap each other; methods that run on the caller's thread are
   * not ordered against them.
   */
  private final ScheduledExecutorService executor;

  private PeerConnectionFactory factory;
  private PeerConnection peerConnection;

  private MediaStream mediaStream;


  private VideoCapturer screenCapturer;

  private VideoCapturer cameraCapturer;
  private VideoSource cameraSource;
  private VideoSource screenSource;
  private VideoTrack localCameraTrack;
  private VideoTrack localScreenTrack;

  private VideoTrack remoteVideoTrack;
  /**
   * Both maps are keyed by uid: remoteRenderMap is filled by startReceiveRemoteVideo and
   * startReceiveRemoteVideo2, and remoteTrackMap by onAddStream(stream, uid).
   * createPeerConnectionFactory recreates them and closeInternal clears them.
   */
  private Map<String,VideoTrack> remoteTrackMap;
  private Map<String,VideoRenderer.Callbacks> remoteRenderMap;
  /**
   * The camera and screen paths share this flag. Any stop sets it true; createVideoTrack and
   * startVideoSource set it false, so it decides whether startVideoSource or stopVideoSource does
   * anything.
   */
  private boolean videoCapturerStopped;
  /**
   * The first reportError task latches this to true. It then blocks further error callbacks,
   * camera switches, format changes and remote stream handling until createPeerConnectionFactory
   * clears it.
   */
  private boolean isError;
  private VideoMovieRenderer localMovieRenderer;
  private VideoMovieRenderer remoteVideoRenderer1;

  private VideoRenderer.Callbacks localRender;
  private VideoRenderer.Callbacks remoteRender;

  private boolean localRenderVideo;
  private boolean remoteRenderVideo;

  private RTChatVideoEvents events;
  /**
   * Set to 1 or 2 by the two receive methods and passed to addRenderer unchanged.
   */
  private int  streamType = 1;
  //capture settings
  private int videoWidth;
  private int videoHeight;
  private int videoFps;

  /**
   * Set only by createCameraCapturer, so enableTorch and camera-to-camera switching do nothing
   * until a camera has been opened once.
   */
  private CameraEnumerator enumerator;
  /**
   * These are static, so they outlive the field reset in createPeerConnectionFactory.
   * onActivityResult stores them only after a RESULT_OK result, and until then the int default 0
   * is not RESULT_OK (-1), so createScreenCapturer reports an error.
   */
  private static Intent mediaProjectionPermissionResultData;
  private static int mediaProjectionPermissionResultCode;
  private boolean screenCaptureEnabled = false;
  /**
   * The current value picks the branch in switchCamera and which send call startSendLocalVideo
   * makes.
   */
  enum enVideoSource
  {
   kVideoSourceNull,
   kVideoSourceFrontCamera,
   kVideoSourceBackCamera,
   kVideoSourceScreen,
   kVideoMediaFile,
  };
  /**
   * Both the constructor and createPeerConnectionFactory set this to front camera before any
   * camera is open. So a first switchCamera(true) returns at the same-facing check and opens
   * nothing; enableLocalView(true) is the call that opens it.
   */
  private enVideoSource currentVideoSourceStatus;
  /**
   * onActivityResult ignores any result whose request code differs, so the caller must start the
   * screen-capture permission request with this code.
   */
  private static final int CAPTURE_PERMISSION_REQUEST_CODE = 1001;
  /**
   * mediaProjectionPermissionResultData must be stored first, as onActivityResult does just before
   * calling this. createScreenTrack starts the capture, and the track is added to the stream with
   * no renderer attached.
   */
  private void allocCaptureScreen()
  {
    screenCapturer = createScreenCapturer();
    this.localScreenTrack = createScreenTrack(screenCapturer);
    mediaStream.addTrack(localScreenTrack);
  }

  /**
   * Uses the Camera1 enumerator. createVideoTrack starts capture at the factory size and fps, and
   * callers attach the renderer afterwards.
   */
  private void allocCameraDevice(boolean isFront)
  {
    this.cameraCapturer =  createVideoCapturer(false, isFront);
    this.localCameraTrack = createVideoTrack(cameraCapturer);
    mediaStream.addTrack(localCameraTrack);
  }

  private void deallocMediaFile()
  {

  }

  /**
   * Releases the screen first, then the camera. Each step checks for null, so with nothing open it
   * only logs.
   */
  private void deallocSources()
  {
    deallocCaptureScreen();
    deallocCameraDevice();
  }
  /**
   * The capturer is stopped and disposed before its source is disposed. An InterruptedException
   * from stopCapture is rethrown as a RuntimeException, which leaves the capturer and source
   * undisposed.
   */
  private void deallocScreenSource(){
    if (screenCapturer != null) {
      try {
        screenCapturer.stopCapture();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      videoCapturerStopped = true;
      screenCapturer.dispose();
      screenCapturer = null;
    }
    Log.d(TAG, "Closing video source.");
    if (screenSource != null) {
      screenSource.dispose();
      screenSource = null;
    }
  }

  /**
   * The capturer and source are released before the track is taken out of the stream, detached
   * from its renderer and disposed.
   */
  private void deallocCaptureScreen()
  {
    deallocScreenSource();
    if (this.localScreenTrack != null)
    {
      mediaStream.removeTrack(localScreenTrack);
      localScreenTrack.removeRenderer();
      localScreenTrack.dispose();
      localScreenTrack = null;
    }

  }
/**
 * Mirrors deallocScreenSource for the camera capturer and cameraSource.
 */
private void deallocCameraSource()
{
  if (cameraCapturer != null) {
    try {
      cameraCapturer.stopCapture();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    videoCapturerStopped = true;
    cameraCapturer.dispose();
    cameraCapturer = null;
  }
  Log.d(TAG, "Closing camera Source.");
  if (cameraSource != null) {
    cameraSource.dispose();
    cameraSource = null;
  }
}
  /**
   * Same order as deallocCaptureScreen, applied to the camera track.
   */
  private void deallocCameraDevice()
  {
    deallocCameraSource();
    if (this.localCameraTrack != null)
    {
      mediaStream.removeTrack(localCameraTrack);
      localCameraTrack.removeRenderer();
      localCameraTrack.dispose();
      localCameraTrack = null;
    }
  }


  /**
   * Returns without acting on a failed or unrelated result, when the screen is already the source,
   * or before init. Otherwise the screen track enters the stream before the switch, with flag
   * false here and true when switchCamera goes back to a camera, and the camera is released only
   * after the switch. The given view replaces localRender.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data,VideoRenderer.Callbacks localRender) {
    if (resultCode != Activity.RESULT_OK || requestCode != CAPTURE_PERMISSION_REQUEST_CODE || currentVideoSourceStatus == enVideoSource.kVideoSourceScreen || mediaStream == null) {
      return;
    }
    mediaProjectionPermissionResultCode = resultCode;
    mediaProjectionPermissionResultData = data;
    this.localRender = localRender;
    allocCaptureScreen();
    peerConnection.switchVideoTrack(mediaStream,false);
    deallocCameraDevice();
    localScreenTrack.addRenderer(new VideoRenderer(this.localRender));
  }

   /**
    * Does nothing until createCameraCapturer has stored an enumerator.
    */
   public void enableTorch(boolean enabled)
   {
      if (enumerator!=null)
      {
        enumerator.enableTorch(enabled);
      }
   }

   /**
    * Besides returning a capturer, this stores the enumerator and sets currentVideoSourceStatus.
    * If isFront is true and no front camera opens, the second loop takes the first non-front
    * camera and marks the status back camera. If isFront is false on a device with only a front
    * camera, both loops find nothing and null is returned.
    */
   private VideoCapturer createCameraCapturer(boolean isFront,CameraEnumerator cameraEnumerator) {
     enumerator = cameraEnumerator;
    final String[] deviceNames = enumerator.getDeviceNames();
    Logging.d(TAG, "Looking for front facing cameras.");
    for (String deviceName : deviceNames) {
      if (isFront)
      {
        if (enumerator.isFrontFacing(deviceName)) {
          Logging.d(TAG, "Creating front facing camera capturer.");
          VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
          if (videoCapturer != null) {
            currentVideoSourceStatus = enVideoSource.kVideoSourceFrontCamera;
            return videoCapturer;
          }
        }
      }
      else {
        if (enumerator.isBackFacing(deviceName)) {
          Logging.d(TAG, "Creating back facing camera capturer.");
          VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
          if (videoCapturer != null) {
            currentVideoSourceStatus = enVideoSource.kVideoSourceBackCamera;
            return videoCapturer;
          }
        }
      }
    }
    Logging.d(TAG, "Looking for other cameras.");
    for (String deviceName : deviceNames) {
      if (!enumerator.isFrontFacing(deviceName)) {
        Logging.d(TAG, "Creating other camera capturer.");
        VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
        if (videoCapturer != null) {
          currentVideoSourceStatus = enVideoSource.kVideoSourceBackCamera;
          return videoCapturer;
        }
      }
    }

    return null;
  }

  /**
   * Builds the capturer from the stored permission Intent. The onStop callback turns a stopped
   * projection into an error report.
   */
  private VideoCapturer createScreenCapturer() {
    if (mediaProjectionPermissionResultCode != Activity.RESULT_OK) {
      reportError("User didn't give permission to capture the screen.");
      return null;
    }
    currentVideoSourceStatus = enVideoSource.kVideoSourceScreen;
    return new ScreenCapturerAndroid(
            mediaProjectionPermissionResultData, new MediaProjection.Callback() {
      @Override
      public void onStop() {
        reportError("User revoked permission to capture the screen.");
      }
    });
  }

  /**
   * A null capturer is reported once through reportError and returned as null.
   */
  private VideoCapturer createVideoCapturer(boolean isScreenCapture,boolean isFront) {
    final VideoCapturer videoCapturer;
    if (isScreenCapture) {
      videoCapturer = createScreenCapturer();
    } else {
        Logging.d(TAG, "Creating capturer using camera1 API.");
        videoCapturer = createCameraCapturer(isFront,new Camera1Enumerator(true));
    }
    if (videoCapturer == null) {
      reportError("Failed to open camera");
      return null;
    }
    return videoCapturer;
  }

  /**
   * This reuses cameraCapturer, which must already be set by allocCameraDevice; if it is null,
   * createVideoTrack fails when it calls startCapture. The track and source made before are
   * released once the new ones are in the stream.
   */
  private void createLocalRenderInternal(){
    VideoTrack oldTrack = localCameraTrack;
    VideoSource oldSource = cameraSource;
    // createVideoTrack overwrites the cameraSource and localCameraTrack fields, which is why the
    // old ones are saved above.
    mediaStream.addTrack(createVideoTrack(cameraCapturer));
    localCameraTrack.addRenderer(new VideoRenderer(localRender));
    if (oldTrack != null) {
      mediaStream.removeTrack(oldTrack);
      oldTrack.dispose();
    }
    if (oldSource != null) {
      oldSource.dispose();
    }
  }

  /**
   * A null view only logs. Otherwise the view is stored on the caller's thread and the track is
   * rebuilt on the executor.
   */
  public  void createLocalRender(VideoRenderer.Callbacks localRender){
     if (localRender == null)
     {
       Log.e(TAG,"createLocalRender is null");
       return;
     }
     this.localRender = localRender;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        createLocalRenderInternal();
      }
    });
  }

  /**
   * Only stores the view; onAddStream(stream) reads it when a remote stream arrives, so a later
   * call does not move a track that already has a renderer.
   */
  public void createRemoteRender(VideoRenderer.Callbacks remoteRender){
   this.remoteRender = remoteRender;
  }


  /**
   * Runs on the caller's thread, not on the executor.
   */
  public void close(){
    closeInternal();
  }

  public static RTChatVideoClient getInstance(){
    return instance;
  }



  /**
   * onInitSuccess is called at the end of init and onConnectionClosed at the end of close.
   * onConnectionError comes from reportError, at most once until the next init, or directly when
   * Android globals fail to initialize.
   */
  public interface RTChatVideoEvents {
    void onInitSuccess();
    void onConnectionClosed();

    void onConnectionError(final String description);
  }

  private RTChatVideoClient(){
    executor = Executors.newSingleThreadScheduledExecutor();
    currentVideoSourceStatus = enVideoSource.kVideoSourceFrontCamera;



  }

  /**
   * Fields are only set to null here, not disposed, so releasing objects from an earlier session
   * is left to close. localMovieRenderer and enumerator keep their values.
   */
  public void createPeerConnectionFactory(Context context, boolean screenCaptureEnabled, RTChatVideoEvents events,EglBase.Context renderEGLContext){
    this.events = events;
    this.screenCaptureEnabled = screenCaptureEnabled;
    factory = null;
    peerConnection = null;
    videoCapturerStopped = false;
    isError = false;
    mediaStream = null;
    cameraCapturer = null;
    localRenderVideo = true;
    remoteRenderVideo = true;
    localCameraTrack = null;
    remoteVideoTrack = null;
    cameraSource = null;
    screenSource = null;
    localScreenTrack = null;
    screenCapturer = null;
    startPreviewed = false;
    currentVideoSourceStatus = enVideoSource.kVideoSourceFrontCamera;
    remoteRenderMap = new HashMap<>();
    remoteTrackMap = new HashMap<>();
    createPeerConnectionFactoryInternal(context,renderEGLContext);
  }

  /**
   * A failed initializeAndroidGlobals is reported without setting isError, and setup continues, so
   * onInitSuccess still follows that error.
   */
  private void createPeerConnectionFactoryInternal(Context context,EglBase.Context renderEGLContext){
    isError = false;
    if (!PeerConnectionFactory.initializeAndroidGlobals(context))
    {
      events.onConnectionError("Failed to initializeAndroidGlobals");
    }
    factory = new PeerConnectionFactory();
    // The same EGL context is passed for both hardware acceleration options.
    factory.setVideoHwAccelerationOptions(renderEGLContext, renderEGLContext);
    if (localMovieRenderer == null)
    {
      localMovieRenderer= factory.createVideoMovieRenderer();
    }
    videoWidth = factory.getVideoWidth();
    videoHeight = factory.getVideoHeight();
    videoFps = factory.getVideoFps();

    // Passes the factory's frame rate on as the encoder rate.
    ContextUtils.setEncoderFPS(videoFps);

    Logging.d(TAG, "Capturing format: " + videoWidth + "x" + videoHeight + "@" + videoFps);
    // The connection gets only the observer, which is how remote streams reach PCObserver.
    peerConnection = factory.createPeerConnection(pcObserver);
    mediaStream =  factory.createLocalMediaStream("ARDAMS");

    events.onInitSuccess();

  }


  /**
   * Remote tracks go first, then the connection, then capturers and sources, then the movie
   * renderer, with the factory disposed last because the other objects were made from it.
   */
  private void closeInternal(){
    Log.d(TAG, "Closing peer connection.");
    if (peerConnection != null)
    {
      // Every remote track in remoteTrackMap is disposed, whether or not a view was registered
      // for its uid.
      for (VideoTrack remote : remoteTrackMap.values()) {
        if (remote!=null)
        {
          remote.removeRenderer();
          remote.dispose();
        }
      }
      // The maps are cleared only inside this check, so a close before init leaves them as they
      // are.
      remoteTrackMap.clear();
      remoteRenderMap.clear();
    }

    if (peerConnection != null) {
      peerConnection.dispose();
      peerConnection = null;
    }
    Log.d(TAG, "Stopping capture.");
    // Same stop-then-dispose order as deallocCameraSource, and an interruption is rethrown in the
    // same way.
    if (cameraCapturer != null) {
      try {
        cameraCapturer.stopCapture();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      videoCapturerStopped = true;
      cameraCapturer.dispose();
      cameraCapturer = null;
    }
    Log.d(TAG, "Closing video source.");
    if (cameraSource != null) {
      cameraSource.dispose();
      cameraSource = null;
    }
    if (screenCapturer != null) {
      try {
        screenCapturer.stopCapture();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      videoCapturerStopped = true;
      screenCapturer.dispose();
      screenCapturer = null;
    }
    Log.d(TAG, "Closing video source.");
    if (screenSource != null) {
      screenSource.dispose();
      screenSource = null;
    }

    // It is created again by the next init or by enableMovieVideo.
    if (localMovieRenderer!=null)
    {
      localMovieRenderer.dispose();
      localMovieRenderer = null;
    }

    localRender = null;
    remoteRender = null;

    Log.d(TAG, "Closing peer connection factory.");
    if (factory != null) {
      factory.dispose();
      factory = null;
    }

    startPreviewed = false;

    Log.d(TAG, "Closing peer connection done.");
    // The listener hears the close and is then dropped, so no later callback reaches it until a
    // new init supplies one.
    events.onConnectionClosed();
    events = null;
  }




  /**
   * The view is used only when a later onAddStream(stream) attaches a track. The enable flag is
   * applied to the current remote track on the executor and also kept for tracks that arrive
   * later.
   */
  public void enableRemoteView(final boolean enable,VideoRenderer.Callbacks remoteRender)
  {
    this.remoteRender = remoteRender;
    executor.execute(new Runnable() {
      @Override
      public void run() {
        remoteRenderVideo = enable;
        if (remoteVideoTrack != null){
          remoteVideoTrack.setEnabled(remoteRenderVideo);
        }
      }
    });
  }
  /**
   * Casts the stored view, so it must be a SurfaceViewRenderer or a ClassCastException is thrown;
   * with no view stored it does nothing.
   */
  public  void enableBeautify(boolean enabled){
    if (localRender != null) {
      SurfaceViewRenderer viewRenderer = (SurfaceViewRenderer)localRender;
      viewRenderer.enableBeautify(enabled);
    }
  }
  public  void enableLocalView(boolean enable,VideoRenderer.Callbacks localRender){
    if (enable)
    {
      // Enabling always opens the front camera, after releasing a camera that is already open.
      // Disabling releases both the camera and the screen sources.
      deallocCameraDevice();
      allocCameraDevice(true);
      // With a null view the camera track is still created and added to the stream, but no
      // renderer is attached and the stored view is unchanged.
      if (localCameraTrack!=null && localRender != null) {
        this.localRender = localRender;
        localCameraTrack.addRenderer(new VideoRenderer(this.localRender));
      }

    } else {
      deallocSources();
    }
  }
  /**
   * A null view is ignored.
   */
  public  void setVideoRenderMode(RendererCommon.ScalingType scalingType,SurfaceViewRenderer viewRender){
    if (viewRender != null)
    viewRender.setScalingType(scalingType);
  }


  /**
   * Stops only the camera capturer; an interruption is swallowed and the flag is still set, so a
   * second call does nothing.
   */
  public void stopVideoSource() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (cameraCapturer != null && !videoCapturerStopped) {
          Log.d(TAG, "Stop video source.");
          try {
            cameraCapturer.stopCapture();
          } catch (InterruptedException e) {
          }
          videoCapturerStopped = true;
        }
      }
    });

  }



  /**
   * Restarts at the factory size and fps, not at values passed to changeCaptureFormat.
   */
  public void startVideoSource() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (cameraCapturer != null && videoCapturerStopped) {
          Log.d(TAG, "Restart video source.");
          cameraCapturer.startCapture(videoWidth, videoHeight, videoFps);
          videoCapturerStopped = false;
        }
      }
    });

  }


  /**
   * Logs right away on the caller's thread, but the listener call runs on the executor, so only
   * the first error since init reaches the listener.
   */
  private void reportError(final String errorMessage) {
    Log.e(TAG, "Peerconnection error: " + errorMessage);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        if (!isError) {
          events.onConnectionError(errorMessage);
          isError = true;
        }
      }
    });
  }

  /**
   * Sets the cameraSource and localCameraTrack fields as a side effect as well as returning the
   * track. The source is created from the capturer before capture starts.
   */
  private VideoTrack createVideoTrack(VideoCapturer capturer) {
    cameraSource = factory.createVideoSource(capturer);
    capturer.startCapture(videoWidth, videoHeight, videoFps);
    videoCapturerStopped = false;
    localCameraTrack = factory.createVideoTrack(CAMERA_TRACK_ID, cameraSource);
    return localCameraTrack;
  }

  /**
   * Frame rate is fixed at 10 and videoCapturerStopped is left unchanged.
   */
  private VideoTrack createScreenTrack(VideoCapturer capturer) {
    screenSource = factory.createVideoSource(capturer);
    capturer.startCapture(videoWidth, videoHeight, 10);
    localScreenTrack = factory.createVideoTrack(SCREEN_TRACK_ID, screenSource);
    return localScreenTrack;
  }

  /**
   * instanceof is false for null, so a missing capturer returns at the first check with the
   * not-a-camera log. The switch passes no handler and names the device directly.
   */
  private void switchCameraInternal(String devicename) {
    if (!(cameraCapturer instanceof CameraVideoCapturer)) {
      Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
      return;
    }
    if (isError || cameraCapturer == null) {
      Log.e(TAG, "Failed to switch camera. Video: . Error : " + isError);
      return;
    }
    Log.d(TAG, "Switch camera");
    CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) cameraCapturer;
    cameraVideoCapturer.switchCamera(null, devicename);
  }

  public void switchCamera(boolean isFront) {
    // When leaving screen or media-file mode, the new camera track is added before
    // switchVideoTrack and before the old source is released, matching the order used in
    // onActivityResult. Media-file mode sends no stream, so a camera or screen source left open
    // from before that mode is released first.
    if (currentVideoSourceStatus == enVideoSource.kVideoSourceScreen)
    {
      allocCameraDevice(isFront);
      peerConnection.switchVideoTrack(mediaStream,true);
      deallocCaptureScreen();
      localCameraTrack.addRenderer(new VideoRenderer(localRender));
      if (isFront) {
        currentVideoSourceStatus = enVideoSource.kVideoSourceFrontCamera;
      } else {
        currentVideoSourceStatus = enVideoSource.kVideoSourceBackCamera;
      }
      return;
    } else if (currentVideoSourceStatus == enVideoSource.kVideoMediaFile)
    {
      deallocSources();
      allocCameraDevice(isFront);
      peerConnection.switchVideoTrack(mediaStream,true);
      // This also resets the status to front camera and sets localRender; the lines below then set
      // the status from isFront.
      enableMovieVideo(false,localRender);
      localCameraTrack.addRenderer(new VideoRenderer(localRender));
      if (isFront) {
        currentVideoSourceStatus = enVideoSource.kVideoSourceFrontCamera;
      } else {
        currentVideoSourceStatus = enVideoSource.kVideoSourceBackCamera;
      }
      return;
    }
    // Asking for the facing already recorded is a no-op, including right after init when the
    // status is front camera and nothing is open.
    if ((isFront && currentVideoSourceStatus == enVideoSource.kVideoSourceFrontCamera) || (!isFront && currentVideoSourceStatus == enVideoSource.kVideoSourceBackCamera)) {
      return;
    }
    // Each matching device queues its own switch, so with two front cameras two switches run in
    // order and the last one wins. The status is updated at once on the caller's thread, before
    // the queued switch runs.
    if (enumerator != null) {
      final String[] deviceNames = enumerator.getDeviceNames();
      Logging.d(TAG, "Looking for front facing cameras.");
      for (final String deviceName : deviceNames) {
        if (isFront) {
          if (enumerator.isFrontFacing(deviceName)) {
            Logging.d(TAG, "Creating front facing camera capturer.");
            executor.execute(new Runnable() {
              @Override
              public void run() {
                switchCameraInternal(deviceName);
              }
            });
            currentVideoSourceStatus = enVideoSource.kVideoSourceFrontCamera;
          }
        } else {
          if (enumerator.isBackFacing(deviceName)) {
            Logging.d(TAG, "Creating front facing camera capturer.");
            executor.execute(new Runnable() {
              @Override
              public void run() {
                switchCameraInternal(deviceName);
              }
            });
            currentVideoSourceStatus = enVideoSource.kVideoSourceBackCamera;
          }
        }
      }
    }
  }




  /**
   * Forwards directly, so it needs a live peer connection from init and fails with a
   * NullPointerException before init or after close.
   */
  public void setSomeOneView(final String username) {
        peerConnection.setSomeOneView(username);
  }

  /**
   * Media-file mode uses the call without a stream; any other mode sends the local mediaStream.
   * Without a connection nothing happens.
   */
  public void startSendLocalVideo()
  {
    if (peerConnection != null) {
      if (currentVideoSourceStatus == enVideoSource.kVideoMediaFile) {
        peerConnection.startSendLocalVideo();
      } else {
        peerConnection.startSendLocalVideo(mediaStream);
      }
    }
  }

  public void stopSendLocalVideo()
  {
    if (peerConnection  != null)
    {
      peerConnection.stopSendLocalVideo();
    }
  }

  /**
   * The given view replaces localRender even when disabling. The movie renderer is created lazily
   * from the factory. Disabling only resets the status to front camera and does not detach the
   * renderer, and true is returned only when enabling and addRenderer succeeds.
   */
  public boolean enableMovieVideo(boolean enable,VideoRenderer.Callbacks view){
     boolean ret = false;
     localRender = view;
    if (localMovieRenderer == null)
    {
      localMovieRenderer= factory.createVideoMovieRenderer();
    }
     if(localMovieRenderer != null)
     {
       if (enable)
       {
         ret = localMovieRenderer.addRenderer(new VideoRenderer(localRender));
         currentVideoSourceStatus = enVideoSource.kVideoMediaFile;
       } else {
         currentVideoSourceStatus = enVideoSource.kVideoSourceFrontCamera;
       }

     }
     return ret;
  }

  /**
   * Each call creates a new movie renderer. The view is stored under uid before addRenderer, so it
   * stays in the map even when addRenderer fails, and a repeated uid replaces the earlier view.
   */
  public boolean  startReceiveRemoteVideo(VideoRenderer.Callbacks remoteView,String uid)
  {
    boolean ret = false;
     VideoMovieRenderer remoteVideoRenderer = this.factory.createVideoMovieRenderer();
     if(remoteVideoRenderer != null)
     {
       // Stream type 1 and stream type 2 are the only difference between this and
       // startReceiveRemoteVideo2; the value is passed as-is to addRenderer.
       this.streamType = 1;
       VideoRenderer videoRenderer = new VideoRenderer(remoteView);
        remoteRenderMap.put(uid, remoteView);
        ret = remoteVideoRenderer.addRenderer(videoRenderer,uid,this.streamType);
        if (!ret)
        {
          videoRenderer.dispose();
        }
     }
    return ret;
  }
  /**
   * Same steps as startReceiveRemoteVideo with stream type 2, including storing the view before
   * addRenderer.
   */
  public boolean  startReceiveRemoteVideo2(VideoRenderer.Callbacks remoteView,String uid)
  {
    boolean ret = false;
      VideoMovieRenderer remoteVideoRenderer = this.factory.createVideoMovieRenderer();
    if(remoteVideoRenderer != null)
    {
      this.streamType = 2;
      VideoRenderer videoRenderer = new VideoRenderer(remoteView);
      remoteRenderMap.put(uid, remoteView);
      ret = remoteVideoRenderer.addRenderer(videoRenderer,uid,this.streamType);
        if (!ret)
        {
          videoRenderer.dispose();
        }
    }
    return ret;
  }
  /**
   * The change is queued on the executor and asks the camera source to adapt its output rather
   * than restarting the capture. videoWidth, videoHeight and videoFps are not updated.
   */
  public void changeCaptureFormat(final int width, final int height, final int framerate) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        changeCaptureFormatInternal(width,height,framerate);
      }
    });
  }
  private void changeCaptureFormatInternal(int width, int height, int framerate){
    if (isError || cameraCapturer == null) {
      Log.e(TAG, "Failed to change capture format. Video: . Error : " + isError);
      return;
    }

      Log.d(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
      cameraSource.adaptOutputFormat(width, height, framerate);

  }

  /**
   * Each callback queues its work on the executor and returns early after close or after an error.
   */
  private class PCObserver implements PeerConnection.Observer {
      @Override
      public void onAddStream(final MediaStream stream) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            if ((peerConnection == null) || isError) {
              return;
            }
            if (stream.videoTracks.size() > 1) {
              reportError("Weird-looking stream: " + stream);
              return;
            }
            if (stream.videoTracks.size() == 1) {
              remoteVideoTrack = stream.videoTracks.get(0);
              remoteVideoTrack.setEnabled(remoteRenderVideo);
              remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
            }
          }
        });
      }


    @Override
    public void onAddTrack(MediaStream[] mediaStreams) {

    }

    @Override
    public void onAddStream(final MediaStream stream,final String uid) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if ((peerConnection == null) || isError) {
            return;
          }
          if (stream.videoTracks.size() > 1) {
            reportError("Weird-looking stream: " + stream);
            return;
          }
          if (stream.videoTracks.size() == 1) {
            final VideoTrack videotrack = stream.videoTracks.get(0);
            // A second stream for the same uid replaces the earlier map entry.
            remoteTrackMap.put(uid,videotrack);
            // The track is enabled here regardless of the enableRemoteView flag.
            videotrack.setEnabled(true);
            // The view for this uid is the one given to startReceiveRemoteVideo or
            // startReceiveRemoteVideo2.
            videotrack.addRenderer(new VideoRenderer(remoteRenderMap.get(uid)));
          }
        }
      });
    }

      @Override
      public void onRemoveStream(final MediaStream stream) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            remoteVideoTrack = null;
          }
        });
      }

      @Override
      public void onRenegotiationNeeded() {
      }
    }
}
