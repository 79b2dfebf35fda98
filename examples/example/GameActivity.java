/*
 * Connects an Activity to the voice and video engine singletons. onCreate registers the Activity
 * as the voice listener and event handler, initializes the voice SDK, sets the user info and asks
 * to join a room. It then initializes video, makes render view 0 the content view and starts
 * sending video. Permission results go straight to the voice engine. onDestroy releases video
 * before leaving the room and unregistering. SDK callbacks and join and leave events are only
 * logged under this Activity's tag, which ExampleRunner prints.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

import com.pribelia.videoengine.VideoEngineImpl;
import com.pribelia.voiceengine.EventInterface;
import com.pribelia.voiceengine.NativeVoiceEngine;
import com.pribelia.voiceengine.ReceiveDataFromC;
import com.pribelia.voiceengine.SdkVoiceListener;

/**
 * What a game's Activity does with the SDK: voice chat in a room, and its camera shown and sent.
 */
public class GameActivity extends Activity implements EventInterface, SdkVoiceListener {
    private static final String TAG = "GameActivity";
    private final NativeVoiceEngine voice = NativeVoiceEngine.getInstance();
    private final VideoEngineImpl video = VideoEngineImpl.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voice.register(this);
        voice.registerEventHandler(this);
        ReceiveDataFromC.set_voice_listener(this);
        Log.i(TAG, "initSDK returned " + voice.initSDK("demo-app", "demo-key"));
        voice.SetUserInfo("player1", "Player One");
        Log.i(TAG, "RequestJoinRoom returned " + voice.RequestJoinRoom("lobby"));

        // The same SurfaceView is both the content view and the target given to observerLocalVideo
        // with true, and both happen before startSendVideo is called.
        video.setContext(this);
        Log.i(TAG, "video Init returned " + video.Init());
        SurfaceView localView = video.CreateRenderView(0);
        setContentView(localView);
        video.observerLocalVideo(true, localView);
        video.startSendVideo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        voice.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in the reverse order of onCreate: video first, then leaving the room and
        // unregistering, with super.onDestroy last.
        video.release();
        voice.RequestQuitRoom();
        voice.unRegister();
        super.onDestroy();
    }

    @Override
    public void SdkListener(int cmdType, int errorCode, String dataPtr_, int nDataLen) {
        // dataPtr_ is logged as it is given, and nDataLen is not used.
        Log.i(TAG, "SDK command " + cmdType + ", code " + errorCode + ": " + dataPtr_);
    }

    @Override
    public void onEventUserJoinRoom(String packageName) {
        Log.i(TAG, packageName + " joined the room");
    }

    @Override
    public void onEventUserLeaveRoom(String packageName) {
        Log.i(TAG, packageName + " left the room");
    }
}
