/*
 * Loads the reechatsdk native library when the class is first used and exposes its Opus setup,
 * encode and decode calls.
 */
package com.pribelia.utils;

public class OpusCodec {

    static {
        System.loadLibrary("reechatsdk");
    }
    public static native boolean opusInit(int cbitrate, int cplxLevel);
    public static native boolean opusEncoder(String szPCMFileName, String szOpusFileName);
    public static native boolean opusDecoder(String szSrcDecName, String szDestDecName);

}
