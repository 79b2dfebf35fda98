/*
 * Creates native WebRTC objects and wraps their handles in Java classes, all built from one native
 * factory handle. Peer connections need a native observer made first, video sources tie a capturer
 * to a native track source through a SurfaceTextureHelper, and tracks reuse the source's handle.
 * Optional EGL contexts set through setVideoHwAccelerationOptions are kept as fields and shared
 * with native code and new capture helpers, and dispose frees the factory and releases them.
 */
package org.webrtc;

public class PeerConnectionFactory {
	  private static final String TAG = "PeerConnectionFactory";
	    private static final String VIDEO_CAPTURER_THREAD_NAME = "VideoCapturerThread";
	    /**
	     * Set by the static block; false means the library failed to load and any native call will
	     * throw UnsatisfiedLinkError.
	     */
	    private static volatile boolean nativeLibLoaded;
	    private final long nativeFactory;
	    private EglBase localEglbase;
	    private EglBase remoteEglbase;

	    public static native boolean initializeAndroidGlobals(Object context);

	    public PeerConnectionFactory() {
	        this.nativeFactory = nativeCreatePeerConnectionFactory();
            // A zero handle means native creation failed, so construction fails instead of leaving
            // an unusable factory.
            if (this.nativeFactory == 0) {
                throw new RuntimeException("Failed to initialize PeerConnectionFactory!");
            }
	    }

	    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
	        // The observer is made first because the native peer connection is created with its
	        // handle; null is returned if either step yields zero.
	        long nativeObserver = nativeCreateObserver(observer);
	        if (nativeObserver == 0) {
	            return null;
	        }
	        long nativePeerConnection = nativeCreatePeerConnection(this.nativeFactory, nativeObserver);
	        if (nativePeerConnection == 0) {
	            // Frees the observer that was already created so it is not leaked when the
	            // connection fails.
	            PeerConnection.freeObserver(nativeObserver);
	            return null;
	        }
	        return new PeerConnection(nativePeerConnection, nativeObserver);
	    }

	    public MediaStream createLocalMediaStream(String label) {
	        return new MediaStream(nativeCreateLocalMediaStream(this.nativeFactory, label));
	    }

	    public VideoSource createVideoSource(VideoCapturer videoCapturer) {
	        EglBase.Context eglContext;
	        long nativeAndroidVideoTrackSource;
	        // Without hardware acceleration options set, the capture helper gets a null EGL
	        // context.
	        if (this.localEglbase == null) {
	            eglContext = null;
	        } else {
	            eglContext = this.localEglbase.getEglBaseContext();
	        }
	        SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME, eglContext);
	        // The native source is created before the observer and VideoSource, which both wrap
	        // this same handle.
	        nativeAndroidVideoTrackSource = nativeCreateVideoSource(this.nativeFactory, surfaceTextureHelper, videoCapturer.isScreencast());
	        VideoCapturer.CapturerObserver capturerObserver =
	        		new AndroidVideoTrackSourceObserver(nativeAndroidVideoTrackSource);
	        // The capturer receives the helper, the application context and the observer that
	        // forwards its frames to the native source.
	        videoCapturer.initialize(surfaceTextureHelper, ContextUtils.getApplicationContext(), capturerObserver);
	        return new VideoSource(nativeAndroidVideoTrackSource);
	    }

	    public VideoTrack createVideoTrack(String id, VideoSource videoSource) {
	        return new VideoTrack(nativeCreateVideoTrack(this.nativeFactory, id, videoSource.nativeSource));
	    }

	    public VideoMovieRenderer createVideoMovieRenderer() {
	        return new VideoMovieRenderer();
	    }

	    public void setVideoHwAccelerationOptions(EglBase.Context local_egl_context, EglBase.Context remote_egl_context) {
	        // Calling this again releases the previous EGL objects before replacing them, logging
	        // a warning for each.
	        if (this.localEglbase != null) {
	        	Logging.w(TAG, "Egl context already set.");
	            this.localEglbase.release();
	        }
	        if (this.remoteEglbase != null) {
	        	Logging.w(TAG, "Egl context already set.");
	            this.remoteEglbase.release();
	        }
	        this.localEglbase = EglBase.create(local_egl_context);
	        this.remoteEglbase = EglBase.create(remote_egl_context);
	        nativeSetVideoHwAccelerationOptions(this.nativeFactory, this.localEglbase.getEglBaseContext(), this.remoteEglbase.getEglBaseContext());
	    }
	    
	    public void dispose() {
	        // The native factory is freed before the EGL objects it was given are released.
	        nativeFreeFactory(this.nativeFactory);
	        if (this.localEglbase != null) {
	            this.localEglbase.release();
	        }
	        if (this.remoteEglbase != null) {
	            this.remoteEglbase.release();
	        }
	    }
	    
	    public void threadsCallbacks() {
	    	nativeThreadsCallbacks(this.nativeFactory);
	    }
	    
	    public int getVideoWidth() {
	    	return nativeGetVideoWidth(this.nativeFactory);
	    }
	    
	    public int getVideoHeight() {
	    	return nativeGetVideoHeight(this.nativeFactory);
	    }
	    
	    public int getVideoFps() {
	    	return nativeGetVideoFps(this.nativeFactory);
	    }

	    private static native long nativeCreatePeerConnectionFactory();
	    private static native long nativeCreateObserver(PeerConnection.Observer observer);
	    private static native long nativeCreatePeerConnection(long nativeFactory, long nativeObserver);
	    private static native long nativeCreateLocalMediaStream(long nativeFactory, String label);
	    private static native long nativeCreateVideoSource(
	    		long nativeFactory, SurfaceTextureHelper surfaceTextureHelper, boolean isScreencast);
	    private static native long nativeCreateVideoTrack(long nativeFactory, String id, long nativeVideoSource);
	    private static native void nativeSetVideoHwAccelerationOptions(long nativeFactory, Object localEgl, Object remoteEgl);
	    private static native void nativeThreadsCallbacks(long nativeFactory);
	    private static native int nativeGetVideoWidth(long nativeFactory);
	    private static native int nativeGetVideoHeight(long nativeFactory);
	    private static native int nativeGetVideoFps(long nativeFactory);
	    private static native void nativeFreeFactory(long nativeFactory);

	    static {
	        // A load failure is caught so class initialization still succeeds, leaving the flag
	        // false.
	        try {
	            System.loadLibrary("reechatsdk");
	            nativeLibLoaded = true;
	        } catch (UnsatisfiedLinkError t) {
	            nativeLibLoaded = false;
	        }
	    }
}
