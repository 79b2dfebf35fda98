/*
 * create either starts a standalone context or one that shares objects with the EGLContext wrapped
 * by another instance's getEglBaseContext. The constructor initializes the default display, picks
 * the first config with 8-bit RGB, ES2 and pbuffer support, and creates the context. Any failing
 * step throws a RuntimeException carrying the EGL error. No surface is created or made current
 * here, and release destroys the context at most once.
 */
package org.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL14 context for OpenGL ES 2. Contexts made from another one's getEglBaseContext share its
 * textures, which is how render views draw frames from the factory.
 */
public class EglBase {
    /**
     * Key-value pairs ended by EGL_NONE. Alpha and depth are left out, so configs with any alpha
     * or depth size can match.
     */
    private static final int[] CONFIG_ATTRIBUTES = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE};
    private static final int[] CONTEXT_ATTRIBUTES = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};

    /**
     * A context to share with another EglBase.
     */
    public interface Context {
    }

    private static class SharedContext implements Context {
        private final EGLContext eglContext;

        SharedContext(EGLContext eglContext) {
            this.eglContext = eglContext;
        }
    }

    private final EGLDisplay eglDisplay;
    private EGLContext eglContext;

    public static EglBase create() {
        return create(null);
    }

    public static EglBase create(Context sharedContext) {
        // The cast assumes the Context came from getEglBaseContext; any other implementation
        // throws ClassCastException.
        return new EglBase(sharedContext == null ? EGL14.EGL_NO_CONTEXT : ((SharedContext) sharedContext).eglContext);
    }

    private EglBase(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14: " + EGL14.eglGetError());
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested. A numConfigs of 0 means there was no match even though the
        // call itself succeeded.
        if (!EGL14.eglChooseConfig(eglDisplay, CONFIG_ATTRIBUTES, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            throw new RuntimeException("Unable to find an EGL config: " + EGL14.eglGetError());
        }
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, CONTEXT_ATTRIBUTES, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Failed to create EGL context: " + EGL14.eglGetError());
        }
    }

    /**
     * Each call wraps the current handle in a new object; after release, the wrapped handle is
     * EGL_NO_CONTEXT.
     */
    public Context getEglBaseContext() {
        return new SharedContext(eglContext);
    }

    public void release() {
        // The guard makes a second release do nothing.
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }
    }
}
