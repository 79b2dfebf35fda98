/*
 * Callback contract for room join and leave events, each given one string.
 */
package com.pribelia.voiceengine;

public interface EventInterface {
	public void onEventUserJoinRoom(String packageName);
	public void onEventUserLeaveRoom(String packageName);
}
