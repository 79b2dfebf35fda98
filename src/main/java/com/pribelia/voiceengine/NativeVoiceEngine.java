/*
 * Bridges a native voice-chat library to Android. Most calls are native methods, while the Java
 * side handles permissions, the audio mode and output routing, and delivery of native events on
 * the main thread. register stores the Activity in a static field that routing, permission checks
 * and event delivery all read, so it must run before them. Audio-manager start and stop, speaker
 * routing and event delivery are posted to MainHandler, so they run on the main thread in posting
 * order, and event delivery raises join and leave callbacks before handing the values back to
 * native code.
 */
package com.pribelia.voiceengine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lw.RecordImage.GameVoiceManager;
import com.pribelia.utils.LogUtil;
import com.pribelia.utils.PermissionUtil;
import com.pribelia.voiceengine.VoAudioManager.AudioDevice;

import java.util.Set;

public class NativeVoiceEngine {
    private final static String TAG = "NativeVoiceEngine";
    /**
     * Read when each posted event runs, so a handler registered after posting still gets events
     * already queued.
     */
    private EventInterface mEventHandler = null;

    public void registerEventHandler(EventInterface eventHandler) {
        mEventHandler = eventHandler;
    }

    public  void register(Activity context){
        // A null activity is ignored and leaves any earlier activity in place.
        if(context == null) {
            return;
        }
        // The static field is set before native registration and GameVoiceManager init, so static
        // helpers such as checkPermissions can reach it from then on.
        activity = context;
        registerPrivate(activity);
        GameVoiceManager.GetIntance().init(activity);
    }

    static {
        // Loaded when the class initializes, before getInstance can return, so the native methods
        // below can bind.
        System.loadLibrary("reechatsdk");
    }

    private String appId;
    private String key;
    // 上次指定的模式
    private static int lastAudioMode = -2;
    // 上次录音设备模式
    private static AudioDevice lastAudioDevice = AudioDevice.EARPIECE;
    /**
     * Last speakerphone state the caller requested or routing forced off; static, so it is shared
     * across instances.
     */
    private static boolean currentSpeakerphoneStatus = false;
    /**
     * Static so that static helpers such as getAudioPlayMode and checkPermissions can reach it;
     * only register sets it.
     */
    private static Activity activity ;
    /**
     * Created and cleared only inside tasks posted to the main thread.
     */
    private static VoAudioManager audioManager = null;
    private final static NativeVoiceEngine instance = new NativeVoiceEngine();
    public static NativeVoiceEngine getInstance() { return instance; }


    /**
     * The constructor is public, but every instance shares the static activity and audio manager
     * with the singleton.
     */
    public NativeVoiceEngine() {
    }

    public native void deliverParamsFromMainThread(int cmdType, int errorcode, String dataPtr, int size);
    public native int GetSdkState();
    public native int SetRoomType(int roomType, int super_join);
    public native int SetDefaultChannelType(int inGameOption);

    public static void setDebugLogEnabled(boolean isEnable) {
        LogUtil.init(isEnable);
    }

    /**
     * Keeps the credentials in fields and returns the native result unchanged.
     */
    public int initSDK(String appId, String key) {
        this.appId = appId;
        this.key = key;
        return initSDKPrivate(appId, key);
    }


    private native int initSDKPrivate(String appId, String key);
    private native void registerPrivate(Context context);
    public native void unRegister();
    private native void postMessage(int cmdType, int errorcode, String dataPtr, int size);

