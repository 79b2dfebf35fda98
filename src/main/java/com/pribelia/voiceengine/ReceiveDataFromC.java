/*
 * Static relay that forwards native callback values unchanged to one SdkVoiceListener.
 */
package com.pribelia.voiceengine;

import com.pribelia.utils.LogUtil;

public class ReceiveDataFromC {
        /**
         * A single shared listener; each set_voice_listener call replaces the previous one.
         */
        static SdkVoiceListener   s_voice_listener;

        private static  String TAG = "ReceiveDataFromC";
        public static SdkVoiceListener getS_voice_listener() {
                return s_voice_listener;
        }

        public static void set_voice_listener(SdkVoiceListener voiceListener) {
                ReceiveDataFromC.s_voice_listener = voiceListener;
        }

        // 转发native层回调数据
        public static void GetData(int cmdType, int error, String dataPtr, int dataSize) {
                // Callbacks that arrive before a listener is set are logged and dropped, not
                // queued.
                if (s_voice_listener == null) {
                        LogUtil.w(TAG, "回调为空，请先设置回调:");
                        return;
                }
                s_voice_listener.SdkListener(cmdType, error, dataPtr, dataSize);
        }
}
