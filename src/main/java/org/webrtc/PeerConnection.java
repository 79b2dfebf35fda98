/*
 * Wraps a native peer connection and its native observer, both held as raw handles supplied by
 * PeerConnectionFactory.createPeerConnection. Video methods pass a MediaStream's native handle or
 * a view id straight to native code, and dispose closes the connection and then frees both
 * handles.
 */
package org.webrtc;

public class PeerConnection {

	static {
        // Loads the native library at class initialization; unlike the factory, a load failure is
        // not caught here.
        System.loadLibrary("reechatsdk");
    }

	private final long nativePeerConnection;
    private final long nativeObserver;
    
	PeerConnection(long nativePC, long nativeObserver) {
		this.nativePeerConnection = nativePC;
        this.nativeObserver = nativeObserver;
	}
	
	public boolean startSendLocalVideo() {
		// Without a stream this calls the file-video native entry, not the stream one below.
		return nativeStartSendLocalFileVideo();
	}



	public boolean startSendLocalVideo(MediaStream mediaStream) {
		return nativeStartSendLocalVideo(mediaStream.nativeStream);
	}
	
	public boolean switchVideoTrack(MediaStream mediaStream, boolean front) {
		return nativeSwitchVideoTrack(mediaStream.nativeStream, front);
	}
	
	public void setSomeOneView(String viewMid) {
		nativeSetSomeOneView(viewMid);
	}
	
	public void stopSendLocalVideo() {
		nativeStopSendLocalVideo();
	}

    public native void close();

    /**
     * The connection is freed before the observer because it was created holding the observer
     * handle.
     */
    public void dispose() {
        close();
        freePeerConnection(nativePeerConnection);
        freeObserver(nativeObserver);
    }
    
    public static interface Observer {
    	void onRenegotiationNeeded();
        void onAddStream(MediaStream mediaStream);
        void onAddTrack(MediaStream[] mediaStreamArr);
        void onAddStream(MediaStream mediaStream, String peerMid);
        void onRemoveStream(MediaStream stream);
    }

    private static native void freePeerConnection(long nativePeerConnection);
    static native void freeObserver(long nativeObserver);

    private native void nativeStopSendLocalVideo();
    private native boolean nativeStartSendLocalVideo(long nativeMediaStream);
    private native boolean nativeStartSendLocalFileVideo();
    private native boolean nativeSwitchVideoTrack(long nativeMediaStream, boolean front);
    private native void nativeSetSomeOneView(String viewMid);
}
