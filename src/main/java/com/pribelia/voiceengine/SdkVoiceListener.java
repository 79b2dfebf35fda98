/*
 * Callback contract for a command type, error code, text payload and its length.
 */
package com.pribelia.voiceengine;

public interface SdkVoiceListener {
	void SdkListener( final int cmdType, final int errorCode, final String dataPtr, final int nDataLen);
}
