/*
 * Each report goes through the real deliverParamsToMainThread of the shadowed object.
 * initSDKPrivate reads the real static checkPermissions by reflection. A grant set before init is
 * stored but reported only once init follows, and unRegister resets all of the state, which is
 * static and shared by every instance.
 */
package standin;

import android.content.Context;
import android.text.TextUtils;

import com.pribelia.voiceengine.NativeVoiceEngine;
import com.pribelia.voiceengine.ReceiveDataFromC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native voice engine behind NativeVoiceEngine's native methods, which can't be
 * had: a Robolectric shadow. It keeps the registered context, the init and permission state, the
 * user and the room, and reports to NativeVoiceEngine's Java side as the engine does. Voice
 * itself (capture, playout, the chat server) is not rebuilt: the other calls answer success.
 */
@Implements(NativeVoiceEngine.class)
public class VoiceEngineStandIn {
    private static final int CMD_INIT = 1;
    private static final int CMD_JOIN_ROOM = 0x12;
    private static final int CMD_LEAVE_ROOM = 0x13;
    private static final int STATE_NONE = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_IN_ROOM = 2;

    private static Context context;
    private static boolean initialized;
    private static boolean audioGranted;
    private static String userId;
    private static boolean inRoom;

    @RealObject
    private NativeVoiceEngine engine;

    @Implementation
    protected void registerPrivate(Context context) {
        VoiceEngineStandIn.context = context;
    }

    @Implementation
    protected void unRegister() {
        context = null;
        initialized = false;
        audioGranted = false;
        userId = null;
        inRoom = false;
    }

    /**
     * Returns -1 for an empty app id or key, else 0; the result of the init comes as command 1
     * once audio is granted.
     */
    @Implementation
    protected int initSDKPrivate(String appId, String key) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(key)) {
            return -1;
        }
        initialized = true;
        int granted = ReflectionHelpers.callStaticMethod(NativeVoiceEngine.class, "checkPermissions");
        if (granted == 1) {
            SetAudioGranted(true);
        }
        return 0;
    }

    @Implementation
    protected void SetAudioGranted(boolean granted) {
        audioGranted = granted;
        if (granted && initialized) {
            report(CMD_INIT, 1, "init sdk success.");
        }
    }

    @Implementation
    protected void postMessage(int cmdType, int errorcode, String dataPtr, int size) {
        engine.deliverParamsToMainThread(cmdType, errorcode, dataPtr, size);
    }

    @Implementation
    protected void deliverParamsFromMainThread(int cmdType, int errorcode, String dataPtr, int size) {
        ReceiveDataFromC.GetData(cmdType, errorcode, dataPtr, size);
    }

    @Implementation
    protected int GetSdkState() {
        if (inRoom) {
            return STATE_IN_ROOM;
        }
        return initialized && audioGranted ? STATE_READY : STATE_NONE;
    }

    @Implementation
    protected int SetUserInfo(String userid, String userName) {
        userId = userid;
        return 0;
    }

    @Implementation
    protected int RequestJoinRoom(String roomId) {
        if (!initialized || !audioGranted || TextUtils.isEmpty(userId) || TextUtils.isEmpty(roomId)) {
            return -1;
        }
        inRoom = true;
        report(CMD_JOIN_ROOM, 1, userId);
        return 0;
    }

    @Implementation
    protected int RequestQuitRoom() {
        if (!inRoom) {
            return -1;
        }
        inRoom = false;
        report(CMD_LEAVE_ROOM, 1, userId);
        return 0;
    }

    @Implementation
    protected boolean StartIMRecord(boolean cache, boolean isAutoSend, float maxRecordTime) {
        return true;
    }

    @Implementation
    protected boolean StopIMRecord() {
        return true;
    }

    @Implementation
    protected boolean CancelIMRecord() {
        return true;
    }

    @Implementation
    protected boolean StartPlayIMVoice(String voiceMD5) {
        return true;
    }

    @Implementation
    protected boolean StopPlayIMVoice() {
        return true;
    }

    @Implementation
    protected boolean SetSendVoice(boolean bSend) {
        return true;
    }

    private void report(int cmdType, int errorcode, String data) {
        engine.deliverParamsToMainThread(cmdType, errorcode, data, data.length());
    }
}
