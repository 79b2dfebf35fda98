/*
 * Robolectric tests of the NativeVoiceEngine singleton: init and its permission request, SDK state
 * codes, callbacks through ReceiveDataFromC, join and leave events, the debug log switch, and
 * audio routing against shadow output devices. Every native callback lands in heard and every
 * EventInterface call in events, so tests check both the order and the thread of delivery. Much of
 * the engine's work is posted to the main looper, so tests call idle before asserting.
 */
package com.pribelia.voiceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import com.pribelia.utils.LogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeVoiceEngineTest {
    /**
     * The request for these is checked against this exact order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private final NativeVoiceEngine engine = NativeVoiceEngine.getInstance();
    private final List<String> heard = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Each callback is recorded as command/code/data, with the command in decimal.
        ReceiveDataFromC.set_voice_listener((cmdType, errorCode, data, length) ->
                heard.add(cmdType + "/" + errorCode + "/" + data));
        engine.registerEventHandler(new EventInterface() {
            @Override
            public void onEventUserJoinRoom(String name) {
                // The suffix records whether the handler ran on the main thread.
                events.add("join " + name + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }

            @Override
            public void onEventUserLeaveRoom(String name) {
                events.add("leave " + name + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }
        });
        engine.register(activity);
    }

    @After
    public void tearDown() {
        // The engine outlives each test, so audio routing, registration and the debug flag are
        // reset after every one.
        engine.stopAudioManager();
        engine.unRegister();
        idle();
        NativeVoiceEngine.setDebugLogEnabled(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
    }

    private void initReady() {
        grantPermissions();
        assertEquals(0, engine.initSDK("app", "key"));
        idle();
    }

    private List<String> sdkLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RTChatSDK")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void debugLogSwitch() {
        // While debug logging is off, d and v are dropped but w and e still logged; i and v appear
        // once it is on. Lines go to tag RTChatSDK as "[tag]" tab message, or the bare message
        // when the tag is empty.
        ShadowLog.clear();
        LogUtil.d("Net", "hidden");
        LogUtil.w("Net", "warned");
        NativeVoiceEngine.setDebugLogEnabled(true);
        LogUtil.i("Net", "shown");
        LogUtil.v("", "untagged");
        LogUtil.startMethod();
        // endMethod appends a number to its message, so only the shape of that line is matched.
        LogUtil.endMethod("Net", "took ");
        LogUtil.e("Net", "failed");
        NativeVoiceEngine.setDebugLogEnabled(false);
        LogUtil.v("Net", "hidden");
        LogUtil.e("Net", "still");

        List<String> log = sdkLog();
        assertEquals(Arrays.asList("[Net]\twarned", "[Net]\tshown", "untagged"), log.subList(0, 3));
        assertTrue(log.get(3), log.get(3).matches("\\[Net]\ttook \\d+"));
        assertEquals(Arrays.asList("[Net]\tfailed", "[Net]\tstill"), log.subList(4, 6));
        assertEquals(6, log.size());
    }

    @Test
    public void initWithPermissionsGrantedIsReady() {
        initReady();

        // Command 1 with code 1 reports a successful init; state 1 follows, and unRegister drops
        // it back to 0.
        assertEquals(Arrays.asList("1/1/init sdk success."), heard);
        assertEquals(1, engine.GetSdkState());
        engine.unRegister();
        assertEquals(0, engine.GetSdkState());
    }

    @Test
    public void permissionRequestAnswered() {
        // Without granted permissions, initSDK still returns 0 but asks for all four under request
        // code 1101 and stays in state 0.
        assertEquals(0, engine.initSDK("app", "key"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1101, request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertEquals(0, engine.GetSdkState());

        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // Of these three answers, a denial, an empty result and one under request code 7, two
        // produce the failure message, and the state stays 0.
        engine.onRequestPermissionsResult(1101, PERMISSIONS, denied);
        engine.onRequestPermissionsResult(1101, new String[0], new int[0]);
        engine.onRequestPermissionsResult(7, PERMISSIONS, denied);
        idle();
        assertEquals(Arrays.asList("1/0/have no permission, init sdk failed.",
                "1/0/have no permission, init sdk failed."), heard);
        assertEquals(0, engine.GetSdkState());

        heard.clear();
        // new int[4] holds four zeros, the value of PERMISSION_GRANTED, so this answer completes
        // init.
        engine.onRequestPermissionsResult(1101, PERMISSIONS, new int[4]);
        idle();
        assertEquals(Arrays.asList("1/1/init sdk success."), heard);
        assertEquals(1, engine.GetSdkState());
    }

    @Test
    public void eventsReachHandlerOnMainThreadOnlyWithCodeOne() {
        // Deliveries are queued to the main looper, so nothing is heard until idle runs them.
        engine.deliverParamsToMainThread(0x12, 1, "ann", 3);
        engine.deliverParamsToMainThread(0x12, 0, "bob", 3);
        engine.deliverParamsToMainThread(0x13, 1, "ann", 3);
        engine.deliverParamsToMainThread(0x13, 2, "bob", 3);
        engine.deliverParamsToMainThread(5, 1, "other", 5);
        assertTrue(heard.isEmpty());
        idle();

        // 0x12 (18) gives join and 0x13 (19) leave; the handler sees only ann's entries, those
        // with code 1, while the listener gets all five in order.
        assertEquals(Arrays.asList("join ann on main", "leave ann on main"), events);
        assertEquals(Arrays.asList("18/1/ann", "18/0/bob", "19/1/ann", "19/2/bob", "5/1/other"), heard);

        ReceiveDataFromC.set_voice_listener(null);
        ShadowLog.clear();
        // With no listener set, GetData logs one line through the SDK log, tagged
        // ReceiveDataFromC.
        ReceiveDataFromC.GetData(5, 1, "lost", 4);
        assertEquals(Arrays.asList("[ReceiveDataFromC]\t回调为空，请先设置回调:"), sdkLog());
    }

    @Test
    public void joinAndLeaveRoom() {
        initReady();
        heard.clear();
        assertEquals(0, engine.SetUserInfo("ann", "Ann"));
        assertEquals(0, engine.SetRoomType(1, 0));
        assertEquals(0, engine.SetDefaultChannelType(1));
        assertEquals(0, engine.RequestJoinRoom("room1"));
        idle();
        // State 2 while in the room, back to 1 after quitting.
        assertEquals(2, engine.GetSdkState());
        assertTrue(engine.SetSendVoice(true));
        assertEquals(0, engine.MuteAudioStream("bob", true));
        assertEquals(0, engine.AdjustSpeakerVolume(0.5f));
        assertEquals(0, engine.SetVoiceChangeParam(2, 1));
        engine.SetSdkParam("k", "v");
        assertEquals(0, engine.RequestQuitRoom());
        // A second quit, with no room joined, returns -1.
        assertEquals(-1, engine.RequestQuitRoom());
        idle();

        assertEquals(Arrays.asList("join ann on main", "leave ann on main"), events);
        // The local user's join and leave come back as commands 18 and 19 with code 1.
        assertEquals(Arrays.asList("18/1/ann", "19/1/ann"), heard);
        assertEquals(1, engine.GetSdkState());
    }

    @Test
    public void messagesEffectsMixingFileAndRecording() {
        initReady();
        // Each call only needs a ready SDK to report success; no file contents are checked.
        assertTrue(engine.StartIMRecord(true, false, 60f));
        assertTrue(engine.StopIMRecord());
        assertTrue(engine.StartPlayIMVoice("md5"));
        assertTrue(engine.StopPlayIMVoice());
        assertEquals(0, engine.PlayAudioEffect(1, "effect.mp3", 2));
        assertEquals(0, engine.StartAudioMixing("music.mp3", false, false, 1));
        assertEquals(0, engine.StartPlayFileAsSource("voice.mp3", 1, 0));
        assertEquals(0, engine.StartRecordConference("meeting.aac", true, "ann"));
        assertEquals(0, engine.StopRecordConference());
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private ShadowAudioManager startAudioManager(int... types) {
        ShadowAudioManager shadowAudio = shadowOf(audio);
        List<AudioDeviceInfo> devices = new ArrayList<>();
        for (int type : types) {
            devices.add(device(type));
        }
        // Devices are set before the start so the manager sees them from the beginning.
        shadowAudio.setOutputDevices(devices);
        engine.startAudioManager();
        idle();
        return shadowAudio;
    }

    @Test
    public void audioManagerFollowsDevicesWhileStarted() {
        ShadowAudioManager shadowAudio = startAudioManager(
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        // With only speaker and earpiece, asking for the speaker turns speakerphone on.
        assertTrue(engine.SetPlayoutSpeaker(true, -2));
        idle();
        assertTrue(audio.isSpeakerphoneOn());

        // A wired headset added while the manager runs makes the same request leave speakerphone
        // off.
        shadowAudio.addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true);
        idle();
        engine.SetPlayoutSpeaker(true, -2);
        idle();
        assertFalse(audio.isSpeakerphoneOn());

        // Once stopped, the headset no longer holds speakerphone off.
        engine.stopAudioManager();
        idle();
        engine.SetPlayoutSpeaker(true, -2);
        idle();
        assertTrue(audio.isSpeakerphoneOn());

        // Stopping right after starting, before the looper runs, still leaves routing as with no
        // manager.
        engine.startAudioManager();
        idle();
        engine.stopAudioManager();
        engine.SetPlayoutSpeaker(true, -2);
        idle();
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void playoutRoutingAndMode() {
        startAudioManager(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        // After a request with mode -2, the engine's play mode reads MODE_IN_COMMUNICATION.
        engine.SetPlayoutSpeaker(true, -2);
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, NativeVoiceEngine.getAudioPlayMode());
        assertTrue(audio.isSpeakerphoneOn());

        // Asking for the earpiece with MODE_NORMAL sets that mode on AudioManager and turns
        // speakerphone off.
        engine.SetPlayoutSpeaker(false, AudioManager.MODE_NORMAL);
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        NativeVoiceEngine.setAudioPlayMode(AudioManager.MODE_IN_CALL);
        assertEquals(AudioManager.MODE_IN_CALL, NativeVoiceEngine.getAudioPlayMode());
    }

    @Test
    public void headsetOrBluetoothForceSpeakerphoneOff() {
        // A wired headset keeps speakerphone off and does not start Bluetooth SCO.
        startAudioManager(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                AudioDeviceInfo.TYPE_WIRED_HEADSET);
        engine.SetPlayoutSpeaker(true, -2);
        idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());
        engine.stopAudioManager();
        idle();

        // With a Bluetooth SCO device present, output goes to SCO instead of the speaker.
        startAudioManager(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        engine.SetPlayoutSpeaker(true, -2);
        idle();
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isBluetoothScoOn());
    }
}
