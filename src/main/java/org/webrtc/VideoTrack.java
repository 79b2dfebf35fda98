/*
 * Keeps a Java list of renderers in step with the native track. addRenderer records a renderer and
 * attaches it natively, and removeRenderer detaches and disposes every renderer. dispose runs
 * removeRenderer before freeing the native track.
 */
package org.webrtc;

import java.util.LinkedList;

/**
 * A native video track and the renderers that show it.
 */
public class VideoTrack {
    final long nativeTrack;
    /**
     * Renderers added here are owned by the track, since removing them also disposes them.
     */
    private final LinkedList<VideoRenderer> renderers = new LinkedList<>();

    public VideoTrack(long nativeTrack) {
        this.nativeTrack = nativeTrack;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
        nativeAddRenderer(nativeTrack, renderer.nativeVideoRenderer);
    }

    /**
     * Removes and disposes every renderer of the track.
     */
    public void removeRenderer() {
        for (VideoRenderer renderer : renderers) {
            nativeRemoveRenderer(nativeTrack, renderer.nativeVideoRenderer);
            renderer.dispose();
        }
        renderers.clear();
    }

    public boolean setEnabled(boolean enable) {
        // The result is whatever the native call reports.
        return nativeSetEnabled(nativeTrack, enable);
    }

    public void dispose() {
        removeRenderer();
        free(nativeTrack);
    }

    private static native void nativeAddRenderer(long nativeTrack, long nativeRenderer);
    private static native void nativeRemoveRenderer(long nativeTrack, long nativeRenderer);
    private static native boolean nativeSetEnabled(long nativeTrack, boolean enabled);
    private static native void free(long nativeTrack);
}
