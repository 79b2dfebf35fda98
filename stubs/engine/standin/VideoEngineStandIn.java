/*
 * Every native object gets its handle from one shared counter, so handles of all kinds are
 * distinct and start at 1, which leaves 0 free to mean nothing sent in sentStream. The maps are
 * static and nothing here clears them, so their contents build up across calls. Sizes, frame rate,
 * and the true results of switching, enabling and movie rendering are fixed answers, not the
 * outcome of any work.
 */
package standin;

import android.content.Context;
import android.view.SurfaceView;

import com.pribelia.videoengine.NativeVideoEngine;
import com.pribelia.videoengine.VideoEngineImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.AndroidVideoTrackSourceObserver;
import org.webrtc.ContextUtils;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoMovieRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native video engine behind the org.webrtc wrappers and NativeVideoEngine,
 * which can't be had: Robolectric shadows of their native methods. It hands out handles, keeps
 * what the engine keeps (each connection's observer, the tracks of each stream, the renderers of
 * each track, the frames each source received, what is being sent), and delivers a subscribed
 * user's stream to the connection's observer. Encoding, decoding, drawing and the network are not
 * rebuilt. The maps are public so that tests and examples can see the engine's state.
 */
public class VideoEngineStandIn {
    public static final int VIDEO_WIDTH = 640;
    public static final int VIDEO_HEIGHT = 480;
    public static final int VIDEO_FPS = 15;
    /** What startSendLocalVideo sends in movie mode, in place of a stream handle. */
    public static final long SENDING_MOVIE = -1;

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, PeerConnection.Observer> observers = new ConcurrentHashMap<>();
    public static final Map<Long, String> trackIds = new ConcurrentHashMap<>();
    public static final Map<Long, Set<Long>> streamTracks = new ConcurrentHashMap<>();
    public static final Map<Long, Set<Long>> trackRenderers = new ConcurrentHashMap<>();
    public static final Map<Long, VideoRenderer.Callbacks> rendererViews = Collections.synchronizedMap(new HashMap<>());
    public static final Set<Long> freedTracks = ConcurrentHashMap.newKeySet();
    public static final Map<Long, Integer> framesBySource = new ConcurrentHashMap<>();
    public static final Map<Long, String> sourceFormats = new ConcurrentHashMap<>();
    /** The stream being sent, SENDING_MOVIE, or 0. */
    public static volatile long sentStream;
    public static volatile String someOneView;

    private static long newHandle() {
        return handles.incrementAndGet();
    }

    @Implements(PeerConnectionFactory.class)
    public static class Factory {
        @Implementation
        protected static boolean initializeAndroidGlobals(Object context) {
            ContextUtils.initialize((Context) context);
            return true;
        }

        @Implementation
        protected static long nativeCreatePeerConnectionFactory() {
            return newHandle();
        }

        @Implementation
        protected static long nativeCreateObserver(PeerConnection.Observer observer) {
            long handle = newHandle();
            observers.put(handle, observer);
            return handle;
        }

        /**
         * The observer handle passed in is ignored, so the connection is not tied to its observer
         * here.
         */
        @Implementation
        protected static long nativeCreatePeerConnection(long nativeFactory, long nativeObserver) {
            return newHandle();
        }

        @Implementation
        protected static long nativeCreateLocalMediaStream(long nativeFactory, String label) {
            long handle = newHandle();
            streamTracks.put(handle, ConcurrentHashMap.newKeySet());
            return handle;
        }

        @Implementation
        protected static long nativeCreateVideoSource(long nativeFactory, SurfaceTextureHelper surfaceTextureHelper, boolean isScreencast) {
            long handle = newHandle();
            framesBySource.put(handle, 0);
            return handle;
        }

        @Implementation
        protected static long nativeCreateVideoTrack(long nativeFactory, String id, long nativeVideoSource) {
            long handle = newHandle();
            trackIds.put(handle, id);
            return handle;
        }

        @Implementation
        protected static int nativeGetVideoWidth(long nativeFactory) {
            return VIDEO_WIDTH;
        }

        @Implementation
        protected static int nativeGetVideoHeight(long nativeFactory) {
            return VIDEO_HEIGHT;
        }

        @Implementation
        protected static int nativeGetVideoFps(long nativeFactory) {
            return VIDEO_FPS;
        }
    }

    @Implements(PeerConnection.class)
    public static class Connection {
        @Implementation
        protected static void freeObserver(long nativeObserver) {
            observers.remove(nativeObserver);
        }

        @Implementation
        protected void nativeStopSendLocalVideo() {
            sentStream = 0;
        }

        @Implementation
        protected boolean nativeStartSendLocalVideo(long nativeMediaStream) {
            sentStream = nativeMediaStream;
            return true;
        }

        @Implementation
        protected boolean nativeStartSendLocalFileVideo() {
            sentStream = SENDING_MOVIE;
            return true;
        }

        @Implementation
        protected boolean nativeSwitchVideoTrack(long nativeMediaStream, boolean front) {
            return true;
        }

        @Implementation
        protected void nativeSetSomeOneView(String viewMid) {
            someOneView = viewMid;
        }
    }

    @Implements(VideoMovieRenderer.class)
    public static class MovieRenderer {
        @Implementation
        protected static boolean nativeAddMovieRenderer(long nativeVideoRenderer) {
            return true;
        }

