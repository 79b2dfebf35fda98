package com.lw.RecordImage;

import android.app.Activity;

/**
 * Stand-in for the outside voice-recording library that NativeVoiceEngine.register starts; that
 * library can't be had. It keeps the Activity it is given, and does nothing else.
 */
public class GameVoiceManager {
    private static final GameVoiceManager instance = new GameVoiceManager();
    private Activity activity;

    public static GameVoiceManager GetIntance() {
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }
}
