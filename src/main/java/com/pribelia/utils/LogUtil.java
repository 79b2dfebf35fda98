/*
 * Sends all log output through Android's Log under one fixed tag, with the caller's tag put in
 * brackets before the message. Debug, verbose and info output and method timing stay silent until
 * init turns them on. Warnings and errors always print.
 */
package com.pribelia.utils;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil {

    private static final String TAG = "RTChatSDK";

    /**
     * Stays false until init(true), so d, v, i and endMethod print nothing by default.
     */
    private static boolean enableLog = false;

    public static void init(boolean isdebug) {
        enableLog = isdebug;
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, formatOutput(tag, msg));
    }

    public static void d(String tag, String msg) {
        if (enableLog) {
            Log.d(TAG, formatOutput(tag, msg));
        }
    }

    public static void v(String tag, String msg) {
        if (enableLog) {
            Log.v(TAG, formatOutput(tag, msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, formatOutput(tag, msg));
    }

    public static void i(String tag, String msg) {
        if (enableLog) {
            Log.i(TAG, formatOutput(tag, msg));
        }
    }

    private static String formatOutput(String tag, String msg) {
        // A null or empty tag gives the message alone; tag "Net" and message "ok" give
        // "[Net]\tok".
        return TextUtils.isEmpty(tag) ? msg : "[" + tag + "]\t" + msg;
    }

    // 方法运行时间
    private static long time;

    public static void startMethod() {
        time = System.currentTimeMillis();
    }

    /**
     * Adds the milliseconds since the last startMethod to text; call startMethod first, because
     * time starts at zero.
     */
    public static void endMethod(String tag, String text) {
        if (enableLog) {
            Log.d(TAG, formatOutput(tag, text + (System.currentTimeMillis() - time)));
        }
    }

}