        /**
         * Subscribes to the user's video: the user's stream, with one track, arrives at once.
         */
        @Implementation
        protected static boolean nativeAddVideoRenderer(long nativeVideoRenderer, String peerId, int streamType) {
            MediaStream stream = new MediaStream(newHandle());
            long track = newHandle();
            trackIds.put(track, "remote " + peerId);
            stream.videoTracks.add(new VideoTrack(track));
            // Because the connection's observer is not kept, the stream goes to every observer
            // still registered.
            for (PeerConnection.Observer observer : observers.values()) {
                observer.onAddStream(stream, peerId);
            }
            return true;
        }
    }

    @Implements(MediaStream.class)
    public static class Stream {
        @Implementation
        protected static boolean nativeAddVideoTrack(long nativeStream, long nativeVideoTrack) {
            streamTracks.get(nativeStream).add(nativeVideoTrack);
            return true;
        }

        @Implementation
        protected static boolean nativeRemoveVideoTrack(long nativeStream, long nativeVideoTrack) {
            return streamTracks.get(nativeStream).remove(nativeVideoTrack);
        }
    }

    @Implements(VideoTrack.class)
    public static class Track {
        @Implementation
        protected static void nativeAddRenderer(long nativeTrack, long nativeRenderer) {
            trackRenderers.computeIfAbsent(nativeTrack, track -> ConcurrentHashMap.newKeySet()).add(nativeRenderer);
        }

        @Implementation
        protected static void nativeRemoveRenderer(long nativeTrack, long nativeRenderer) {
            trackRenderers.get(nativeTrack).remove(nativeRenderer);
        }

        @Implementation
        protected static boolean nativeSetEnabled(long nativeTrack, boolean enabled) {
            return true;
        }

        @Implementation
        protected static void free(long nativeTrack) {
            freedTracks.add(nativeTrack);
        }
    }

    @Implements(VideoRenderer.class)
    public static class Renderer {
        @Implementation
        protected static long nativeWrapVideoRenderer(VideoRenderer.Callbacks callbacks) {
            long handle = newHandle();
            rendererViews.put(handle, callbacks);
            return handle;
        }
    }

    @Implements(VideoSource.class)
    public static class Source {
        @Implementation
        protected static void nativeAdaptOutputFormat(long nativeSource, int width, int height, int fps) {
            sourceFormats.put(nativeSource, width + "x" + height + "@" + fps);
        }
    }

    @Implements(AndroidVideoTrackSourceObserver.class)
    public static class SourceObserver {
        @Implementation
        protected static void nativeOnByteBufferFrameCaptured(
                long nativeSource, byte[] data, int length, int width, int height, int rotation, long timeStamp) {
            framesBySource.merge(nativeSource, 1, Integer::sum);
        }
    }

    /**
     * The engine's window and view calls, handed to VideoEngineImpl: 0 on success, -1 on failure.
     */
    @Implements(NativeVideoEngine.class)
    public static class VideoWindows {
        private static int result(boolean success) {
            return success ? 0 : -1;
        }

        @Implementation
        protected SurfaceView CreateAVideoWindow(int index) {
            // The index is ignored: render view 0 is always requested.
            return VideoEngineImpl.getInstance().CreateRenderView(0);
        }

        @Implementation
        protected void DestroyAVideoWindow(SurfaceView windowHandle) {
            VideoEngineImpl.getInstance().DestroyRenderView(windowHandle);
        }

        @Implementation
        protected int ObserverRemoteTargetVideoV1(String udid, SurfaceView windowHandle) {
            return result(VideoEngineImpl.getInstance().startObserverRemoteVideo(windowHandle, udid));
        }

        @Implementation
        protected int ObserverRemoteTargetVideoV2(String udid, SurfaceView windowHandle) {
            return result(VideoEngineImpl.getInstance().startObserverRemoteVideo2(windowHandle, udid));
        }

        @Implementation
        protected int ObserverLocalVideoWindow(boolean bDisplay, SurfaceView windowHandlePointer) {
            VideoEngineImpl.getInstance().observerLocalVideo(bDisplay, windowHandlePointer);
            return 0;
        }

        @Implementation
        protected int ObserverMovieVideoWindow(boolean bDisplay, SurfaceView windowHandle) {
            return result(VideoEngineImpl.getInstance().startObserverMovieVideo(bDisplay, windowHandle));
        }

        @Implementation
        protected int StopSendVideo() {
            VideoEngineImpl.getInstance().stopSendLocalVideo();
            return 0;
        }

        @Implementation
        protected int StartSendVideo() {
            VideoEngineImpl.getInstance().startSendVideo();
            return 0;
        }

        /**
         * Source 0 is the front camera and 1 the back one.
         */
        @Implementation
        protected int SwitchVideoSource(int cameraIndex) {
            if (cameraIndex != 0 && cameraIndex != 1) {
                return -1;
            }
            VideoEngineImpl.getInstance().switchCamera(cameraIndex == 0);
            return 0;
        }

        @Implementation
        protected int EnableBeautifyFilter(boolean bOpen) {
            VideoEngineImpl.getInstance().enableBeautify(bOpen);
            return 0;
        }

        @Implementation
        protected int EnableCameraTorch(boolean bOpen) {
            VideoEngineImpl.getInstance().enableTorch(bOpen);
            return 0;
        }

        @Implementation
        protected int SetWindowRenderMode(int modeIndex, SurfaceView windowHandle) {
            return result(VideoEngineImpl.getInstance().setVideoRenderMode(modeIndex, windowHandle));
        }
    }
}
