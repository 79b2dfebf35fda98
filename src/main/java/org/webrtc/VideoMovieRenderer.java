/*
 * Attaches VideoRenderer objects to native rendering by passing their native handles, either as a
 * single movie renderer or tied to a peer id and stream type.
 */
package org.webrtc;

import java.util.LinkedList;

public class VideoMovieRenderer {
	private final LinkedList<VideoRenderer> renderers = new LinkedList();

	public VideoMovieRenderer(){}
	
    public boolean addRenderer(VideoRenderer renderer) {
    	return nativeAddMovieRenderer(renderer.nativeVideoRenderer);
    }
    
    public boolean addRenderer(VideoRenderer renderer, String peerId, int streamType) {
    	return nativeAddVideoRenderer(renderer.nativeVideoRenderer, peerId, streamType);
    }
    
    public boolean removeRenderer(VideoRenderer renderer) {
    	// Removal only disposes the renderer and always reports success.
    	renderer.dispose();
    	return true;
    }
    
    public boolean removeRenderer() {
    	// This overload does nothing and always reports failure.
    	return false;
    }
    
    public void dispose() {
    	
    }

    private static native boolean nativeAddMovieRenderer(long nativeVideoRenderer);
    private static native boolean nativeAddVideoRenderer(long nativeVideoRenderer, String peerId, int streamType);
}