    public void startAudioManager() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The null check means repeated starts create and start only one VoAudioManager,
                // whose device-change callback does nothing.
                if (audioManager == null) {
                    audioManager = VoAudioManager.create(activity);
                    LogUtil.i(TAG, "Starting the audio manager...");
                    audioManager.start(new VoAudioManager.AudioManagerEvents() {
                        @Override
                        public void onAudioDeviceChanged(
                                AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices) {

                        }
                    });
                }
            }
        });

    }

    public void stopAudioManager() {
        // Posted like startAudioManager, so a stop issued after a start runs after it on the main
        // looper.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (audioManager != null) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts false for an empty result array, so a cancelled request counts as denied; a
        // single entry that is not granted, as in {GRANTED, DENIED}, also gives false.
        boolean allPermissionGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionGranted = false;
                break;
            }
        }
        //handle request
        switch (requestCode){
            case REQUEST_PERMISSION:
                if(allPermissionGranted){
                    SetAudioGranted(true);
                }else{
                    SetAudioGranted(false);
                    String msg = "have no permission, init sdk failed.";
                    // On denial the text goes to native code as command type 1 together with its
                    // length, 36 for this message.
                    postMessage(1, 0, msg, msg.length());
                    LogUtil.w(TAG, msg);
                }
                break;
        }

    }
    private static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Storage, microphone and camera permissions, checked together under one request code.
     */
    private final static String[] permissionArray = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA};
    private final static int REQUEST_PERMISSION = 1101;

    /**
     * Returns 1 when PermissionUtil reports success for the whole array and 0 otherwise, including
     * when no activity is registered; the request code is the one onRequestPermissionsResult
     * handles.
     */
    private static int checkPermissions() {
        //检查申请预先配置的权限，没有的进行申请
        if(activity == null){
            return 0;
        }
        if(PermissionUtil.checkPermissions(activity, permissionArray, REQUEST_PERMISSION)) {
            return 1;
        }

        return 0;
    }

    private native void SetAudioGranted(boolean granted);


    // 参数下发到主线程
    public void deliverParamsToMainThread(final int cmdType, final int errorcode, final String dataPtr, final int size) {
        // Without a registered activity the values are dropped, so neither the event handler nor
        // native code receives them.
        if (activity == null) {
            return;
        }
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                switch (cmdType) {
                    // Command types 0x12 and 0x13 with errorcode 1 become join and leave callbacks
                    // carrying dataPtr; other values only go back to native code.
                    case 0x12:
                        if (errorcode == 1 && mEventHandler != null) {
                            mEventHandler.onEventUserJoinRoom(dataPtr);
                        }
                        break;
                    case 0x13:
                        if (errorcode == 1 && mEventHandler != null) {
                            mEventHandler.onEventUserLeaveRoom(dataPtr);
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every command, after any handler callback, so native code gets each
                // value back on the main thread.
                NativeVoiceEngine.getInstance().deliverParamsFromMainThread(cmdType, errorcode, dataPtr, size);
            }
        });
    }

    /**
     * Implemented in the library loaded by the static block; the Java side declares only their
     * signatures.
     */
    public native boolean StartIMRecord(boolean cache, boolean isAutoSend, float maxRecordTime);
    public native boolean StopIMRecord();
    public native boolean CancelIMRecord();
    public native boolean StartPlayIMVoice(String voiceMD5);
    public native boolean StopPlayIMVoice();
    public native int PlayAudioEffect(int soundId, String filePath, int loopCount);
    public native int StopAudioEffect(int soundId);
    public native int PauseAudioEffect(int soundId, boolean bPause);
    public native int MuteAudioEffect(int soundId, boolean bMute);
    public native int SetVolumeOfEffect(int soundId, int volume);

    // 混音接口
    public native int StartAudioMixing(String filePath, boolean bLoopback, boolean bReplace, int cycle);
    public native int StopAudioMixing();
    public native int PauseAudioMixing(boolean bPause);
    public native int MuteAudioMixing(boolean bMute);
    public native int AdjustAudioMixingVolume(int volume);
    public native int GetAudioMixingDuration();
    public native int GetAudioMixingCurrentPosition();
    public native int SetAudioMixingPosition(int mmsec);

    // 播放文件作为音源
    public native int StartPlayFileAsSource( String filePath, int loopCount, int interval );
    public native int StopPlayFileAsSource();
    public native int PausePlayFileAsSource(boolean bPause);
    public native int SetAudioTrack( int trackId );
    public native int AdjustMusicVolume( int volume );
    public native int GetFileCurrentPosition();
    public native int GetFileDuration();
    public native int GetPlayingAudioTrackId();
    public native int SearchToFilePos( int pos );

    // 设置SDK参数
    public native void SetSdkParam(String key, String value);
    public native boolean SetSendVoice(boolean bSend);
    public native int MuteAudioStream( String userId, boolean bMute );
    public native int MuteAllRemoteAudioStreams( boolean bMute );

    public native int EnableAudioInputDevice( boolean bEnable );
    public native int UseLoudSpeaker( boolean bEnable );

    // 设置信息
    public native int SetUserInfo( String userid, String userName );
    public native int RequestJoinRoom( String roomId );
    public native int RequestQuitRoom();
    public native int SwitchChannelType( int channelId );

    public native int AdjustSpeakerVolume( float volume );
    public native int AdjustRecordVolume( int volume );
    public native int SetVoiceChangeParam( int striptchRate, int reverb );
    public native int EnableEchoCancellation( boolean bEnable );

    public native int EnableAudioVolumeIndication( int interval );

    public native int StartRecordConference( String filePath, Boolean isContainMusic, String focusUser );
    public native int StopRecordConference( );

    /**
     * audioMode of -2 means no explicit mode, so MODE_IN_COMMUNICATION is used. A wired or
     * Bluetooth headset forces the speakerphone off. With exactly the earpiece and speaker
     * available, the requested state picks between them.
     */
    public boolean SetPlayoutSpeaker(boolean loudspeakerOn, int audioMode) {
        AudioManager _audioManager = null;
        // Without a registered activity the call returns false before touching the mode or the
        // routing.
        if (activity != null) {
            _audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (_audioManager == null) {
            LogUtil.e(TAG, "Get audio Manager failed, Don't change audio routing");
            return false;
        }
        if (audioMode != -2) {
            _audioManager.setMode(audioMode);
        } else {
            _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        currentSpeakerphoneStatus = loudspeakerOn;
        // Device selection runs only after startAudioManager has created the VoAudioManager;
        // otherwise only the mode and the speakerphone flag change.
        if (audioManager != null) {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // stopAudioManager may have run first and cleared the audio manager.
                    if (audioManager == null) {
                        return;
                    }
                    Set<AudioDevice> audioDevices = audioManager.getAudioDevices();
                    // Bluetooth wins over a wired headset when both are present, so
                    // {SPEAKER_PHONE, WIRED_HEADSET, BLUETOOTH} selects BLUETOOTH.
                    if (audioDevices.contains(AudioDevice.WIRED_HEADSET) || audioDevices.contains(AudioDevice.BLUETOOTH)) {
                        currentSpeakerphoneStatus = false;
                        if (audioDevices.contains(AudioDevice.BLUETOOTH)) {
                            audioManager.selectAudioDevice(AudioDevice.BLUETOOTH);
                        } else {
                            audioManager.selectAudioDevice(AudioDevice.WIRED_HEADSET);
                        }
                    }
                    // Matches only a set of exactly EARPIECE and SPEAKER_PHONE, which cannot hold
                    // a headset, so it never overrides the headset choice above.
                    if (audioDevices.size() == 2 && audioDevices.contains(AudioDevice.EARPIECE) && audioDevices.contains(AudioDevice.SPEAKER_PHONE)) {
                        if (currentSpeakerphoneStatus) {
                            audioManager.selectAudioDevice(AudioDevice.SPEAKER_PHONE);
                        } else {
                            audioManager.selectAudioDevice(AudioDevice.EARPIECE);
                        }
                    }
                }
            });
        }
        // The caller's value stands until the posted routing task turns the speakerphone off for
        // a headset.
        _audioManager.setSpeakerphoneOn(currentSpeakerphoneStatus);
        return true;
    }

    public static int getAudioPlayMode() {
        AudioManager _audioManager = null;
        if (activity != null) {
            _audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (_audioManager == null) {
            LogUtil.e(TAG, "Get audio Manager failed, Don't change audio routing");
            // Same -2 that SetPlayoutSpeaker reads as no explicit mode, so passing a failed read
            // back there gives MODE_IN_COMMUNICATION.
            return -2;
        }
        return _audioManager.getMode();
    }

    /**
     * Does nothing except log when no activity is registered.
     */
    public static void setAudioPlayMode(int audioMode) {
        AudioManager _audioManager = null;
        if (activity != null) {
            _audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (_audioManager == null) {
            LogUtil.e(TAG, "Get audio Manager failed, Don't change audio routing");
            return;
        }
        _audioManager.setMode(audioMode);
    }

    public static class MainHandler extends Handler {
        /**
         * volatile makes the instance written inside the lock visible, fully constructed, to
         * threads that skip the lock on the fast path.
         */
        private static volatile MainHandler instance;

        public static MainHandler getInstance() {
            if (null == instance) {
                synchronized (MainHandler.class) {
                    if (null == instance) {
                        instance = new MainHandler();
                    }
                }
            }
            return instance;
        }

        private MainHandler() {
            // Bound to the main looper whatever thread first calls getInstance, so posted tasks
            // always run on the UI thread.
            super(Looper.getMainLooper());
        }
    }
}
