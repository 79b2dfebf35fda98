package org.webrtc;

/**
 * Types shared by the video renderers.
 */
public class RendererCommon {
    /**
     * How a frame is fitted into a view; VideoEngineImpl picks the first two by index.
     */
    public enum ScalingType {
        /**
         * Reordering these changes what VideoEngineImpl's indices select.
         */
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    /**
     * Render events a view reports to its owner; callers may pass null.
     */
    public interface RendererEvents {
    }
}
