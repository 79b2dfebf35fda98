package org.webrtc;

/**
 * Wraps a view's callbacks in a native renderer that a track or a movie renderer draws into.
 */
public class VideoRenderer {
    /**
     * A view that the native renderer draws frames into.
     */
    public interface Callbacks {
    }

    final long nativeVideoRenderer;

    public VideoRenderer(Callbacks callbacks) {
        // The native wrapper holds the callbacks until dispose.
        nativeVideoRenderer = nativeWrapVideoRenderer(callbacks);
    }

    public void dispose() {
        // Frees the handle, which must not be used afterwards. VideoTrack.removeRenderer already
        // calls this for its renderers.
        freeWrappedVideoRenderer(nativeVideoRenderer);
    }

    private static native long nativeWrapVideoRenderer(Callbacks callbacks);
    private static native void freeWrappedVideoRenderer(long nativeVideoRenderer);
}
