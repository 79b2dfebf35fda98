/*
 * Mirrors a native stream's video tracks in a Java list. A track is added natively first and
 * recorded in the list only when that succeeds.
 */
package org.webrtc;

import java.util.LinkedList;

/**
 * A native media stream and the video tracks it holds.
 */
public class MediaStream {
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    public final long nativeStream;

    public MediaStream(long nativeStream) {
        this.nativeStream = nativeStream;
    }

    public boolean addTrack(VideoTrack track) {
        if (!nativeAddVideoTrack(nativeStream, track.nativeTrack)) {
            return false;
        }
        videoTracks.add(track);
        return true;
    }

    public boolean removeTrack(VideoTrack track) {
        // The track leaves the list before the native call, so it is gone from the list even when
        // native removal returns false.
        videoTracks.remove(track);
        return nativeRemoveVideoTrack(nativeStream, track.nativeTrack);
    }

    @Override
    public String toString() {
        return "[" + nativeStream + ":V=" + videoTracks.size() + "]";
    }

    private static native boolean nativeAddVideoTrack(long nativeStream, long nativeVideoTrack);
    private static native boolean nativeRemoveVideoTrack(long nativeStream, long nativeVideoTrack);
}
