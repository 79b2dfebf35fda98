package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for the SDK's GL video renderer, which is not rebuilt here: a plain SurfaceView that
 * keeps what it is told (its EGL context, scaling type and beauty switch) and draws nothing.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private EglBase eglBase;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean beautifyEnabled;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * rendererEvents is ignored; WebRTC's renderer reports frame and size events there.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglBase = EglBase.create(sharedContext);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void enableBeautify(boolean enabled) {
        beautifyEnabled = enabled;
    }

    public void release() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }
}
